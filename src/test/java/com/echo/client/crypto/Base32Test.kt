/*
 * Base32 output is lowercase and carries no '=' padding.
 */
package com.echo.client.crypto

import kotlin.test.Test
import kotlin.test.assertEquals

class Base32Test {
    @Test
    fun encodesLowercaseWithoutPadding() {
        assertEquals("74", Base32.encode(byteArrayOf(0xff.toByte())))
        assertEquals("mzxw6ytboi", Base32.encode("foobar".toByteArray()))
        // 32 bytes is 256 bits, and at 5 bits per character that is 51.2, so 52 characters.
        assertEquals(52, Base32.encode(ByteArray(32) { 0xff.toByte() }).length)
    }
}
