package com.calnefen.smsgateway

import android.content.Context
import android.util.Log

/**
 * SMS balance of the gateway SIM, kept in GatewayPrefs. It never goes below 0.
 */
object SmsBalanceManager {
    private const val TAG = "SmsBalanceManager"
    private const val KEY_SMS_BALANCE = "sms_balance"

    // Seuils d'alerte du gérant (une alerte chacun, au passage du seuil)
    const val LOW_BALANCE_THRESHOLD = 50
    const val CRITICAL_BALANCE_THRESHOLD = 10

    private fun prefs(context: Context) = context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)

    fun getBalance(context: Context): Int = prefs(context).getInt(KEY_SMS_BALANCE, 0)

    @Synchronized
    fun setBalance(context: Context, n: Int) {
        prefs(context).edit().putInt(KEY_SMS_BALANCE, maxOf(0, n)).apply()
    }

    @Synchronized
    fun addBalance(context: Context, n: Int): Int {
        setBalance(context, getBalance(context) + n)
        return getBalance(context)
    }

    @Synchronized
    fun subtractBalance(context: Context, n: Int): Int {
        setBalance(context, getBalance(context) - n)
        return getBalance(context)
    }

    /** Appelé après chaque SMS envoyé par la passerelle : décompte un SMS du solde. */
    @Synchronized
    fun onSmsSent(context: Context) {
        val balance = getBalance(context)
        if (balance <= 0) return
        val newBalance = balance - 1
        setBalance(context, newBalance)
        Log.d(TAG, "SMS décompté, solde : $newBalance")
        when (newBalance) {
            CRITICAL_BALANCE_THRESHOLD -> AlertManager.notifyCriticalSmsBalance(context, newBalance)
            LOW_BALANCE_THRESHOLD -> AlertManager.notifyLowSmsBalance(context, newBalance)
        }
    }
}
