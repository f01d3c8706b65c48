/*
 * Settings screen for the SMS gateway. It loads stored values from the GatewayPrefs preferences
 * into the form, and lets the user test the server, copy portal links, reset activation and save
 * the form back. onCreate must call initViews before loadSavedValues and setupListeners, because
 * both read the lateinit view fields. The SMS template follows the zone name: the cloud test
 * stores the name sent by the server under zone_name, and getSmartSmsTemplate builds the default
 * template from that value. The cloud test runs its HTTP request on a background thread and posts
 * each view change back with runOnUiThread.
 */
package com.calnefen.smsgateway

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {

    companion object {
        /**
         * This getter has no backing field, so SecurityHelper is consulted again on every access.
         */
        val DEFAULT_SERVER_URL: String
            get() = SecurityHelper.getDefaultServerUrl()
        
        /**
         * Name of the preferences file that holds the keys below.
         */
        const val PREFS_NAME = "GatewayPrefs"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_ZONE_CODE = "zone_code"
        const val KEY_ADMIN_PIN = "admin_pin"
        const val KEY_OM_NUMBER = "om_number"
        const val KEY_SMS_TEMPLATE = "sms_template"
        const val KEY_AUTO_BOOT = "auto_boot"
        const val KEY_KEEP_AWAKE = "keep_awake"

        const val DEFAULT_ZONE_CODE = ""
        const val DEFAULT_SMS_TEMPLATE = "Wi-Fi Zone : Votre code [FORFAIT] est : [CODE]. Bon surf !"

        /**
         * Builds the default template from the stored zone_name. It falls back to "Wi-Fi Zone"
         * when the name is empty or contains the excluded word. Example: zone_name " Cafe " is
         * trimmed and gives "Cafe : Votre code [FORFAIT] est : [CODE]. Bon surf !". The [FORFAIT]
         * and [CODE] placeholders are left unreplaced here.
         */
        fun getSmartSmsTemplate(prefs: SharedPreferences): String {
            var zoneName = prefs.getString("zone_name", "")?.trim() ?: ""
            if (zoneName.isEmpty() || zoneName.contains("Zonalia", ignoreCase = true)) {
                zoneName = "Wi-Fi Zone"
            }
            return "$zoneName : Votre code [FORFAIT] est : [CODE]. Bon surf !"
        }
    }

    /**
     * Assigned in onCreate before any other method runs; reading a lateinit field before that
     * throws.
     */
    private lateinit var prefs: SharedPreferences

    private lateinit var btnBack: TextView
    private lateinit var etZoneCode: EditText
    private lateinit var btnTestCloud: Button
    private lateinit var tvTestCloudResult: TextView
    private lateinit var etOmNumber: EditText
    private lateinit var etOwnerAlertPhone: EditText
    private lateinit var etSmsTemplate: EditText
    private lateinit var switchAutoBoot: Switch
    private lateinit var switchKeepAwake: Switch
    private lateinit var btnSaveSettings: Button
    private lateinit var btnCopyAdminLink: Button
    private lateinit var btnCopyVendorLink: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // MODE_PRIVATE limits the file to this app.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Views must be bound first, because loadSavedValues writes into them and setupListeners
        // attaches handlers to them.
        initViews()
        loadSavedValues()
        setupListeners()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        etZoneCode = findViewById(R.id.etZoneCode)
        btnTestCloud = findViewById(R.id.btnTestCloud)
        tvTestCloudResult = findViewById(R.id.tvTestCloudResult)
        etOmNumber = findViewById(R.id.etOmNumber)
        etOwnerAlertPhone = findViewById(R.id.etOwnerAlertPhone)
        etSmsTemplate = findViewById(R.id.etSmsTemplate)
        switchAutoBoot = findViewById(R.id.switchAutoBoot)
        switchKeepAwake = findViewById(R.id.switchKeepAwake)
        btnSaveSettings = findViewById(R.id.btnSaveSettings)
        btnCopyAdminLink = findViewById(R.id.btnCopyAdminLink)
        btnCopyVendorLink = findViewById(R.id.btnCopyVendorLink)
    }

    private fun loadSavedValues() {
        val zoneCode = prefs.getString(KEY_ZONE_CODE, DEFAULT_ZONE_CODE) ?: ""
        etZoneCode.setText(zoneCode)

        val omNumber = prefs.getString(KEY_OM_NUMBER, "") ?: ""
        // owner_phone is a literal key with no constant, so it must match the key written in
        // saveSettings.
        val ownerPhone = prefs.getString("owner_phone", "") ?: ""
        // Le numero OM n'est pas affiche s'il est identique au numero du proprietaire
        if (omNumber == ownerPhone) {
            etOmNumber.setText("")
        } else {
            etOmNumber.setText(omNumber)
        }
        etOwnerAlertPhone.setText(ownerPhone)

        val smartTemplate = getSmartSmsTemplate(prefs)
        val template = prefs.getString(KEY_SMS_TEMPLATE, null)
        // A missing, blank or excluded-word template is replaced by the smart default and written
        // back at once, so simply opening this screen can change the stored template.
        if (template.isNullOrBlank() || template.contains("Zonalia", ignoreCase = true)) {
            etSmsTemplate.setText(smartTemplate)
            prefs.edit().putString(KEY_SMS_TEMPLATE, smartTemplate).apply()
        } else {
            etSmsTemplate.setText(template)
        }

        // Both switches are on when nothing has been saved yet.
        switchAutoBoot.isChecked = prefs.getBoolean(KEY_AUTO_BOOT, true)
        switchKeepAwake.isChecked = prefs.getBoolean(KEY_KEEP_AWAKE, true)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnTestCloud.setOnClickListener {
            testCloudConnection()
        }

        btnSaveSettings.setOnClickListener {
            saveSettings()
        }

        btnCopyAdminLink.setOnClickListener {
            val baseUrl = getPortalBaseUrl()
            val zone = etZoneCode.text.toString().trim().ifEmpty {
                prefs.getString(KEY_ZONE_CODE, "") ?: ""
            }
            val link = if (zone.isNotEmpty()) {
                "${baseUrl}admin.html?zone=${zone}"
            } else {
                "${baseUrl}admin.html"
            }
            copyToClipboard("Lien Admin", link)
        }

        btnCopyVendorLink.setOnClickListener {
            val baseUrl = getPortalBaseUrl()
            // Same fallback as the admin link, but the link points to vendeur.html.
            val zone = etZoneCode.text.toString().trim().ifEmpty {
                prefs.getString(KEY_ZONE_CODE, "") ?: ""
            }
            val link = if (zone.isNotEmpty()) {
                "${baseUrl}vendeur.html?zone=${zone}"
            } else {
                "${baseUrl}vendeur.html"
            }
            copyToClipboard("Lien Vendeur", link)
        }

        // The ?. lets the layout leave out this button, in which case no listener is attached.
        findViewById<Button>(R.id.btnResetActivation)?.setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Réinitialiser la passerelle ?")
                .setMessage("Voulez-vous dissocier ce téléphone de la zone actuelle ? Vous devrez ressaisir votre numéro personnel et votre code unique.")
                .setPositiveButton("Réinitialiser") { _, _ ->
                    // Purger la base de donnees locale
                    val db = DatabaseHelper(this)
                    // Local data is cleared before the flags change, so ActivationActivity starts
                    // from an empty database.
                    db.clearAllData()
                    
                    // Réinitialiser les préférences partagées
                    prefs.edit()
                        .putBoolean("is_activated", false)
                        .remove("last_active_zone")
                        .putBoolean("enabled", true)
                        .putBoolean("license_blocked", false)
                        .putBoolean("suspended_by_admin", false)
                        .apply()

                    val intent = android.content.Intent(this, ActivationActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK removes this screen and every activity
                    // below it from the task, so Back cannot return to the old session.
                    intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
                .setNegativeButton("Annuler", null)
                .show()
        }

        findViewById<Button>(R.id.btnPowerSetup)?.setOnClickListener {
            startActivity(android.content.Intent(this, PowerSetupActivity::class.java))
        }
    }

    /**
     * Keeps everything up to and including the last slash. With no slash, one is appended, so
     * "host" becomes "host/". A URL that already ends in a slash comes back unchanged.
     */
    private fun getPortalBaseUrl(): String {
        val engineUrl = SecurityHelper.getServerUrl(prefs)
        // On translate engine url to portal url (e.g. https://domain/pro/api.php -> https://domain/pro/)
        return if (engineUrl.contains("/")) {
            val lastSlashIndex = engineUrl.lastIndexOf("/")
            engineUrl.substring(0, lastSlashIndex + 1)
        } else {
            "$engineUrl/"
        }
    }

    private fun copyToClipboard(label: String, text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        // The label is reused in the toast, for example "📋 Lien Admin copié !".
        Toast.makeText(this, "📋 $label copié !", Toast.LENGTH_SHORT).show()
    }

    private fun testCloudConnection() {
        // Uses the configured engine URL itself rather than the portal base, so the request goes
        // to the API endpoint.
        val baseUrl = SecurityHelper.getServerUrl(prefs)
        val zoneCode = etZoneCode.text.toString().trim()

        if (baseUrl.isEmpty()) {
            Toast.makeText(this, "Erreur : URL du serveur non configurée", Toast.LENGTH_SHORT).show()
            return
        }

        // Etat de chargement
        btnTestCloud.isEnabled = false
        btnTestCloud.text = "⏳ Test en cours..."
        tvTestCloudResult.visibility = View.VISIBLE
        tvTestCloudResult.text = "Connexion au Cloud..."
        tvTestCloudResult.setTextColor(0xFF38BDF8.toInt()) // Bleu

        // Android forbids network I/O on the main thread, so the request runs here. The outcome is
        // gathered in success and message and shown in a single runOnUiThread at the end.
        thread {
            var success = false
            var message = ""
            // Latency runs from this point to the response code. It includes the ANDROID_ID lookup
            // and connection setup, but not reading the body.
            val startTime = System.currentTimeMillis()
            try {
                var deviceId = "UNKNOWN_DEV"
                try {
                    // Falls back to UNKNOWN_DEV when the lookup returns null or throws.
                    deviceId = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "UNKNOWN_DEV"
                } catch (e: Exception) {}
                
                val safeZone = java.net.URLEncoder.encode(zoneCode, "UTF-8")
                val safeDeviceId = java.net.URLEncoder.encode(deviceId, "UTF-8")
                // Parameters are joined with & when the URL already has a query string, otherwise
                // with ?. Example: ".../api.php?k=1" becomes
                // ".../api.php?k=1&action=gateway_sync&zone=...".
                val escapedUrl = if (baseUrl.contains("?")) {
                    "$baseUrl&action=gateway_sync&zone=$safeZone&device_id=$safeDeviceId"
                } else {
                    "$baseUrl?action=gateway_sync&zone=$safeZone&device_id=$safeDeviceId"
                }
                val url = URL(escapedUrl)
                val connection = url.openConnection() as HttpURLConnection
                // 8-second limits for connecting and for each read; a timeout throws and is caught
                // below.
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"

                // Reading responseCode is what sends the request and waits for the status line.
                val responseCode = connection.responseCode
                val latency = System.currentTimeMillis() - startTime

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val jsonStr = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val jsonResp = JSONObject(jsonStr)
                    // A 200 response whose success field is false or missing is reported as a
                    // server error, using the error field or "Échec".
                    if (jsonResp.optBoolean("success", false)) {
                        // When name is absent, the zone code typed by the user is used instead.
                        val zoneName = jsonResp.optString("name", zoneCode)
                        if (zoneName.isNotEmpty()) {
                            prefs.edit().putString("zone_name", zoneName).apply()
                            runOnUiThread {
                                var cleanName = zoneName
                                if (cleanName.isEmpty() || cleanName.contains("Zonalia", ignoreCase = true)) cleanName = "Wi-Fi Zone"
                                
                                val currentTpl = etSmsTemplate.text.toString().trim()
                                // The template is replaced only when it is empty, contains the
                                // excluded word or starts with "Wi-Fi", which covers the generated
                                // defaults. A template the user wrote in another form is kept.
                                if (currentTpl.isEmpty() || currentTpl.contains("Zonalia", ignoreCase = true) || currentTpl.startsWith("Wi-Fi")) {
                                    val newTpl = "$cleanName : Votre code [FORFAIT] est : [CODE]. Bon surf !"
                                    etSmsTemplate.setText(newTpl)
                                    prefs.edit().putString(KEY_SMS_TEMPLATE, newTpl).apply()
                                }
                            }
                        }
                        success = true
                        // Shown only after the background work ends, together with the measured
                        // latency and the zone name.
                        message = "🟢 Connecté ($latency ms) • $zoneName"
                    } else {
                        success = false
                        message = "⚠️ Erreur serveur : ${jsonResp.optString("error", "Échec")}"
                    }
                } else {
                    success = false
                    message = "🔴 Erreur HTTP : $responseCode"
                }
                connection.disconnect()
            } catch (e: Exception) {
                success = false
                // Any exception along the way, including bad JSON or a malformed URL, ends up here
                // as a red connection error.
                message = "🔴 Erreur de connexion : ${e.localizedMessage ?: e.message}"
            }

            runOnUiThread {
                btnTestCloud.isEnabled = true
                btnTestCloud.text = "⚡ Tester la Connexion Cloud"
                
                tvTestCloudResult.text = message
                if (success) {
                    tvTestCloudResult.setTextColor(0xFF10B981.toInt()) // Vert
                } else {
                    tvTestCloudResult.setTextColor(0xFFEF4444.toInt()) // Rouge
                }
            }
        }
    }

    private fun saveSettings() {
        val omNumber = etOmNumber.text.toString().trim()
        val ownerPhone = etOwnerAlertPhone.text.toString().trim()
        val smartTemplate = getSmartSmsTemplate(prefs)
        val templateInput = etSmsTemplate.text.toString().trim()
        // A blank field saves the smart default rather than an empty template.
        val template = if (templateInput.isNotEmpty()) templateInput else smartTemplate

        // The zone code field is not written by this method; only the fields below are saved.
        val editor = prefs.edit().apply {
            putString(KEY_OM_NUMBER, omNumber)
            putString("owner_phone", ownerPhone)
            putString(KEY_SMS_TEMPLATE, template)
            putBoolean(KEY_AUTO_BOOT, switchAutoBoot.isChecked)
            putBoolean(KEY_KEEP_AWAKE, switchKeepAwake.isChecked)
        }
        editor.apply()

        Toast.makeText(this, "✅ Paramètres enregistrés avec succès !", Toast.LENGTH_SHORT).show()
        // Closes the screen right after apply, which updates memory at once and writes to disk in
        // the background.
        finish()
    }
}
