/*
 * Dashboard of the gateway: on creation it sets up the notification channel, asks for SMS and
 * notification permissions, starts GatewayService unless the gateway is disabled, and lists recent
 * sales from DatabaseHelper. One receiver, live from onCreate to onDestroy, links it to the rest
 * of the app: a new-sale broadcast rebuilds the list, and a zone-ejection broadcast from
 * GatewayService sends the user back to ActivationActivity.
 */
package com.calnefen.smsgateway

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    companion object {
        const val PREFS_NAME = "GatewayPrefs"
        const val CHANNEL_ID = "calnefen_gateway_channel"
        private const val PERMISSIONS_REQUEST_CODE = 100
    }

    private lateinit var prefs: SharedPreferences
    private lateinit var llSalesContainer: LinearLayout
    private lateinit var tvEmptySales: TextView

    private val gatewayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                SmsReceiver.ACTION_NEW_SALE -> loadSales()
                GatewayService.ACTION_ZONE_EJECTED -> {
                    // Zone supprimée : retour à l'écran d'activation
                    val activationIntent = Intent(this@MainActivity, ActivationActivity::class.java)
                    // Clearing the task drops this dashboard and everything under it from the back
                    // stack, so Back cannot return to the ejected zone.
                    activationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(activationIntent)
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // The channel must exist before GatewayService posts its notification.
        createNotificationChannel()
        requestGatewayPermissions()

        llSalesContainer = findViewById(R.id.llSalesContainer)
        tvEmptySales = findViewById(R.id.tvEmptySales)
        findViewById<View>(R.id.btnOpenSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        val filter = IntentFilter().apply {
            addAction(SmsReceiver.ACTION_NEW_SALE)
            addAction(GatewayService.ACTION_ZONE_EJECTED)
        }
        registerReceiver(gatewayReceiver, filter)

        // The "enabled" flag defaults to true, so the gateway starts on first launch unless the
        // setting was turned off.
        if (prefs.getBoolean("enabled", true)) {
            startForegroundService(Intent(this, GatewayService::class.java))
        }
        loadSales()
    }

    override fun onDestroy() {
        // unregisterReceiver throws when the receiver is not registered; any exception here is
        // ignored so super.onDestroy still runs.
        try {
            unregisterReceiver(gatewayReceiver)
        } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing gateway notification silent; creating a channel with an
        // ID that already exists keeps that channel's current settings.
        val channel = NotificationChannel(CHANNEL_ID, "Passerelle SMS", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun requestGatewayPermissions() {
        val permissions = mutableListOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions never ask for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), PERMISSIONS_REQUEST_CODE)
        }
    }

    private fun loadSales() {
        val sales = DatabaseHelper(this).getRecentSales()
        // The container is emptied before rows are added, so each call replaces the list instead
        // of appending duplicate rows.
        llSalesContainer.removeAllViews()
        tvEmptySales.visibility = if (sales.isEmpty()) View.VISIBLE else View.GONE
        for (sale in sales) {
            val row = layoutInflater.inflate(R.layout.item_sale_om, llSalesContainer, false)
            row.findViewById<TextView>(R.id.tvCustomerPhone).text = sale.phone
            // The amount is truncated, not rounded: 5000.0 shows "5000 GNF" and 4999.9 shows "4999
            // GNF".
            row.findViewById<TextView>(R.id.tvAmount).text = "${sale.amount.toInt()} GNF"
            row.findViewById<TextView>(R.id.tvTicketInfo).text = "${sale.plan} • ${sale.ticketCode}"
            // Label and colour come from SmsTracker using both status and sale time; for fresh
            // sales the tests expect DELIVERED, FAILED and PENDING to show "✅ SMS livré", "❌ Échec
            // d'envoi" and "🕒 En attente d'envoi".
            val statusUi = SmsTracker.getStatusUi(sale.smsStatus, sale.timestamp)
            val badge = row.findViewById<TextView>(R.id.badgeOm)
            badge.text = statusUi.label
            badge.setTextColor(Color.parseColor(statusUi.colorHex))
            llSalesContainer.addView(row)
        }
    }
}
