/*
 * Drives SettingsActivity under Robolectric against a TestServer. The screen loads the stored
 * settings and saves them back. The cloud test button calls the gateway_sync action and shows
 * either the zone name or the HTTP error. The copy buttons put web links for the typed zone on the
 * clipboard. Resetting activation clears the zone and the sales, then opens ActivationActivity.
 * Each test seeds preferences through activate before the activity is built, and the server is
 * stopped after each test.
 */
package com.calnefen.smsgateway

import android.app.AlertDialog
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val server = TestServer()

    @After
    fun tearDown() = server.stop()

    /**
     * Seeds an activated zone that points at this server before the activity is built. setup then
     * takes the activity through creation, so the fields can be checked right away.
     */
    private fun open(): SettingsActivity {
        activate(server.url)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    @Test
    fun settingsLoadTheSavedValuesAndSaveThemBack() {
        prefs().edit().putString("om_number", "622000000").putString("sms_template", "Mon texte [CODE]")
            .putBoolean("auto_boot", false).commit()
        val a = open()
        assertEquals("WZ-TEST1", a.findViewById<EditText>(R.id.etZoneCode).text.toString())
        assertEquals("622000000", a.findViewById<EditText>(R.id.etOmNumber).text.toString())
        assertEquals("620112233", a.findViewById<EditText>(R.id.etOwnerAlertPhone).text.toString())
        assertEquals("Mon texte [CODE]", a.findViewById<EditText>(R.id.etSmsTemplate).text.toString())
        assertFalse(a.findViewById<Switch>(R.id.switchAutoBoot).isChecked)
        // Keep-awake was never stored, so its switch is expected to show on by default.
        assertTrue(a.findViewById<Switch>(R.id.switchKeepAwake).isChecked)

        a.findViewById<EditText>(R.id.etOmNumber).setText("623000000")
        // A blank template is not kept. Saving stores the default text with the zone name "Club
        // Test" from activate filled in, and saving also closes the screen.
        a.findViewById<EditText>(R.id.etSmsTemplate).setText(" ")
        a.findViewById<Button>(R.id.btnSaveSettings).performClick()
        assertEquals("623000000", prefs().getString("om_number", ""))
        assertEquals("Club Test : Votre code [FORFAIT] est : [CODE]. Bon surf !", prefs().getString("sms_template", ""))
        assertFalse(prefs().getBoolean("auto_boot", true))
        assertTrue(a.isFinishing)
    }

    @Test
    fun cloudTestShowsTheZoneNameOrTheHttpError() {
        // The stored template is the default here, so once the sync answers with a new name, the
        // template is expected to be rewritten with "Club Ouest".
        prefs().edit().putString("sms_template", SettingsActivity.DEFAULT_SMS_TEMPLATE).commit()
        server.answers["gateway_sync"] = 200 to """{"success":true,"name":"Club Ouest"}"""
        val a = open()
        val result = a.findViewById<TextView>(R.id.tvTestCloudResult)
        a.findViewById<Button>(R.id.btnTestCloud).performClick()
        // The request runs off the main thread, so the result is polled with waitUntil. The text
        // ends with the elapsed time in ms followed by the returned name.
        assertTrue(waitUntil { result.text.startsWith("🟢 Connecté") })
        assertTrue(result.text.endsWith("ms) • Club Ouest"))
        assertTrue(server.requests.single().first.contains("zone=WZ-TEST1"))
        assertEquals("Club Ouest", prefs().getString("zone_name", ""))
        assertEquals("Club Ouest : Votre code [FORFAIT] est : [CODE]. Bon surf !", prefs().getString("sms_template", ""))

        // The same button with a 500 answer shows the status code and paints the text red.
        server.answers["gateway_sync"] = 500 to "oops"
        a.findViewById<Button>(R.id.btnTestCloud).performClick()
        assertTrue(waitUntil { result.text == "🔴 Erreur HTTP : 500" })
        assertEquals(Color.parseColor("#EF4444"), result.currentTextColor)
    }

    @Test
    fun copiedLinksCarryTheTypedZone() {
        val a = open()
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        // The zone is only typed, not saved, yet the links still use it. The link base is the
        // server address without /api.php.
        a.findViewById<EditText>(R.id.etZoneCode).setText("WZ-ABC9")
        a.findViewById<Button>(R.id.btnCopyAdminLink).performClick()
        assertEquals("${server.base}/admin.html?zone=WZ-ABC9", clipboard.primaryClip!!.getItemAt(0).text)
        a.findViewById<Button>(R.id.btnCopyVendorLink).performClick()
        assertEquals("${server.base}/vendeur.html?zone=WZ-ABC9", clipboard.primaryClip!!.getItemAt(0).text)

        // With no zone typed and none saved, the link carries no zone query at all.
        prefs().edit().remove("zone_code").commit()
        a.findViewById<EditText>(R.id.etZoneCode).setText("")
        a.findViewById<Button>(R.id.btnCopyAdminLink).performClick()
        assertEquals("${server.base}/admin.html", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun resetActivationWipesTheZoneAndReturnsToActivation() {
        val a = open()
        val db = DatabaseHelper(a)
        db.recordSale(phone = "+224620000001", amount = 5000.0, plan = "24h", ticketCode = "T1", reference = "R1")
        a.findViewById<Button>(R.id.btnResetActivation).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Confirming the dialog and then idling the main looper lets the reset finish before its
        // results are checked: activation is off, the sales are gone, and an intent for
        // ActivationActivity was started.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs().getBoolean("is_activated", true))
        assertTrue(db.getRecentSales().isEmpty())
        assertEquals(ActivationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
