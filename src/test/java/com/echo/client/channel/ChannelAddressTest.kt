/*
 * Tests how ChannelAddress turns typed text plus a default region into a canonical "name@region"
 * string, and how name, locality and display label are read back from that string. parse returns
 * null when it rejects input. The anyRegion flag lets through regions outside the known list.
 */
package com.echo.client.channel

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChannelAddressTest {
    @Test
    fun parsesTypedAddressIntoCanonicalForm() {
        // The leading '#' is dropped, both parts are lowercased, and a typed region wins over the
        // default "ru".
        assertEquals("peepaw@us", ChannelAddress.parse("#Peepaw@US", "ru"))
    }

    @Test
    fun resolvesRegion() {
        assertEquals("peepaw@ru", ChannelAddress.parse("peepaw", "ru"))
        // Without anyRegion, a region missing from the known list makes the whole address fail
        // rather than fall back.
        assertNull(ChannelAddress.parse("peepaw@eu", "us"))
        assertEquals("peepaw@eu", ChannelAddress.parse("peepaw@eu", "us", anyRegion = true))
        // A token the region rules reject, such as "-eu", is replaced by the default instead of
        // failing the parse.
        assertEquals("peepaw@us", ChannelAddress.parse("peepaw@-eu", "us", anyRegion = true))
    }

    @Test
    fun rejectsBadNames() {
        // More than one '@' is rejected, and so is text that is blank after trimming.
        assertNull(ChannelAddress.parse("a@b@us", "us"))
        assertNull(ChannelAddress.parse("   ", "us"))
    }

    @Test
    fun lanAddressIsLocal() {
        val lan = ChannelAddress.parse("peepaw@lan", "us", anyRegion = true)!!
        assertTrue(ChannelAddress.isLocal(lan))
        assertFalse(ChannelAddress.isLocal("peepaw@us"))
        assertEquals("peepaw", ChannelAddress.name(lan))
    }

    @Test
    fun labelShowsBareNameOnlyInOwnRegion() {
        // The bare name is shown only when the address's region equals the viewer's region.
        assertEquals("peepaw", ChannelAddress.label("peepaw@us", "us"))
        assertEquals("peepaw@eu", ChannelAddress.label("peepaw@eu", "us"))
    }
}
