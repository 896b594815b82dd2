/*
 * ReplayGuard judges a header by its send time against a window of WINDOW_MS on either side of
 * now, and by whether its (transmission, counter) pair was already heard. It tracks a bounded set
 * of transmissions and evicts the least recently heard one. Each test passes now explicitly, so
 * results do not depend on the clock.
 */
package com.echo.client.crypto

import com.echo.client.crypto.ReplayGuard.Verdict
import kotlin.test.Test
import kotlin.test.assertEquals

class ReplayGuardTest {
    private val now = 1_000_000_000L

    /**
     * Builds a header directly, with no encryption, so any field values can be tried.
     */
    private fun frame(tid: Long, counter: Int, sentAt: Long = now) = ChannelCrypto.Header(tid, counter, sentAt)

    @Test
    fun dropsRepeatedCounters() {
        val guard = ReplayGuard()
        val key = ChannelKey("~k", ByteArray(32))
        val tid = ChannelCrypto.newTransmissionId()
        // Real headers from encrypt with empty payloads, counters 1 and 2.
        val (one, two) = listOf(1, 2).map { ChannelCrypto.header(ChannelCrypto.encrypt(key, tid, it, ByteArray(0), now))!! }
        assertEquals(Verdict.OK, guard.check(one, now))
        assertEquals(Verdict.OK, guard.check(two, now))
        assertEquals(Verdict.REPEATED, guard.check(two, now))
        assertEquals(Verdict.REPEATED, guard.check(one, now))
        // Counters are tracked per transmission, so counter 1 under another id is new.
        assertEquals(Verdict.OK, guard.check(frame(two.transmissionId + 1, 1), now))
    }

    @Test
    fun dropsFramesOutsideWindowEitherWay() {
        val guard = ReplayGuard()
        val window = ReplayGuard.WINDOW_MS
        // One millisecond past the window on either side is rejected.
        assertEquals(Verdict.OUTSIDE_WINDOW, guard.check(frame(1, 1, now - window - 1), now))
        assertEquals(Verdict.OUTSIDE_WINDOW, guard.check(frame(1, 1, now + window + 1), now))
        // Exactly now − window passes. Frames rejected above were not recorded, since the same
        // pair is still OK here.
        assertEquals(Verdict.OK, guard.check(frame(1, 1, now - window), now))
    }

    @Test
    fun forgetsLeastRecentlyHeardTransmission() {
        val guard = ReplayGuard()
        // Fills the guard with transmissions 0–255.
        for (tid in 0L until 256L) guard.check(frame(tid, 1), now)
        guard.check(frame(0, 2), now) // heard again, so 1 is now the least recent
        // Transmission 256 is the 257th, so it evicts 1, which is now the least recently heard.
        guard.check(frame(256, 1), now)
        // Transmission 0 was kept, so its counter 2 is still remembered.
        assertEquals(Verdict.REPEATED, guard.check(frame(0, 2), now))
        assertEquals(Verdict.OK, guard.check(frame(1, 1), now))
    }
}
