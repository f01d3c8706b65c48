/*
 * Runs VendorWebServer on a free local port and calls it over HTTP. It serves the vendor page and
 * the logo, and vendors log in and sell tickets by PIN, with an SMS sent when a phone number is
 * given. Once an admin PIN is stored, the admin imports codes and saves settings with it. The
 * server starts after activate and is stopped after each test, and its answers are read as JSON.
 */
package com.calnefen.smsgateway

import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VendorWebServerTest {
    /**
     * Opening and closing a ServerSocket on port 0 yields a port that was free a moment earlier,
     * which is then handed to the server.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var web: VendorWebServer
    private val db get() = DatabaseHelper(context)

    @Before
    fun setUp() {
        activate()
        web = VendorWebServer(context, port)
        web.start()
    }

    @After
    fun tearDown() = web.stop()

    /**
     * A body turns the call into a JSON POST; without one it is a GET. inputStream throws on error
     * status codes, so every call here expects a 2xx reply. Refusals therefore come back as 2xx
     * with success set to false.
     */
    private fun call(path: String, body: String? = null): String {
        val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    private fun json(path: String, body: String? = null) = JSONObject(call(path, body))

    @Test
    fun vendorsLogInSeeTheStockAndSellTickets() {
        assertTrue(call("/vendeur.html").contains("Espace Vendeur"))
        val logo = URL("http://127.0.0.1:$port/logo_yelema.png").openConnection() as HttpURLConnection
        assertEquals(200, logo.responseCode)
        assertEquals("image/png", logo.contentType)
        assertEquals("Vendeur A", json("/api/login", """{"pin":"1234"}""").getString("vendorName"))
        val wrong = json("/api/login", """{"pin":"0000"}""")
        assertFalse(wrong.getBoolean("success"))
        assertEquals("Code PIN incorrect. Veuillez réessayer.", wrong.getString("message"))

        db.addTickets("24h", listOf("W-1", "W-2"))
        assertEquals(2, json("/api/status?pin=1234").getInt("stock24h"))
        // Without a PIN, the status leaves out the sales list. A wrong PIN is refused even when a
        // vendorName is given.
        assertFalse(json("/api/status").has("sales"))
        assertFalse(json("/api/sell", """{"plan":"24h","pin":"0000","vendorName":"Intrus"}""").getBoolean("success"))

        val cash = json("/api/sell", """{"plan":"24h","pin":"1234"}""")
        assertTrue(cash.getBoolean("success"))
        // A sale without a phone is recorded against "CASH_" plus the vendor's name, sends no SMS,
        // and charges the 24h price of 5000.
        assertEquals("CASH_Vendeur A", cash.getString("customerPhone"))
        assertFalse(cash.getBoolean("smsSent"))
        assertEquals(5000.0, cash.getDouble("price"), 0.0)

        clearSms()
        // PIN 5678 belongs to another vendor. The phone is stored in +224 form, while the SMS goes
        // to the 9-digit number and carries the ticket code.
        val withSms = json("/api/sell", """{"plan":"24h","pin":"5678","phone":"620000001"}""")
        assertEquals("+224620000001", withSms.getString("customerPhone"))
        assertTrue(withSms.getBoolean("smsSent"))
        val sms = lastSms()!!
        assertEquals("620000001", sms.first)
        assertTrue(sms.second.contains(withSms.getString("ticketCode")))
        // The two sales took one imported code each, so a third sale finds the stock empty.
        assertEquals(setOf("W-1", "W-2"), setOf(cash.getString("ticketCode"), withSms.getString("ticketCode")))

        val empty = json("/api/sell", """{"plan":"24h","pin":"1234"}""")
        assertFalse(empty.getBoolean("success"))
        assertEquals("🚨 Stock ÉPUISÉ pour le forfait 24 Heures !", empty.getString("message"))

        // Only the sale made with PIN 1234 is listed. Its reference starts with the vendor name,
        // with the space turned into an underscore.
        val sales = json("/api/status?pin=1234").getJSONArray("sales")
        assertEquals(1, sales.length())
        assertTrue(sales.getJSONObject(0).getString("reference").startsWith("VENDEUR_Vendeur_A_"))
    }

    @Test
    fun adminImportsCodesAndSavesTheSettings() {
        val page = call("/admin.html")
        assertTrue(page.contains("/api/admin/import") && page.contains("/api/settings"))
        // With no admin PIN stored, an import without a PIN is accepted.
        assertEquals(1, json("/api/admin/import", """{"plan":"30j","codes":["IMP30-1"]}""").getInt("added"))
        // Once KEY_ADMIN_PIN holds 4321, imports and settings require that PIN. The refused calls
        // leave the 7j stock at 0 and the brand at "Wi-Fi Zone".
        prefs().edit().putString(SettingsActivity.KEY_ADMIN_PIN, "4321").commit()
        assertFalse(json("/api/admin/import", """{"plan":"7j","codes":["X1"]}""").getBoolean("success"))
        assertFalse(json("/api/settings", """{"brand":"Intrus","pin":"1234"}""").getBoolean("success"))
        assertEquals(0, db.getAvailableCount("7j"))
        assertEquals("Wi-Fi Zone", json("/api/settings").getString("brand"))

        val first = json("/api/admin/import", """{"plan":"7j","pin":"4321","codes":["A1","A2","A1"]}""")
        // A code repeated within one batch counts once as added and once as a duplicate.
        assertEquals(2, first.getInt("added"))
        assertEquals(1, first.getInt("duplicates"))
        val many = (1..35).joinToString(",") { "\"B$it\"" }
        // After the first 2 codes, only 28 of the 35 new ones are added, so the 7j stock is
        // expected to stop at 30.
        assertEquals(28, json("/api/admin/import", """{"plan":"7j","pin":"4321","codes":[$many]}""").getInt("added"))
        assertEquals(30, db.getAvailableCount("7j"))

        // Settings are posted with the admin PIN, then read back by a GET without any PIN.
        json("/api/settings", """{"pin":"4321","brand":"Club Ouest","currency":"GNF","phone":"620112233","plans":[{"id":"7j","n":"Semaine","p":25000}]}""")
        val settings = json("/api/settings")
        assertEquals("Club Ouest", settings.getString("brand"))
        assertEquals("620112233", settings.getString("phone"))
        assertEquals("Semaine", settings.getJSONArray("plans").getJSONObject(0).getString("n"))
    }
}
