/*
 * Sends a gateway's HTTP calls to a server: it forwards a received SMS, fetches pending outgoing
 * SMS, reports whether a send succeeded, and pings the server. Each method appends a fixed path to
 * serverUrl, sends the API key as a Bearer token, and counts only a 2xx status as success. No
 * state is shared beyond the constants, and the methods can be called in any order. Every call
 * does blocking network I/O and catches all exceptions, logging them and returning false or an
 * empty list instead.
 */
package com.calnefen.smsgateway

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object NetworkHelper {
    private const val TAG = "NetworkHelper"
    /**
     * Applies separately to the connect phase and to each read, so one call can wait longer than
     * this in total.
     */
    private const val TIMEOUT_MS = 10000

    fun forwardSmsToServer(
        serverUrl: String,
        apiKey: String,
        sender: String,
        body: String,
        timestamp: Long
    ): Boolean {
        return try {
            // The path is appended verbatim, so any trailing slash in serverUrl is kept in the
            // final URL.
            val url = URL("$serverUrl/api/gateway/incoming-sms")
            val connection = url.openConnection() as HttpURLConnection
            
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            // Must be set before outputStream is requested, or the JSON body cannot be written.
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS

            val jsonPayload = JSONObject().apply {
                put("sender", sender)
                put("message", body)
                put("timestamp", timestamp)
            }

            // Closing the writer also closes the connection's output stream, which completes the
            // request body before the status is read.
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(jsonPayload.toString())
                writer.flush()
            }

            // Blocks until the server answers; a non-2xx status is returned here rather than
            // thrown.
            val responseCode = connection.responseCode
            connection.disconnect()
            responseCode in 200..299
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de l'envoi du SMS au serveur", e)
            false
        }
    }

    /**
     * An empty list means any of these: no pending SMS, a non-2xx status, or an error.
     */
    fun getPendingSms(serverUrl: String, apiKey: String): List<JSONObject> {
        val smsList = mutableListOf<JSONObject>()
        try {
            val url = URL("$serverUrl/api/gateway/pending-sms")
            val connection = url.openConnection() as HttpURLConnection
            
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS

            val responseCode = connection.responseCode
            if (responseCode in 200..299) {
                val responseStr = connection.inputStream.bufferedReader().use { it.readText() }
                // The body must be a top-level JSON array of objects. smsList lives outside the
                // try, so if a later element is not an object, the objects already added are still
                // returned.
                val jsonArray = JSONArray(responseStr)
                for (i in 0 until jsonArray.length()) {
                    smsList.add(jsonArray.getJSONObject(i))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur récupération des SMS sortants", e)
        }
        return smsList
    }

    fun confirmSmsSent(serverUrl: String, apiKey: String, commandId: String, success: Boolean): Boolean {
        return try {
            val url = URL("$serverUrl/api/gateway/confirm-sms")
            val connection = url.openConnection() as HttpURLConnection
            
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS

            val jsonPayload = JSONObject().apply {
                put("command_id", commandId)
                // The server receives only one of two status strings.
                put("status", if (success) "SENT" else "FAILED")
            }

            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(jsonPayload.toString())
                writer.flush()
            }

            val responseCode = connection.responseCode
            responseCode in 200..299
        } catch (e: Exception) {
            Log.e(TAG, "Erreur confirmation SMS", e)
            false
        }
    }
    /**
     * Only the status code is checked; the response body is never read.
     */
    fun testConnection(serverUrl: String, apiKey: String): Boolean {
        return try {
            val url = URL("$serverUrl/api/gateway/ping")
            val connection = url.openConnection() as HttpURLConnection
            
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS

            val responseCode = connection.responseCode
            responseCode in 200..299
        } catch (e: Exception) {
            Log.e(TAG, "Erreur test de connexion", e)
            false
        }
    }
}
