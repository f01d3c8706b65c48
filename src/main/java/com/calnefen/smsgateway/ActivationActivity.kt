/*
 * Gates the app behind a one-time activation and forwards to MainActivity once the stored
 * activated flag is true. Otherwise it shows two tabs: one activates an existing zone from a phone
 * number and a code, the other registers a new zone. Both forms, and the forgot-code lookup, send
 * GET requests with query parameters to the URL from SecurityHelper.getServerUrl on a background
 * thread and parse a JSON reply. Results return to the UI thread, where a success wipes
 * DatabaseHelper data and writes the zone settings to the shared preferences before navigating.
 * Draft phone and code input are saved under temporary preference keys on every edit, so they
 * survive restarts and can be filled in by the lookup.
 */
package com.calnefen.smsgateway

import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * All view fields are lateinit and bound only in initViews, so the setup methods and click
 * handlers depend on onCreate having run initViews first.
 */
class ActivationActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything else, because the activation check, the draft restore
     * and every request read from it.
     */
    private lateinit var prefs: SharedPreferences

    // Shared preference keys
    companion object {
        /**
         * Public constants, so other classes can open the same preference file and keys.
         */
        const val PREFS_NAME = "GatewayPrefs"
        /**
         * Read in onCreate to skip this screen. In this class it is set true only after a
         * successful activation or registration.
         */
        const val KEY_IS_ACTIVATED = "is_activated"
        const val KEY_OWNER_PHONE = "owner_phone"
        const val KEY_OM_NUMBER = "om_number"
        const val KEY_ZONE_CODE = "zone_code"
        const val KEY_ZONE_NAME = "zone_name"
        const val KEY_SERVER_URL = "server_url"
    }

    // Tabs and Views
    private lateinit var btnTabActivate: TextView
    private lateinit var btnTabRegister: TextView
    private lateinit var layoutActivateForm: LinearLayout
    private lateinit var layoutRegisterForm: LinearLayout
    /**
     * One status line shared by both forms. Switching tabs hides it, and each request shows it
     * again.
     */
    private lateinit var tvActivationStatus: TextView

    // Activation Views
    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var btnForgotCode: TextView
    private lateinit var btnActivate: Button

    // Registration Views
    private lateinit var etNewOwnerName: EditText
    private lateinit var etNewZoneName: EditText
    private lateinit var etNewOmNumber: EditText
    private lateinit var cbSamePhone: CheckBox
    private lateinit var layoutOwnerPhoneGroup: LinearLayout
    private lateinit var etNewOwnerPhone: EditText
    private lateinit var etNewAdminPin: EditText
    private lateinit var btnRegister: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        // Must come before the flag check and before initViews, since both read preferences.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // If already activated, skip directly to MainActivity
        if (prefs.getBoolean(KEY_IS_ACTIVATED, false)) {
            goToMainActivity()
            return
        }

        // Order matters: initViews binds the views and restores drafts before any watcher is
        // attached, so restoring the text does not fire the save or prefix-stripping watchers.
        initViews()
        setupTabs()
        setupActivateForm()
        setupRegisterForm()
    }

    private fun initViews() {
        btnTabActivate = findViewById(R.id.btnTabActivate)
        btnTabRegister = findViewById(R.id.btnTabRegister)
        layoutActivateForm = findViewById(R.id.layoutActivateForm)
        layoutRegisterForm = findViewById(R.id.layoutRegisterForm)
        tvActivationStatus = findViewById(R.id.tvActivationStatus)

        // Activation References
        etPhone = findViewById(R.id.etPhone)
        etCode = findViewById(R.id.etCode)
        // Force uppercase input
        etCode.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        btnForgotCode = findViewById(R.id.btnForgotCode)
        btnActivate = findViewById(R.id.btnActivate)

        // Restore previously typed inputs from SharedPreferences
        val savedPhone = prefs.getString("temp_input_phone", "") ?: ""
        val savedCode = prefs.getString("temp_input_code", "") ?: ""

        if (savedPhone.isNotEmpty()) {
            etPhone.setText(savedPhone)
        }

        if (savedCode.isNotEmpty()) {
            etCode.setText(savedCode)
        }

        // Registration References
        etNewOwnerName = findViewById(R.id.etNewOwnerName)
        etNewZoneName = findViewById(R.id.etNewZoneName)
        etNewOmNumber = findViewById(R.id.etNewOmNumber)
        cbSamePhone = findViewById(R.id.cbSamePhone)
        layoutOwnerPhoneGroup = findViewById(R.id.layoutOwnerPhoneGroup)
        etNewOwnerPhone = findViewById(R.id.etNewOwnerPhone)
        etNewAdminPin = findViewById(R.id.etNewAdminPin)
        btnRegister = findViewById(R.id.btnRegister)
    }

    /**
     * The two handlers mirror each other: each swaps the selected and unselected styles, shows its
     * own form and hides the shared status line.
     */
    private fun setupTabs() {
        btnTabActivate.setOnClickListener {
            btnTabActivate.setBackgroundResource(R.drawable.bg_chip_selected)
            btnTabActivate.setTextColor(Color.parseColor("#0B1120"))
            btnTabRegister.setBackgroundResource(R.drawable.bg_chip_unselected)
            btnTabRegister.setTextColor(Color.parseColor("#94A3B8"))

            layoutActivateForm.visibility = View.VISIBLE
            layoutRegisterForm.visibility = View.GONE
            tvActivationStatus.visibility = View.GONE
        }

        btnTabRegister.setOnClickListener {
            btnTabRegister.setBackgroundResource(R.drawable.bg_chip_selected)
            btnTabRegister.setTextColor(Color.parseColor("#0B1120"))
            btnTabActivate.setBackgroundResource(R.drawable.bg_chip_unselected)
            btnTabActivate.setTextColor(Color.parseColor("#94A3B8"))

            layoutActivateForm.visibility = View.GONE
            layoutRegisterForm.visibility = View.VISIBLE
            tvActivationStatus.visibility = View.GONE
        }
    }

    private fun setupActivateForm() {
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every edit stores the trimmed phone, so a restart restores it through initViews.
                prefs.edit().putString("temp_input_phone", s?.toString()?.trim() ?: "").apply()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        etCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                // Handle WZ- prefix detection to strip it seamlessly
                if (text.startsWith("WZ-", ignoreCase = true)) {
                    val noPrefix = text.substring(3).trim()
                    etCode.removeTextChangedListener(this)
                    etCode.setText(noPrefix)
                    etCode.setSelection(noPrefix.length)
                    etCode.addTextChangedListener(this)
                } else if (text.startsWith("WZ", ignoreCase = true) && text.length > 2 && text[2] != '-') {
                    val noPrefix = text.substring(2).trim()
                    etCode.removeTextChangedListener(this)
                    etCode.setText(noPrefix)
                    etCode.setSelection(noPrefix.length)
                    etCode.addTextChangedListener(this)
                }
                // Reads the field rather than s, so the saved draft is the text after any
                // stripping.
                prefs.edit().putString("temp_input_code", etCode.text.toString().trim()).apply()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        btnForgotCode.setOnClickListener {
            handleForgotCode()
        }

        btnActivate.setOnClickListener {
            handleActivation()
        }
    }

    private fun setupRegisterForm() {
        // Toggle owner phone visibility based on checkbox
        cbSamePhone.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                layoutOwnerPhoneGroup.visibility = View.GONE
                // Fill owner phone with OM number automatically
                val omVal = etNewOmNumber.text.toString().trim()
                if (omVal.isNotEmpty()) {
                    etNewOwnerPhone.setText(omVal)
                }
            } else {
                layoutOwnerPhoneGroup.visibility = View.VISIBLE
            }
        }

        // Keeps the hidden owner phone in step with the number while the checkbox stays checked.
        etNewOmNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (cbSamePhone.isChecked) {
                    etNewOwnerPhone.setText(s?.toString()?.trim() ?: "")
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        btnRegister.setOnClickListener {
            handleRegistration()
        }
    }

    private fun handleActivation() {
        val phoneStr = etPhone.text.toString().trim()
        // Uppercasing before removePrefix lets lowercase pasted text be cleaned too: "wz-ab12"
        // becomes "WZ-AB12", then "AB12".
        val rawCodeStr = etCode.text.toString().trim().uppercase()

        // Clean rawCodeStr to strip prefix if typed inside box
        val cleanSuffix = rawCodeStr.removePrefix("WZ-").removePrefix("WZ").trim()

        if (phoneStr.isEmpty()) {
            Toast.makeText(this, "Veuillez entrer votre numéro de téléphone", Toast.LENGTH_SHORT).show()
            etPhone.requestFocus()
            return
        }
        // An input made only of the prefix, such as "WZ-", leaves an empty suffix and is rejected
        // here.
        if (cleanSuffix.isEmpty()) {
            Toast.makeText(this, "Veuillez entrer la suite de votre code unique", Toast.LENGTH_SHORT).show()
            etCode.requestFocus()
            return
        }

        // Final full code prefix
        val finalCode = "WZ-$cleanSuffix"

        // Show loading state
        btnActivate.isEnabled = false
        // Disabling the button prevents a second submit while the request runs. Both outcomes
        // re-enable it in the runOnUiThread block.
        btnActivate.text = "⏳ Vérification en cours..."
        tvActivationStatus.visibility = View.VISIBLE
        tvActivationStatus.text = "Connexion au serveur pour activation..."
        tvActivationStatus.setTextColor(Color.parseColor("#38BDF8"))

        // The base URL is read before the worker thread starts.
        val baseUrl = SecurityHelper.getServerUrl(prefs)
        // Network I/O runs off the main thread. The vars below collect the results and start with
        // defaults that hold if the JSON lacks a field.
        thread {
            var success = false
            var errorMsg = ""
            var serverError = ""
            var resultZoneCode = finalCode
            var resultZoneName = "Wi-Fi Zone"
            var resultOmNum = ""

            try {
                // Falls back to a fixed identifier when the system returns null for ANDROID_ID.
                val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN_DEV"

                val encCode = URLEncoder.encode(finalCode, "UTF-8")
                val encPhone = URLEncoder.encode(phoneStr, "UTF-8")
                val encDevice = URLEncoder.encode(deviceId, "UTF-8")

                // Parameters are appended with "&" when the base URL already has a query, e.g.
                // "api.php?k=v&action=…", and with "?" otherwise.
                val requestUrl = if (baseUrl.contains("?")) {
                    "$baseUrl&action=gateway_activate&code=$encCode&phone=$encPhone&device_id=$encDevice"
                } else {
                    "$baseUrl?action=gateway_activate&code=$encCode&phone=$encPhone&device_id=$encDevice"
                }

                val connection = URL(requestUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "GET"

                val code = connection.responseCode
                // A non-2xx status reads the error stream, so a JSON error body from the server is
                // still parsed for its message.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val response = stream.bufferedReader().use { it.readText() }

                val json = JSONObject(response)
                success = json.optBoolean("success", false)
                if (success) {
                    resultZoneCode = json.optString("zone_code", finalCode)
                    resultZoneName = json.optString("zone_name", "Wi-Fi Zone")
                    resultOmNum = json.optString("om_number", "")
                    val serverMsg = json.optString("message", "Passerelle activée avec succès !")
                    errorMsg = serverMsg
                } else {
                    // Server error label, used to pick the dialog title
                    serverError = json.optString("error", "")
                    // The displayed message prefers "message", then "error", then a fixed default.
                    errorMsg = json.optString("message", json.optString("error", "Code ou numéro invalide"))
                }
            } catch (e: Exception) {
                success = false
                errorMsg = "Erreur de connexion : ${e.localizedMessage ?: e.message}"
            }

            // Snapshots the results into read-only values for the UI-thread lambda.
            val finalRes = success
            val finalMsg = errorMsg
            val finError = serverError
            val finCode = resultZoneCode
            val finZoneName = resultZoneName
            val finOmNum = resultOmNum
            val finPhone = phoneStr

            runOnUiThread {
                btnActivate.isEnabled = true
                btnActivate.text = "🚀 Activer ma Passerelle"

                if (finalRes) {
                    tvActivationStatus.text = "✅ $finalMsg"
                    tvActivationStatus.setTextColor(Color.parseColor("#10B981"))

                    // Fall back to a generic zone name for the SMS template
                    val safeZoneName = if (finZoneName.isEmpty() || finZoneName.contains("Nuvora", ignoreCase = true)) {
                        "Wi-Fi Zone"
                    } else {
                        finZoneName
                    }
                    // [FORFAIT] and [CODE] stay as literal placeholders in the stored template.
                    val generatedTemplate = "$safeZoneName : Votre code [FORFAIT] est : [CODE]. Bon surf !"

                    // Clear old database records
                    val dbHelper = DatabaseHelper(this)
                    // Local records are wiped before the new zone's state is written.
                    dbHelper.clearAllData()

                    // Save activation state
                    val editor = prefs.edit()
                    // The flag is written in the same apply as the zone data, and the enabled and
                    // block flags are reset, so the next launch goes straight to MainActivity.
                    editor.putBoolean(KEY_IS_ACTIVATED, true)
                    editor.putString(KEY_ZONE_CODE, finCode)
                    editor.putString("last_active_zone", finCode)
                    editor.putString(KEY_ZONE_NAME, finZoneName)
                    editor.putString(KEY_OWNER_PHONE, finPhone)
                    editor.putString(KEY_OM_NUMBER, finOmNum)
                    editor.putString("sms_template", generatedTemplate)
                    editor.putBoolean("enabled", true)
                    editor.putBoolean("license_blocked", false)
                    editor.putBoolean("suspended_by_admin", false)
                    editor.apply()

                    Toast.makeText(this, "🎉 Bienvenue sur $finZoneName !", Toast.LENGTH_LONG).show()
                    goToMainActivity()
                } else {
                    tvActivationStatus.text = "❌ $finalMsg"
                    tvActivationStatus.setTextColor(Color.parseColor("#EF4444"))

                    // Known server error labels pick the dialog title, and any other label gets a
                    // generic one. INVALID_PHONE_NUMBER also moves focus to the phone field.
                    val displayTitle = when (finError) {
                        "DEVICE_MISMATCH" -> "🔒 Appareil non autorisé"
                        "INVALID_PHONE_NUMBER" -> {
                            etPhone.requestFocus()
                            "⚠️ Numéro non associé"
                        }
                        "CODE_ALREADY_USED" -> "⚠️ Code déjà utilisé"
                        else -> "⚠️ Activation impossible"
                    }

                    AlertDialog.Builder(this)
                        .setTitle(displayTitle)
                        .setMessage(finalMsg)
                        .setPositiveButton("Compris", null)
                        .show()
                }
            }
        }
    }

    private fun handleRegistration() {
        val ownerName = etNewOwnerName.text.toString().trim()
        val zoneName = etNewZoneName.text.toString().trim()
        // Spaces are removed before the length checks, e.g. "628 12 34 56" becomes "628123456" (9
        // characters) and passes the minimum of 8.
        val omNum = etNewOmNumber.text.toString().trim().replace(" ", "")
        // With the checkbox checked, the owner phone is taken from the number itself, not from the
        // hidden field.
        val ownerPhone = if (cbSamePhone.isChecked) omNum else etNewOwnerPhone.text.toString().trim().replace(" ", "")
        val pin = etNewAdminPin.text.toString().trim()

        if (ownerName.isEmpty()) {
            Toast.makeText(this, "Veuillez entrer votre nom complet", Toast.LENGTH_SHORT).show()
            etNewOwnerName.requestFocus()
            return
        }
        if (zoneName.isEmpty()) {
            Toast.makeText(this, "Veuillez entrer le nom de votre zone Wi-Fi", Toast.LENGTH_SHORT).show()
            etNewZoneName.requestFocus()
            return
        }
        if (omNum.length < 8) {
            Toast.makeText(this, "Veuillez entrer un numéro Orange Money valide", Toast.LENGTH_SHORT).show()
            etNewOmNumber.requestFocus()
            return
        }
        if (ownerPhone.length < 8) {
            Toast.makeText(this, "Veuillez entrer un numéro personnel valide pour les alertes", Toast.LENGTH_SHORT).show()
            etNewOwnerPhone.requestFocus()
            return
        }
        // The PIN must be exactly four digits: "12a4" and "12345" are both rejected.
        if (pin.length != 4 || !pin.all { it.isDigit() }) {
            Toast.makeText(this, "Veuillez définir un code PIN administrateur à 4 chiffres (ex: 1212)", Toast.LENGTH_SHORT).show()
            etNewAdminPin.requestFocus()
            return
        }

        // Show loading state
        btnRegister.isEnabled = false
        btnRegister.text = "⏳ Création de votre zone en cours..."
        tvActivationStatus.visibility = View.VISIBLE
        tvActivationStatus.text = "Enregistrement de votre zone sur le Cloud Nuvora..."
        tvActivationStatus.setTextColor(Color.parseColor("#38BDF8"))

        // Same request pattern as activation, but with more parameters and longer timeouts.
        val baseUrl = SecurityHelper.getServerUrl(prefs)
        thread {
            var success = false
            var errorMsg = ""
            var outZoneCode = ""
            var outZoneName = zoneName
            var adminUrl = ""

            try {
                val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN_DEV"

                val encOwner = URLEncoder.encode(ownerName, "UTF-8")
                val encZone = URLEncoder.encode(zoneName, "UTF-8")
                val encOm = URLEncoder.encode(omNum, "UTF-8")
                val encPhone = URLEncoder.encode(ownerPhone, "UTF-8")
                val encPin = URLEncoder.encode(pin, "UTF-8")
                val encDevice = URLEncoder.encode(deviceId, "UTF-8")

                val requestUrl = if (baseUrl.contains("?")) {
                    "$baseUrl&action=gateway_register_zone&owner_name=$encOwner&zone_name=$encZone&om_number=$encOm&owner_phone=$encPhone&admin_pin=$encPin&device_id=$encDevice"
                } else {
                    "$baseUrl?action=gateway_register_zone&owner_name=$encOwner&zone_name=$encZone&om_number=$encOm&owner_phone=$encPhone&admin_pin=$encPin&device_id=$encDevice"
                }

                val connection = URL(requestUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 12000
                connection.readTimeout = 12000
                connection.requestMethod = "GET"

                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val response = stream.bufferedReader().use { it.readText() }

                val json = JSONObject(response)
                success = json.optBoolean("success", false)
                if (success) {
                    outZoneCode = json.optString("zone_code", "")
                    outZoneName = json.optString("zone_name", zoneName)
                    // Without an admin_url in the reply, the path is built from the returned zone
                    // code, e.g. "admin.html?zone=WZ-X".
                    adminUrl = json.optString("admin_url", "admin.html?zone=$outZoneCode")
                    errorMsg = json.optString("message", "Zone créée avec succès !")
                } else {
                    errorMsg = json.optString("message", json.optString("error", "Erreur lors de la création"))
                }
            } catch (e: Exception) {
                success = false
                errorMsg = "Erreur de connexion : ${e.localizedMessage ?: e.message}"
            }

            val finalRes = success
            val finalMsg = errorMsg
            val cZoneCode = outZoneCode
            val cZoneName = outZoneName
            val cOwnerPh = ownerPhone
            val cOmNum = omNum
            val cAdminUrl = adminUrl

            runOnUiThread {
                btnRegister.isEnabled = true
                btnRegister.text = "🚀 Créer ma Zone & Démarrer (Essai 3j)"

                // Success also requires a non-empty zone code. A success reply without one falls
                // through to the error dialog.
                if (finalRes && cZoneCode.isNotEmpty()) {
                    tvActivationStatus.text = "✅ Zone $cZoneCode créée avec succès !"
                    tvActivationStatus.setTextColor(Color.parseColor("#10B981"))

                    // Build success dialog & local setup configuration
                    val generatedTemplate = "$cZoneName : Votre code [FORFAIT] est : [CODE]. Bon surf !"

                    // Clear old database records
                    val dbHelper = DatabaseHelper(this)
                    dbHelper.clearAllData()

                    // Save activation state
                    val editor = prefs.edit()
                    editor.putBoolean(KEY_IS_ACTIVATED, true)
                    editor.putString(KEY_ZONE_CODE, cZoneCode)
                    editor.putString("last_active_zone", cZoneCode)
                    editor.putString(KEY_ZONE_NAME, cZoneName)
                    editor.putString(KEY_OWNER_PHONE, cOwnerPh)
                    editor.putString(KEY_OM_NUMBER, cOmNum)
                    // The PIN is stored under SettingsActivity's key, next to the other zone
                    // settings.
                    editor.putString(SettingsActivity.KEY_ADMIN_PIN, pin)
                    editor.putString("sms_template", generatedTemplate)
                    editor.putBoolean("enabled", true)
                    editor.putBoolean("license_blocked", false)
                    editor.putBoolean("suspended_by_admin", false)
                    editor.apply()

                    // Every "api.php" is removed from the server URL and the admin path is
                    // appended, e.g. "…/api.php" plus "admin.html?zone=WZ-X" gives
                    // "…/admin.html?zone=WZ-X".
                    val fullAdminLink = "${SecurityHelper.getServerUrl(prefs).replace("api.php", "")}$cAdminUrl"

                    val congratsMsg = "Félicitations $ownerName !\n\n" +
                        "Votre zone « $cZoneName » est activée en Essai Gratuit de 3 jours.\n\n" +
                        "🔑 Votre Code Zone : $cZoneCode\n" +
                        "🔒 Code PIN Admin : $pin\n" +
                        "🌐 Lien Admin : $fullAdminLink\n\n" +
                        "Un clic ci-dessous pour copier vos identifiants."

                    // Activation state is already saved at this point. The dialog cannot be
                    // cancelled, and both buttons lead to MainActivity.
                    AlertDialog.Builder(this)
                        .setTitle("🎉 Zone Wi-Fi Activée !")
                        .setMessage(congratsMsg)
                        .setPositiveButton("Démarrer la Passerelle") { _, _ ->
                            goToMainActivity()
                        }
                        .setNeutralButton("📋 Copier le Lien Admin") { _, _ ->
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("Nuvora Admin Link", fullAdminLink)
                            clipboard.setPrimaryClip(clip)
                            Toast.makeText(this, "Lien Admin copié !", Toast.LENGTH_SHORT).show()
                            goToMainActivity()
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    tvActivationStatus.text = "❌ $finalMsg"
                    tvActivationStatus.setTextColor(Color.parseColor("#EF4444"))
                    AlertDialog.Builder(this)
                        .setTitle("⚠️ Impossible de créer la zone")
                        .setMessage(finalMsg)
                        .setPositiveButton("Corriger", null)
                        .show()
                }
            }
        }
    }

    // Ask for the phone number used at zone creation and look up the zone code
    private fun handleForgotCode() {
        // The dialog's input is prefilled with the phone typed in the activation form, if any.
        val phoneStr = etPhone.text.toString().trim()

        val input = EditText(this)
        input.hint = "ex: 628 12 34 56"
        input.inputType = android.text.InputType.TYPE_CLASS_PHONE
        if (phoneStr.isNotEmpty()) {
            input.setText(phoneStr)
        }

        AlertDialog.Builder(this)
            .setTitle("Retrouver mon Code de Zone")
            .setMessage("Entrez le numéro de téléphone utilisé lors de la création de la zone. Le système retrouvera votre code et vous enverra un SMS de rappel.")
            .setView(input)
            .setPositiveButton("Rechercher") { _, _ ->
                val targetPhone = input.text.toString().trim()
                // The length is counted on the trimmed text with spaces included, so "628 12 34"
                // (9 characters) passes.
                if (targetPhone.length < 8) {
                    Toast.makeText(this, "Numéro invalide (au moins 8 chiffres)", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                lookupZoneOnline(targetPhone)
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    // Online zone lookup by owner phone number
    private fun lookupZoneOnline(targetPhone: String) {
        // The progress dialog cannot be cancelled by the user. It is dismissed on the UI thread
        // whatever the outcome.
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Recherche de votre zone...")
        progressDialog.setCancelable(false)
        progressDialog.show()

        thread {
            var success = false
            var outZoneCode = ""
            var outZoneName = ""
            var errorMsg = "Impossible de contacter le serveur"

            try {
                val baseUrl = SecurityHelper.getServerUrl(prefs)
                val encodedPhone = URLEncoder.encode(targetPhone, "UTF-8")
                val prefix = if (baseUrl.contains("?")) "&" else "?"
                val requestUrl = "$baseUrl${prefix}action=lookup_zone_by_phone&phone=$encodedPhone"
                val url = URL(requestUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                val responseCode = connection.responseCode

                // Only status 200 is read as a normal body. Any other status reads the error
                // stream, which may be missing or empty.
                if (responseCode == 200) {
                    val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(responseText)
                    success = json.optBoolean("success", false)

                    if (success) {
                        outZoneCode = json.optString("zone_code", "")
                        outZoneName = json.optString("zone_name", "")
                    } else {
                        errorMsg = json.optString("message", "Zone introuvable")
                    }
                } else {
                    val errStream = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    // A body that is not JSON gives null here, and the fixed "not found" message
                    // is used.
                    val errJson = try { JSONObject(errStream) } catch(e: Exception) { null }
                    errorMsg = errJson?.optString("message", "Aucune zone trouvée pour ce numéro.") ?: "Aucune zone trouvée pour ce numéro."
                }
                connection.disconnect()
            } catch (e: Exception) {
                // Network and parsing exceptions replace the default message with the exception's
                // message.
                errorMsg = "Erreur réseau : ${e.message}"
            }

            runOnUiThread {
                // Any exception thrown while dismissing the progress dialog is swallowed.
                try { progressDialog.dismiss() } catch(e: Exception) {}
                if (success && outZoneCode.isNotEmpty()) {
                    // The "WZ-" prefix is stripped so the field holds only the suffix, matching
                    // what the code watcher keeps. The setText calls also trigger the watchers'
                    // saves.
                    val cleanCode = if (outZoneCode.startsWith("WZ-", ignoreCase = true)) outZoneCode.substring(3) else outZoneCode
                    etCode.setText(cleanCode)
                    etPhone.setText(targetPhone)

                    // Fill prefs temporarily
                    prefs.edit()
                        .putString("temp_input_code", cleanCode)
                        .putString("temp_input_phone", targetPhone)
                        .apply()

                    AlertDialog.Builder(this)
                        .setTitle("Zone retrouvée ! 🎉")
                        .setMessage("Votre zone « ${outZoneName} » a été identifiée avec succès !\n\n🔑 Code : $outZoneCode\n\nLe code a été inséré dans le formulaire. Un SMS de rappel a également été envoyé sur votre numéro.")
                        .setPositiveButton("Super", null)
                        .show()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle("Zone introuvable")
                        .setMessage("$errorMsg\n\nSi vous n'avez pas encore de zone, vous pouvez en créer une dans l'onglet 'Créer ma Zone', ou contacter le Support Nuvora.")
                        .setPositiveButton("Créer une zone") { _, _ ->
                            btnTabRegister.performClick()
                        }
                        .setNegativeButton("Fermer", null)
                        .show()
                }
            }
        }
    }

    private fun goToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task removes this screen from the back stack, so Back from MainActivity
        // does not return here. finish() then closes this instance.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
