package com.echo.client.crypto

import java.util.Base64
import javax.crypto.spec.SecretKeySpec

/**
 * A channel the client has joined: its [id] plus the symmetric [voiceKey].
 *
 * A *broadcast* channel (`^name`) may additionally carry a [publicPoint] and a
 * [privateScalar]. Which parts of the key are held decides the tier:
 *  - a full broadcaster has the public point AND the scalar and can broadcast;
 *  - anyone else on a broadcast channel can only listen.
 */
class ChannelKey(
    val id: String,
    val voiceKey: ByteArray,
    val publicPoint: ByteArray? = null,
    val privateScalar: ByteArray? = null,
) {
    // Cached so per-frame crypto doesn't rebuild the key spec / bytes on every call.
    // The key never changes after construction.
    internal val aes: SecretKeySpec by lazy { SecretKeySpec(voiceKey, "AES") }
    internal val idBytes: ByteArray by lazy { id.toByteArray(Charsets.UTF_8) }

    /**
     * The tier rests only on the "^" prefix, so a broadcast id stays broadcast even with no point
     * or scalar.
     */
    val broadcast: Boolean get() = id.startsWith("^")

    /** Full broadcaster: holds both the public point and the private scalar. */
    val canBroadcast: Boolean get() = broadcast && publicPoint != null && privateScalar != null

    /** Broadcast channel without the full key material: a listener, never a broadcaster. */
    val listenOnly: Boolean get() = broadcast && !canBroadcast

    fun serialize(): String {
        val enc = Base64.getEncoder()
        val base = "$id|${enc.encodeToString(voiceKey)}"
        // Only a full broadcaster writes four fields; a lone point or scalar is dropped, and the
        // reloaded key is listen-only.
        return if (canBroadcast)
            "$base|${enc.encodeToString(publicPoint)}|${enc.encodeToString(privateScalar)}"
        else base
    }

    companion object {
        fun deserialize(s: String): ChannelKey? {
            val p = s.split("|")
            val dec = Base64.getDecoder()
            // An id containing "|" changes the field count and yields null, as does a three-field
            // string. Bad Base64 throws instead.
            return when (p.size) {
                2 -> ChannelKey(p[0], dec.decode(p[1]))
                4 -> ChannelKey(p[0], dec.decode(p[1]), dec.decode(p[2]), dec.decode(p[3]))
                else -> null
            }
        }
    }
}
