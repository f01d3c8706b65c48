package com.calnefen.smsgateway

import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import android.util.Log

/**
 * Cooldown timestamps are kept in memory only, so every window starts fresh when the process
 * starts. The per-plan maps are concurrent, while the two single timestamps are plain fields.
 */
object AlertManager {
    private const val TAG = "AlertManager"

    private var lastLowBatteryAlertTime: Long = 0
    private var lastSmsFailedAlertTime: Long = 0
    private val lastLowStockAlertTimes = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private val lastOutOfStockAlertTimes = java.util.concurrent.ConcurrentHashMap<String, Long>()

    fun getZoneName(context: Context): String {
        val prefs = context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)
        // A missing or blank zone name falls back to the default label.
        val name = prefs.getString("zone_name", "")?.trim() ?: ""
        return if (name.isNotEmpty()) name else "Wi-Fi Zone"
    }

    fun getOwnerPhone(context: Context): String {
        val prefs = context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)
        val rawPhone = prefs.getString("owner_phone", "")?.trim() ?: ""
        return cleanPhoneNumber(rawPhone)
    }

    fun cleanPhoneNumber(phone: String): String {
        var cleaned = phone.filter { it.isDigit() }
        // Normalisation : on accepte les formats locaux (6xxxxxxxx) et internationaux (224...)
        if (cleaned.startsWith("224") && cleaned.length == 12) {
            cleaned = cleaned.substring(3)
        } else if (cleaned.startsWith("00224") && cleaned.length == 14) {
            cleaned = cleaned.substring(5)
        } else {
            // Ne pas écraser si déjà au format local 9 chiffres valide
            if (cleaned.length != 9 || !cleaned.startsWith("6")) {
                // Any other shape returns the trimmed original text, including non-digit
                // characters. Only a 9-digit string starting with 6 is kept in its digits-only
                // form.
                cleaned = phone.trim()
            }
        }
        return cleaned
    }

    fun sendAlertSms(context: Context, message: String, isBalanceAlert: Boolean = false): Boolean {
        val gerantPhone = getOwnerPhone(context)
        // Fewer than 8 characters counts as not configured, which also covers the empty default.
        if (gerantPhone.length < 8) {
            Log.w(TAG, "Numéro personnel du gérant non configuré ou invalide : '$gerantPhone'")
            return false
        }

        try {
            // From API 31 the manager comes from the system service, because getDefault is
            // deprecated there.
            val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }
            val parts = smsManager.divideMessage(message)
            
            // Text longer than one SMS is split and sent as a single multipart message.
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(gerantPhone, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(gerantPhone, null, message, null, null)
            }
            
            // Décompter l'envoi du forfait si ce n'est pas une alerte de balance
            if (!isBalanceAlert) {
                SmsBalanceManager.onSmsSent(context)
            }

            val logIntent = Intent("com.calnefen.smsgateway.NEW_LOG").apply {
                putExtra("extra_log_message", "📲 Alerte envoyée au gérant (${gerantPhone}) : $message")
            }
            context.sendBroadcast(logIntent)
            Log.d(TAG, "Alerte SMS transmise au gérant (${gerantPhone}) : $message")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Erreur envoi alerte SMS au gérant : ${e.message}", e)
            return false
        }
    }

    /**
     * Alerte de rupture de stock avec protection du cooldown (rafale de ruptures / boucle SMS)
     */
    fun notifyOutOfStock(
        context: Context,
        planCode: String,
        planLabel: String,
        amount: Double,
        customerPhone: String
    ) {
        val now = System.currentTimeMillis()
        val lastSent = lastOutOfStockAlertTimes[planCode] ?: 0L
        // The timestamp is stored before sending, so a failed send still starts the 30-minute
        // window for this plan.
        if (now - lastSent < 30 * 60 * 1000) { // 30 minutes de cooldown anti-flood
            Log.d(TAG, "Alerte rupture locale ignorée (cooldown 30 min actif) pour $planCode")
            return
        }
        lastOutOfStockAlertTimes[planCode] = now

        val zoneName = getZoneName(context)
        val msg = "🚨 STOCK LOCAL TÉLÉPHONE ÉPUISÉ ($zoneName) : 0 ticket restant sur la passerelle pour $planLabel ! Dépôt OM de ${amount.toInt()} GNF ($customerPhone) mis en attente. Rechargez la passerelle."
        sendAlertSms(context, msg)
    }

    /**
     * Alerte de stock faible avec contrôle des seuils et cooldown
     */
    fun checkLowStock(context: Context, planCode: String, planLabel: String, remainingCount: Int) {
        if (remainingCount <= 0) return // La rupture totale est gérée par notifyOutOfStock

        // Alerte uniquement à partir de 5 tickets restants
        val shouldAlert = remainingCount <= 5

        if (shouldAlert) {
            val now = System.currentTimeMillis()
            val lastSent = lastLowStockAlertTimes[planCode] ?: 0L
            
            // Déclenchement si : exactement 5 ou 2 tickets restants, ou cooldown expiré (2h)
            val shouldSendNow = (remainingCount == 5) || (remainingCount == 2) || (now - lastSent > 2 * 60 * 60 * 1000)

            if (shouldSendNow) {
                lastLowStockAlertTimes[planCode] = now
                val zoneName = getZoneName(context)
                val msg = "⚠️ STOCK LOCAL FAIBLE ($zoneName) : Plus que $remainingCount ticket(s) en réserve sur le téléphone pour $planLabel. Le stock Cloud n'est pas affecté."
                sendAlertSms(context, msg)
            }
        }
    }

    /**
     * Alerte batterie faible et arrêt d'alimentation locale
     */
    fun notifyLowBattery(context: Context, batteryLevel: Int) {
        val now = System.currentTimeMillis()
        // Anti-flood SMS : une seule alerte batterie faible toutes les 2 heures
        if (now - lastLowBatteryAlertTime < 2 * 60 * 60 * 1000L) return
        lastLowBatteryAlertTime = now

        val zoneName = getZoneName(context)
        val msg = "🔋 ALERTE BATTERIE ($zoneName) : La passerelle n'a plus que $batteryLevel% de batterie et n'est pas en charge ! Vérifiez l'alimentation du local."
        sendAlertSms(context, msg)
    }

    /**
     * Bilan journalier envoyé au gérant.
     * Ne s'envoie qu'une seule fois par jour.
     */
    fun sendDailyReportIfDue(context: Context) {
        val prefs = context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)
        // Days are compared as date strings in the device's default time zone and locale.
        val todayStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
        val lastSentDate = prefs.getString("last_daily_report_date", "")

        // Déjà envoyé aujourd'hui ? Sortie rapide
        if (todayStr == lastSentDate) return

        val db = DatabaseHelper(context)
        // Only the 500 most recent sales are scanned, so same-day sales beyond that are not
        // counted.
        val allSales = db.getRecentSales(500)
        val format = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        
        var totalTicketsVendus = 0
        var totalOM = 0
        var totalCash = 0
        var totalEncaisse = 0

        // 1. Filtrage des ventes locales sur la journée
        allSales.forEach { sale ->
            val saleDateStr = format.format(java.util.Date(sale.timestamp))
            if (saleDateStr == todayStr) {
                totalTicketsVendus++
                val amount = sale.amount.toInt()
                totalEncaisse += amount

                // Distinguer les sources pour le bilan (OM vs Vendeurs terrain)
                if (sale.vendorName.equals("ORANGE_MONEY", ignoreCase = true)) {
                    totalOM += amount
                } else {
                    totalCash += amount
                }
            }
        }

        // 2. Agrégation croisée pour afficher le bilan exact incluant les ventes Cloud au cash des gérants
        try {
            val serverUrl = SecurityHelper.getServerUrl(prefs)
            val zoneCode = prefs.getString("zone_code", "")?.trim() ?: ""
            if (serverUrl.isNotEmpty() && zoneCode.isNotEmpty()) {
                // Uses '&' when the server URL already carries a query string.
                val separator = if (serverUrl.contains("?")) "&" else "?"
                val salesUrl = java.net.URL("$serverUrl${separator}action=gateway_sales&zone=$zoneCode&date=$todayStr")
                val conn = salesUrl.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "GET"
                // On a non-200 response, success false, a missing array or any exception, the
                // report goes out with local totals only.
                if (conn.responseCode == 200) {
                    val resp = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = org.json.JSONObject(resp)
                    if (json.optBoolean("success", false)) {
                        val salesArray = json.optJSONArray("sales")
                        if (salesArray != null) {
                            for (i in 0 until salesArray.length()) {
                                val s = salesArray.getJSONObject(i)
                                val method = s.optString("payment_method", "")
                                val amt = s.optInt("amount", 0)
                                // Only cloud sales paid in CASH with a positive amount are added,
                                // both to the ticket count and to the cash total.
                                if (method.equals("CASH", ignoreCase = true) && amt > 0) {
                                    totalTicketsVendus++
                                    totalEncaisse += amt
                                    totalCash += amt
                                }
                            }
                        }
                    }
                }
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Impossible de récupérer les ventes vendeurs Cloud pour le bilan : ${e.message}")
        }

        // Calcul du niveau de stock total de tickets sur le téléphone
        val availableStock = db.getAllAvailableCounts().values.sum()

        val zoneName = getZoneName(context)
        val dateFormatted = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault()).format(java.util.Date())

        val msg = "📊 BILAN PASSERELLE ($zoneName - $dateFormatted à 23h59) :\n" +
                  "$totalTicketsVendus ticket(s) vendu(s)\n" +
                  "Total encaissé : $totalEncaisse GNF\n" +
                  "(OM: $totalOM GNF | Vendeurs: $totalCash GNF)\n" +
                  "Stock tickets téléphone : $availableStock\n" +
                  "Forfait SMS restant : ${SmsBalanceManager.getBalance(context)} SMS."

        // Envoi du SMS au gérant et vérrouillage pour la journée si l'envoi a réussi
        if (sendAlertSms(context, msg)) {
            // The date is saved only after a successful send. A failed send retries on a later
            // call the same day, and the cloud fetch runs again.
            prefs.edit().putString("last_daily_report_date", todayStr).apply()
        }
    }

    /**
     * Notifie au gérant (au numéro bon local) que le forfait SMS approche du seuil de rechargement.
     */
    fun notifyLowSmsBalance(context: Context, remainingSms: Int) {
        val zoneName = getZoneName(context)
        val msg = "⚠️ ALPHA HOTSPOT ($zoneName) : SMS bas ($remainingSms SMS restants). Pensez à recharger !"
        sendAlertSms(context, msg, isBalanceAlert = true)
    }

    /**
     * Notifie au gérant (au numéro bon local) que le forfait SMS est en alerte niveau rouge critique.
     */
    fun notifyCriticalSmsBalance(context: Context, remainingSms: Int) {
        val zoneName = getZoneName(context)
        val msg = "🚨 ALPHA HOTSPOT ($zoneName) : URGENCE SMS ($remainingSms SMS restants) ! La puce est presque vide, rechargez immédiatement."
        sendAlertSms(context, msg, isBalanceAlert = true)
    }

    /**
     * Notifie au gérant qu'un ticket n'a pas pu être envoyé au client par SMS.
     * La totalité du détail (code ticket et téléphone client) sont retransmis au gérant.
     * Cooldown anti-boucle SMS de 15 minutes.
     */
    fun notifySmsFailed(context: Context, customerPhone: String, ticketCode: String, planLabel: String, errorReason: String) {
        val now = System.currentTimeMillis()
        // One cooldown is shared by all customers and tickets. Failures within 15 minutes of an
        // alert are dropped, not queued.
        if (now - lastSmsFailedAlertTime < 15 * 60 * 1000L) {
            return // Silence temporaire pour éviter d'inonder le gérant
        }
        lastSmsFailedAlertTime = now

        val msg = "⚠️ ERREUR SMS : Impossible d'envoyer le ticket $ticketCode au client $customerPhone ($errorReason). Vérifiez le forfait SMS de la puce passerelle."
        sendAlertSms(context, msg)
    }

    // Réinitialiser l'antispam batterie
    fun resetBatteryAlertCooldown() {
        // Zero lets the next notifyLowBattery call send immediately.
        lastLowBatteryAlertTime = 0L
    }
}
