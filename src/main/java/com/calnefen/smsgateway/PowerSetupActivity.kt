/*
 * Has no layout of its own: it checks the exemption with PowerManager, opens the system request
 * screen only when the app is not yet exempt, and finishes in every case.
 */
package com.calnefen.smsgateway

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

/**
 * Asks Android to exempt the app from battery optimisation, so the gateway runs 24/7.
 */
class PowerSetupActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PowerSetupActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            } catch (e: Exception) {
                Log.w(TAG, "Demande d'exemption batterie impossible : ${e.message}")
            }
        }
        finish()
    }
}
