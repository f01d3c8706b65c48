/*
 * Handles incoming SMS broadcasts. For each sender the text is checked in this order: as a command
 * from the owner, as an SMS-pack recharge notice, and then as a mobile-money payment. A parsed
 * payment must pass a duplicate check under a shared lock. processPayment then runs on a worker
 * thread: it asks the server for a ticket, falls back to the local ticket stock, records the sale
 * and texts either the ticket or a waiting message to the payer. The companion holds the lock, the
 * in-flight reference set and a bounded cache of recent references, shared by every instance, and
 * progress reaches the UI through two app-defined broadcast actions.
 */
package com.calnefen.smsgateway

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Apart from the companion, the class holds no state, and reprocessPayment builds a throwaway
 * instance, so anything that must persist between SMS has to live in the companion, the
 * preferences or the database.
 */
class SmsReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "SmsReceiver"
        /**
         * Sent with no extras after a sale row is written, so listeners must reload sales
         * themselves.
         */
        const val ACTION_NEW_SALE = "com.calnefen.smsgateway.NEW_SALE"
        /**
         * Each broadcast carries one human-readable journal line under EXTRA_LOG_MESSAGE.
         */
        const val ACTION_NEW_LOG = "com.calnefen.smsgateway.NEW_LOG"
        const val EXTRA_LOG_MESSAGE = "extra_log_message"

        // Verrou global en mémoire pour empêcher le traitement parallèle de la même référence
        private val processingLock = Object()
        /**
         * Holds references whose processPayment is still running. onReceive adds them under
         * processingLock and the worker's finally block removes them, so a second copy of a
         * reference is rejected while the first is in flight.
         */
        private val processingReferences = mutableSetOf<String>()

        // Table de hachage / Cache local des références traitées avec timestamp (anti-doublons absolu)
        private val processedCache = object : LinkedHashMap<String, Long>(100, 0.75f, true) {
            // The map uses access order (third constructor argument true), so a lookup refreshes
            // an entry. Once a put brings the size to 201, the least recently used reference is
            // dropped, which keeps the map at 200 references at most.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean {
                return size > 200
            }
        }

        /**
         * Point d'entrée public pour retraiter un paiement.
         */
        fun reprocessPayment(context: Context, payment: ParsedPayment, prefs: SharedPreferences, db: DatabaseHelper) {
            // This path skips the enabled and licence checks, the recent-reference cache and the
            // in-flight set. It runs synchronously on the caller's thread, including the server
            // request and its timeouts.
            val receiver = SmsReceiver()
            receiver.processPayment(context, payment, prefs, db)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        val prefs = context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)
        // enabled defaults to true and license_blocked to false, so SMS are processed until either
        // flag is written.
        val isEnabled = prefs.getBoolean("enabled", true)
        val isLicenseBlocked = prefs.getBoolean("license_blocked", false)

        // Check if gateway is enabled and license is active
        if (!isEnabled || isLicenseBlocked) {
            Log.d(TAG, "Passerelle désactivée ou licence expirée — SMS ignoré")
            return
        }

        // A long message arrives as several PDUs, and each one becomes one SmsMessage here.
        val messages: Array<SmsMessage> = Telephony.Sms.Intents.getMessagesFromIntent(intent)

        // Concaténer les parties longues de SMS multiparties reçues du même expéditeur
        val messagesBySender = mutableMapOf<String, StringBuilder>()
        // Parts are appended in PDU order per sender, and a null address is grouped under the
        // fallback label. For example, parts "Paiement de 5" and "000 GNF" from one address become
        // "Paiement de 5000 GNF", which the loop below treats as one message.
        for (sms in messages) {
            val sender = sms.originatingAddress ?: "Inconnu"
            val body = sms.messageBody
            messagesBySender.getOrPut(sender) { StringBuilder() }.append(body)
        }

        // One helper instance serves every sender in this broadcast and is also handed to the
        // worker thread.
        val db = DatabaseHelper(context)

        for ((sender, bodyBuilder) in messagesBySender) {
            val fullBody = bodyBuilder.toString()
            Log.d(TAG, "SMS reçu de $sender : $fullBody")

            // --- GESTION COMMANDES SMS DU GÉRANT ---
            val isProcessedAsCommand = checkAndProcessOwnerSmsCommand(context, sender, fullBody)
            // Owner commands are checked before the digit filter below, because the owner writes
            // from an ordinary phone number that the filter would drop.
            if (isProcessedAsCommand) {
                continue // Commande gérant traitée, ignore le parsing de paiement client
            }

            // Les messages d'Orange (recharges, paiements) viennent d'un expéditeur de service (nom ou
            // numéro court), jamais d'un numéro de téléphone ordinaire
            if (sender.count { it.isDigit() } >= 8) continue

            // Reconnaissance et crédit automatique des recharges SMS Orange officielles
            val isProcessedAsRecharge = checkAndProcessSmsPackRecharge(context, fullBody)
            // Only senders with fewer than eight digits get here. For example, "611223344" has
            // nine digits and was skipped, while a five-digit short code or an alphabetic name
            // continues.
            if (isProcessedAsRecharge) {
                continue // Recharge Orange traitée, ignorer le parsing de paiement client
            }

            // Parse le message entrant
            val plansJson = db.getSetting("plans_json", "")
            // A blank plans_json setting is passed as null rather than as an empty JSON string. A
            // null result means the text is not a recognised payment.
            val parsed = OrangeMoneyParser.parseSms(fullBody, plansJson.takeIf { it.isNotBlank() })
            
            if (parsed == null) {
                continue
            }

            val reference = parsed.reference.trim()
            // The trimmed reference is the key for the cache, the in-flight set and the database
            // check, so a blank reference cannot be deduplicated and the message is skipped.
            if (reference.isEmpty()) continue

            // --- VÉRIFICATION DES DOUBLONS LOCAUX ---
            val canProcess = synchronized(processingLock) {
                // All three checks and both inserts happen inside one lock, so two broadcasts with
                // the same reference cannot both pass. The cheap memory checks run before the
                // database query.
                val now = System.currentTimeMillis()
                val lastProcessedTime = processedCache[reference]
                // Filtre anti-rebond/retransmission de 3 minutes en cache local
                if (lastProcessedTime != null && (now - lastProcessedTime) < 180000) {
                    // 180000 ms is 3 minutes. A reference stamped at t=0 is rejected here until
                    // t=179999 ms; after that it still has to pass the in-flight and database
                    // checks.
                    Log.w(TAG, "Référence $reference vue récemment (< 3 min) — Ignorée")
                    return@synchronized false
                }
                if (processingReferences.contains(reference)) {
                    Log.w(TAG, "Référence $reference déjà en cours de traitement — Ignorée")
                    return@synchronized false
                }
                // This catches repeats that are older than the cache window or that arrive after a
                // process restart, since the companion state lives only in memory.
                if (db.isReferenceProcessed(reference)) {
                    Log.w(TAG, "Référence $reference déjà enregistrée en BDD locale — Ignorée")
                    return@synchronized false
                }
                // Ajouter à la liste en cours de traitement et au cache
                processingReferences.add(reference)
                // The timestamp is stored before processing starts, so a repeat within 3 minutes
                // is rejected even if processPayment ends without a sale.
                processedCache[reference] = now
                return@synchronized true
            }

            if (!canProcess) {
                sendLogBroadcast(context, "⚠️ Référence $reference déjà reçue ou en cours — Ignorée")
                continue
            }

            // Enregistrement de l'entrée dans le journal
            sendLogBroadcast(context, "📩 SMS OM reçu : ${parsed.amount} GNF de ${parsed.senderPhone} (Ref: ${parsed.reference})")

            // Utilisation de goAsync() pour traiter la transaction hors du thread principal
            val pendingResult = goAsync()
            // goAsync keeps the broadcast alive after onReceive returns so the worker can finish
            // its network and database work. The finally block calls finish even when
            // processPayment throws.
            thread {
                try {
                    processPayment(context, parsed, prefs, db)
                } finally {
                    // Retirer du verrou dynamique
                    synchronized(processingLock) {
                        // Only the in-flight marker is removed. The cache timestamp stays, so the
                        // 3-minute window still applies after completion.
                        processingReferences.remove(reference)
                    }
                    try {
                        pendingResult.finish() // IMPORTANT : finaliser le receiver pour Android
                    } catch (e: Exception) {
                        // Ignoré si déjà fini
                    }
                }
            }
        }
    }

    /**
     * ticketCode stays null until the server or the local stock supplies a code, and it decides
     * which final branch runs. shouldCancelLocal records that the server reported no stock.
     * usedLocalStock marks the sale as not yet synced to the server.
     */
    internal fun processPayment(context: Context, payment: ParsedPayment, prefs: SharedPreferences, db: DatabaseHelper) {
        val serverUrl = SecurityHelper.getServerUrl(prefs)
        // A missing zone_code is sent as an empty string.
        val zoneCode = prefs.getString("zone_code", "") ?: ""

        var ticketCode: String? = null
        var planLabel = payment.planLabel
        var shouldCancelLocal = false
        var usedLocalStock = false

        // 1. Interroger le serveur Cloud en premier (Synchronisation Centrale)
        // On ne tente l'appel réseau que si la connexion est disponible pour éviter un délai d'attente TCP inutile !
        if (isNetworkAvailable(context)) {
        // Skipping the request when offline avoids waiting on connect timeouts. Any exception in
        // this block, including HTTP or JSON parsing failures, is caught below and leads to the
        // local fallback.
        try {
            // The action is added as an extra query parameter when the URL already has one:
            // "base?k=1" becomes "base?k=1&action=gateway_process_sms", while "base" becomes
            // "base?action=gateway_process_sms".
            val connectUrl = if (serverUrl.contains("?")) "$serverUrl&action=gateway_process_sms" else "$serverUrl?action=gateway_process_sms"
            val url = URL(connectUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Connect and read are each limited to 2.5 s, so a slow server delays the local
            // fallback by only a few seconds.
            conn.connectTimeout = 2500
            conn.readTimeout = 2500
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

            var deviceId = "UNKNOWN_DEV"
            try {
                // If the platform returns no id or throws, the placeholder is sent as device_id.
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                if (androidId != null) deviceId = androidId
            } catch(e: Exception) {}

            val reqBody = JSONObject().apply {
                put("zone", zoneCode)
                put("device_id", deviceId)
                put("amount", payment.amount)
                put("sender_phone", payment.senderPhone)
                put("reference", payment.reference)
            }

            // use closes the writer, flushing the body, before responseCode is read, and reading
            // responseCode performs the exchange.
            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(reqBody.toString())
            }

            val responseCode = conn.responseCode
            // Bodies of non-2xx responses are read from the error stream, so JSON sent with a 409
            // is still parsed. A missing stream gives an empty string, and no parsing follows.
            val inputStream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
            val responseStr = inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            conn.disconnect()

            if (responseStr.isNotBlank()) {
                val resObj = JSONObject(responseStr)
                val errorTag = resObj.optString("error", "")
                val successFlag = resObj.optBoolean("success", false)
                // optString returns the text "null" for a JSON null, which is why the check below
                // rejects that literal.
                val cloudTicketCode = resObj.optString("ticket_code").trim()

                // A server ticket counts only when success is true and the code is non-empty, not
                // "null" and not the waiting marker that this method itself stores for payments
                // with no stock.
                if (successFlag && cloudTicketCode.isNotEmpty() && cloudTicketCode != "null" && cloudTicketCode != "EN_ATTENTE_STOCK") {
                    ticketCode = cloudTicketCode
                    // If plan_name is absent, the label parsed from the SMS is kept.
                    planLabel = resObj.optString("plan_name", payment.planLabel)
                    Log.d(TAG, "Ticket Cloud obtenu : $ticketCode ($planLabel)")
                } else {
                    val alreadyProcessed = resObj.optBoolean("already_processed", false)
                    // Any one of the flag, the error tag or HTTP 409 ends processing with no local
                    // ticket and no SMS, because the server reports this reference as already
                    // handled.
                    if (alreadyProcessed || errorTag == "ALREADY_PROCESSED" || responseCode == 409) {
                        try {
                            val code = resObj.optString("ticket_code", "")
                            Log.d(TAG, "Référence ${payment.reference} déjà traitée sur le Cloud (Ticket: $code) — Fin")
                            sendLogBroadcast(context, "⚠️ Réf ${payment.reference} déjà traitée sur le Cloud")
                        } catch (e: Exception) {
                            Log.e(TAG, "Erreur appel Cloud, tentative locale immédiate...", e)
                        }
                        return // ON SORT DE TOUT : ON NE LIVRE PAS LE TICKET LOCAL !
                    } else if (errorTag == "OUT_OF_STOCK" || errorTag == "RUPTURE_DE_STOCK" || resObj.optBoolean("waiting_stock", false)) {
                        // The server has no stock. Local stock is still tried, and if a local
                        // ticket is found the server is asked to cancel its pending order for this
                        // reference.
                        shouldCancelLocal = true
                        Log.w(TAG, "Stock Cloud épuisé pour ${payment.planLabel} — tentative repli local...")
                    } else {
                        // Any other server answer sets no flag, so the local fallback runs without
                        // a cancel request.
                        Log.w(TAG, "Réponse Cloud ($responseCode) : ${resObj.optString("message", responseStr)}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur appel Cloud, tentative locale immédiate...", e)
        }
        } else {
            // Offline, the server request is skipped and local stock is tried at once.
            sendLogBroadcast(context, "📶 Pas de connexion internet (hors-ligne) — Repli local immédiat sur la mémoire du téléphone")
        }

        // 2. Si aucun ticket n'a été obtenu via le Cloud, ou en cas d'erreur réseau, utiliser le stock local du téléphone (Repli immédiat)
        if (ticketCode == null) {
            // Local stock is looked up by the parsed plan code. A null result means there is no
            // ticket for that plan.
            ticketCode = db.popAvailableTicket(payment.planCode)
            if (ticketCode != null) {
                usedLocalStock = true

                // Annuler la réservation en attente sur le serveur central
                if (shouldCancelLocal) {
                    // This thread is fire-and-forget: responseCode is read only to complete the
                    // request, and any failure is swallowed. The local sale goes ahead whether or
                    // not the cancel reaches the server.
                    Thread {
                        try {
                            val cancelUrl = if (serverUrl.contains("?")) "$serverUrl&action=cancel_pending_order" else "$serverUrl?action=cancel_pending_order"
                            val u = URL(cancelUrl)
                            val c = u.openConnection() as HttpURLConnection
                            c.requestMethod = "POST"
                            c.connectTimeout = 3000
                            c.readTimeout = 3000
                            c.doOutput = true
                            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                            val b = JSONObject().apply {
                                put("zone", zoneCode)
                                put("reference", payment.reference)
                                put("ticket_code", ticketCode)
                            }
                            OutputStreamWriter(c.outputStream, "UTF-8").use { w ->
                                w.write(b.toString())
                            }
                            c.responseCode
                            c.disconnect()
                        } catch (e: Exception) {}
                    }.start()
                }
            }
        }

        // 3. Enregistrer la vente dans la base locale immédiatement
        if (ticketCode != null) {
            // syncedCloud is 1 for a server ticket and 0 for a local one. smsStatus starts as
            // PENDING because the SMS is sent only afterwards.
            db.recordSale(
                phone = payment.senderPhone,
                amount = payment.amount,
                plan = payment.planCode,
                ticketCode = ticketCode,
                reference = payment.reference,
                vendorName = "ORANGE_MONEY",
                smsStatus = "PENDING",
                syncedCloud = if (usedLocalStock) 0 else 1
            )

            // Informer l'UI de la vente locale réussie
            sendSaleBroadcast(context)
            sendLogBroadcast(context, "🕒 Ticket $ticketCode créé — En attente d’envoi pour ${payment.senderPhone}")

            // 4. Envoyer le SMS au client (modèle personnalisé, ou modèle intelligent par défaut)
            val customTemplate = prefs.getString("sms_template", null)
            // A blank saved template, or one that contains the checked brand word, is replaced by
            // the template generated from settings.
            val template = if (customTemplate.isNullOrBlank() || customTemplate.contains("Yelema", ignoreCase = true)) {
                SettingsActivity.getSmartSmsTemplate(prefs)
            } else {
                customTemplate
            }
            // replace substitutes every occurrence of each placeholder. A template without [CODE]
            // sends no code.
            val smsText = template
                .replace("[CODE]", ticketCode)
                .replace("[FORFAIT]", planLabel)

            // Envoi suivi par SmsTracker
            SmsTracker.sendSmsWithTracking(context, payment.senderPhone, ticketCode, smsText, planLabel)

            // 5. Alerte stock local faible (< 6 tickets restants)
            val remaining = db.getAvailableCount(payment.planCode)
            // With 4 tickets left, the log, the notification and the alert all fire. With 0 left
            // after this sale nothing fires here, and 6 or more counts as enough.
            if (remaining in 1..5) {
                sendLogBroadcast(context, "⚠️ Stock local téléphone faible : Plus que $remaining ticket(s) pour $planLabel !")
                sendLowStockNotification(context, planLabel, remaining)
                AlertManager.checkLowStock(context, payment.planCode, planLabel, remaining)
            }
        } else {
            // OUT_OF_STOCK total cloud and EMPTY local stock :
            // Si la référence est déjà enregistrée en base de données, on skip l'alarme et on ne lance pas un nouveau SMS
            if (db.isReferenceProcessed(payment.reference)) {
                // This prevents a second waiting row and a second text to the payer when the
                // reference already has a sale, for example when the call comes through
                // reprocessPayment.
                Log.w(TAG, "Référence ${payment.reference} déjà traitée en base locale — Pas d'alerte stock")
                return
            }

            // Fallback : Enregistrer le paiement en tant que PENDING/Waiting pour éviter de le perdre complètement!
            try {
                // The row stores the waiting marker as its ticket code with waiting_stock status,
                // and syncedCloud is left to the helper's default. A failure here is only logged,
                // and the waiting SMS is still sent.
                db.recordSale(
                    phone = payment.senderPhone,
                    amount = payment.amount,
                    plan = payment.planCode,
                    ticketCode = "EN_ATTENTE_STOCK",
                    reference = payment.reference,
                    vendorName = "ORANGE_MONEY",
                    smsStatus = "waiting_stock"
                )
                sendSaleBroadcast(context)
            } catch (e: Exception) {
                Log.w(TAG, "Erreur enregistrement vente locale en attente : ${e.message}")
            }

            // toInt drops any fractional part, so an amount of 5000.0 is shown as 5000.
            sendLogBroadcast(context, "⏳ Paiement ${payment.amount.toInt()} GNF (${payment.senderPhone}) mis en ATTENTE DE STOCK pour $planLabel")

            // Envoi d'un SMS d'attente au client
            val waitMsg = "Wi-Fi Zone : Paiement de ${payment.amount.toInt()} GNF bien reçu ! Le stock de tickets est temporairement épuisé, mais votre ticket vous sera envoyé AUTOMATIQUEMENT par SMS dès l'ajout de nouveaux tickets."
            // With no ticket code, the tracking key is made distinct by appending the current
            // milliseconds.
            SmsTracker.sendSmsWithTracking(context, payment.senderPhone, "ATTENTE_STOCK_" + System.currentTimeMillis(), waitMsg, planLabel)

            // Alerte aux GÉRANTS (Critiques)
            sendLowStockNotification(context, planLabel, 0)
            // Passing 0 above selects the exhausted wording in the notification.
            AlertManager.notifyOutOfStock(context, payment.planCode, planLabel, payment.amount, payment.senderPhone)
        }
    }

    private fun sendLogBroadcast(context: Context, message: String) {
        // The broadcast is implicit, with no package or permission set, so any registered receiver
        // for the action gets the message.
        val intent = Intent(ACTION_NEW_LOG)
        intent.putExtra(EXTRA_LOG_MESSAGE, message)
        context.sendBroadcast(intent)
    }

    private fun sendSaleBroadcast(context: Context) {
        val intent = Intent(ACTION_NEW_SALE)
        context.sendBroadcast(intent)
    }

    private fun playSaleSoundAndVibrate(context: Context) {
        // Play sound
        try {
            val notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(context.applicationContext, notificationUri)
            r?.play()
        } catch (e: Exception) {
            Log.e(TAG, "Erreur son", e)
        }

        // Vibrate
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            vibrator?.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {
            // Ignoré
        }
    }

    private fun sendLowStockNotification(context: Context, planLabel: String, remaining: Int) {
        try {
            // If the service is missing the method returns silently, and any other failure is only
            // logged.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val intent = Intent(context, MainActivity::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT means every stock alert reuses one
            // PendingIntent that opens MainActivity.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // A remaining count of 0 or below selects the exhausted wording; the no-ticket branch
            // passes exactly 0.
            val alertMsg = if (remaining <= 0) {
                "STOCK LOCAL ÉPUISÉ sur le téléphone pour $planLabel !"
            } else {
                "Il ne reste que $remaining ticket(s) en réserve locale sur ce téléphone pour $planLabel."
            }

            // On Android 8 and later the notification shows only if a channel with this id already
            // exists on the device.
            val notification = NotificationCompat.Builder(context, "calnefen_gateway_channel")
                .setContentTitle(if (remaining <= 0) "🚨 Stock Local Épuisé : $planLabel" else "⚠️ Stock Local Bas : $planLabel")
                .setContentText(alertMsg)
                .setSmallIcon(R.drawable.logo_yelema)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()

            // The fixed id 1002 makes each new stock alert replace the previous one instead of
            // stacking.
            notificationManager.notify(1002, notification)
        } catch (e: Exception) {
            Log.e(TAG, "Erreur notification stock", e)
        }
    }

    // --- VERIFICATION CONNEXION RÉSEAU (Anti-freeze HTTP hors-ligne) ---
    private fun isNetworkAvailable(context: Context): Boolean {
        return try {
            // Only the active network's claimed internet capability is checked, not validation, so
            // a captive network still counts as online and the request then relies on its
            // timeouts.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            false
        }
    }

    // --- GESTION DES RECHARGES ORANGE ---
    private fun checkAndProcessSmsPackRecharge(context: Context, body: String): Boolean {
        try {
            // Matches "pack de N sms" or "souscrit au pack de N sms" in any case, and only the
            // first match is used. For example, "...pack de 500 SMS..." adds 500.
            val regexRecharge = Regex("(?i)(?:pack\\s+de\\s+|souscrit\\s+au\\s+pack\\s+de\\s+)(\\d+)\\s*sms")
            val match = regexRecharge.find(body) ?: return false
            val countStr = match.groupValues[1]
            val count = countStr.toIntOrNull() ?: 0
            // A number too large for Int becomes 0, and the message then falls through to payment
            // parsing.
            if (count <= 0) return false

            val newBalance = SmsBalanceManager.addBalance(context, count)
            val zoneNameStr = AlertManager.getZoneName(context)

            sendLogBroadcast(context, "🎉 Recharge SMS Orange détectée : +$count SMS (Nouveau solde : $newBalance SMS)")

            val confirmMsg = "✅ YELEMA WIFI ($zoneNameStr) : Recharge Orange détectée (+$count SMS). Nouveau solde de la puce : $newBalance SMS restants."
            // Confirmation envoyée au gérant
            AlertManager.sendAlertSms(context, confirmMsg, true)

            // Returning true stops the message from being parsed as a payment.
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Erreur parsing pack SMS Orange : ${e.message}")
            return false
        }
    }

    /**
     * Returns true only when the sender is the configured owner and the text matches a command
     * that was executed. Anything else, an exception included, returns false, so the message goes
     * on to the recharge and payment checks.
     */
    private fun checkAndProcessOwnerSmsCommand(context: Context, sender: String, body: String): Boolean {
        return try {
            val ownerPhoneStr = AlertManager.getOwnerPhone(context)
            val cleanSender = AlertManager.cleanPhoneNumber(sender)
            val cleanOwner = AlertManager.cleanPhoneNumber(ownerPhoneStr)

            val isFromOwner = cleanOwner.isNotEmpty() && cleanSender.isNotEmpty() && 
                              cleanSender.takeLast(8) == cleanOwner.takeLast(8)

            // Les commandes du gérant peuvent aussi commencer par YELEMA
            val containsYelema = body.trim().startsWith("YELEMA", ignoreCase = true)

            // Senders are compared on the last eight characters of the cleaned numbers. For
            // example, "224612345678" and "612345678" both end in "12345678" and match. An empty
            // owner number never matches.
            if (!isFromOwner) return false

            // An optional leading keyword and the whitespace after it are removed, so "YELEMA
            // SMS+500" is handled as "SMS+500".
            var cmd = body.trim()
            if (containsYelema) {
                // Retirer le mot YELEMA et les séparateurs
                cmd = cmd.replace(Regex("(?i)^YELEMA\\s*"), "").trim()
            }

            val zoneNameStr = AlertManager.getZoneName(context)

            when {
                // 1. Vérification de solde (SMS, SMS ?, SOLDE, STOCK)
                cmd.matches(Regex("(?i)^(?:SMS|SOLDE|STOCK)(?:\\s*\\?)?$")) -> {
                    // This matches only a bare keyword with an optional trailing "?", so "SOLDE
                    // 200" falls through to the set-balance case.
                    val bal = SmsBalanceManager.getBalance(context)
                    val ans = "📊 YELEMA ($zoneNameStr) : Il reste actuellement $bal SMS sur la puce passerelle."
                    sendLogBroadcast(context, "📲 Commande gérant : Vérification solde ($bal SMS restants)")
                    AlertManager.sendAlertSms(context, ans, true)
                    true
                }

                // 2. Ajout (SMS+500, +500, AJOUT 500, ADD 500)
                cmd.matches(Regex("(?i)^(?:SMS\\s*)?\\+\\s*(\\d+)$")) || cmd.matches(Regex("(?i)^(?:AJOUT|ADD)\\s+(\\d+)$")) -> {
                    // Every non-digit is stripped, so "SMS+500" or "ADD 500" gives 500. A zero or
                    // a value beyond Int range gives 0, and the branch returns false without
                    // trying the later cases.
                    val n = cmd.replace(Regex("(?i)[^\\d]"), "").toIntOrNull() ?: 0
                    if (n > 0) {
                        val newBal = SmsBalanceManager.addBalance(context, n)
                        val ans = "✅ YELEMA ($zoneNameStr) : +$n SMS ajoutés avec succès ! Nouveau solde : $newBal SMS restants."
                        sendLogBroadcast(context, "📲 Commande gérant : +$n SMS (Nouveau solde : $newBal)")
                        AlertManager.sendAlertSms(context, ans, true)
                        true
                    } else {
                        false
                    }
                }

                // 3. Soustraction (SMS-500, -500, MOINS 500)
                cmd.matches(Regex("(?i)^(?:SMS\\s*)?-\\s*(\\d+)$")) || cmd.matches(Regex("(?i)^MOINS\\s+(\\d+)$")) -> {
                    val n = cmd.replace(Regex("(?i)[^\\d]"), "").toIntOrNull() ?: 0
                    if (n > 0) {
                        // The new balance comes from the manager's subtractBalance, which is
                        // called with the stripped count; "MOINS 20" gives 20.
                        val newBal = SmsBalanceManager.subtractBalance(context, n)
                        val ans = "✅ YELEMA ($zoneNameStr) : -$n SMS retirés. Nouveau solde : $newBal SMS restants."
                        sendLogBroadcast(context, "📲 Commande gérant : -$n SMS (Nouveau solde : $newBal)")
                        AlertManager.sendAlertSms(context, ans, true)
                        true
                    } else {
                        false
                    }
                }

                // 4. Réglage exact de solde (SOLDE=200, SOLDE 200, SMS=200, SMS 200)
                cmd.matches(Regex("(?i)^(?:SOLDE|SMS|STOCK)(?:\\s*=\\s*|\\s+)(\\d+)$")) -> {
                    // Because of the first-match order, "SMS 200" or "STOCK=200" reaches this case
                    // rather than the balance check, whose pattern allows only an optional "?"
                    // after the keyword.
                    val n = cmd.replace(Regex("(?i)[^\\d]"), "").toIntOrNull() ?: 0
                    if (n >= 0) {
                        SmsBalanceManager.setBalance(context, n)
                        val ans = "✅ YELEMA ($zoneNameStr) : Solde SMS réinitialisé à exactement $n SMS restants."
                        sendLogBroadcast(context, "📲 Commande gérant : Solde fixé à $n SMS")
                        AlertManager.sendAlertSms(context, ans, true)
                        true
                    } else {
                        false
                    }
                }

                else -> false
            }
        } catch (e: Exception) {
            // A failure while reading the owner number or handling the command is logged, and the
            // SMS then goes on to the recharge and payment checks.
            Log.w(TAG, "Erreur traitement commande SMS gérant : ${e.message}")
            false
        }
    }
}
