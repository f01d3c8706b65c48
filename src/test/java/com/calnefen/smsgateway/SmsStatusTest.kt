/*
 * Tests SmsTracker and SmsBalanceManager. A ticket SMS is marked sent at once. A delivery report
 * then marks it delivered, and a failed sent report marks it failed and alerts the owner. A sent
 * report with no delivery report is flagged as unconfirmed after a wait. Each sent SMS lowers the
 * stored balance by one, with a single owner alert on reaching 50 and another on reaching 10, and
 * a balance of zero is expected to stay at zero.
 */
package com.calnefen.smsgateway

import android.app.Activity
import android.os.Looper
import android.telephony.SmsManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsStatusTest {
    private val db get() = DatabaseHelper(context)

    @Before
    fun setUp() = activate()

    /** Records a sale and sends its ticket; returns the sent and delivery reports' PendingIntents. */
    private fun sendTicket(ticket: String) = run {
        // The sale must exist before sending, since the status being checked is the sale's.
        db.recordSale(phone = "+224620000001", amount = 5000.0, plan = "24h", ticketCode = ticket, reference = "REF-$ticket")
        SmsTracker.sendSmsWithTracking(context, "+224620000001", ticket, "Code $ticket", "24 Heures")
        assertEquals(SmsTracker.STATUS_SENT, db.getSaleSmsStatus(ticket))
        // The shadow keeps the PendingIntents of the last single-part send. The test fires them by
        // hand, as if the radio had reported.
        smsManager().lastSentTextMessageParams.let { it.sentIntent to it.deliveryIntent }
    }

    @Test
    fun reportsSetDeliveredOrFailedAndTheWatchdogFlagsSilence() {
        val (_, delivered) = sendTicket("T-OK")
        delivered.send(context, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SmsTracker.STATUS_DELIVERED, db.getSaleSmsStatus("T-OK"))

        val (sentOk, _) = sendTicket("T-SILENT")
        sentOk.send(context, Activity.RESULT_OK, null)
        // Only a sent report arrives here. Idling 36 s of looper time lets the delivery watchdog
        // fire, while T-OK, already delivered, keeps its status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36))
        assertEquals(SmsTracker.STATUS_DELIVERY_UNCONFIRMED, db.getSaleSmsStatus("T-SILENT"))
        assertEquals(SmsTracker.STATUS_DELIVERED, db.getSaleSmsStatus("T-OK"))

        val (failed, _) = sendTicket("T-FAIL")
        // Cleared so that the owner's failure alert is the SMS lastSms returns.
        clearSms()
        failed.send(context, SmsManager.RESULT_ERROR_NO_SERVICE, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36))
        assertEquals(SmsTracker.STATUS_FAILED, db.getSaleSmsStatus("T-FAIL"))
        val alert = lastSms()!!
        assertEquals("620112233", alert.first)
        assertTrue(alert.second.contains("T-FAIL au client 620000001 (Pas de service réseau)"))
    }

    @Test
    fun eachSentSmsTakesOneFromTheBalanceWithOneAlertAtEachThreshold() {
        // Going from 52 to 51 gives no alert, 51 to 50 gives "SMS bas", and 50 to 49 gives none,
        // so each threshold alerts once. Going from 11 to 10 gives the urgent alert.
        SmsBalanceManager.setBalance(context, 52)
        SmsBalanceManager.onSmsSent(context)
        assertNull(lastSms())
        SmsBalanceManager.onSmsSent(context)
        assertEquals(50, SmsBalanceManager.getBalance(context))
        assertTrue(lastSms()!!.second.contains("SMS bas (50 SMS restants)"))
        clearSms()
        SmsBalanceManager.onSmsSent(context)
        assertNull(lastSms())

        SmsBalanceManager.setBalance(context, 11)
        SmsBalanceManager.onSmsSent(context)
        assertTrue(lastSms()!!.second.contains("URGENCE SMS (10 SMS restants)"))
        assertEquals(10, SmsBalanceManager.getBalance(context))

        SmsBalanceManager.setBalance(context, 0)
        SmsBalanceManager.onSmsSent(context)
        // From zero, both a sent SMS and a subtraction of 5 leave the balance at 0.
        assertEquals(0, SmsBalanceManager.subtractBalance(context, 5))
    }
}
