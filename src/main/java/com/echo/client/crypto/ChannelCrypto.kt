package com.echo.client.crypto

import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Channel crypto.
 *
 * Key derivation (per channel):
 *   material = PBKDF2-HMAC-SHA256(password, "echo-v1|"+name, 200_000, 512 bits)
 *   voiceKey      = material[  0..31 ]   AES-256-GCM — encrypts transmissions
 *   idKey         = material[ 32..63 ]   HMAC-SHA256 — derives the channel id
 *   channelId     = "~" + base32(HMAC-SHA256(idKey, "channel-id"))[0..26]
 *
 * Transmission packet = version(1 byte, 0x02)
 *                     | transmissionId(8) | counter(4,BE) | sentAt(8,BE, ms epoch)
 *                     | sealed
 * AES-GCM sealed = ciphertext + 16-byte tag, AAD = idBytes + those 21
 * header bytes. The GCM nonce is transmissionId + counter (header bytes
 * 1..12). transmissionId is fresh random per speech turn.
 */
object ChannelCrypto {
    private const val VERSION: Byte = 0x02
    /**
     * 1 version byte + 8 transmissionId + 4 counter + 8 sentAt = 21.
     */
    private const val HEADER = 21
    private const val TAG_BITS = 128
    private const val PBKDF2_ITERATIONS = 200_000
    /**
     * 26 base32 characters carry 130 bits of the 256-bit HMAC.
     */
    private const val ID_LENGTH = 26

    /** Password length below which a password counts as weak. */
    const val WEAK_PASSWORD_LENGTH = 8

    private val random = SecureRandom()

    // One cipher per thread.
    private val CIPHER = object : ThreadLocal<Cipher>() {
        // A Cipher instance is not thread-safe, so each thread keeps its own.
        override fun initialValue(): Cipher = Cipher.getInstance("AES/GCM/NoPadding")
    }

    /** Derive voice + id keys from channel name + shared password. */
    fun deriveKey(channelName: String, password: String): ChannelKey {
        // Salting with the name gives different keys and ids for the same password on different
        // names.
        val salt = "echo-v1|$channelName".toByteArray(Charsets.UTF_8)
        // 512 bits is 64 bytes, split below into two independent 32-byte keys.
        val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 512)
        val material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        spec.clearPassword() // wipe the spec's copy of the password
        val voiceKey = material.copyOfRange(0, 32)
        val idKey = material.copyOfRange(32, 64)

        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(idKey, "HmacSHA256"))
        // HMAC-SHA256 output is 32 bytes, which encodes to 52 base32 characters before the cut to
        // 26.
        val idMac = mac.doFinal("channel-id".toByteArray(Charsets.UTF_8))
        val channelId = "~" + Base32.encode(idMac).take(ID_LENGTH)

        return ChannelKey(channelId, voiceKey)
    }

    /** Fresh 8-byte id for a new speech turn (one per button press). */
    fun newTransmissionId(): ByteArray = ByteArray(8).also(random::nextBytes)

    /** Encrypt one codec frame into a transmission packet. */
    fun encrypt(
        key: ChannelKey,
        transmissionId: ByteArray,
        counter: Int,
        plain: ByteArray,
        sentAt: Long = System.currentTimeMillis()
    ): ByteArray {
        // Header is version ‖ transmissionId ‖ counter ‖ sentAt.
        val header = ByteBuffer.allocate(HEADER)
            .put(VERSION).put(transmissionId).putInt(counter).putLong(sentAt)
            .array()
        // If this thread's cipher rejects the init, this transmissionId and counter were just
        // used under this key: refuse, as a fresh cipher would reuse the nonce.
        val cipher = CIPHER.get()
        try {
            // The nonce is header bytes 1..12 (transmissionId + counter). A transmissionId and
            // counter pair must never repeat under the same key.
            cipher.init(Cipher.ENCRYPT_MODE, key.aes, GCMParameterSpec(TAG_BITS, header, 1, 12))
        } catch (e: InvalidAlgorithmParameterException) {
            throw IllegalStateException("transmissionId and counter repeat under this key", e)
        }
        cipher.updateAAD(key.idBytes)
        // The AAD covers key.idBytes and all 21 header bytes. Changing sentAt, counter or version
        // in transit makes the tag check fail.
        cipher.updateAAD(header)
        val sealed = cipher.doFinal(plain)
        // Packet size is 21 + plain.size + 16. Example: a 40-byte frame gives 77 bytes.
        return header + sealed
    }

    /** Parsed header fields. */
    class Header(val transmissionId: Long, val counter: Int, val sentAt: Long)

    /** Parse the fixed 21-byte header, or null when unreadable. */
    fun header(frame: ByteArray): Header? {
        /**
         * The minimum is 37 bytes, header plus tag. That is exactly the size for an empty
         * plaintext.
         */
        if (frame.size < HEADER + 16 || frame[0] != VERSION) return null
        /**
         * Reading starts after the version byte. Fields are big-endian, matching the ByteBuffer
         * writes in encrypt.
         */
        val buf = ByteBuffer.wrap(frame, 1, 20)
        return Header(buf.long, buf.int, buf.long)
    }

    /** Decrypt a transmission packet back to a codec frame; null on failure. */
    fun decrypt(key: ChannelKey, frame: ByteArray): ByteArray? {
        if (header(frame) == null) return null
        return try {
            val cipher = CIPHER.get()
            // The nonce is read from the same header bytes encrypt used.
            cipher.init(Cipher.DECRYPT_MODE, key.aes, GCMParameterSpec(TAG_BITS, frame, 1, 12))
            cipher.updateAAD(key.idBytes)
            cipher.updateAAD(frame, 0, HEADER)
            cipher.doFinal(frame, HEADER, frame.size - HEADER)
        } catch (e: Exception) {
            null
        }
    }
}
