package com.echo.client.crypto

import kotlin.math.abs

/**
 * Anti-replay for authenticated voice frames.
 *
 * Drops anything outside [WINDOW_MS] of the local clock and any counter already heard
 * for the same transmission id.
 *
 * Thread-safe. The map is a bounded LRU of [REMEMBERED] transmissions.
 */
class ReplayGuard {

    /** Why a frame was accepted or dropped. */
    enum class Verdict { OK, REPEATED, OUTSIDE_WINDOW }

    /**
     * Access order is on, so a lookup refreshes recency. Past 256 entries the least recently heard
     * id is evicted.
     */
    private val heard = object : LinkedHashMap<Long, Int>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Int>?) = size > REMEMBERED
    }

    @Synchronized
    fun check(header: ChannelCrypto.Header, now: Long = System.currentTimeMillis()): Verdict {
        // A frame whose timestamp is too far from the local clock is dropped outright.
        if (abs(now - header.sentAt) > WINDOW_MS) return Verdict.OUTSIDE_WINDOW
        // Anything else must advance the counter we last heard for that transmission id.
        val last = heard[header.transmissionId]
        // Counters must strictly increase per transmission. An evicted id is forgotten and accepts
        // any counter again.
        if (last != null && header.counter <= last) return Verdict.REPEATED
        heard[header.transmissionId] = header.counter
        return Verdict.OK
    }

    companion object {
        /** Window for accepting a frame's timestamp against the local clock. */
        const val WINDOW_MS = 10 * 60_000L
        /** Remembered transmissions; older ones are evicted least-recently-used first. */
        const val REMEMBERED = 256
    }
}
