/*
 * Checks OrangeMoneyParser.parseSms against French Orange Money texts. A deposit text yields a
 * ParsedPayment with the amount, the payer in +224 form, the reference and the matched plan.
 * Top-ups, short references, amounts that match no plan and unrelated texts all yield null. An
 * optional JSON plan list adds plans that are matched with a price tolerance, and the built-in
 * plans still match alongside them.
 */
package com.calnefen.smsgateway

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OrangeMoneyParserTest {
    /**
     * Builds a deposit text with the payer 224620000001 and a long default reference, so each test
     * changes only the amount or the reference.
     */
    private fun received(amount: String, ref: String = "PP241216.1530.B45678") =
        "Vous avez reçu un dépôt de $amount GNF de la part du 224620000001. Référence: $ref Solde: 12.500 GNF"

    @Test
    fun anOrangeMoneyTextGivesAmountPayerReferenceAndPlan() {
        assertEquals(
            ParsedPayment(5000.0, "+224620000001", "PP241216.1530.B45678", "24h", "24 Heures"),
            OrangeMoneyParser.parseSms(received("5.000"))
        )
    }

    @Test
    fun thousandsAndDecimalSeparatorsAreRead() {
        // Either order of dot and comma is read: "30.000,00" gives 30000 and "100,000.00" gives
        // 100000, while "5000,50" reads the comma as the decimal mark.
        assertEquals(30000.0, OrangeMoneyParser.parseSms(received("30.000,00"))!!.amount, 0.0)
        assertEquals(100000.0, OrangeMoneyParser.parseSms(received("100,000.00"))!!.amount, 0.0)
        assertEquals(5000.5, OrangeMoneyParser.parseSms(received("5000,50"))!!.amount, 0.0)
        assertEquals("7j", OrangeMoneyParser.parseSms(received("25,000"))!!.planCode)
    }

    @Test
    fun aCreditedAccountOrAPayerNamedFirstIsStillAPayment() {
        assertEquals(5000.0, OrangeMoneyParser.parseSms("Votre compte a été crédité de 5000 GNF de la part du 620000001. Ref: MP261216C3")!!.amount, 0.0)
        val payerFirst = OrangeMoneyParser.parseSms("Vous avez recu de 620000004 un transfert de 30.000 GNF. Ref: MP261216D4")!!
        assertEquals("+224620000004" to 30000.0, payerFirst.senderPhone to payerFirst.amount)
    }

    @Test
    fun topUpsShortReferencesAndUnknownAmountsAreRefused() {
        assertNull(OrangeMoneyParser.parseSms("Vous avez reçu un crédit de communication de 5000 GNF du 620000001. Ref: AB123456"))
        assertNull(OrangeMoneyParser.parseSms(received("5000", "AB12")))
        // 7000 GNF matches no built-in plan, so the text is refused even though it is otherwise
        // well formed.
        assertNull(OrangeMoneyParser.parseSms(received("7000")))
        assertNull(OrangeMoneyParser.parseSms("Bonjour, rappel de votre rendez-vous demain"))
    }

    @Test
    fun customPlansAcceptTheirPriceUpToTwoPercentWithAtLeastFifty() {
        // Plans may use short keys (id, n, p) or long ones (plan_code, name, price). The tolerance
        // is the larger of 2% and 50. For a price of 2000 that is 50, so 2050 passes and 2051
        // fails. For 150000 it is 3000, so 153000 passes and 153001 fails.
        val plans = """[{"id":"day","n":"Journée","p":2000},{"plan_code":"month","name":"Mois","price":150000}]"""
        assertEquals("day" to "Journée", OrangeMoneyParser.parseSms(received("2050"), plans)!!.let { it.planCode to it.planLabel })
        assertNull(OrangeMoneyParser.parseSms(received("2051"), plans))
        assertEquals("month", OrangeMoneyParser.parseSms(received("153.000"), plans)!!.planCode)
        assertNull(OrangeMoneyParser.parseSms(received("153.001"), plans))
        assertEquals("24h", OrangeMoneyParser.parseSms(received("5000"), plans)!!.planCode)
    }
}
