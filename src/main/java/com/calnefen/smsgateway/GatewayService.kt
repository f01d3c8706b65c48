/*
 * Keeps the device working as an SMS and ticket gateway around the clock. On start it holds CPU
 * and Wi-Fi locks, watches battery broadcasts, starts a local web server on port 8080 and launches
 * four java.util.Timer loops, each on its own timer thread. Every tick re-reads the GatewayPrefs
 * preferences, so changes to "enabled", "license_blocked" or "zone_code" apply on the next cycle
 * without a restart. The heartbeat loop reports presence and can clear activation and stop the
 * service. The SMS loop fetches queued messages, sends them through SmsManager and reports the
 * results, while the stock loop pulls tickets into the local database and pushes unsynced sales;
 * onDestroy cancels all loops, stops the server and releases the locks.
 */
package com.calnefen.smsgateway

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import android.telephony.SmsManager
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * Only the heartbeat timer thread writes consecutiveEjectionErrors, and only the main thread
 * touches the lock and receiver fields.
 */
class GatewayService : Service() {

    /**
     * The server is created on the first start and kept across later starts. If the constructor
     * throws, the field stays null and the next onStartCommand tries again. If only start()
     * throws, the instance is kept and is not started again.
     */
    private var webServer: VendorWebServer? = null
    /**
     * Both locks are created lazily and set to not reference-counted, so a single release frees
     * each one however many times acquire ran.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Each start replaces these Timer objects, because a cancelled java.util.Timer cannot schedule
     * new tasks.
     */
    private var heartbeatTimer: java.util.Timer? = null
    private var smsPollTimer: java.util.Timer? = null
    private var stockSyncTimer: java.util.Timer? = null
    /**
     * Counts heartbeat replies that were 404 with a deletion marker. Only a 200 reply resets it,
     * so other status codes neither raise nor clear it. Reaching 3 ejects the zone.
     */
    private var consecutiveEjectionErrors = 0
    /**
     * This guard makes repeated starts register the battery receiver only once. It also keeps
     * onDestroy from unregistering a receiver that was never registered.
     */
    private var isBatteryReceiverRegistered = false

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver also gets the current battery
     * state as soon as it is registered, not just on the next change.
     */
    private val batteryReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                val level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1)
                val status = intent.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1)
                
                val isCharging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || 
                                 status == android.os.BatteryManager.BATTERY_STATUS_FULL
                
                // Missing extras arrive as -1. This check skips those, and a zero scale, before
                // the division.
                if (level >= 0 && scale > 0) {
                    // Integer percent, truncated: level 37 on scale 50 gives 74, and level 1 on
                    // scale 7 gives 14.
                    val percentage = level * 100 / scale
                    
                    // The alert fires at 15% or less while unplugged, and the cooldown resets once
                    // charging or above 25%. From 16% to 25% unplugged neither branch runs, so a
                    // level moving between 15 and 16 does not reset the cooldown.
                    if (!isCharging && percentage <= 15) {
                        // Alerte critique à 15%
                        AlertManager.notifyLowBattery(context, percentage)
                    } else if (isCharging || percentage > 25) {
                        // Réinitialisation du système d'alerte quand la batterie est rechargée
                        AlertManager.resetBatteryAlertCooldown()
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the active network declares internet capability, which does not prove
     * the server is reachable. A missing manager, network or capability set, or any exception,
     * yields false, and every loop then skips its tick.
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return false
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val TAG = "GatewayService"
        private const val NOTIFICATION_ID = 1001
        /**
         * The heartbeat loop broadcasts this action after ejecting the zone. It is public so
         * receivers elsewhere can filter on it.
         */
        const val ACTION_ZONE_EJECTED = "com.calnefen.smsgateway.ACTION_ZONE_EJECTED"
        /**
         * Loop periods in milliseconds: heartbeat 25 s, SMS poll 12 s, stock sync 30 s. The
         * initial delays are passed inline at each schedule call.
         */
        private const val HEARTBEAT_INTERVAL_MS = 25000L
        private const val SMS_POLL_INTERVAL_MS = 12000L
        private const val STOCK_SYNC_INTERVAL_MS = 30000L
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "GatewayService créé")
    }

    /**
     * Runs on every startService call and after a sticky restart; the intent argument is never
     * read. startForeground comes first so the service is in the foreground before long work
     * begins. Every later step tolerates repeated starts: the locks check isHeld, the receiver
     * checks its flag, the web server is built only when null, and each loop cancels its previous
     * Timer.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "GatewayService démarré")

        val notification = buildNotification()
        startForeground(NOTIFICATION_ID, notification)

        // 💪 PROTECTION MATÉRIELLE & RÉSEAU 24H/24
        acquireCpuAndWifiLocks()
        registerBatteryReceiver()

        // Start the daily report scheduler
        startDailyReportScheduler()

        // Serveur Web Smartphone (WEB BACKUP) - Actif dans le background!
        if (webServer == null) {
            try {
                // The port is fixed at 8080. A failure here is caught and logged, and the SMS and
                // sync loops still start.
                webServer = VendorWebServer(this, 8080)
                webServer?.start()
                Log.d(TAG, "Serveur Web Vendeurs démarré sur le port 8080")
            } catch (e: Exception) {
                Log.e(TAG, "Erreur démarrage serveur web", e)
            }
        }

        // Lancer les boucles d'arrière-plan
        startBackgroundHeartbeat()
        startSmsPollLoop()
        startStockSyncLoop()

        // START_STICKY asks the system to recreate the service after it is killed. That runs
        // onStartCommand again, which restarts every loop.
        return START_STICKY
    }

    /**
     * A registration failure is logged and leaves the flag false, so the next start tries again.
     */
    private fun registerBatteryReceiver() {
        if (!isBatteryReceiverRegistered) {
            try {
                val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                registerReceiver(batteryReceiver, intentFilter)
                isBatteryReceiverRegistered = true
                Log.d(TAG, "🔋 Surveillance de la batterie activée")
            } catch (e: Exception) {
                Log.w(TAG, "Erreur enregistrement batteryReceiver: ${e.message}")
            }
        }
    }

    /**
     * Unregister errors are swallowed, and in that case the flag stays true.
     */
    private fun unregisterBatteryReceiver() {
        if (isBatteryReceiverRegistered) {
            try {
                unregisterReceiver(batteryReceiver)
                isBatteryReceiverRegistered = false
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    private var dailyReportTimer: java.util.Timer? = null

    /**
     * Checks the clock every 30 s, starting 10 s after start, and asks for the daily report only
     * when local time reads 23:59. With a 30-second period, two ticks usually fall inside that
     * minute. Whether the second call repeats the report depends on
     * AlertManager.sendDailyReportIfDue.
     */
    private fun startDailyReportScheduler() {
        dailyReportTimer?.cancel()
        dailyReportTimer = java.util.Timer()
        // Unlike the other loops' fixed-delay schedule, scheduleAtFixedRate keeps ticks aligned to
        // the start time. After a late tick it runs extra ticks to catch up.
        dailyReportTimer?.scheduleAtFixedRate(object : java.util.TimerTask() {
            override fun run() {
                try {
                    // Calendar.getInstance uses the default time zone, so 23:59 means device-local
                    // time.
                    val calendar = java.util.Calendar.getInstance()
                    val currentHour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
                    val currentMinute = calendar.get(java.util.Calendar.MINUTE)

                    if (currentHour == 23 && currentMinute == 59) {
                        AlertManager.sendDailyReportIfDue(this@GatewayService)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Erreur scheduler bilan journalier: ${e.message}")
                }
            }
        }, 10000L, 30000L)
    }

    private fun acquireCpuAndWifiLocks() {
        // CPU PARTIAL WAKE LOCK (Reste actif écran éteint)
        try {
            if (wakeLock == null) {
                val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
                // A partial wake lock keeps the CPU running with the screen off. acquire() without
                // a time-out holds it until releaseCpuAndWifiLocks runs.
                wakeLock = powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YelemaGateway::CpuWakeLock")
                wakeLock?.setReferenceCounted(false)
            }
            // The lock is acquired only when not already held, so repeated starts keep one hold.
            if (wakeLock != null && !wakeLock!!.isHeld) {
                wakeLock?.acquire()
                Log.d(TAG, "⚡ WakeLock CPU 24h/24 acquis avec succès")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Erreur acquisition WakeLock: ${e.message}")
        }

        // WIFI HIGH PERFORMANCE LOCK (Empêche le WiFi de se mettre en veille)
        try {
            if (wifiLock == null) {
                // WifiManager is taken from applicationContext rather than from the service
                // context.
                val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                // High-performance mode keeps the Wi-Fi radio out of power save while the lock is
                // held.
                wifiLock = wifiManager?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "YelemaGateway::WifiLock")
                wifiLock?.setReferenceCounted(false)
            }
            if (wifiLock != null && !wifiLock!!.isHeld) {
                wifiLock?.acquire()
                Log.d(TAG, "📶 WifiLock Haute Performance 24h/24 acquis")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Erreur acquisition WifiLock: ${e.message}")
        }
    }

    /**
     * Only held locks are released, and one release each is enough because they are not
     * reference-counted. Errors are ignored so onDestroy goes on to its remaining steps.
     */
    private fun releaseCpuAndWifiLocks() {
        try {
            if (wakeLock != null && wakeLock!!.isHeld) {
                wakeLock?.release()
                Log.d(TAG, "WakeLock CPU relâché")
            }
        } catch (e: Exception) { }

        try {
            if (wifiLock != null && wifiLock!!.isHeld) {
                wifiLock?.release()
                Log.d(TAG, "WifiLock relâché")
            }
        } catch (e: Exception) { }
    }

    /**
     * Every 25 s after a 5 s delay, sends GET gateway_sync with the zone and device id. A tick is
     * skipped when the gateway is disabled, the license is blocked, there is no network or there
     * is no zone code. schedule() uses a fixed delay, so a slow request pushes back the next tick
     * instead of queuing extra ones.
     */
    private fun startBackgroundHeartbeat() {
        heartbeatTimer?.cancel()
        heartbeatTimer = java.util.Timer()
        heartbeatTimer?.schedule(object : java.util.TimerTask() {
            override fun run() {
                var zoneCode = ""
                var prefs: android.content.SharedPreferences? = null
                try {
                    prefs = getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)
                    val enabled = prefs.getBoolean("enabled", true)
                    val licenseBlocked = prefs.getBoolean("license_blocked", false)
                    // A bare return inside run only ends this tick; the timer keeps firing.
                    if (!enabled || licenseBlocked) return

                    if (!isNetworkAvailable()) return

                    val baseUrl = SecurityHelper.getServerUrl(prefs)
                    zoneCode = (prefs.getString("zone_code", "") ?: "").trim()
                    if (zoneCode.isEmpty()) return

                    var deviceId = "UNKNOWN_DEV"
                    try {
                        // ANDROID_ID may come back null, or the lookup may throw. Either way
                        // deviceId keeps UNKNOWN_DEV.
                        deviceId = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: deviceId
                    } catch (e: Exception) { }
                    // Both values are URL-encoded so that spaces or an & in a zone code cannot
                    // break the query string.
                    val encodedZone = java.net.URLEncoder.encode(zoneCode, "UTF-8")
                    val encodedDevice = java.net.URLEncoder.encode(deviceId, "UTF-8")

                    // Appends with & when the server URL already has a query, otherwise starts one
                    // with ?. For a base of the form path?k=v this gives
                    // path?k=v&action=gateway_sync&zone=...
                    val heartbeatUrl = if (baseUrl.contains("?")) {
                        "${baseUrl}&action=gateway_sync&zone=${encodedZone}&device_id=${encodedDevice}&is_enabled=1"
                    } else {
                        "${baseUrl}?action=gateway_sync&zone=${encodedZone}&device_id=${encodedDevice}&is_enabled=1"
                    }

                    val url = java.net.URL(heartbeatUrl)
                    val conn = url.openConnection() as java.net.HttpURLConnection
                    // 5 s connect and read time-outs bound each tick. A time-out throws into the
                    // outer catch and is only logged.
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.requestMethod = "GET"
                    // Reading responseCode sends the request. The body of a 200 reply is never
                    // read.
                    val responseCode = conn.responseCode

                    if (responseCode == 200) {
                        consecutiveEjectionErrors = 0 // Reset du compteur de succès
                    } else if (responseCode == 404) {
                        // Lecture du message d'erreur du serveur pour vérifier si la zone a été supprimée
                        var isEjected = false
                        try {
                            // For a 404, HttpURLConnection exposes the body through errorStream,
                            // not inputStream. The zone counts as ejected only when that JSON has
                            // deleted=true or error ZONE_DELETED. An empty or unparseable body
                            // leaves isEjected false.
                            val errorStream = conn.errorStream
                            if (errorStream != null) {
                                val responseText = errorStream.bufferedReader().use { it.readText() }
                                val resJson = org.json.JSONObject(responseText)
                                isEjected = resJson.optBoolean("deleted", false) || 
                                            resJson.optString("error") == "ZONE_DELETED"
                            }
                        } catch (_: Exception) {}

                        if (isEjected) {
                            consecutiveEjectionErrors++
                            if (consecutiveEjectionErrors >= 3) {
                                Log.w(TAG, "Zone $zoneCode supprimée par le Master ! Éjection confirmée après 3 tentatives...")
                                
                                // Effacer les préférences pour réinitialiser l'application
                                prefs.edit()
                                    .putBoolean("is_activated", false)
                                    .remove("zone_code")
                                    .putBoolean("enabled", false)
                                    .apply()

                                // Diffuser l'événement d'éjection
                                val intent = Intent(ACTION_ZONE_EJECTED)
                                sendBroadcast(intent)
                                
                                // Déconnecter proprement et quitter le service
                                conn.disconnect()
                                // stopSelf from this timer thread only requests the stop;
                                // onDestroy later runs on the main thread and cancels the timers.
                                // The return skips the disconnect and log below, since disconnect
                                // was already called.
                                stopSelf()
                                return
                            }
                        }
                    }
                    conn.disconnect()
                    Log.d(TAG, "Heartbeat arrière-plan transmis (code $responseCode)")
                } catch (e: Exception) {
                    Log.w(TAG, "Heartbeat background error: ${e.message}")
                }
            }
        }, 5000L, HEARTBEAT_INTERVAL_MS)
    }

    /**
     * Every 12 s after an 8 s delay, fetches the pending SMS for this zone and device. It sends
     * them one at a time, then reports the sent and failed ids in one POST. Unlike the other loops
     * it checks neither license_blocked nor an empty zone code; an empty zone is sent as an empty
     * zone parameter.
     */
    private fun startSmsPollLoop() {
        smsPollTimer?.cancel()
        smsPollTimer = java.util.Timer()
        smsPollTimer?.schedule(object : java.util.TimerTask() {
            override fun run() {
                try {
                    val prefs = getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)
                    val enabled = prefs.getBoolean("enabled", true)
                    if (!enabled) return

                    if (!isNetworkAvailable()) return

                    var baseUrl = SecurityHelper.getServerUrl(prefs)
                    val zoneCode = prefs.getString("zone_code", "") ?: ""

                    var deviceId = "UNKNOWN_DEV"
                    try {
                        deviceId = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: deviceId
                    } catch (e: Exception) { }

                    // The base URL's query is dropped so the action parameters form the whole
                    // query. path?k=v becomes path?action=gateway_pending_sms&zone=...
                    if (baseUrl.contains("?")) {
                        baseUrl = baseUrl.substringBefore("?")
                    }
                    val fetchUrl = "$baseUrl?action=gateway_pending_sms&zone=${java.net.URLEncoder.encode(zoneCode, "UTF-8")}&device_id=${java.net.URLEncoder.encode(deviceId, "UTF-8")}"
                    val url = java.net.URL(fetchUrl)
                    val conn = url.openConnection() as java.net.HttpURLConnection
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.requestMethod = "GET"
                    // A non-2xx reply makes inputStream throw, and the outer catch then ends this
                    // cycle once the connection is released.
                    val response = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }

                    val json = org.json.JSONObject(response)
                    val success = json.optBoolean("success", false)
                    // A reply without success=true, or with a missing or empty sms array, ends the
                    // tick with nothing sent and nothing reported.
                    if (!success) return

                    val smsArray = json.optJSONArray("sms") ?: org.json.JSONArray()
                    if (smsArray.length() == 0) return

                    Log.d(TAG, "📨 ${smsArray.length()} SMS en attente d'envoi...")

                    // Ids are gathered by outcome so that one POST covers the whole batch. Each
                    // send blocks for up to 15 s in trySendSms, so four sends that never get a
                    // report take about a minute before the report goes out.
                    val sentIds = ArrayList<Int>()
                    val failedIds = ArrayList<Int>()
                    // Case-insensitive. It takes the first token after "code" or "ticket", any
                    // further words and a colon. For "Your ticket code: X7K9-22!" the pattern
                    // [\s\w]* swallows " code", and group 1 is X7K9-22, because "!" falls outside
                    // the character class.
                    val codeRegex = Regex("(?i)(?:code|ticket)[\\s\\w]*:\\s*([A-Za-z0-9\\-]+)")
                    val dbHelper = DatabaseHelper(this@GatewayService)
                    for (i in 0 until smsArray.length()) {
                        val obj = smsArray.getJSONObject(i)
                        // getInt and getString throw on a missing field. That ends the loop and
                        // skips the report POST, so ids already sent in this batch are not
                        // reported this tick.
                        val id = obj.getInt("id")
                        val phone = obj.getString("phone")
                        val message = obj.getString("message")

                        val sendResult = trySendSms(phone, message)
                        if (sendResult) {
                            sentIds.add(id)
                            Log.d(TAG, "✅ SMS envoyé à $phone (id=$id)")
                            
                            // Lier le SMS au code de ticket contenu dans le message
                            val matchResult = codeRegex.find(message)
                            // Trims punctuation and spaces around the captured code. A message
                            // with no match leaves code null and skips the sale update.
                            val code = matchResult?.groupValues?.get(1)?.trim('.', ' ', '!', ',', ';')
                            if (!code.isNullOrEmpty()) {
                                try {
                                    // The sale is marked SENT locally and the server is told per
                                    // code. Errors here are swallowed and do not move the id into
                                    // failedIds.
                                    dbHelper.updateSaleSmsStatus(code, "SENT")
                                    SmsTracker.notifyServerSmsStatus(this@GatewayService, code, "sent")
                                } catch (e: Exception) { }
                            }
                        } else {
                            failedIds.add(id)
                            Log.w(TAG, "❌ Echec envoi SMS à $phone (id=$id)")
                        }
                    }

                    // 🔥 Déclencher immédiatement le rafraîchissement de l'écran des ventes !
                    if (sentIds.isNotEmpty()) {
                        // Sent only when at least one message went out, so listeners refresh the
                        // sales view.
                        sendBroadcast(Intent("com.calnefen.smsgateway.NEW_SALE"))
                    }

                    if (sentIds.isNotEmpty() || failedIds.isNotEmpty()) {
                        // The mark request goes to the same stripped base URL and carries both id
                        // lists, even when one of them is empty.
                        val markUrl = "$baseUrl?action=gateway_mark_sms_sent"
                        val payload = org.json.JSONObject()
                        payload.put("zone", zoneCode)
                        payload.put("device_id", deviceId)
                        payload.put("ids", org.json.JSONArray(sentIds))
                        payload.put("failed_ids", org.json.JSONArray(failedIds))

                        val postUrl = java.net.URL(markUrl)
                        val postConn = postUrl.openConnection() as java.net.HttpURLConnection
                        postConn.connectTimeout = 8000
                        postConn.readTimeout = 8000
                        postConn.requestMethod = "POST"
                        postConn.doOutput = true
                        postConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                        java.io.OutputStreamWriter(postConn.outputStream, "UTF-8").use { it.write(payload.toString()) }
                        // Reading responseCode sends the POST and waits for the reply. The code
                        // itself is not checked, so a failed report is not retried here.
                        postConn.responseCode
                        postConn.disconnect()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Erreur poll SMS queue: ${e.message}")
                }
            }
        }, 8000L, SMS_POLL_INTERVAL_MS)
    }

    /**
     * Used by the stock loop to put a user-facing line on the NEW_LOG broadcast, under the
     * extra_log_message key.
     */
    private fun sendLogBroadcast(msg: String) {
        val intent = Intent("com.calnefen.smsgateway.NEW_LOG")
        intent.putExtra("extra_log_message", msg)
        sendBroadcast(intent)
    }

    /**
     * Every 30 s after a 10 s delay, runs a ticket pull and then a sales push. Each step has its
     * own try, so a failed pull still lets offline sales be pushed. Both steps are skipped while
     * the gateway is disabled, the license is blocked, there is no network or the zone code is
     * empty.
     */
    private fun startStockSyncLoop() {
        stockSyncTimer?.cancel()
        stockSyncTimer = java.util.Timer()
        stockSyncTimer?.schedule(object : java.util.TimerTask() {
            override fun run() {
                try {
                    val prefs = getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)
                    val enabled = prefs.getBoolean("enabled", true)
                    val licenseBlocked = prefs.getBoolean("license_blocked", false)
                    if (!enabled || licenseBlocked) return

                    if (!isNetworkAvailable()) return

                    var baseUrl = SecurityHelper.getServerUrl(prefs)
                    val zoneCode = prefs.getString("zone_code", "")?.trim() ?: ""
                    if (zoneCode.isEmpty()) return

                    if (baseUrl.contains("?")) {
                        baseUrl = baseUrl.substringBefore("?")
                    }

                    val db = DatabaseHelper(this@GatewayService)

                    // --- 1. SYNCHRONISATION DES TICKETS (PULL) ---
                    try {
                        // The pull is keyed by zone only; no device id is sent.
                        val pullUrl = "$baseUrl?action=gateway_pull_tickets&zone=${java.net.URLEncoder.encode(zoneCode, "UTF-8")}"
                        val pConn = java.net.URL(pullUrl).openConnection() as java.net.HttpURLConnection
                        pConn.connectTimeout = 5000
                        pConn.readTimeout = 5000
                        pConn.requestMethod = "GET"
                        val pRespCode = pConn.responseCode
                        // Only a 200 reply is parsed. Any other code goes straight to disconnect.
                        if (pRespCode == 200) {
                            val pResponse = pConn.inputStream.bufferedReader().readText()
                            val pJson = org.json.JSONObject(pResponse)
                            val pSuccess = pJson.optBoolean("success", false)
                            
                            if (pSuccess) {
                                // Sync offline plans list for LAN Smartphone operation
                                if (pJson.has("plans")) {
                                    val plansArray = pJson.optJSONArray("plans")
                                    // The plan list is stored only when it is non-empty, so an
                                    // empty array from the server keeps the last stored list for
                                    // offline use.
                                    if (plansArray != null && plansArray.length() > 0) {
                                        db.setSetting("plans_json", plansArray.toString())
                                        Log.d(TAG, "📋 ${plansArray.length()} forfaits synchronisés pour mode hors-ligne")
                                    }
                                }

                                val ticketsArray = pJson.optJSONArray("tickets") ?: org.json.JSONArray()
                                if (ticketsArray.length() > 0) {
                                    val downloadedIds = ArrayList<Int>()
                                    for (i in 0 until ticketsArray.length()) {
                                        val obj = ticketsArray.getJSONObject(i)
                                        val id = obj.getInt("id")
                                        val planCode = obj.getString("plan_code")
                                        val ticketCode = obj.getString("ticket_code")

                                        // Each ticket is added on its own. It is acknowledged when
                                        // it was inserted or skipped, so a ticket already in the
                                        // local stock is acknowledged too. A result of 0 and 0
                                        // leaves it out of the acknowledgement.
                                        val (insertedCount, skippedCount) = db.addTickets(planCode, listOf(ticketCode), zoneCode)
                                        if (insertedCount > 0 || skippedCount > 0) {
                                            downloadedIds.add(id)
                                        }
                                    }

                                    if (downloadedIds.isNotEmpty()) {
                                        // Accusé de réception au serveur
                                        val ackUrl = "$baseUrl?action=gateway_ack_tickets"
                                        val ackConn = java.net.URL(ackUrl).openConnection() as java.net.HttpURLConnection
                                        ackConn.connectTimeout = 8000
                                        ackConn.readTimeout = 8000
                                        ackConn.requestMethod = "POST"
                                        ackConn.doOutput = true
                                        ackConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                                        val ackPayload = org.json.JSONObject()
                                        ackPayload.put("zone", zoneCode)
                                        ackPayload.put("ticket_ids", org.json.JSONArray(downloadedIds))

                                        java.io.OutputStreamWriter(ackConn.outputStream, "UTF-8").use { it.write(ackPayload.toString()) }
                                        // Reading responseCode completes the acknowledgement
                                        // request; its value is not checked.
                                        ackConn.responseCode
                                        ackConn.disconnect()

                                        Log.d(TAG, "📥 ${downloadedIds.size} tickets de secours téléchargés du Cloud")
                                        sendLogBroadcast("📥 ${downloadedIds.size} tickets de secours téléchargés dans le stock local")

                                        // Notifier le statut en direct sur l'interface si ouverte
                                        sendBroadcast(Intent("com.calnefen.smsgateway.NEW_SALE"))
                                    }
                                }
                            }
                        }
                        pConn.disconnect()
                    } catch (e: Exception) {
                        Log.d(TAG, "Pull tickets attente connexion: ${e.message}")
                    }

                    // --- 2. SYNCHRONISATION DES VENTES HORS LIGNE (PUSH) ---
                    try {
                        // At most 50 sales go per tick, so a backlog drains in steps: 120 sales
                        // take three ticks of 50, 50 and 20.
                        val unsyncedSales = db.getUnsyncedSales(50)
                        if (unsyncedSales.isNotEmpty()) {
                            val pushUrl = "$baseUrl?action=sync_offline_sales"
                            val url = java.net.URL(pushUrl)
                            val conn = url.openConnection() as java.net.HttpURLConnection
                            conn.connectTimeout = 8000
                            conn.readTimeout = 8000
                            conn.requestMethod = "POST"
                            conn.doOutput = true
                            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                            val salesArr = org.json.JSONArray()
                            for (sale in unsyncedSales) {
                                val obj = org.json.JSONObject()
                                obj.put("phone", sale.phone)
                                obj.put("amount", sale.amount)
                                obj.put("plan", sale.plan)
                                obj.put("ticket_code", sale.ticketCode)
                                // omReference goes to the server under the key reference.
                                obj.put("reference", sale.omReference)
                                obj.put("timestamp", sale.timestamp)
                                salesArr.put(obj)
                            }

                            val payload = org.json.JSONObject()
                            payload.put("zone", zoneCode)
                            payload.put("sales", salesArr)

                            java.io.OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(payload.toString()) }
                            val responseCode = conn.responseCode
                            // Sales are marked synced only when the reply is 200 and carries
                            // success=true. Otherwise the same sales are read again on the next
                            // tick.
                            if (responseCode == 200) {
                                val resp = conn.inputStream.bufferedReader().readText()
                                val respJson = org.json.JSONObject(resp)
                                if (respJson.optBoolean("success", false)) {
                                    // Every sale in the batch is marked by its localId, since the
                                    // reply carries no per-sale result.
                                    val syncedIds = unsyncedSales.map { it.localId }
                                    db.markSalesAsSynced(syncedIds)
                                    Log.d(TAG, "☁️ ${unsyncedSales.size} ventes hors-ligne synchronisées avec le Cloud")
                                    sendLogBroadcast("☁️ ${unsyncedSales.size} vente(s) hors-ligne synchronisée(s) avec le Cloud")
                                    sendBroadcast(Intent("com.calnefen.smsgateway.NEW_SALE"))
                                }
                            }
                            conn.disconnect()
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "Sync offline sales attente connexion: ${e.message}")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Erreur stockSyncLoop: ${e.message}")
                }
            }
        }, 10000L, STOCK_SYNC_INTERVAL_MS)
    }

    /**
     * Sends one message and blocks the calling timer thread until the sent report arrives or 15 s
     * pass; it returns true only for RESULT_OK. Blocking works because a receiver registered
     * without a handler runs on the main thread, while this method runs on a Timer thread. Any
     * exception returns false.
     */
    private fun trySendSms(phoneNumber: String, message: String): Boolean {
        return try {
            // Removes a +224 or 00224 prefix, or a 224 prefix when the input is 12 characters. The
            // shortened form is kept only if it has 9 characters and starts with 6; otherwise the
            // trimmed input is used. "+224621234567" and "224621234567" both become "621234567".
            // "+224 621234567" strips to the 10-character " 621234567", so it stays as given.
            var formatted = phoneNumber.trim()
            if (formatted.startsWith("+224")) {
                formatted = formatted.removePrefix("+224")
            } else if (formatted.startsWith("00224")) {
                formatted = formatted.removePrefix("00224")
            } else if (formatted.startsWith("224") && formatted.length == 12) {
                formatted = formatted.removePrefix("224")
            }
            if (formatted.length == 9 && formatted.startsWith("6")) {
                // conserve
            } else {
                formatted = phoneNumber.trim()
            }

            val phone = formatted

            val latch = java.util.concurrent.CountDownLatch(1)
            var success = false
            // The time-stamped action gives each call its own broadcast and PendingIntent, even
            // with request code 0. That way a report is matched to this call's receiver.
            val sentAction = "YELEMA_GW_SMS_SENT_${System.currentTimeMillis()}"
            val sentIntent = PendingIntent.getBroadcast(this, 0, Intent(sentAction), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
            val receiver = object : android.content.BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    success = (resultCode == android.app.Activity.RESULT_OK)
                    if (!success) {
                        val reason = when (resultCode) {
                            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Crédit SMS insuffisant"
                            SmsManager.RESULT_ERROR_RADIO_OFF -> "Radio éteinte / Mode avion"
                            SmsManager.RESULT_ERROR_NULL_PDU -> "Erreur PDU"
                            SmsManager.RESULT_ERROR_NO_SERVICE -> "Pas de service réseau"
                            else -> "Erreur code $resultCode"
                        }
                        Log.w(TAG, "❌ SMS échoué vers $phone : $reason")
                    }
                    try {
                        // The receiver unregisters itself before counting down. The later
                        // unregister in the finally block then throws, and that is ignored.
                        ctx.unregisterReceiver(this)
                    } catch (_: Exception) {}
                    latch.countDown()
                }
            }
            registerReceiver(receiver, IntentFilter(sentAction))

            // On API 31 and above the SmsManager comes from getSystemService; older versions use
            // the deprecated getDefault.
            val smsManager = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                this.getSystemService(SmsManager::class.java)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }

            try {
                // For long text, divideMessage returns several parts, and only the first part
                // carries the sent intent, so success reflects that part's report alone. No
                // delivery intent is passed, so success means sent by the device, not delivered.
                val parts = smsManager.divideMessage(message)
                if (parts.size > 1) {
                    val sentIntents = ArrayList<PendingIntent?>(parts.size)
                    sentIntents.add(sentIntent)
                    for (i in 1 until parts.size) sentIntents.add(null)
                    smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, null)
                } else {
                    smsManager.sendTextMessage(phone, null, message, sentIntent, null)
                }

                // The await result is ignored; after a 15 s time-out, success is still false.
                latch.await(15, java.util.concurrent.TimeUnit.SECONDS)
            } finally {
                // Without a report (time-out) or after a failed send call, the receiver is removed here.
                try { unregisterReceiver(receiver) } catch (_: Exception) {}
            }

            if (success) {
                // Only confirmed sends are counted toward the SMS balance.
                SmsBalanceManager.onSmsSent(this)
            }
            success
        } catch (e: Exception) {
            Log.e(TAG, "Erreur envoi SMS vers $phoneNumber", e)
            false
        }
    }

    /**
     * Binding is not supported; clients use the service only by starting it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Timer.cancel stops future ticks but lets a tick that is already running finish. A send or
     * sync can therefore complete after onDestroy returns.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterBatteryReceiver()
        dailyReportTimer?.cancel()
        dailyReportTimer = null
        heartbeatTimer?.cancel()
        heartbeatTimer = null
        smsPollTimer?.cancel()
        smsPollTimer = null
        stockSyncTimer?.cancel()
        stockSyncTimer = null
        try {
            webServer?.stop()
            webServer = null
            Log.d(TAG, "Serveur Web Vendeurs arrêté")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur arrêt serveur web", e)
        }
        releaseCpuAndWifiLocks()
        Log.d(TAG, "GatewayService arrêté")
    }

    /**
     * Builds the ongoing, low-priority notification that startForeground needs. Tapping it opens
     * MainActivity. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
     * starts.
     */
    private fun buildNotification(): Notification {
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, "calnefen_gateway_channel")
            .setContentTitle("📡 Wi-Fi Zone Gateway")
            .setContentText("🟢 En écoute — Envoi SMS automatique actif")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun checkMissedSmsOnStartup() {
    }
}
