/*
 * Broadcast keys are P-256 key pairs. Their channel id is derived from the uncompressed public
 * point. answer signs a base64 challenge and returns "pub|sig" in base64, and the helper below
 * checks that signature on its own with the JDK's EC classes. A key without its private part, or a
 * challenge that is not base64, gets null.
 */
package com.echo.client.crypto

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BroadcastKeysTest {
    @Test
    fun newKeyIsBroadcasterNamedByItsPoint() {
        val key = BroadcastKeys.newKey()
        val point = key.publicPoint!!
        // 0x04 followed by 32-byte x and 32-byte y gives 65 bytes.
        assertEquals(65, point.size)
        assertEquals(0x04, point[0].toInt())
        val digest = MessageDigest.getInstance("SHA-256").digest(point)
        // The id is '^' plus the first 26 Base32 characters of the SHA-256 digest, which is 130 of
        // its 256 bits. Both newKey and channelId must produce it.
        assertEquals("^" + Base32.encode(digest).take(26), key.id)
        assertEquals(key.id, BroadcastKeys.channelId(point))
        assertTrue(key.canBroadcast)
    }

    @Test
    fun answersChallengeWithVerifiableSignature() {
        val key = BroadcastKeys.newKey()
        assertTrue(verifies(BroadcastKeys.answer(key, CHALLENGE_BASE64)!!, key.publicPoint!!))
    }

    @Test
    fun refusesListenerAndBadChallenge() {
        val key = BroadcastKeys.newKey()
        // Rebuilt from id, voice key and point only, with no private part, so it cannot sign.
        val listener = ChannelKey(key.id, key.voiceKey, key.publicPoint)
        assertNull(BroadcastKeys.answer(listener, CHALLENGE_BASE64))
        assertNull(BroadcastKeys.answer(key, "not base64!"))
    }

    companion object {
        /**
         * The -1 byte makes the base64 round trip cover a byte value above 0x7f.
         */
        private val CHALLENGE = byteArrayOf(1, 2, 3, -1)
        val CHALLENGE_BASE64: String = Base64.getEncoder().encodeToString(CHALLENGE)

        /** Checks a "pub|sig" answer to [CHALLENGE_BASE64] against the expected point. */
        fun verifies(answer: String, point: ByteArray): Boolean {
            // Destructuring needs at least two '|' parts and throws if there are fewer.
            val (pub, sig) = answer.split("|").map { Base64.getDecoder().decode(it) }
            assertContentEquals(point, pub)
            val params = AlgorithmParameters.getInstance("EC")
                .apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)
            // BigInteger(1, …) reads the bytes as unsigned. Bytes 1–32 are x and 33–64 are y,
            // skipping the 0x04 prefix.
            val w = ECPoint(BigInteger(1, pub.copyOfRange(1, 33)), BigInteger(1, pub.copyOfRange(33, 65)))
            val publicKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, params))
            // The signature covers the raw challenge bytes, not their base64 text, and JCA expects
            // it in DER form.
            return Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey)
                update(CHALLENGE)
                verify(sig)
            }
        }
    }
}
