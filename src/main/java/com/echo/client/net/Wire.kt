/*
 * Converts between typed client messages and the JSON text of the wire protocol. toJson turns each
 * Out value into one JSON object whose "type" string names the message, followed by that message's
 * fields. parse goes the other way: it reads "type", picks the matching In value and builds it
 * from fields read with org.json's opt getters, which give defaults instead of throwing. It then
 * pairs the result with the "t" field in Parsed. fromJson is the same call without the timestamp,
 * and neither direction keeps state between calls.
 */
package com.echo.client.net

import org.json.JSONArray
import org.json.JSONObject

/** Wire in/out as typed sealed values over org.json. */
object Wire {
    val REASONS = listOf("spam", "abuse", "hate", "sexual", "threat", "child", "other")

    /**
     * Messages the client sends; toJson has one branch for each of these.
     */
    sealed interface Out {
        data class Join(val name: String) : Out
        data class Rename(val nick: String) : Out
        data class Screen(val on: Boolean) : Out
        data class BcAuth(val pub: String, val sig: String) : Out
        // The v6 list is written under the JSON key "addrs" and the v4 list under "v4", the same
        // keys parse reads for P2pPeer.
        data class P2pOffer(val port: Int, val v6: List<String>, val v4: List<String>) : Out
        data class Quality(val frames: Int, val lost: Int, val late: Int, val reconnects: Int, val direct: Boolean?, val rttMs: Long) : Out
        data object TxStart : Out
        data object TxStop : Out
        data object TxCancel : Out
        data object TxAlive : Out
        data object Heartbeat : Out
        data object Ping : Out
        data class Promo(val code: String) : Out
        data class Report(val tag: String, val reason: String) : Out
        data object AgentToken : Out
        data class AgentConsent(val agent: String, val ok: Boolean) : Out
        data class AgentRevoke(val token: String) : Out
    }

    /**
     * Messages parse can produce; the defaults match what parse fills in when the matching field
     * is missing.
     */
    sealed interface In {
        data class Join(val nick: String, val tag: String = "", val agent: Boolean = false) : In
        data class Leave(val nick: String, val tag: String = "") : In
        data class TxStart(val nick: String, val tag: String = "", val agent: Boolean = false) : In
        data object TxStop : In
        /**
         * count is kept apart from nicks because the server may send a count that differs from the
         * list length.
         */
        data class Members(val nicks: List<String>, val count: Int = nicks.size, val tags: List<String> = emptyList(), val agents: Map<String, AgentInfo> = emptyMap()) : In
        data object TxWaiting : In
        data class AgentToken(val token: String, val id: String) : In
        data class AgentHears(val tags: List<String>) : In
        data class Joined(val name: String) : In
        data class Error(val code: String) : In
        data object TxQueued : In
        data object TxGranted : In
        data object TxRevoked : In
        data class LastSpoke(val agoMs: Long, val nick: String, val tag: String = "") : In
        data object Reported : In
        data class Promo(val state: String) : In
        data class P2pStart(val token: String) : In
        data object P2pOff : In
        data class P2pPeer(val port: Int, val v6: List<String>, val v4: List<String>) : In
        data object Heartbeat : In
        data class BcChallenge(val challenge: String) : In
        data object BcOk : In
    }

    /**
     * Values in Members.agents, keyed by the JSON key each one arrived under.
     */
    data class AgentInfo(val provider: String, val owner: String, val id: String = "")

    /**
     * t is the message's "t" field, or -1 when the field is absent.
     */
    class Parsed(val msg: In, val t: Long)

    fun toJson(m: Out): String {
        val o = JSONObject()
        /**
         * JSONObject.put returns the same object, so each branch's chain adds every field to o
         * before it is turned into text.
         */
        when (m) {
            is Out.Join -> o.put("type", "join").put("name", m.name)
            is Out.Rename -> o.put("type", "rename").put("nick", m.nick)
            is Out.Screen -> o.put("type", "screen").put("on", m.on)
            is Out.BcAuth -> o.put("type", "bc_auth").put("pub", m.pub).put("sig", m.sig)
            is Out.Quality -> {
                o.put("type", "quality").put("frames", m.frames).put("lost", m.lost)
                    .put("late", m.late).put("reconnects", m.reconnects)
                // direct and rtt are both left out when direct is null, so rttMs is dropped; for
                // example, direct=false with rttMs=40 sends "direct":false,"rtt":40.
                if (m.direct != null) o.put("direct", m.direct).put("rtt", m.rttMs)
            }
            is Out.P2pOffer -> o.put("type", "p2p_offer").put("port", m.port)
                .put("addrs", JSONArray(m.v6)).put("v4", JSONArray(m.v4))
            Out.TxStart -> o.put("type", "tx_start")
            Out.TxStop -> o.put("type", "tx_stop")
            Out.TxCancel -> o.put("type", "tx_cancel")
            Out.TxAlive -> o.put("type", "tx_alive")
            Out.Heartbeat -> o.put("type", "hb")
            Out.Ping -> o.put("type", "ping")
            is Out.Promo -> o.put("type", "promo").put("code", m.code)
            is Out.Report -> o.put("type", "report").put("tag", m.tag).put("reason", m.reason)
            Out.AgentToken -> o.put("type", "agent_token")
            is Out.AgentConsent -> o.put("type", "agent_consent").put("agent", m.agent).put("ok", m.ok)
            is Out.AgentRevoke -> o.put("type", "agent_revoke").put("token", m.token)
        }
        return o.toString()
    }

    /**
     * Returns only the message; for callers that do not need the server timestamp.
     */
    fun fromJson(json: String): In? = parse(json)?.msg

    fun parse(json: String): Parsed? {
        // Any text that does not parse as a JSON object gives null, so callers see no exception.
        val o = try { JSONObject(json) } catch (e: Exception) { return null }
        // A missing "type" reads as an empty string and falls to the else branch, which gives null
        // like any unknown type.
        val msg = when (o.optString("type")) {
            "joined" -> In.Joined(o.optString("name"))
            "join" -> if (o.has("nick")) In.Join(o.optString("nick"), o.optString("tag"), o.optBoolean("agent")) else null
            "p2p_off" -> In.P2pOff
            "members" -> {
                val nicks = parseStrings(o, "nicks")
                // The count falls back to the list size, so {"nicks":["a","b"]} gives count 2,
                // while adding "count":5 gives 5.
                In.Members(nicks, o.optInt("count", nicks.size), parseStrings(o, "tags"), agents(o.optJSONObject("agents")))
            }
            "tx_start" -> In.TxStart(o.optString("nick"), o.optString("tag"), o.optBoolean("agent"))
            "tx_stop" -> In.TxStop
            "last_spoke" -> o.optString("nick").takeIf { it.isNotEmpty() }?.let { In.LastSpoke(o.optLong("ago"), it, o.optString("tag")) }
            "leave" -> if (o.has("nick")) In.Leave(o.optString("nick"), o.optString("tag")) else null
            "hb" -> In.Heartbeat
            "tx_waiting" -> In.TxWaiting
            "agent_token" -> o.optString("token").takeIf { it.isNotEmpty() }?.let { In.AgentToken(it, o.optString("id")) }
            "agent_hears" -> In.AgentHears(parseStrings(o, "tags"))
            "p2p_start" -> o.optString("token").takeIf { it.isNotEmpty() }?.let { In.P2pStart(it) }
            "p2p_peer" -> In.P2pPeer(o.optInt("port"), parseStrings(o, "addrs"), parseStrings(o, "v4"))
            "bc_challenge" -> o.optString("challenge").takeIf { it.isNotEmpty() }?.let { In.BcChallenge(it) }
            "bc_ok" -> In.BcOk
            "error" -> In.Error(o.optString("code"))
            "tx_queued" -> In.TxQueued
            "tx_granted" -> In.TxGranted
            "tx_revoked" -> In.TxRevoked
            "reported" -> In.Reported
            "promo" -> o.optString("state").takeIf { it.isNotEmpty() }?.let { In.Promo(it) }
            else -> null
        } ?: return null
        // This line is reached only when msg is non-null, because a null message has already
        // returned.
        return Parsed(msg, o.optLong("t", -1))
    }

    private fun agents(o: JSONObject?): Map<String, AgentInfo> {
        // A missing or non-object "agents" field gives an empty map.
        if (o == null) return emptyMap()
        val out = mutableMapOf<String, AgentInfo>()
        for (k in o.keys()) {
            // Keys whose value is not an object are skipped, so {"x":{...},"y":3} gives a map with
            // only x.
            val v = o.optJSONObject(k) ?: continue
            out[k] = AgentInfo(v.optString("provider"), v.optString("owner"), v.optString("id"))
        }
        return out
    }

    private fun parseStrings(o: JSONObject, name: String): List<String> {
        // A missing key or a value that is not an array both give an empty list.
        val a = o.optJSONArray(name) ?: return emptyList()
        // optString turns non-string elements into text, so a number 3 becomes "3".
        return (0 until a.length()).map { a.optString(it) }
    }
}
