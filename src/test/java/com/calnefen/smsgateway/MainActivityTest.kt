/*
 * Robolectric tests of the dashboard, the battery-exemption path and the boot restart. The
 * dashboard test seeds sales with fixed SMS statuses, then checks the started service, the
 * notification channel, the badges, a refresh after ACTION_NEW_SALE, and the return to
 * ActivationActivity after ACTION_ZONE_EJECTED. The other two follow SettingsActivity into
 * PowerSetupActivity and send ACTION_BOOT_COMPLETED with the enabled setting off and then on.
 */
package com.calnefen.smsgateway

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Reads each row's status badge text in list order.
     */
    private fun badges(list: LinearLayout) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.badgeOm).text.toString() }

    @Test
    fun dashboardListsSalesStartsTheGatewayAndReturnsToActivationOnEjection() {
        activate()
        val db = DatabaseHelper(context)
        db.recordSale(phone = "+224620000001", amount = 5000.0, plan = "24h", ticketCode = "T-1", reference = "R-1", smsStatus = "DELIVERED")
        db.recordSale(phone = "+224620000002", amount = 30000.0, plan = "7j", ticketCode = "T-2", reference = "R-2", smsStatus = "FAILED")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(GatewayService::class.java.name, app.nextStartedService.component!!.className)
        assertNotNull(a.getSystemService(NotificationManager::class.java).getNotificationChannel("calnefen_gateway_channel"))
        val list = a.findViewById<LinearLayout>(R.id.llSalesContainer)
        // Sorted on both sides, so the check does not depend on the order getRecentSales returns.
        assertEquals(listOf("❌ Échec d'envoi", "✅ SMS livré").sorted(), badges(list).sorted())
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvEmptySales).visibility)
        // 30000.0 is shown as "30000 GNF", with the decimals dropped.
        assertTrue((0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.tvAmount).text == "30000 GNF" })

        db.recordSale(phone = "+224620000003", amount = 5000.0, plan = "24h", ticketCode = "T-3", reference = "R-3", smsStatus = "PENDING")
        // The broadcast plus idling the main looper makes the receiver reload, so the PENDING
        // sale's badge appears without restarting the activity.
        context.sendBroadcast(Intent(SmsReceiver.ACTION_NEW_SALE))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(badges(list).contains("🕒 En attente d'envoi"))

        a.findViewById<View>(R.id.btnOpenSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        context.sendBroadcast(Intent(GatewayService.ACTION_ZONE_EJECTED))
        shadowOf(Looper.getMainLooper()).idle()
        // Ejection starts ActivationActivity and finishes the dashboard.
        assertEquals(ActivationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun powerSetupAsksForTheBatteryExemptionUnlessGranted() {
        activate()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btnPowerSetup).performClick()
        assertEquals(PowerSetupActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        val power = Robolectric.buildActivity(PowerSetupActivity::class.java).setup().get()
        // While not exempt, PowerSetupActivity opens the system request for its own package and
        // finishes at once.
        val request = shadowOf(power).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:${context.packageName}", request.dataString)
        assertTrue(power.isFinishing)

        // Once the shadow PowerManager reports the exemption, no request is started.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        val exempt = Robolectric.buildActivity(PowerSetupActivity::class.java).setup().get()
        assertNull(shadowOf(exempt).nextStartedActivity)
    }

    @Test
    fun bootRestartsTheGatewayOnlyWhenEnabled() {
        prefs().edit().putBoolean("enabled", false).commit()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // With enabled false the boot broadcast starts no service; with true it starts
        // GatewayService.
        assertNull(app.nextStartedService)

        prefs().edit().putBoolean("enabled", true).commit()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(GatewayService::class.java.name, app.nextStartedService.component!!.className)
    }
}
