package com.echo.client.channel

import com.echo.client.net.Regions

/**
 * Channel addresses: a name plus the region it lives in, e.g.
 * `peepaw` in the US region becomes `peepaw@us`. The same name in two
 * regions is two different channels.
 *
 * `@lan` is the local-network channel. It can coexist with a channel of
 * the same name in another region as a *different* channel (`peepaw@lan`
 * vs `peepaw@us`).
 *
 * The stored address is always `name@region`.
 */
object ChannelAddress {
    const val LAN = "lan"

    /**
     * Stored form is always name@region; the same name in two regions gives two addresses.
     */
    fun of(name: String, region: String) = "$name@$region"
    fun isLocal(address: String) = address.endsWith("@$LAN")
    /**
     * With no '@' the whole input comes back as the name.
     */
    fun name(address: String) = address.substringBeforeLast('@')
    /**
     * An address without '@' reports region "us".
     */
    fun region(address: String) =
        if ('@' in address) address.substringAfterLast('@') else "us"

    /**
     * Parse a typed address into a canonical `name@region`, or null when
     * it is not acceptable. Region resolution:
     * - no `@` at all -> the caller's [defaultRegion]
     * - a known region -> used as-is
     * - an unknown region token: without [anyRegion] -> null; with
     *   [anyRegion] -> kept when it is a valid region token, otherwise
     *   replaced by [defaultRegion]
     * The name is everything before the last `@` (or the whole input when
     * there is none), normalized by [ChannelName.normalize].
     */
    fun parse(
        raw: String,
        defaultRegion: String,
        anyRegion: Boolean = false
    ): String? {
        // Leading '#' is stripped, so "#peepaw@us" parses the same as "peepaw@us".
        val clean = raw.trim().trimStart('#')
        val at = clean.lastIndexOf('@')
        // The region is split at the last '@'. With no '@', defaultRegion must itself pass the
        // checks below.
        val rawRegion = if (at < 0) defaultRegion else clean.substring(at + 1).trim().lowercase()
        val region = when {
            Regions.isKnown(rawRegion) -> rawRegion
            !anyRegion -> return null
            // Unknown but valid tokens are kept only when anyRegion is set. Invalid ones fall back
            // to defaultRegion.
            !Regions.valid(rawRegion) -> defaultRegion
            else -> rawRegion
        }
        val nameRaw = if (at < 0) clean else clean.substring(0, at)
        // An extra '@' left in the name fails normalize, so "a@b@us" gives null.
        val name = ChannelName.normalize(nameRaw) ?: return null
        return of(name, region)
    }

    /** Display label: bare name in the user's own region, full address otherwise. */
    fun label(address: String, nearRegion: String): String {
        // Example: with nearRegion "us", "peepaw@us" shows "peepaw" and "peepaw@eu" stays whole.
        return if (region(address) == nearRegion) name(address) else address
    }
}
