package com.calnefen.smsgateway

import android.content.SharedPreferences

object SecurityHelper {
    private const val DEFAULT_SERVER_URL = "http://localhost:8000/api.php"

    fun getDefaultServerUrl(): String = DEFAULT_SERVER_URL

    /** The server_url setting of GatewayPrefs when set, else the default. */
    fun getServerUrl(prefs: SharedPreferences): String {
        val url = prefs.getString(ActivationActivity.KEY_SERVER_URL, "")?.trim() ?: ""
        return url.ifBlank { getDefaultServerUrl() }
    }
}
