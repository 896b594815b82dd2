/*
 * Tags turns a device id string into a short tag. The uuid part is matched without regard to case,
 * and anything after '/' is ignored. An empty uuid gives "", which valid rejects.
 */
package com.echo.client.net

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class TagsTest {
    private val uuid = "3f2a9c1e-7b44-4d0e-9a51-0c8e2f6b7d19"

    @Test
    fun tagIsTwelveHexOfUuid() {
        val tag = Tags.of(uuid)
        assertTrue(Tags.valid(tag))
        assertEquals(tag, Tags.of(uuid.uppercase()))
        // Text after '/' does not change the tag.
        assertEquals(tag, Tags.of("$uuid/phone"))
        assertNotEquals(tag, Tags.of(uuid.reversed()))
    }

    @Test
    fun emptyUuidGivesInvalidTag() {
        assertEquals("", Tags.of(""))
        assertEquals("", Tags.of("/phone"))
        assertFalse(Tags.valid(""))
        // Uppercase hex is not a valid tag.
        assertFalse(Tags.valid("ABCDEF012345"))
    }
}
