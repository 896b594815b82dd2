/*
 * Regions checks region tokens, builds relay WebSocket URLs, and holds a replaceable known list
 * that ChannelAddress.parse consults.
 */
package com.echo.client.net

import com.echo.client.channel.ChannelAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RegionsTest {
    @Test
    fun buildsRelayAddressOnlyForValidRegion() {
        assertEquals("wss://eu-west.voice-relay.example", Regions.url("eu-west"))
        // A token that fails validation yields the "us" relay URL instead of being put into the
        // host.
        assertEquals("wss://us.voice-relay.example", Regions.url("evil.com/x"))
    }

    @Test
    fun validatesRegionTokens() {
        assertTrue(Regions.valid("eu-west"))
        // Tokens may be up to 15 characters and lowercase, and may not end with '-'.
        assertTrue(Regions.valid("a".repeat(15)))
        assertFalse(Regions.valid("a".repeat(16)))
        assertFalse(Regions.valid("us-"))
        assertFalse(Regions.valid("US"))
    }

    @Test
    fun knownRegionsCanBeReplaced() {
        // known is shared global state, so the finally block restores it for other tests.
        val before = Regions.known
        try {
            assertFalse(Regions.isKnown("eu"))
            Regions.known = listOf("us", "eu")
            assertTrue(Regions.isKnown("eu"))
            // Once "eu" is known, parse accepts it without anyRegion.
            assertEquals("x@eu", ChannelAddress.parse("x@eu", "us"))
        } finally {
            Regions.known = before
        }
    }
}
