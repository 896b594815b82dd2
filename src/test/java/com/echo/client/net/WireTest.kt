/*
 * Wire writes each Out message as a JSON object keyed by "type" and reads incoming JSON into In
 * values. parse returns null for malformed text, unknown types or missing required fields. It also
 * exposes a "t" value that is -1 when absent. Expected and actual JSON are compared by content, so
 * key order and number formatting do not matter.
 */
package com.echo.client.net

import com.echo.client.net.Wire.In
import com.echo.client.net.Wire.Out
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WireTest {
    /**
     * JSONObject.similar compares names and values regardless of order.
     */
    private fun assertJson(expected: String, actual: String) =
        assertTrue(JSONObject(expected).similar(JSONObject(actual)), "$expected vs $actual")

    @Test
    fun writesEachOutgoingMessage() {
        // When direct is null, Quality omits both "direct" and "rtt", so rtt 40 is dropped too.
        val cases = mapOf(
            Out.Join("^abc") to """{"type":"join","name":"^abc"}""",
            Out.Rename("bob") to """{"type":"rename","nick":"bob"}""",
            Out.Screen(true) to """{"type":"screen","on":true}""",
            Out.BcAuth("p", "s") to """{"type":"bc_auth","pub":"p","sig":"s"}""",
            Out.P2pOffer(5000, listOf("::1"), listOf("10.0.0.2")) to
                """{"type":"p2p_offer","port":5000,"addrs":["::1"],"v4":["10.0.0.2"]}""",
            Out.Quality(10, 1, 2, 3, false, 40) to
                """{"type":"quality","frames":10,"lost":1,"late":2,"reconnects":3,"direct":false,"rtt":40}""",
            Out.Quality(10, 1, 2, 3, null, 40) to """{"type":"quality","frames":10,"lost":1,"late":2,"reconnects":3}""",
            Out.Promo("CODE") to """{"type":"promo","code":"CODE"}""",
            Out.Report("0123456789ab", "spam") to """{"type":"report","tag":"0123456789ab","reason":"spam"}""",
            Out.AgentConsent("a1", true) to """{"type":"agent_consent","agent":"a1","ok":true}""",
            Out.AgentRevoke("tok") to """{"type":"agent_revoke","token":"tok"}""",
        )
        // Messages without fields write only their type, and Heartbeat uses "hb".
        val bare = mapOf(Out.TxStart to "tx_start", Out.TxStop to "tx_stop", Out.TxCancel to "tx_cancel",
            Out.TxAlive to "tx_alive", Out.Heartbeat to "hb", Out.Ping to "ping", Out.AgentToken to "agent_token")
        for ((out, type) in bare) assertJson("""{"type":"$type"}""", Wire.toJson(out))
        for ((out, expected) in cases) assertJson(expected, Wire.toJson(out))
    }

    @Test
    fun readsEachIncomingMessage() {
        // Join carries an agent flag, and Members keeps an explicit count (5) even when fewer
        // nicks are listed. An empty nick is accepted for leave.
        val cases = mapOf(
            """{"type":"joined","name":"^abc"}""" to In.Joined("^abc"),
            """{"type":"join","nick":"bob","tag":"t1","agent":true}""" to In.Join("bob", "t1", true),
            """{"type":"leave","nick":""}""" to In.Leave(""),
            """{"type":"tx_start","nick":"bob","tag":"t1"}""" to In.TxStart("bob", "t1"),
            """{"type":"members","nicks":["a","b"],"count":5,"tags":["t"]}""" to In.Members(listOf("a", "b"), 5, listOf("t")),
            """{"type":"agent_token","token":"tok","id":"a1"}""" to In.AgentToken("tok", "a1"),
            """{"type":"agent_hears","tags":["t1","t2"]}""" to In.AgentHears(listOf("t1", "t2")),
            """{"type":"error","code":"full"}""" to In.Error("full"),
            """{"type":"last_spoke","ago":1500,"nick":"bob","tag":"t1"}""" to In.LastSpoke(1500, "bob", "t1"),
            """{"type":"promo","state":"ok"}""" to In.Promo("ok"),
            """{"type":"p2p_start","token":"tok"}""" to In.P2pStart("tok"),
            """{"type":"p2p_peer","port":5000,"addrs":["::1"],"v4":["10.0.0.2"]}""" to
                In.P2pPeer(5000, listOf("::1"), listOf("10.0.0.2")),
            """{"type":"bc_challenge","challenge":"AQID"}""" to In.BcChallenge("AQID"),
        )
        // Fieldless incoming types map to singleton values, compared by equality.
        val bare = mapOf("tx_stop" to In.TxStop, "tx_waiting" to In.TxWaiting, "tx_queued" to In.TxQueued,
            "tx_granted" to In.TxGranted, "tx_revoked" to In.TxRevoked, "reported" to In.Reported,
            "p2p_off" to In.P2pOff, "hb" to In.Heartbeat, "bc_ok" to In.BcOk)
        for ((type, expected) in bare) assertEquals(expected, Wire.fromJson("""{"type":"$type"}"""), type)
        for ((json, expected) in cases) assertEquals(expected, Wire.fromJson(json), json)
        // "t" is read as a long, and its absence gives -1 rather than null.
        assertEquals(42L, Wire.parse("""{"type":"hb","t":42}""")!!.t)
        assertEquals(-1L, Wire.parse("""{"type":"hb"}""")!!.t)
    }

    @Test
    fun rejectsMalformedUnknownAndIncompleteMessages() {
        // A required field must be present, though it may be empty. Leave without nick fails, and
        // last_spoke with a nick but no ago fails.
        for (json in listOf(
            "{not json", """{"type":"dance"}""",
            """{"type":"join"}""", """{"type":"leave"}""", """{"type":"last_spoke","nick":""}""",
            """{"type":"agent_token"}""", """{"type":"p2p_start"}""", """{"type":"bc_challenge"}""", """{"type":"promo"}""",
        )) assertNull(Wire.parse(json), json)
    }

    @Test
    fun membersCountNicksAndSkipNonObjectAgents() {
        // No "count" is given, so the count comes from the three nicks. Agent entries that are not
        // objects, like "b", are skipped.
        val msg = Wire.fromJson(
            """{"type":"members","nicks":["a","b","c"],"agents":{"a":{"provider":"p","owner":"o","id":"i"},"b":"x"}}"""
        )
        assertEquals(In.Members(listOf("a", "b", "c"), 3, agents = mapOf("a" to Wire.AgentInfo("p", "o", "i"))), msg)
    }
}
