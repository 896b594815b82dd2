package com.echo.client.net

import java.security.MessageDigest
import java.util.Locale

/**
 * A device's tag — a stable 12-hex-char fingerprint of its uuid, shown instead of the
 * uuid itself. The tag is a one-way hash, so it cannot be reversed to the uuid.
 */
object Tags {
    /** SHA-256("echo-tag:" + lowercase uuid), first 6 bytes, lowercase hex. */
    fun of(uuid: String): String {
        // Only the part before any '/' suffix counts, lowercased (Locale.ROOT) so the
        // tag is the same however the uuid was cased.
        val base = uuid.substringBefore('/').lowercase(Locale.ROOT)
        // An empty or "/"-prefixed uuid gives "", which never passes valid().
        if (base.isEmpty()) return ""
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("echo-tag:$base".toByteArray(Charsets.UTF_8))
        // Six bytes give twelve hex chars. "%02x" keeps leading zeros and formats negative bytes
        // as two digits, so a non-empty result always matches FORMAT.
        return (0 until 6).joinToString("") { "%02x".format(digest[it]) }
    }

    /** Whether the string has the tag format. */
    fun valid(tag: String) = FORMAT.matches(tag)

    private val FORMAT = Regex("[0-9a-f]{12}")
}
