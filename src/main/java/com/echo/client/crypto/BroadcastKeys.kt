package com.echo.client.crypto

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec
import java.security.KeyPairGenerator
import java.util.Base64

/**
 * Signed-broadcast channel keys.
 *
 * Two models coexist and are told apart by the id prefix:
 * - Shared-password channels: id "~<base32 of HMAC(idKey, 'channel-id')>"
 *   (see [ChannelCrypto.deriveKey]).
 * - Broadcast keys: id "^<base32(sha256(publicPoint))>". The owner holds
 *   a P-256 scalar and answers join challenges with an ECDSA signature.
 */
object BroadcastKeys {
    private val random = SecureRandom()

    private val p256: ECParameterSpec by lazy {
        val params = AlgorithmParameters.getInstance("EC")
        params.init(ECGenParameterSpec("secp256r1"))
        params.getParameterSpec(ECParameterSpec::class.java)
    }

    /** A new P-256 keypair plus a fresh random voice key (owner side). */
    fun newKey(): ChannelKey {
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec("secp256r1"), random)
        val pair = gen.generateKeyPair()
        val publicKey = pair.public as ECPublicKey
        val w = publicKey.w
        // Uncompressed SEC1 point: 0x04 then X then Y, 65 bytes. fixed() keeps each coordinate at
        // 32 bytes.
        val sec = byteArrayOf(0x04) + fixed(w.affineX) + fixed(w.affineY)
        val scalar = fixed((pair.private as ECPrivateKey).s)
        val voiceKey = ByteArray(32).also(random::nextBytes)
        // The id depends only on the public point. 26 base32 characters keep 130 of the digest's
        // 256 bits.
        return ChannelKey(channelId(sec), voiceKey, sec, scalar)
    }

    /** "^"+base32(sha256(point65))[:26]. */
    fun channelId(point: ByteArray): String =
        "^" + Base32.encode(MessageDigest.getInstance("SHA-256").digest(point)).take(26)

    /**
     * Answer a join challenge: ECDSA-P256-SHA256 signature over the
     * base64-decoded raw challenge bytes. Returns the wire reply
     * "pub_b64|sig_b64", or null if this key can't broadcast or signing fails.
     */
    fun answer(key: ChannelKey, challenge: String): String? {
        if (!key.canBroadcast) return null
        // Malformed base64 in the challenge, or a bad scalar, ends up as null instead of throwing.
        return runCatching {
            // BigInteger(1, …) reads the scalar as unsigned, so a first byte of 0x80 or above is
            // not taken as negative.
            val priv = KeyFactory.getInstance("EC").generatePrivate(
                ECPrivateKeySpec(BigInteger(1, key.privateScalar), p256)
            )
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initSign(priv)
                // The signature covers the decoded challenge bytes, not the base64 text.
                update(Base64.getDecoder().decode(challenge))
            }.sign()
            "${Base64.getEncoder().encodeToString(key.publicPoint)}|${Base64.getEncoder().encodeToString(sig)}"
        }.getOrNull()
    }

    /** Big-endian, exactly 32 bytes: sign byte dropped, short values left-padded. */
    private fun fixed(n: BigInteger): ByteArray {
        val raw = n.toByteArray()
        return when {
            raw.size == 32 -> raw
            // toByteArray adds a 0x00 sign byte when the top bit is set, giving 33 bytes. The
            // first byte is dropped. A 31-byte value gets one zero in front.
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }
}
