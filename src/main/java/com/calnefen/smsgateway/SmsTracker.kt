/*
 * Sends a sale's SMS through the platform SmsManager and records its progress as one of the status
 * strings below. sendSmsWithTracking cleans the phone number and writes each status change to
 * DatabaseHelper. After each change it broadcasts a sale refresh and a log line, then reports the
 * status to the server on a background thread. Once the message is submitted, pending intents
 * route sent and delivery results to SmsStatusReceiver, and a watchdog on the main looper moves a
 * row still SENT after DELIVERY_TIMEOUT_MS to DELIVERY_UNCONFIRMED. getStatusUi turns stored or
 * French status strings into a display label and colour.
 */
package com.calnefen.smsgateway

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

object SmsTracker {
    private const val TAG = "SmsTracker"

    // Status Constants
    const val STATUS_PENDING = "PENDING"
    const val STATUS_SENDING = "SENDING"
    const val STATUS_SENT = "SENT"
    const val STATUS_DELIVERED = "DELIVERED"
    const val STATUS_FAILED = "FAILED"
    const val STATUS_DELIVERY_UNCONFIRMED = "DELIVERY_UNCONFIRMED"

    // Timeouts
    const val DELIVERY_TIMEOUT_MS = 35000L
    /**
     * Watchdogs are posted here, so their database reads and writes run on the main thread
     * whatever thread scheduled them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by ticket code and holding at most one pending watchdog per ticket. It is touched both
     * from the caller's thread and from the main thread when a watchdog fires.
     */
    private val activeWatchdogs = ConcurrentHashMap<String, Runnable>()

    /**
     * isFailed is true only for the FAILED, ÉCHEC and ECHEC statuses.
     */
    data class StatusUi(val label: String, val colorHex: String, val isFailed: Boolean)

    /**
     * Null becomes an empty string after trimming and upper-casing. An empty or unknown status
     * therefore falls through to the amber fallback, not to the failed style.
     */
    fun getStatusUi(rawStatus: String?, saleTimestamp: Long = 0): StatusUi {
        val status = (rawStatus ?: "").trim().uppercase(Locale.getDefault())
        return when (status) {
            "DELIVERED", "LIVRE", "LIVRÉ" -> StatusUi("✅ SMS livré", "#34D399", false) // Green
            "SENT", "ENVOYE", "ENVOYÉ" -> {
                // With saleTimestamp 0 this age check is skipped and SENT always shows blue. A
                // sale 40000 ms old shows amber, while one 20000 ms old still shows blue, even if
                // no watchdog ever ran for it.
                if (saleTimestamp > 0 && System.currentTimeMillis() - saleTimestamp > DELIVERY_TIMEOUT_MS) {
                    StatusUi("⚠️ Livraison non confirmée", "#F59E0B", false) // Amber
                } else {
                    StatusUi("📤 SMS envoyé", "#60A5FA", false) // Blue
                }
            }
            "SENDING", "EN_COURS" -> StatusUi("⏳ Envoi en cours", "#FBBF24", false) // Yellow
            "FAILED", "ÉCHEC", "ECHEC" -> StatusUi("❌ Échec d'envoi", "#EF4444", true) // Red
            "DELIVERY_UNCONFIRMED", "NON_CONFIRME", "NON_CONFIRMÉ", "UNCONFIRMED" -> StatusUi("⚠️ Livraison non confirmée", "#F59E0B", false) // Amber
            "PENDING", "EN_ATTENTE" -> StatusUi("🕒 En attente d'envoi", "#94A3B8", false) // Gray
            else -> StatusUi("⚠️ Livraison non confirmée", "#F59E0B", false) // Fallback status
        }
    }

    /**
     * Example: "+224621234567" and "224621234567" both reduce to "621234567" and are used as is.
     * "+33612345678" is not 9 digits starting with 6, so the trimmed original, prefix included, is
     * what gets dialled.
     */
    fun sendSmsWithTracking(context: Context, phoneNumber: String, ticketCode: String, message: String, planLabel: String = "") {
        // Strip the +224 / 00224 / 224 country prefix
        val originalPhone = phoneNumber.trim()
        val normalizedPhone = when {
            originalPhone.startsWith("+224") -> originalPhone.removePrefix("+224")
            originalPhone.startsWith("00224") -> originalPhone.removePrefix("00224")
            // A bare 224 is stripped only when the string is exactly 12 characters, i.e. 224 plus
            // nine digits, so other numbers that merely begin with 224 are left alone.
            originalPhone.startsWith("224") && originalPhone.length == 12 -> originalPhone.removePrefix("224")
            else -> originalPhone
        }

        // Use the local form only when it is 9 digits starting with 6, otherwise keep the original
        val cleanPhone = if (normalizedPhone.length == 9 && normalizedPhone.startsWith("6")) normalizedPhone else originalPhone
        
        // A new helper is created per call; each early return and the catch block write through
        // this same instance.
        val dbHelper = DatabaseHelper(context)

        // Cash sales send no SMS at all. They are recorded directly as DELIVERY_UNCONFIRMED so
        // they never show as pending or failed.
        if (cleanPhone.isEmpty() || cleanPhone.startsWith("CASH")) {
            // Vente au comptoir (cash) : pas de numéro de téléphone client -> DELIVERY_UNCONFIRMED
            dbHelper.updateSaleSmsStatus(ticketCode, STATUS_DELIVERY_UNCONFIRMED)
            sendSaleBroadcast(context)
            sendLogBroadcast(context, "Vente cash (sans SMS client) - Ticket $ticketCode enregistré")
            notifyServerSmsStatus(context, ticketCode, "delivery_unconfirmed")
            return
        }

        // This check runs on the cleaned number, after empty input has already returned above. For
        // example, "12345" is marked FAILED without touching SmsManager.
        if (cleanPhone.length < 8) {
            // Invalid phone number
            dbHelper.updateSaleSmsStatus(ticketCode, STATUS_FAILED)
            sendSaleBroadcast(context)
            sendLogBroadcast(context, "Echec d'envoi : Numero client invalide ($cleanPhone)")
            notifyServerSmsStatus(context, ticketCode, "failed")
            return
        }

        // 1. Mark status as SENDING
        dbHelper.updateSaleSmsStatus(ticketCode, STATUS_SENDING)
        // Every status change follows the same order: database write, sale broadcast so lists
        // reload, log broadcast, then the server notification.
        sendSaleBroadcast(context)
        sendLogBroadcast(context, "Envoi en cours du ticket $ticketCode vers $cleanPhone...")
        notifyServerSmsStatus(context, ticketCode, "sending")

        // Any exception from getting the manager, building intents or submitting the message lands
        // in the catch below and marks the ticket FAILED.
        try {
            val smsManager: SmsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }

            // Masking the sign bit keeps the request code non-negative. The same ticket always
            // yields the same code, so with FLAG_UPDATE_CURRENT a resend for that ticket updates
            // the existing PendingIntent's extras instead of adding another.
            val requestCode = ticketCode.hashCode() and 0x7FFFFFFF

            // Intent for sending result
            val sentIntent = Intent(context, SmsStatusReceiver::class.java).apply {
                // The action is what lets the receiver tell a send result from a delivery report.
                // The extras carry the ticket, the cleaned number and the plan label back with the
                // result.
                action = "com.calnefen.smsgateway.ACTION_SMS_SENT"
                putExtra("extra_ticket_code", ticketCode)
                putExtra("extra_phone", cleanPhone)
                putExtra("extra_plan_label", planLabel)
            }
            val sentPendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                sentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )

            // Intent for delivery result
            val deliveryIntent = Intent(context, SmsStatusReceiver::class.java).apply {
                action = "com.calnefen.smsgateway.ACTION_SMS_DELIVERY"
                putExtra("extra_ticket_code", ticketCode)
                putExtra("extra_phone", cleanPhone)
                putExtra("extra_plan_label", planLabel)
            }
            val deliveryPendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode + 1, // Offset so it differs from the sent intent's request code
                deliveryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )

            // Handle long multi-part messages
            val parts = smsManager.divideMessage(message)
            // Only the first part carries the sent intent and only the last part carries the
            // delivery intent. A 3-part message gets [sent, null, null] and [null, null,
            // delivery], so at most one callback of each kind comes back per message.
            if (parts.size > 1) {
                val sentIntents = ArrayList<PendingIntent?>(parts.size)
                val deliveryIntents = ArrayList<PendingIntent?>(parts.size)
                for (i in parts.indices) {
                    if (i == 0) sentIntents.add(sentPendingIntent) else sentIntents.add(null)
                    if (i == parts.size - 1) deliveryIntents.add(deliveryPendingIntent) else deliveryIntents.add(null)
                }
                smsManager.sendMultipartTextMessage(
                    cleanPhone,
                    null,
                    parts,
                    sentIntents,
                    deliveryIntents
                )
            } else {
                smsManager.sendTextMessage(
                    cleanPhone,
                    null,
                    message,
                    sentPendingIntent,
                    deliveryPendingIntent
                )
            }
            
            // At this point the message has only been handed to SmsManager; the sent-intent result
            // arrives later through SmsStatusReceiver.
            Log.d(TAG, "SMS soumis a SmsManager pour ticket $ticketCode -> $cleanPhone")
            
            // Track the sent SMS
            SmsBalanceManager.onSmsSent(context)
            
            // Mark as SENT right away
            dbHelper.updateSaleSmsStatus(ticketCode, STATUS_SENT)
            // SENT is written as soon as the send call returns without throwing, before any radio
            // result. This is why the watchdog below treats a lingering SENT as awaiting delivery.
            sendSaleBroadcast(context)
            sendLogBroadcast(context, "📤 SMS pour ticket $ticketCode ($planLabel) envoyé vers $cleanPhone")
            playSaleSoundAndVibrate(context)
            // The balance counter above is bumped once per message, even when it went out in
            // several parts.
            notifyServerSmsStatus(context, ticketCode, "sent")
            
            // Watchdog for Confirmed Delivery
            scheduleDeliveryWatchdog(context, ticketCode)

        } catch (e: Exception) {
            // A throw after SENT was written, for example from the sound or the server
            // notification, would still overwrite the status with FAILED.
            Log.e(TAG, "Exception lors de sendTextMessage", e)
            dbHelper.updateSaleSmsStatus(ticketCode, STATUS_FAILED)
            sendSaleBroadcast(context)
            sendLogBroadcast(context, "Echec d'envoi pour $ticketCode : ${e.message}")
            notifyServerSmsStatus(context, ticketCode, "failed")
        }
    }

    /**
     * Any earlier watchdog for the same ticket is removed first, so rescheduling restarts the full
     * timeout. When it fires, it drops its own map entry and rereads the status. Only a row still
     * SENT is moved on, so DELIVERED or FAILED rows are left as they are.
     */
    fun scheduleDeliveryWatchdog(context: Context, ticketCode: String) {
        activeWatchdogs[ticketCode]?.let {
            mainHandler.removeCallbacks(it)
        }

        val watchdog = Runnable {
            activeWatchdogs.remove(ticketCode)
            val dbHelper = DatabaseHelper(context)
            val currentStatus = dbHelper.getSaleSmsStatus(ticketCode)
            if (currentStatus.equals(STATUS_SENT, ignoreCase = true)) {
                Log.d(TAG, "Watchdog expire pour $ticketCode : passage en DELIVERY_UNCONFIRMED")
                dbHelper.updateSaleSmsStatus(ticketCode, STATUS_DELIVERY_UNCONFIRMED)
                sendSaleBroadcast(context)
                sendLogBroadcast(context, "Livraison non confirmee pour le ticket $ticketCode (delai ecoule)")
                notifyServerSmsStatus(context, ticketCode, "delivery_unconfirmed")
            }
        }
        activeWatchdogs[ticketCode] = watchdog
        mainHandler.postDelayed(watchdog, DELIVERY_TIMEOUT_MS)
    }

    /**
     * Does nothing when no watchdog is pending for the ticket, for example after it has already
     * fired.
     */
    fun cancelDeliveryWatchdog(ticketCode: String) {
        val watchdog = activeWatchdogs.remove(ticketCode)
        if (watchdog != null) {
            mainHandler.removeCallbacks(watchdog)
        }
    }

    /**
     * Carries no extras; listeners are expected to reload sales themselves.
     */
    fun sendSaleBroadcast(context: Context) {
        val intent = Intent("com.calnefen.smsgateway.NEW_SALE")
        context.sendBroadcast(intent)
    }

    fun sendLogBroadcast(context: Context, message: String) {
        val intent = Intent("com.calnefen.smsgateway.NEW_LOG")
        intent.putExtra("extra_log_message", message)
        context.sendBroadcast(intent)
    }

    /**
     * Plays the default notification sound and gives a 300 ms vibration. Exceptions are caught
     * here so they never reach the send flow.
     */
    fun playSaleSoundAndVibrate(context: Context) {
        try {
            val soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
            val r = android.media.RingtoneManager.getRingtone(context.applicationContext, soundUri)
            r?.play()

            // Short vibration
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // The safe cast yields null if the service is unavailable, and the safe calls then
                // skip vibration without throwing.
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? android.os.VibratorManager
                // This is a 300 ms pulse at the default amplitude.
                vibratorManager?.defaultVibrator?.vibrate(android.os.VibrationEffect.createOneShot(300, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? android.os.Vibrator
                vibrator?.vibrate(300)
            }
        } catch (e: Exception) {}
    }

    /**
     * Each call starts its own thread, so the caller never waits on the network. Any query string
     * on the configured URL is dropped and replaced by the action parameter, e.g. "base?x=1"
     * becomes "base?action=gateway_update_sms_status". The JSON body carries zone, ticket_code and
     * status.
     */
    fun notifyServerSmsStatus(context: Context, ticketCode: String, status: String) {
        thread {
            try {
                val prefs = context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)
                val serverUrl = SecurityHelper.getServerUrl(prefs)
                // A missing zone_code is sent as an empty string.
                val zone = prefs.getString("zone_code", "")?.trim() ?: ""

                val cleanServerUrl = if (serverUrl.contains("?")) serverUrl.substringBefore("?") else serverUrl
                val endpoint = "$cleanServerUrl?action=gateway_update_sms_status"
                val url = java.net.URL(endpoint)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                val json = JSONObject().apply {
                    put("zone", zone)
                    put("ticket_code", ticketCode)
                    put("status", status)
                }

                try {
                    java.io.OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(json.toString()) }
                    // Reading the response code is what makes the POST complete. The body itself
                    // is never read, and the connection is closed in every case.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {}
        }
    }
}
