/*
 * Shared test helpers. They include an embedded HTTP server that returns canned replies and logs
 * each request, and setup that stores an activated zone and turns the network on. There is also a
 * wait that drives the main looper, readers for the shadow SmsManager's last send, and a builder
 * of SMS_RECEIVED intents from a sender and a text. Tests call activate first, then open screens
 * or send broadcasts, then check results through prefs, lastSms and the server's request log.
 */
package com.calnefen.smsgateway

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** In-test server: answers each action (or REST path) from [answers], and records every request. */
class TestServer {
    /**
     * The key is an action name or a request path. The value is the status code and body sent
     * back.
     */
    val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * Each entry holds the full request URI, plus the body followed by a space and the
     * Authorization header (empty if absent).
     */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * Port 0 lets the system pick a free port, which is read back through base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val uri = ex.requestURI.toString()
            requests.add(uri to body + " " + (ex.requestHeaders.getFirst("Authorization") ?: ""))
            // "/api.php?action=gateway_sync" gives the key gateway_sync. A URI without an action
            // parameter uses its path instead, such as "/api/login".
            val key = Regex("action=(\\w+)").find(uri)?.groupValues?.get(1) ?: ex.requestURI.path
            // Unknown keys get a 404 with a failure JSON.
            val (code, text) = answers[key] ?: (404 to "{\"success\":false}")
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // A thread pool lets requests be served in parallel with the app's own threads.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    val base get() = "http://127.0.0.1:${server.address.port}"
    val url get() = "$base/api.php"

    /**
     * Matches either the action parameter or the exact URI, so a path key only matches requests
     * that had no query string.
     */
    fun bodies(key: String) = requests.filter { it.first.contains("action=$key") || it.first == key }.map { it.second }

    fun stop() = server.stop(0)
}

val context: Context get() = RuntimeEnvironment.getApplication()

fun prefs(): SharedPreferences = context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)

/** Saves an activated zone on a phone that has SMS: tests begin behind the licence check. */
fun activate(serverUrl: String = "http://127.0.0.1:9/api.php") {
    // A SIM in subscription 1: SmsManager then splits texts without asking the telephony service.
    ReflectionHelpers.setField(context.getSystemService(SmsManager::class.java), "mSubId", 1)
    // commit writes at once, so the values are in place before any activity or receiver reads
    // them.
    prefs().edit()
        .putBoolean("is_activated", true)
        .putBoolean("enabled", true)
        .putString("zone_code", "WZ-TEST1")
        .putString("zone_name", "Club Test")
        .putString("owner_phone", "620112233")
        .putString("server_url", serverUrl)
        .commit()
}

fun networkOn() {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Marks the active network as having internet, which the receiver tests rely on.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Runs the main looper until [done] holds, for at most [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        // Sleeping lets background threads make progress between looper runs. After the deadline,
        // done is checked once more.
        Thread.sleep(20)
    }
    return done()
}

fun smsManager() = shadowOf(context.getSystemService(SmsManager::class.java))

/** The SMS sent since the last [clearSms], single or multipart (long or emoji texts are split). */
fun lastSms(): Pair<String, String>? = smsManager().lastSentMultipartTextMessageParams
    ?.let { it.destinationAddress to it.parts.joinToString("") }
    ?: smsManager().lastSentTextMessageParams?.let { it.destinationAddress to it.text }

fun clearSms() {
    smsManager().clearLastSentTextMessageParams()
    smsManager().clearLastSentMultipartTextMessageParams()
}

/** An SMS_RECEIVED intent carrying real 3GPP SMS-DELIVER PDUs (UCS-2, one PDU per 70 characters). */
fun smsReceivedIntent(sender: String, body: String): Intent {
    // The address field holds the digit count, a type byte chosen by a leading "+", and then the
    // digits as swapped nibble pairs, padded with F when the count is odd. For example,
    // "620000001" becomes the pairs 62,00,00,00,1F and the bytes 0x26,0x00,0x00,0x00,0xF1.
    val digits = sender.filter { it.isDigit() }
    val address = ByteArrayOutputStream().apply {
        write(digits.length)
        write(if (sender.startsWith("+")) 0x91 else 0x81)
        (digits + if (digits.length % 2 == 1) "F" else "").chunked(2).forEach {
            write(Integer.parseInt("${it[1]}${it[0]}", 16))
        }
    }.toByteArray()
    // Each 70-character piece becomes its own PDU. In UTF-16BE that is at most 140 bytes, so its
    // length fits in the single length byte.
    val pdus = body.chunked(70).map { part ->
        val ud = part.toByteArray(Charsets.UTF_16BE)
        ByteArrayOutputStream().apply {
            write(0x00) // no SMSC
            write(0x04) // SMS-DELIVER
            write(address)
            write(0x00) // PID
            write(0x08) // UCS-2
            write(byteArrayOf(0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00)) // time stamp
            write(ud.size)
            write(ud)
        }.toByteArray()
    }
    // The pdus extra is an Object array of byte arrays, and the format extra marks them as 3gpp.
    return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", pdus.toTypedArray<Any>())
        .putExtra("format", "3gpp")
}
