/*
 * Checks that ChannelName.normalize trims, lowercases and turns a curly apostrophe into a straight
 * one. It returns null for blank names, names over 32 characters, or characters such as '.'.
 */
package com.echo.client.channel

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ChannelNameTest {
    @Test
    fun normalizesName() {
        assertEquals("bob's place", ChannelName.normalize("  Bob\u2019s Place "))
        assertEquals("x_y-1", ChannelName.normalize("X_Y-1"))
    }

    @Test
    fun rejectsEmptyLongAndForeignCharacters() {
        assertNull(ChannelName.normalize(" "))
        // 32 characters is the inclusive upper limit, and 33 fails.
        assertEquals(32, ChannelName.normalize("a".repeat(32))?.length)
        assertNull(ChannelName.normalize("a".repeat(33)))
        assertNull(ChannelName.normalize("a.b"))
    }
}
