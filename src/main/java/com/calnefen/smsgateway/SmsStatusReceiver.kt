/*
 * Handles the broadcasts that carry the radio's result for each ticket SMS, matched to a sale by
 * its ticket code extra. A send failure marks the sale FAILED, stops its delivery watchdog,
 * reports "failed" to the server, alerts the owner and refreshes the dashboard. A delivery marks
 * it DELIVERED and does the same without the alert, while a successful send changes nothing.
 */
package com.calnefen.smsgateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.util.Log

/**
 * Receives the sent and delivery reports of the ticket SMS sent by SmsTracker.
 */
class SmsStatusReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "SmsStatusReceiver"
        const val ACTION_SMS_SENT = "com.calnefen.smsgateway.ACTION_SMS_SENT"
        const val ACTION_SMS_DELIVERY = "com.calnefen.smsgateway.ACTION_SMS_DELIVERY"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Without a ticket code the report cannot be matched to a sale, so it is dropped; phone
        // and plan only feed the log and the alert, hence the empty defaults.
        val ticketCode = intent.getStringExtra("extra_ticket_code") ?: return
        val phone = intent.getStringExtra("extra_phone") ?: ""
        val planLabel = intent.getStringExtra("extra_plan_label") ?: ""
        val db = DatabaseHelper(context)

        when (intent.action) {
            ACTION_SMS_SENT -> {
                // RESULT_OK : la vente reste SENT, le watchdog attend l'accusé de livraison
                if (resultCode == Activity.RESULT_OK) return
                // The platform result code becomes the reason shown in the alert; an unlisted code
                // such as 5 reads "Erreur code 5".
                val reason = when (resultCode) {
                    SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Crédit SMS insuffisant"
                    SmsManager.RESULT_ERROR_RADIO_OFF -> "Radio éteinte / Mode avion"
                    SmsManager.RESULT_ERROR_NULL_PDU -> "Erreur PDU"
                    SmsManager.RESULT_ERROR_NO_SERVICE -> "Pas de service réseau"
                    else -> "Erreur code $resultCode"
                }
                Log.w(TAG, "❌ SMS du ticket $ticketCode non envoyé à $phone : $reason")
                db.updateSaleSmsStatus(ticketCode, SmsTracker.STATUS_FAILED)
                SmsTracker.cancelDeliveryWatchdog(ticketCode)
                SmsTracker.notifyServerSmsStatus(context, ticketCode, "failed")
                AlertManager.notifySmsFailed(context, phone, ticketCode, planLabel, reason)
                SmsTracker.sendSaleBroadcast(context)
            }
            ACTION_SMS_DELIVERY -> {
                // A failed delivery report changes nothing, so the watchdog stays armed for this
                // ticket.
                if (resultCode != Activity.RESULT_OK) return
                Log.d(TAG, "✅ SMS du ticket $ticketCode livré à $phone")
                db.updateSaleSmsStatus(ticketCode, SmsTracker.STATUS_DELIVERED)
                SmsTracker.cancelDeliveryWatchdog(ticketCode)
                SmsTracker.notifyServerSmsStatus(context, ticketCode, "delivered")
                SmsTracker.sendSaleBroadcast(context)
            }
        }
    }
}
