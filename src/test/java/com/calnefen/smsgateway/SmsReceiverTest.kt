/*
 * Feeds SMS_RECEIVED broadcasts built by smsReceivedIntent to the app's receiver and checks what
 * follows. A payment from the Orange Money short code gets a ticket from the cloud or from local
 * stock, or becomes a waiting sale when neither has one. The owner's number can read and change
 * the SMS balance by text, and an Orange SMS pack credits it. Each test activates the zone against
 * a TestServer and reports the network as online.
 */
package com.calnefen.smsgateway

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
    private val server = TestServer()
    /**
     * A getter, so each use opens a new DatabaseHelper on the test context.
     */
    private val db get() = DatabaseHelper(context)
    private val orangeMoney = "7979" // Orange Money writes from a short code

    @Before
    fun setUp() {
        activate(server.url)
        networkOn()
    }

    @After
    fun tearDown() = server.stop()

    private fun payment(ref: String, amount: String = "5000") =
        "Vous avez recu un transfert de $amount GNF du 620000001, Ref: $ref, Nouveau solde: 75000 GNF"

    /**
     * Clearing first makes lastSms show only what this message caused. Idling the main looper
     * delivers the broadcast.
     */
    private fun receive(sender: String, body: String) {
        clearSms()
        context.sendBroadcast(smsReceivedIntent(sender, body))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the text of every ACTION_NEW_LOG broadcast the application sent, in order.
     */
    private fun logs() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .filter { it.action == SmsReceiver.ACTION_NEW_LOG }.map { it.getStringExtra(SmsReceiver.EXTRA_LOG_MESSAGE)!! }

    @Test
    fun paymentGetsACloudTicketOnceAndItsSms() {
        server.answers["gateway_process_sms"] = 200 to """{"success":true,"ticket_code":"CL24-1001","plan_name":"24 Heures"}"""
        receive(orangeMoney, payment("MP261216A001"))
        // The ticket SMS is sent after the cloud call returns on another thread, so the test polls
        // the sale's SMS status.
        assertTrue(waitUntil { db.getSaleSmsStatus("CL24-1001") == SmsTracker.STATUS_SENT })
        val body = server.bodies("gateway_process_sms").single()
        // The cloud receives the reference and the payer in +224 form. The SMS goes to the local
        // 9-digit number, with [FORFAIT] and [CODE] filled from the cloud's answer. A cloud ticket
        // leaves nothing to sync.
        assertTrue(body.contains("\"reference\":\"MP261216A001\"") && body.contains("\"sender_phone\":\"+224620000001\""))
        assertEquals("620000001" to "Club Test : Votre code 24 Heures est : CL24-1001. Bon surf !", lastSms())
        assertTrue(db.getUnsyncedSales().isEmpty())

        // A repeated reference and a payment text from an ordinary number must both be dropped.
        // The sleep gives any wrongly started work time to reach the server before the counts are
        // checked.
        receive(orangeMoney, payment("MP261216A001"))
        receive("+224620000001", payment("MP261216A002"))
        Thread.sleep(300)
        assertEquals(1, server.bodies("gateway_process_sms").size)
        assertEquals(1, db.getRecentSales().size)
    }

    @Test
    fun cloudDownFallsBackToLocalStockAndLeavesTheSaleToSync() {
        // Port 1 on the local host refuses connections, so the cloud call fails. The 30000 payment
        // then takes the one local 7j ticket, and the sale stays unsynced with its reference.
        prefs().edit().putString("server_url", "http://127.0.0.1:1/api.php").commit()
        db.addTickets("7j", listOf("LOC-7J-1"))
        receive(orangeMoney, payment("MP261216B002", "30000"))
        assertTrue(waitUntil { db.getSaleSmsStatus("LOC-7J-1") == SmsTracker.STATUS_SENT })
        val sale = db.getUnsyncedSales().single()
        assertEquals("MP261216B002", sale.omReference)
        assertEquals("7j", sale.plan)
        assertEquals(0, db.getAvailableCount("7j"))
    }

    @Test
    fun noTicketAnywhereRecordsAWaitingSaleAndWarnsCustomerAndOwner() {
        server.answers["gateway_process_sms"] = 200 to """{"success":false,"error":"OUT_OF_STOCK"}"""
        receive(orangeMoney, payment("MP261216C003", "100000"))
        // With the cloud out of stock and no local tickets, the sale is stored under the code
        // EN_ATTENTE_STOCK with status waiting_stock. The owner alert and the customer message are
        // checked through the log broadcasts.
        assertTrue(waitUntil { db.getSaleSmsStatus("EN_ATTENTE_STOCK") == "waiting_stock" })
        assertTrue(waitUntil { logs().any { it.startsWith("📲 Alerte envoyée au gérant (620112233) : 🚨 STOCK LOCAL") } })
        assertTrue(logs().any { it.startsWith("📤 SMS pour ticket ATTENTE_STOCK_") && it.endsWith("vers 620000001") })
    }

    @Test
    fun ownerCommandsChangeTheSmsBalanceAndAreAnswered() {
        // The owner's number is stored as 620112233, yet it still matches the +224 sender. The
        // commands tried are: SOLDE replies with the balance, +500 and YELEMA AJOUT 5 add, MOINS
        // 20 subtracts, and SOLDE=200 sets the balance.
        receive("+224620112233", "SOLDE")
        assertEquals("620112233" to "📊 YELEMA (Club Test) : Il reste actuellement 0 SMS sur la puce passerelle.", lastSms())
        receive("+224620112233", "+500")
        assertEquals(500, SmsBalanceManager.getBalance(context))
        receive("+224620112233", "MOINS 20")
        assertEquals(480, SmsBalanceManager.getBalance(context))
        assertEquals("✅ YELEMA (Club Test) : -20 SMS retirés. Nouveau solde : 480 SMS restants.", lastSms()!!.second)
        receive("+224620112233", "SOLDE=200")
        assertEquals(200, SmsBalanceManager.getBalance(context))
        receive("+224620112233", "YELEMA AJOUT 5")
        assertEquals(205, SmsBalanceManager.getBalance(context))

        // Another number changes nothing. Since receive clears first, the null checks that the
        // last message got no reply.
        receive("+224629999999", "SOLDE=1")
        receive("+224629999999", "YELEMA SOLDE=1")
        assertEquals(205, SmsBalanceManager.getBalance(context))
        assertNull(lastSms())
    }

    @Test
    fun orangeSmsPackCreditsTheBalance() {
        SmsBalanceManager.setBalance(context, 12)
        receive("321", "Vous avez souscrit au pack de 500 SMS valable 30 jours.")
        assertEquals(512, SmsBalanceManager.getBalance(context))
        assertEquals("620112233" to "✅ YELEMA WIFI (Club Test) : Recharge Orange détectée (+500 SMS). Nouveau solde de la puce : 512 SMS restants.", lastSms())
    }
}
