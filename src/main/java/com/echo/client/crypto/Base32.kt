/*
 * Converts bytes to base32 text by pushing each byte into an integer buffer and taking 5 bits at a
 * time, one character per group.
 */
package com.echo.client.crypto

/**
 * RFC 4648 base32 alphabet, no padding, lowercased. Used for the
 * channel ids.
 */
object Base32 {
    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz234567"

    fun encode(data: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in data) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        // Leftover bits are zero-padded on the right, so one byte leaves 3 bits that are shifted
        // left by 2 and produce a second character.
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }
}
