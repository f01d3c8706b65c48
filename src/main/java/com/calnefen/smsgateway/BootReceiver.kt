/*
 * Starts the gateway foreground service after the device boots, but only when the saved "enabled"
 * flag in GatewayPrefs is true; both boot-completed and quick-boot power-on broadcasts are
 * accepted.
 */
package com.calnefen.smsgateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (Intent.ACTION_BOOT_COMPLETED == action || "android.intent.action.QUICKBOOT_POWERON" == action) {
            Log.d("BootReceiver", "Appareil démarré. Vérification du statut de la Gateway...")
            val prefs = context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)
            // Defaults to false, so a fresh install with no saved flag stays stopped.
            val isEnabled = prefs.getBoolean("enabled", false)
            
            if (isEnabled) {
                val serviceIntent = Intent(context, GatewayService::class.java)
                // Android expects the started service to call startForeground promptly.
                context.startForegroundService(serviceIntent)
                Log.d("BootReceiver", "GatewayService démarré automatiquement après reboot.")
            }
        }
    }
}
