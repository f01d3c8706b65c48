/*
 * Robolectric tests of GatewayService and AlertManager against a scripted TestServer. The first
 * test starts the service with an answer for every action and follows its loops: a queued SMS is
 * sent and confirmed, offline sales are pushed, tickets are pulled and acknowledged, and repeated
 * ZONE_DELETED answers to gateway_sync end in ejection.
 */
package com.calnefen.smsgateway

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {
    private val server = TestServer()
    /**
     * A getter, so each use builds a new DatabaseHelper.
     */
    private val db get() = DatabaseHelper(context)
    private val ok = 200 to """{"success":true}"""

    @After
    fun tearDown() = server.stop()

    @Test
    fun loopsPullTicketsSendQueuedSmsPushSalesAndEjectADeletedZone() {
        activate(server.url)
        networkOn()
        server.answers["gateway_sync"] = 404 to """{"success":false,"error":"ZONE_DELETED","deleted":true}"""
        server.answers["gateway_pending_sms"] = 200 to """{"success":true,"sms":[{"id":41,"phone":"+224621000001","message":"Votre code 24 Heures : CL24-0999"}]}"""
        server.answers["gateway_pull_tickets"] = 200 to """{"success":true,"plans":[{"id":"24h","n":"24 Heures","p":5000}],"tickets":[{"id":5,"plan_code":"24h","ticket_code":"RS24-5001"},{"id":6,"plan_code":"24h","ticket_code":"RS24-5002"}]}"""
        listOf("gateway_mark_sms_sent", "gateway_ack_tickets", "sync_offline_sales").forEach { server.answers[it] = ok }
        // syncedCloud = 0 leaves this sale unpushed, so the sales loop must upload it.
        db.recordSale(phone = "+224620000001", amount = 5000.0, plan = "24h", ticketCode = "LOC-1", reference = "OFF-1", syncedCloud = 0)
        val service = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)

        // The queued SMS leaves; the radio reports it sent.
        assertTrue(waitUntil(15000) { lastSms() == ("621000001" to "Votre code 24 Heures : CL24-0999") })
        // Firing the captured sent intent with RESULT_OK lets the service confirm id 41 in ids,
        // with an empty failed_ids list.
        smsManager().lastSentTextMessageParams.sentIntent.send(context, Activity.RESULT_OK, null)
        assertTrue(waitUntil { server.bodies("gateway_mark_sms_sent").isNotEmpty() })
        assertTrue(server.bodies("gateway_mark_sms_sent").single().contains("\"ids\":[41],\"failed_ids\":[]"))

        assertTrue(waitUntil(15000) { db.getUnsyncedSales().isEmpty() })
        assertTrue(server.bodies("sync_offline_sales").single().contains("\"reference\":\"OFF-1\""))
        // Pulled tickets 5 and 6 are acknowledged together and stored for zone WZ-TEST1, and the
        // plan list is saved under plans_json.
        assertTrue(server.bodies("gateway_ack_tickets").single().contains("\"ticket_ids\":[5,6]"))
        assertEquals(2, db.getAvailableCount("24h", "WZ-TEST1"))
        assertTrue(db.getSetting("plans_json").contains("24 Heures"))

        // Every beat is answered ZONE_DELETED; the service stops itself after the third, as the
        // count of gateway_sync requests shows, leaving is_activated false, zone_code removed and
        // ACTION_ZONE_EJECTED broadcast.
        assertTrue(waitUntil(60000) { shadowOf(service.get()).isStoppedBySelf })
        assertFalse(prefs().getBoolean("is_activated", true))
        val beats = server.requests.filter { it.first.contains("action=gateway_sync") }
        assertEquals(3, beats.size)
        assertTrue(beats.first().first.contains("zone=WZ-TEST1"))
        assertNull(prefs().getString("zone_code", null))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == GatewayService.ACTION_ZONE_EJECTED })
        service.destroy()
    }

    /**
     * Recorded SMS are cleared first, so a null lastSms afterwards means this battery report sent
     * nothing.
     */
    private fun battery(level: Int, status: Int) {
        clearSms()
        context.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lowBatteryWarnsTheOwnerOnceUntilItCharges() {
        activate()
        // Reset first, so a cooldown left by another test cannot hide the first warning.
        AlertManager.resetBatteryAlertCooldown()
        val service = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        // 10% while discharging warns once; 9% stays silent, and so do a rise to 20% and a fall to
        // 15% without charging; a charging report re-arms the alert, so the next 15% warns again.
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertTrue(lastSms()!!.second.contains("n'a plus que 10% de batterie"))
        battery(9, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertNull(lastSms())
        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING)
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertNull(lastSms())
        battery(12, BatteryManager.BATTERY_STATUS_CHARGING)
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertTrue(lastSms()!!.second.contains("15% de batterie"))
        service.destroy()
    }

    @Test
    fun dailyReportCountsLocalAndCloudCashSalesOncePerDay() {
        activate(server.url)
        // Locally there are a 5000 phone sale and a 30000 vendor sale, and the cloud adds CASH
        // 5000 and OM 5000. The report counts 3 tickets and 40000 GNF, with vendors at 30000 +
        // 5000 = 35000, so the cloud OM sale is not added again.
        server.answers["gateway_sales"] = 200 to """{"success":true,"sales":[{"payment_method":"CASH","amount":5000},{"payment_method":"OM","amount":5000}]}"""
        db.recordSale(phone = "+224620000001", amount = 5000.0, plan = "24h", ticketCode = "T-1", reference = "R-1")
        db.recordSale(phone = "CASH_Vendeur A", amount = 30000.0, plan = "7j", ticketCode = "T-2", reference = "R-2", vendorName = "Vendeur A")
        clearSms()
        AlertManager.sendDailyReportIfDue(context)
        val report = lastSms()!!.second
        assertTrue(report, report.contains("3 ticket(s) vendu(s)\nTotal encaissé : 40000 GNF\n(OM: 5000 GNF | Vendeurs: 35000 GNF)"))
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        assertTrue(server.requests.single().first.contains("zone=WZ-TEST1&date=$today"))

        clearSms()
        // A second call on the same day sends no SMS and makes no new server request.
        AlertManager.sendDailyReportIfDue(context)
        assertNull(lastSms())
        assertEquals(1, server.requests.size)
    }
}
