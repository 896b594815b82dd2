/*
 * Tests deriving a channel key from name and password, and sealing packets whose readable header
 * carries transmission id, counter and send time. Every byte of a packet is checked on opening.
 * encrypt refuses to seal the same transmission id and counter twice. All tests share one derived
 * key.
 */
package com.echo.client.crypto

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChannelCryptoTest {
    companion object {
        // Derived once: PBKDF2 at 200,000 rounds is too slow to repeat for every test.
        private val key = ChannelCrypto.deriveKey("kitchen", "correct horse")
    }

    @Test
    fun derivesStableKeyPerNameAndPassword() {
        // The id is '~' plus 26 lowercase Base32 characters.
        assertTrue(Regex("~[a-z2-7]{26}").matches(key.id))
        assertEquals(32, key.voiceKey.size)
        val again = ChannelCrypto.deriveKey("kitchen", "correct horse")
        assertEquals(key.id, again.id)
        assertContentEquals(key.voiceKey, again.voiceKey)
        // Changing either the name or the password changes the id.
        assertNotEquals(key.id, ChannelCrypto.deriveKey("garage", "correct horse").id)
        assertNotEquals(key.id, ChannelCrypto.deriveKey("kitchen", "wrong horse").id)
    }

    @Test
    fun sealsAndOpensFrame() {
        val tid = ChannelCrypto.newTransmissionId()
        val packet = ChannelCrypto.encrypt(key, tid, 7, "hello".toByteArray(), sentAt = 1234L)
        // Overhead is a 21-byte header plus 16 bytes after the payload, so 5 bytes of "hello" make
        // 42.
        assertEquals(21 + 5 + 16, packet.size)
        val header = ChannelCrypto.header(packet)!!
        // The transmission id is the first 8 bytes of tid, read big-endian as a long.
        assertEquals(java.nio.ByteBuffer.wrap(tid).long, header.transmissionId)
        assertEquals(7, header.counter)
        assertEquals(1234L, header.sentAt)
        assertContentEquals("hello".toByteArray(), ChannelCrypto.decrypt(key, packet))
    }

    @Test
    fun rejectsTamperedForeignAndShortPackets() {
        val packet = ChannelCrypto.encrypt(key, ChannelCrypto.newTransmissionId(), 0, "hello".toByteArray())
        // Raising any single byte by one, header included, makes decrypt return null.
        for (i in packet.indices) {
            val changed = packet.copyOf().also { it[i] = (it[i] + 1).toByte() }
            assertNull(ChannelCrypto.decrypt(key, changed), "byte $i")
        }
        assertNull(ChannelCrypto.decrypt(ChannelCrypto.deriveKey("kitchen", "other"), packet))
        // 36 bytes is one short of the 37-byte minimum (21 + 0 + 16), so even the header is
        // refused.
        assertNull(ChannelCrypto.header(packet.copyOf(36)))
        assertNull(ChannelCrypto.decrypt(key, packet.copyOf(36)))
    }

    @Test
    fun refusesRepeatedNonceThenSealsNextCounter() {
        val tid = ChannelCrypto.newTransmissionId()
        val first = ChannelCrypto.encrypt(key, tid, 1, "a".toByteArray())
        // A repeated (transmission, counter) pair throws. Counter 2 still seals afterwards, and
        // the earlier packet still opens.
        assertFailsWith<IllegalStateException> { ChannelCrypto.encrypt(key, tid, 1, "b".toByteArray()) }
        val next = ChannelCrypto.encrypt(key, tid, 2, "c".toByteArray())
        assertContentEquals("a".toByteArray(), ChannelCrypto.decrypt(key, first))
        assertContentEquals("c".toByteArray(), ChannelCrypto.decrypt(key, next))
    }
}
