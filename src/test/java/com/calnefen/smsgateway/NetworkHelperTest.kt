/*
 * Robolectric tests of NetworkHelper's four REST calls against TestServer paths under
 * /api/gateway, once with success answers and once with 401 on every path.
 */
package com.calnefen.smsgateway

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkHelperTest {
    private val server = TestServer()

    @After
    fun tearDown() = server.stop()

    @Test
    fun theFourCallsReachTheRestGatewayWithTheKey() {
        // 201 counts as success, since the forward call below must return true.
        server.answers["/api/gateway/incoming-sms"] = 201 to "{}"
        server.answers["/api/gateway/pending-sms"] = 200 to """[{"id":"c1","phone":"+224620000001","message":"A"},{"id":"c2","phone":"+224620000002","message":"B"}]"""
        server.answers["/api/gateway/confirm-sms"] = 200 to "{}"
        server.answers["/api/gateway/ping"] = 200 to "{}"

        assertTrue(NetworkHelper.forwardSmsToServer(server.base, "k1", "+224620000001", "Bonjour", 1700000000000))
        // The recorded entry holds the JSON body followed by "Bearer k1", so payload and key are
        // checked together.
        assertEquals("""{"sender":"+224620000001","message":"Bonjour","timestamp":1700000000000} Bearer k1""", server.bodies("/api/gateway/incoming-sms").single())
        assertEquals(listOf("c1", "c2"), NetworkHelper.getPendingSms(server.base, "k1").map { it.getString("id") })
        assertTrue(NetworkHelper.confirmSmsSent(server.base, "k1", "c1", false))
        // startsWith because the entry ends with the key; passing false sends status FAILED.
        assertTrue(server.bodies("/api/gateway/confirm-sms").single().startsWith("""{"command_id":"c1","status":"FAILED"}"""))
        assertTrue(NetworkHelper.testConnection(server.base, "k1"))
    }

    @Test
    fun aNon2xxAnswerGivesFalseOrAnEmptyList() {
        // A 401 on every path makes the boolean calls return false and getPendingSms return an
        // empty list.
        listOf("incoming-sms", "pending-sms", "confirm-sms", "ping").forEach { server.answers["/api/gateway/$it"] = 401 to "{}" }
        assertFalse(NetworkHelper.forwardSmsToServer(server.base, "bad", "+224620000001", "Bonjour", 1))
        assertTrue(NetworkHelper.getPendingSms(server.base, "bad").isEmpty())
        assertFalse(NetworkHelper.confirmSmsSent(server.base, "bad", "c1", true))
        assertFalse(NetworkHelper.testConnection(server.base, "bad"))
    }
}
