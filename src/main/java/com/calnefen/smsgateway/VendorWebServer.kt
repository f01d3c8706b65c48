/*
 * Runs an embedded NanoHTTPD server on the phone that serves the vendor and admin web pages and a
 * JSON API for PIN login, stock status, cash ticket sales, ticket import and shop settings. Each
 * request enters serve, which tests the URI and HTTP method against a fixed chain of if-blocks and
 * returns the first match, or a plain-text 404. All routes share one DatabaseHelper holding
 * vendors, tickets, sales and settings such as "plans_json". The admin PIN lives in the
 * "GatewayPrefs" shared preferences. A sale pops a ticket, records it, broadcasts log and sale
 * events, and may hand an SMS to SmsTracker.
 */
package com.calnefen.smsgateway

import android.content.Context
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serveur HTTP local intégré au téléphone Android.
 * Il héberge l'interface web des vendeurs ainsi que l'API de vente et d'administration.
 */
class VendorWebServer(private val context: Context, port: Int = 8080) : NanoHTTPD(port) {

    /**
     * Holds the Logcat tag shared by every Log call in this class.
     */
    companion object {
        private const val TAG = "VendorWebServer"
    }

    /**
     * Created once per server instance and reused by every route. NanoHTTPD's default runner
     * serves each connection on its own thread, so concurrent requests reach this same helper.
     */
    private val db = DatabaseHelper(context)

    /**
     * NanoHTTPD calls this for every request. Routes are checked in source order, and each branch
     * returns its own Response. A known URI with the wrong method, such as GET /api/sell, falls
     * through to the final 404.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method

        Log.d(TAG, "Request: $method $uri")

        // Wraps every route so that a malformed JSON body, a database exception or a failed
        // parseBody is turned into a 500 JSON answer by the catch at the end, instead of escaping
        // to NanoHTTPD.
        try {
            // 1. Route Page Web Locale de l'Utilisateur
            if (uri == "/" || uri == "/index.html") {
                // loadAsset returns null when "index.html" is missing from the APK assets, so the
                // built-in page from getVendorWebPage is served instead.
                return newFixedLengthResponse(
                    Response.Status.OK,
                    "text/html; charset=utf-8",
                    loadAsset("index.html") ?: getVendorWebPage()
                )
            }

            // Uses the same fallback as "/". Only the asset name differs, so both URLs show the
            // built-in page when neither asset exists.
            if (uri == "/vendeur.html" || uri == "/vendeur") {
                return newFixedLengthResponse(
                    Response.Status.OK,
                    "text/html; charset=utf-8",
                    loadAsset("vendeur.html") ?: getVendorWebPage()
                )
            }

            // The admin page has no built-in version. When the asset is missing, the response is
            // still 200 OK, with a short HTML heading.
            if (uri == "/admin.html" || uri == "/admin") {
                return newFixedLengthResponse(
                    Response.Status.OK,
                    "text/html; charset=utf-8",
                    loadAsset("admin.html") ?: "<h1>Admin non configuré</h1>"
                )
            }

            // Streams the PNG straight from the assets with a chunked response. If opening the
            // asset throws, the client gets a 404 text reply instead of the outer 500.
            if (uri == "/logo_yelema.png") {
                try {
                    val inputStream = context.assets.open("logo_yelema.png")
                    return newChunkedResponse(Response.Status.OK, "image/png", inputStream)
                } catch (e: Exception) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Logo non trouvé")
                }
            }

            // 2. Routes de l'API Mobile
            if (uri == "/api/login" && method == Method.POST) {
                // For a non-form POST, such as the page's application/json fetch, NanoHTTPD's
                // parseBody puts the raw body text under the "postData" key of this map.
                val map = HashMap<String, String>()
                session.parseBody(map)
                val postData = map["postData"] ?: ""
                // When the body is empty, the raw query string is parsed as JSON instead, and a
                // request with neither becomes "{}". A query string that is not JSON text makes
                // JSONObject throw, and the outer catch answers 500.
                val json = if (postData.isNotEmpty()) postData else session.queryParameterString ?: "{}"
                
                val jsonObj = JSONObject(json)
                // A missing "pin" key becomes an empty string. Surrounding spaces are trimmed so "
                // 1234 " and "1234" match the same vendor.
                val pin = jsonObj.optString("pin", "").trim()
                
                // The lookup yields a vendor object or null. Only the non-null case carries a name
                // and id back to the client.
                val vendor = db.validateVendorPin(pin)
                // The built-in page keeps vendorName together with the typed PIN in localStorage
                // and resends that PIN on every later status and sale call.
                if (vendor != null) {
                    val response = JSONObject()
                    response.put("success", true)
                    response.put("vendorName", vendor.name)
                    response.put("vendorId", vendor.id)
                    return newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
                } else {
                    // A wrong PIN still answers HTTP 200. Clients must read the "success" flag,
                    // and the page shows "message" as the login error.
                    val response = JSONObject()
                    response.put("success", false)
                    response.put("message", "Code PIN incorrect. Veuillez réessayer.")
                    return newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
                }
            }

            // The PIN travels as the "pin" query parameter. Only the first value is used when the
            // parameter repeats.
            if (uri == "/api/status" && method == Method.GET) {
                // Récupérer le PIN envoyé dans les paramètres
                val pin = session.parameters["pin"]?.firstOrNull()?.trim() ?: ""
                // An empty PIN is refused without touching the database.
                val vendor = if (pin.isNotEmpty()) db.validateVendorPin(pin) else null
                // The refusal reuses pinRefused, so it is also a 200 JSON with success false. None
                // of the stock or sales fields are sent.
                if (vendor == null) return pinRefused()

                val response = JSONObject()
                // Counts for the three built-in plan ids are always included, even when custom
                // plans define other ids.
                response.put("stock24h", db.getAvailableCount("24h"))
                response.put("stock7j", db.getAvailableCount("7j"))
                response.put("stock30j", db.getAvailableCount("30j"))

                // Derniers tickets vendus par CE vendeur
                val salesArray = JSONArray()
                val sales = if (vendor != null) {
                    // Passes the validated vendor's name and a limit of 20, so the history shows
                    // only that vendor's sales.
                    db.getRecentSalesByVendor(vendor.name, 20)
                } else {
                    db.getRecentSales(20)
                }

                // A fresh formatter is built per request because SimpleDateFormat is not
                // thread-safe. The pattern gives day/month and 24-hour time without a year, in the
                // device's default time zone.
                val sdf = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
                for (s in sales) {
                    val saleObj = JSONObject()
                    saleObj.put("phone", s.phone)
                    saleObj.put("amount", s.amount)
                    saleObj.put("plan", s.plan)
                    saleObj.put("ticketCode", s.ticketCode)
                    // The stored omReference field is exposed to clients under the shorter key
                    // "reference".
                    saleObj.put("reference", s.omReference)
                    saleObj.put("vendorName", s.vendorName)
                    saleObj.put("time", sdf.format(Date(s.timestamp)))
                    salesArray.put(saleObj)
                }
                
                // Inclure la liste des forfaits personnalisés
                val plansJson = db.getSetting("plans_json", "")
                if (plansJson.isNotEmpty()) {
                    // A parse failure is swallowed, and the status reply is sent without custom
                    // plans. Because "plans" is put before the loop, an error inside the loop
                    // leaves "plans" present but "stockMap" absent.
                    try {
                        val plansArray = JSONArray(plansJson)
                        response.put("plans", plansArray)
                        
                        // Et les stocks de chaque plan personnalisé
                        val stockMap = JSONObject()
                        for (i in 0 until plansArray.length()) {
                            val planObj = plansArray.getJSONObject(i)
                            val planId = planObj.optString("id")
                            // Objects without an "id" are skipped. Two objects with the same id
                            // write the same stockMap key, and the later put wins.
                            if (planId.isNotEmpty()) {
                                stockMap.put(planId, db.getAvailableCount(planId))
                            }
                        }
                        response.put("stockMap", stockMap)
                    } catch (e: Exception) {}
                }

                // Sales go in last, so every successful status reply carries this key, even when
                // the custom-plan block failed.
                response.put("sales", salesArray)

                return newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
            }

            // Sale flow: validate the PIN, resolve the plan label and price, pop a ticket,
            // normalise the phone, record the sale, broadcast, optionally send an SMS, then answer
            // JSON.
            if (uri == "/api/sell" && method == Method.POST) {
                val map = HashMap<String, String>()
                session.parseBody(map)
                val postData = map["postData"] ?: ""
                val json = if (postData.isNotEmpty()) postData else session.queryParameterString ?: "{}"
                
                val jsonObj = JSONObject(json)
                val pin = jsonObj.optString("pin", "").trim()
        // An unknown PIN stops the sale before any ticket is taken from stock.
        val vendor = db.validateVendorPin(pin) ?: return pinRefused()
        // The validated vendor's name labels the sale record, the reference, the log lines and the
        // JSON reply.
        val vendorName = vendor?.name ?: jsonObj.optString("vendorName", "Vendeur Web").let { if (it.isEmpty()) "Vendeur Web" else it }
        // A request without "plan" sells from the "24h" stock.
        val safePlan = jsonObj.optString("plan", "24h")
        val customerPhone = jsonObj.optString("phone", "").trim()

        // Built-in labels and prices in GNF. An unknown id keeps the id itself as its label and
        // falls back to 5000.0 unless a custom plan overrides both below.
        var planLabel = when (safePlan) {
            "24h" -> "24 Heures"
            "7j" -> "7 Jours"
            "30j" -> "30 Jours"
            else -> safePlan
        }
        var priceGnf = when (safePlan) {
            "24h" -> 5000.0
            "7j" -> 30000.0
            "30j" -> 100000.0
            else -> 5000.0
        }

        // Charger les forfaits personnalisés
        val plansJson = db.getSetting("plans_json", "")
        // The first custom plan whose "id" equals the requested plan overrides the label from "n"
        // and the price from "p". For example {"id":"3h","n":"3 Heures","p":2000} sells "3h" at
        // 2000.0. Missing keys keep the current values, and a custom entry may also override a
        // built-in id such as "24h".
        if (plansJson.isNotEmpty()) {
            try {
                val plansArray = JSONArray(plansJson)
                for (i in 0 until plansArray.length()) {
                    val pObj = plansArray.getJSONObject(i)
                    if (pObj.optString("id") == safePlan) {
                        planLabel = pObj.optString("n", planLabel)
                        priceGnf = pObj.optDouble("p", priceGnf)
                        break
                    }
                }
            } catch (ex: Exception) {}
        }

                // 1. Piocher l'un des tickets disponibles dans la base de données
                val ticketCode = db.popAvailableTicket(safePlan)
                if (ticketCode != null) {
                    // 2. Enregistrer la vente "Cash" au nom du vendeur connecté
                    val finalPhone = if (customerPhone.isNotEmpty()) {
                        // A 9-character number without "+" gets the "+224" prefix, so "622000000"
                        // becomes "+224622000000". Any other non-empty input is kept exactly as
                        // typed, so it is only eligible for SMS if it already starts with "+224".
                        if (customerPhone.length == 9 && !customerPhone.startsWith("+")) {
                            "+224$customerPhone"
                        } else {
                            customerPhone
                        }
                    } else {
                        "CASH_$vendorName"
                    }
                    // For vendor "Vendeur A", this builds "VENDEUR_Vendeur_A_" followed by the
                    // current epoch milliseconds. Spaces are replaced, other characters are kept.
                    val reference = "VENDEUR_" + vendorName.replace(" ", "_") + "_" + System.currentTimeMillis()
                    // Every sale is stored with smsStatus "PENDING", whether or not an SMS is
                    // attempted afterwards.
                    db.recordSale(
                        phone = finalPhone,
                        amount = priceGnf,
                        plan = safePlan,
                        ticketCode = ticketCode,
                        reference = reference,
                        vendorName = vendorName,
                        smsStatus = "PENDING"
                    )
                    
                    // 3. Avertir l'Admin via le journal
                    sendLogBroadcast(context, "💳 Vente Web par $vendorName : Ticket $ticketCode ($planLabel)")
                    
                    // Signaler la nouvelle vente
                    SmsTracker.sendSaleBroadcast(context)

                    // 4. Envoyer le Ticket par SMS si un numéro en +224 a été fourni
                    var isSmsSent = false
                    // An SMS is attempted only for numbers starting with "+224". Cash sales and
                    // other prefixes are recorded but get no message. isSmsSent only means the
                    // message was handed to SmsTracker, not that it was delivered.
                    if (finalPhone != "CASH_$vendorName" && finalPhone.startsWith("+224")) {
                        // The brand setting prefixes the SMS text and defaults to "Wi-Fi Zone"
                        // when unset.
                        val brand = db.getSetting("brand_name", "Wi-Fi Zone")
                        val smsMsg = "$brand : Merci pour votre achat ! Votre code $planLabel est : $ticketCode. Connectez-vous sur notre réseau."
                        SmsTracker.sendSmsWithTracking(context, finalPhone, ticketCode, smsMsg, planLabel)
                        isSmsSent = true
                        sendLogBroadcast(context, "⏳ SMS en cours d'envoi au client $finalPhone pour ticket $ticketCode")
                    }

                    // 5. Réponse au Web Browser !
                    val response = JSONObject()
                    response.put("success", true)
                    response.put("ticketCode", ticketCode)
                    response.put("planLabel", planLabel)
                    // The price is serialised as a double, so a built-in 24h sale reports 5000.0.
                    response.put("price", priceGnf)
                    // The client sees the normalised phone or the CASH_ placeholder, not the raw
                    // input.
                    response.put("customerPhone", finalPhone)
                    response.put("vendorName", vendorName)
                    response.put("smsSent", isSmsSent)
                    response.put("message", "✅ Vente réussie par $vendorName ! Code : $ticketCode")
                    return newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
                } else {
                    // Out of stock still answers 200 with success false. The built-in page shows
                    // "message" in an alert.
                    val response = JSONObject()
                    response.put("success", false)
                    response.put("message", "🚨 Stock ÉPUISÉ pour le forfait $planLabel !")
                    return newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
                }
            }

            // Bulk ticket import. The body holds the admin PIN, a plan id and a "codes" array of
            // ticket strings.
            if (uri == "/api/admin/import" && method == Method.POST) {
                val map = HashMap<String, String>()
                session.parseBody(map)
                val postData = map["postData"] ?: ""
                val json = if (postData.isNotEmpty()) postData else session.queryParameterString ?: "{}"
                
                val jsonObj = JSONObject(json)
                // Checked before anything is read or written, so a refused request changes no
                // tickets.
                if (!isAdminPin(jsonObj)) return pinRefused()
                // The plan id is free text, so codes can be imported under a custom plan id that
                // /api/sell and /api/status later look up.
                val planId = jsonObj.optString("plan", "24h")
                // A missing or non-array "codes" value becomes an empty array, which imports
                // nothing and reports zero added.
                val codesArray = jsonObj.optJSONArray("codes") ?: JSONArray()
                val codesList = ArrayList<String>()
                for (i in 0 until codesArray.length()) {
                    codesList.add(codesArray.getString(i))
                }
                
                // addTickets returns a pair that is destructured here into the counts of newly
                // added codes and of duplicates.
                val (addedCount, duplicateCount) = db.addTickets(planId, codesList)
                
                val response = JSONObject()
                response.put("success", true)
                response.put("added", addedCount)
                response.put("duplicates", duplicateCount)
                return newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
            }

            // Returns the branding settings, each with its own default when unset. The plans are
            // added only when plans_json parses as a JSON array.
            if (uri == "/api/settings" && method == Method.GET) {
                val response = JSONObject()
                response.put("brand", db.getSetting("brand_name", "Wi-Fi Zone"))
                response.put("logo", db.getSetting("brand_logo", "W"))
                response.put("currency", db.getSetting("currency", "GNF"))
                response.put("phone", db.getSetting("support_phone", ""))
                
                val plansJson = db.getSetting("plans_json", "")
                if (plansJson.isNotEmpty()) {
                    try {
                        response.put("plans", JSONArray(plansJson))
                    } catch (e: Exception) {}
                }
                return newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
            }

            // Only keys present in the body are written, so a partial update such as
            // {"pin":"…","brand":"X"} leaves the other settings unchanged.
            if (uri == "/api/settings" && method == Method.POST) {
                val map = HashMap<String, String>()
                session.parseBody(map)
                val postData = map["postData"] ?: ""
                val json = if (postData.isNotEmpty()) postData else session.queryParameterString ?: "{}"
                
                val jsonObj = JSONObject(json)
                if (!isAdminPin(jsonObj)) return pinRefused()
                if (jsonObj.has("brand")) db.setSetting("brand_name", jsonObj.getString("brand"))
                if (jsonObj.has("logo")) db.setSetting("brand_logo", jsonObj.getString("logo"))
                if (jsonObj.has("currency")) db.setSetting("currency", jsonObj.getString("currency"))
                if (jsonObj.has("phone")) db.setSetting("support_phone", jsonObj.getString("phone"))
                // "plans" is stored as its JSON text, whatever its type. The readers above parse
                // it as an array and silently skip it when it is not one.
                if (jsonObj.has("plans")) db.setSetting("plans_json", jsonObj.get("plans").toString())
                
                val response = JSONObject()
                response.put("success", true)
                return newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
            }

            // Reached by any URI or method pair not matched above.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Page non trouvee")

        } catch (e: Exception) {
            // The full stack trace goes to Logcat. The client only receives the exception message
            // inside a 500 JSON reply with success false.
            Log.e(TAG, "Erreur serveur HTTP", e)
            val errJson = JSONObject()
            errJson.put("success", false)
            errJson.put("message", "Erreur serveur : ${e.message}")
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", errJson.toString())
        }
    }

    /** Le PIN admin est celui choisi à la création de la zone ; sans PIN enregistré, l'admin reste ouvert. */
    private fun isAdminPin(jsonObj: JSONObject): Boolean {
        // Preferences are read on every call, so an admin PIN changed in the settings screen
        // applies immediately. The request's trimmed "pin" must equal the stored value exactly.
        val adminPin = context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE).getString(SettingsActivity.KEY_ADMIN_PIN, "") ?: ""
        return adminPin.isEmpty() || jsonObj.optString("pin", "").trim() == adminPin
    }

    /**
     * Uses the same wording as a failed login and returns HTTP 200, so clients handle it through
     * the success flag.
     */
    private fun pinRefused(): Response {
        val response = JSONObject()
        response.put("success", false)
        response.put("message", "Code PIN incorrect. Veuillez réessayer.")
        return newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
    }

    /**
     * Envoi de SMS système direct depuis Android.
     */
    private fun sendSms(context: Context, phoneNumber: String, message: String): Boolean {
        // result stays false unless the sent callback reports RESULT_OK before the wait ends. An
        // exception anywhere below also leaves it false.
        var result = false
        var success = false
        try {
            // The receiver counts this down once, which releases the await below.
            val sentLatch = java.util.concurrent.CountDownLatch(1)
            // A per-call action name keyed on the current milliseconds keeps one send's receiver
            // from catching another send's result.
            val sentAction = "YELEMA_SMS_SENT_${System.currentTimeMillis()}"
            // The PendingIntent fires the per-call action once when the radio reports the send
            // outcome. It is immutable, so the result code arrives through the broadcast itself.
            val sentPI = android.app.PendingIntent.getBroadcast(context, 0, android.content.Intent(sentAction), android.app.PendingIntent.FLAG_ONE_SHOT or android.app.PendingIntent.FLAG_IMMUTABLE)
            
            val receiver = object : android.content.BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: android.content.Intent) {
                    // resultCode is set by the SMS service on the broadcast it delivers. It is
                    // written here from the receiver thread and read after the latch releases.
                    success = (resultCode == android.app.Activity.RESULT_OK)
                    if (!success) {
                        // Maps the common SmsManager failure codes to readable reasons. Other
                        // codes are reported with their numeric value.
                        val errReason = when (resultCode) {
                            android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Crédit SMS insuffisant ou erreur générique"
                            android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF -> "Radio éteinte / Mode avion"
                            android.telephony.SmsManager.RESULT_ERROR_NULL_PDU -> "PDU null (erreur interne)"
                            android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE -> "Pas de service réseau"
                            else -> "Erreur inconnue (code $resultCode)"
                        }
                        Log.w(TAG, "❌ SMS non envoyé à $phoneNumber : $errReason")
                        sendLogBroadcast(context, "❌ SMS échoué vers $phoneNumber : $errReason")
                    }
                    // The receiver removes itself after the first result. The try ignores the
                    // error when it is already unregistered.
                    try { ctx.unregisterReceiver(this) } catch (e: Exception) {}
                    sentLatch.countDown()
                }
            }
            // Registered before sending so the outcome broadcast cannot arrive before anyone
            // listens.
            context.registerReceiver(receiver, android.content.IntentFilter(sentAction))
            
            @Suppress("DEPRECATION")
            val smsManager = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                context.getSystemService(android.telephony.SmsManager::class.java)
            } else {
                android.telephony.SmsManager.getDefault()
            }
            
            // Text longer than 160 characters is split by divideMessage. Only the first part
            // carries sentPI, with null for the rest, so success reflects the first part's outcome
            // only.
            if (message.length > 160) {
                val parts = smsManager.divideMessage(message)
                val sentIntents = ArrayList<android.app.PendingIntent?>(parts.size)
                sentIntents.add(sentPI)
                for (i in 0 until parts.size - 1) sentIntents.add(null)
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null)
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, sentPI, null)
            }
            
            // Attendre confirmation (max 15s)
            sentLatch.await(15, java.util.concurrent.TimeUnit.SECONDS)
            
            if (success) {
                // The balance counter is updated only after a confirmed send.
                SmsBalanceManager.onSmsSent(context)
            }
            result = success
        } catch (e: Exception) {
            Log.e(TAG, "Erreur envoi SMS vers $phoneNumber", e)
            sendLogBroadcast(context, "❌ Erreur envoi SMS : ${e.message}")
        }
        return result
    }

    /**
     * Diffuse un message de log vers le Dashboard
     */
    fun sendLogBroadcast(context: Context, message: String) {
        // Dashboard receivers must listen for this action and read the text from the
        // "extra_log_message" extra.
        val intent = android.content.Intent("com.calnefen.smsgateway.NEW_LOG")
        intent.putExtra("extra_log_message", message)
        context.sendBroadcast(intent)
    }

    /**
     * Reads the whole asset as text with Kotlin's default UTF-8 charset. Any failure, typically a
     * missing file, is logged as a warning and returns null so callers can choose a fallback.
     */
    private fun loadAsset(fileName: String): String? {
        return try {
            context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "Asset $fileName non disponible : ${e.message}")
            null
        }
    }

    /**
     * Built-in vendor page used when the HTML assets are missing. On load, checkSession restores
     * the name and PIN from localStorage. Login posts to /api/login, the dashboard polls
     * /api/status every 5 seconds with the PIN, and a sale posts plan, pin and phone to /api/sell.
     * History values pass through escapeHtml before innerHTML. The select offers only the three
     * built-in plans, with the same prices as the sale defaults. trimIndent removes the common
     * leading indentation.
     */
    private fun getVendorWebPage(): String {
        return """
<!DOCTYPE html>
<html lang="fr">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>Wi-Fi Zone — Espace Vendeur</title>
    <style>
        :root {
            --bg: #090d16;
            --card-bg: rgba(255, 255, 255, 0.05);
            --border: rgba(255, 255, 255, 0.1);
            --primary: #38bdf8;
            --primary-gradient: linear-gradient(135deg, #38bdf8, #818cf8);
            --success: #34d399;
            --danger: #f87171;
            --text: #f3f4f6;
            --text-dim: #9ca3af;
        }
        * { box-sizing: border-box; margin: 0; padding: 0; font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif; }
        body { background: var(--bg); color: var(--text); padding: 16px; min-height: 100vh; }
        .container { max-width: 500px; margin: 0 auto; }
        .header { display: flex; align-items: center; justify-content: space-between; margin-bottom: 20px; padding-bottom: 12px; border-bottom: 1px solid var(--border); }
        .brand { font-size: 20px; font-weight: 800; background: var(--primary-gradient); -webkit-background-clip: text; -webkit-text-fill-color: transparent; }
        .badge { background: rgba(52, 211, 153, 0.15); color: var(--success); font-size: 12px; font-weight: 600; padding: 4px 10px; border-radius: 20px; border: 1px solid rgba(52, 211, 153, 0.3); }
        
        .stock-grid { display: grid; grid-template-columns: repeat(3, 1fr); gap: 10px; margin-bottom: 20px; }
        .stock-card { background: var(--card-bg); border: 1px solid var(--border); border-radius: 12px; padding: 12px; text-align: center; }
        .stock-num { font-size: 22px; font-weight: 700; color: var(--primary); margin-top: 4px; }
        .stock-label { font-size: 11px; color: var(--text-dim); text-transform: uppercase; letter-spacing: 0.5px; }

        .card { background: var(--card-bg); border: 1px solid var(--border); border-radius: 16px; padding: 20px; margin-bottom: 20px; }
        .card-title { font-size: 16px; font-weight: 700; margin-bottom: 14px; display: flex; align-items: center; justify-content: space-between; }

        .form-group { margin-bottom: 14px; }
        label { display: block; font-size: 13px; font-weight: 600; color: var(--text-dim); margin-bottom: 6px; }
        select, input { width: 100%; background: rgba(0,0,0,0.3); border: 1px solid var(--border); border-radius: 10px; padding: 12px; color: #fff; font-size: 15px; outline: none; }
        select:focus, input:focus { border-color: var(--primary); }

        .btn { width: 100%; background: var(--primary-gradient); color: #000; font-weight: 700; font-size: 16px; border: none; border-radius: 12px; padding: 14px; cursor: pointer; transition: transform 0.1s; }
        .btn:active { transform: scale(0.98); }
        .btn-logout { background: rgba(248, 113, 113, 0.2); color: var(--danger); border: 1px solid rgba(248, 113, 113, 0.3); font-size: 12px; font-weight: 600; padding: 4px 10px; border-radius: 8px; cursor: pointer; }

        .result-box { display: none; background: rgba(52, 211, 153, 0.1); border: 1px solid var(--success); border-radius: 14px; padding: 16px; text-align: center; margin-top: 14px; }
        .ticket-code { font-size: 28px; font-weight: 900; letter-spacing: 2px; color: var(--success); margin: 8px 0; }
        .btn-copy { background: rgba(255,255,255,0.1); border: 1px solid var(--border); color: #fff; padding: 8px 16px; border-radius: 8px; font-size: 13px; cursor: pointer; margin-top: 6px; }

        .history-list { font-size: 13px; }
        .history-item { display: flex; justify-content: space-between; padding: 10px 0; border-bottom: 1px solid rgba(255,255,255,0.05); }
        .history-item:last-child { border-bottom: none; }
        .history-code { font-weight: 700; color: var(--primary); }

        /* Écran Connexion */
        #loginScreen { text-align: center; padding: 20px 0; }
        .login-icon { font-size: 48px; margin-bottom: 10px; }
        .pin-input { font-size: 24px; text-align: center; letter-spacing: 8px; font-weight: 800; margin-bottom: 16px; }
        .error-msg { color: var(--danger); font-size: 13px; margin-bottom: 12px; display: none; }
        .hint { font-size: 12px; color: var(--text-dim); margin-top: 12px; }
    </style>
</head>
<body>
    <div class="container">
        <div class="header">
            <div class="brand">📶 Wi-Fi Zone</div>
            <div class="badge">🟢 Guichet Vendeur</div>
        </div>

        <!-- 🔒 ÉCRAN DE CONNEXION -->
        <div class="card" id="loginScreen">
            <div class="login-icon">🔐</div>
            <h2 style="font-size: 18px; margin-bottom: 6px;">Connexion Vendeur</h2>
            <p style="font-size: 12px; color: var(--text-dim); margin-bottom: 20px;">Saisissez votre code PIN d'accès</p>
            
            <div class="error-msg" id="loginError">Code PIN incorrect</div>
            
            <input type="password" id="pinInput" class="pin-input" maxlength="6" placeholder="••••" pattern="[0-9]*" inputmode="numeric">
            
            <button class="btn" onclick="performLogin()">SE CONNECTER</button>
            
            <div class="hint">🔒 PINs par défaut :<br>Vendeur A = <b>1234</b> | Vendeur B = <b>5678</b></div>
        </div>

        <!-- 📊 TABLEAU DE BORD VENDEUR -->
        <div id="dashboardScreen" style="display: none;">
            <div class="stock-grid">
                <div class="stock-card">
                    <div class="stock-label">24 Heures</div>
                    <div class="stock-num" id="st24h">-</div>
                </div>
                <div class="stock-card">
                    <div class="stock-label">7 Jours</div>
                    <div class="stock-num" id="st7j">-</div>
                </div>
                <div class="stock-card">
                    <div class="stock-label">30 Jours</div>
                    <div class="stock-num" id="st30j">-</div>
                </div>
            </div>

            <div class="card">
                <div class="card-title">
                    <span>💳 Vente Ticket (<span id="activeVendorName" style="color: var(--primary);">Vendeur</span>)</span>
                    <button class="btn-logout" onclick="logout()">Déconnexion</button>
                </div>

                <div class="form-group">
                    <label>Choisir le Forfait</label>
                    <select id="planSelect">
                        <option value="24h">24H — 5 000 GNF (24 Heures)</option>
                        <option value="7j">7J — 30 000 GNF (7 Jours)</option>
                        <option value="30j">30J — 100 000 GNF (30 Jours)</option>
                    </select>
                </div>

                <div class="form-group">
                    <label>Numéro du Client (Optionnel pour SMS)</label>
                    <input type="tel" id="customerPhone" placeholder="Ex: 622000000">
                </div>

                <button class="btn" onclick="performSale()">🎫 VENDRE LE TICKET (CASH)</button>

                <div class="result-box" id="resultBox">
                    <div style="font-size:13px; color: var(--text-dim);">CODE A DONNER AU CLIENT :</div>
                    <div class="ticket-code" id="resCode">-------</div>
                    <button class="btn-copy" onclick="copyCode()">📋 Copier le code</button>
                </div>
            </div>

            <div class="card">
                <div class="card-title">📜 Dernières Ventes</div>
                <div class="history-list" id="historyList">
                    <div style="text-align:center; color: var(--text-dim); padding: 10px;">Chargement...</div>
                </div>
            </div>
        </div>
    </div>

    <script>
        let currentVendor = null;

        function escapeHtml(v) {
            return String(v).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;').replace(/'/g, '&#39;');
        }

        function checkSession() {
            const savedVendor = localStorage.getItem('calnefen_vendor_name');
            const savedPin = localStorage.getItem('calnefen_vendor_pin');
            if (savedVendor && savedPin) {
                currentVendor = { name: savedVendor, pin: savedPin };
                showDashboard();
            } else {
                showLogin();
            }
        }

        function showLogin() {
            document.getElementById('loginScreen').style.display = 'block';
            document.getElementById('dashboardScreen').style.display = 'none';
        }

        function showDashboard() {
            document.getElementById('loginScreen').style.display = 'none';
            document.getElementById('dashboardScreen').style.display = 'block';
            document.getElementById('activeVendorName').innerText = currentVendor.name;
            fetchStatus();
        }

        async function performLogin() {
            const pin = document.getElementById('pinInput').value.trim();
            const errDiv = document.getElementById('loginError');
            errDiv.style.display = 'none';

            if(!pin) {
                errDiv.innerText = 'Veuillez entrer votre code PIN';
                errDiv.style.display = 'block';
                return;
            }

            try {
                const res = await fetch('/api/login', {
                    method: 'POST',
                    headers: { 'Content-Type': 'application/json' },
                    body: JSON.stringify({ pin })
                });
                const data = await res.json();
                if(data.success) {
                    currentVendor = { name: data.vendorName, pin: pin };
                    localStorage.setItem('calnefen_vendor_name', data.vendorName);
                    localStorage.setItem('calnefen_vendor_pin', pin);
                    document.getElementById('pinInput').value = '';
                    showDashboard();
                } else {
                    errDiv.innerText = data.message;
                    errDiv.style.display = 'block';
                }
            } catch(e) {
                errDiv.innerText = 'Erreur réseau : ' + e.message;
                errDiv.style.display = 'block';
            }
        }

        function logout() {
            localStorage.removeItem('calnefen_vendor_name');
            localStorage.removeItem('calnefen_vendor_pin');
            currentVendor = null;
            showLogin();
        }

        async function fetchStatus() {
            if(!currentVendor) return;
            try {
                const res = await fetch('/api/status?pin=' + encodeURIComponent(currentVendor.pin));
                const data = await res.json();
                document.getElementById('st24h').innerText = data.stock24h;
                document.getElementById('st7j').innerText = data.stock7j;
                document.getElementById('st30j').innerText = data.stock30j;

                let html = '';
                if(data.sales.length === 0) {
                    html = '<div style="text-align:center; color: var(--text-dim); padding: 10px;">Aucune vente enregistrée</div>';
                } else {
                    data.sales.forEach(s => {
                        html += '<div class="history-item">' +
                            '<div>' +
                            '<div class="history-code">' + escapeHtml(s.ticketCode) + ' (' + escapeHtml(s.plan.toUpperCase()) + ')</div>' +
                            '<div style="font-size:11px; color: var(--text-dim);">' + escapeHtml(s.time) + ' • ' + escapeHtml(s.phone) + '</div>' +
                            '</div>' +
                            '<div style="font-weight:700;">' + s.amount.toLocaleString() + ' GNF</div>' +
                            '</div>';
                    });
                }
                document.getElementById('historyList').innerHTML = html;
            } catch(e) { console.error(e); }
        }

        async function performSale() {
            if(!currentVendor) return;
            const plan = document.getElementById('planSelect').value;
            const phone = document.getElementById('customerPhone').value;

            try {
                const res = await fetch('/api/sell', {
                    method: 'POST',
                    headers: { 'Content-Type': 'application/json' },
                    body: JSON.stringify({ plan, pin: currentVendor.pin, phone })
                });
                const data = await res.json();
                if(data.success) {
                    document.getElementById('resultBox').style.display = 'block';
                    document.getElementById('resCode').innerText = data.ticketCode;
                    document.getElementById('customerPhone').value = '';
                    fetchStatus();
                } else {
                    alert(data.message);
                }
            } catch(e) {
                alert('Erreur lors de la vente : ' + e.message);
            }
        }

        function copyCode() {
            const code = document.getElementById('resCode').innerText;
            navigator.clipboard.writeText(code);
            alert('Code ' + code + ' copié !');
        }

        checkSession();
        setInterval(() => { if(currentVendor) fetchStatus(); }, 5000);
    </script>
</body>
</html>
        """.trimIndent()
    }
}
