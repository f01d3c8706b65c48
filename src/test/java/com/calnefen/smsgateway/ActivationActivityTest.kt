/*
 * Robolectric tests of ActivationActivity against a local TestServer whose URL is stored as
 * server_url before each launch, so every call the screen makes lands in server.requests. Each
 * test scripts a server answer per action, fills the form through its views, clicks buttons and
 * checks toasts, dialog titles, field contents and the is_activated setting. Field checks are
 * exercised first, with server.requests still empty to prove that validation runs before any
 * request.
 */
package com.calnefen.smsgateway

import android.app.AlertDialog
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {
    /**
     * A new server per test instance, stopped after each test by tearDown.
     */
    private val server = TestServer()

    @After
    fun tearDown() = server.stop()

    private fun launch(): ActivationActivity {
        prefs().edit().putString("server_url", server.url).commit()
        return Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
    }

    /**
     * Polls until the newest AlertDialog carries the given title, since the dialog appears only
     * after the server has answered.
     */
    private fun dialogTitled(title: String) = waitUntil {
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() } == title
    }

    @Test
    fun freshLaunchShowsTheActivationFormAndActivatedGoesToMain() {
        val fresh = launch()
        assertEquals(View.VISIBLE, fresh.findViewById<View>(R.id.layoutActivateForm).visibility)
        assertEquals(View.GONE, fresh.findViewById<View>(R.id.layoutRegisterForm).visibility)
        assertNull(shadowOf(fresh).nextStartedActivity)

        activate(server.url)
        // A second instance created after activation goes straight to MainActivity and finishes
        // instead of showing the form.
        val activated = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activated).nextStartedActivity.component!!.className)
        assertTrue(activated.isFinishing)
    }

    @Test
    fun activationChecksItsFieldsAndShowsTheRefusal() {
        server.answers["gateway_activate"] = 403 to """{"success":false,"error":"DEVICE_MISMATCH","message":"Code lié à un autre appareil"}"""
        val a = launch()
        val btn = a.findViewById<View>(R.id.btnActivate)
        btn.performClick()
        assertEquals("Veuillez entrer votre numéro de téléphone", ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.etPhone).setText("620112233")
        btn.performClick()
        assertEquals("Veuillez entrer la suite de votre code unique", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests.isEmpty())

        val etCode = a.findViewById<EditText>(R.id.etCode)
        // The code field upper-cases input and drops the "WZ-" prefix, so "wz-ab12" shows as
        // "AB12", while the request still sends code=WZ-AB12.
        etCode.setText("wz-ab12")
        assertEquals("AB12", etCode.text.toString())
        btn.performClick()
        assertTrue(dialogTitled("🔒 Appareil non autorisé"))
        assertTrue(server.requests.single().first.contains("code=WZ-AB12"))
        val status = a.findViewById<TextView>(R.id.tvActivationStatus)
        assertEquals("❌ Code lié à un autre appareil", status.text.toString())
        // The refusal text is the server's message prefixed with ❌, drawn in red #EF4444.
        assertEquals(Color.parseColor("#EF4444"), status.currentTextColor)
        assertFalse(prefs().getBoolean("is_activated", false))
    }

    @Test
    fun zoneCreationRefusesABadPinThenShowsTheServerRefusal() {
        server.answers["gateway_register_zone"] = 403 to """{"success":false,"error":"TRIAL_UNAVAILABLE","message":"Essai refusé"}"""
        val a = launch()
        a.findViewById<View>(R.id.btnTabRegister).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutRegisterForm).visibility)
        a.findViewById<EditText>(R.id.etNewOwnerName).setText("Awa Camara")
        a.findViewById<EditText>(R.id.etNewZoneName).setText("Club Ouest")
        a.findViewById<EditText>(R.id.etNewOmNumber).setText("620112233")
        // With this box ticked, owner_phone in the request is the number typed in etNewOmNumber,
        // as the check after the server call shows.
        a.findViewById<CheckBox>(R.id.cbSamePhone).isChecked = true
        val pin = a.findViewById<EditText>(R.id.etNewAdminPin)
        // Three digits break the four-digit PIN rule, so only a toast appears and no request
        // leaves.
        pin.setText("123")
        a.findViewById<View>(R.id.btnRegister).performClick()
        assertEquals("Veuillez définir un code PIN administrateur à 4 chiffres (ex: 1212)", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests.isEmpty())

        pin.setText("1212")
        a.findViewById<View>(R.id.btnRegister).performClick()
        assertTrue(dialogTitled("⚠️ Impossible de créer la zone"))
        assertTrue(server.requests.single().first.contains("owner_phone=620112233"))
        assertFalse(prefs().getBoolean("is_activated", false))
    }

    /**
     * Opens the forgotten-code dialog, types the phone into its EditText, confirms, then drains
     * the main looper so the resulting toast or request has happened before the checks.
     */
    private fun forgotCode(a: ActivationActivity, phone: String) {
        a.findViewById<View>(R.id.btnForgotCode).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(phone)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun forgotCodeFillsTheFormOrSaysTheZoneIsNotFound() {
        val a = launch()
        // Four digits fall under the eight-digit minimum, so only a toast appears.
        forgotCode(a, "6201")
        assertEquals("Numéro invalide (au moins 8 chiffres)", ShadowToast.getTextOfLatestToast())

        server.answers["lookup_zone_by_phone"] = 200 to """{"success":true,"zone_code":"WZ-K7P2","zone_name":"Club Ouest"}"""
        forgotCode(a, "620112233")
        assertTrue(dialogTitled("Zone retrouvée ! 🎉"))
        // A found zone fills the code field without its prefix: "WZ-K7P2" becomes "K7P2".
        assertEquals("K7P2", a.findViewById<EditText>(R.id.etCode).text.toString())

        server.answers["lookup_zone_by_phone"] = 404 to """{"success":false,"message":"Aucune zone pour ce numéro"}"""
        forgotCode(a, "699999999")
        assertTrue(dialogTitled("Zone introuvable"))
    }
}
