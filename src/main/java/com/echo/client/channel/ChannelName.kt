package com.echo.client.channel

/**
 * Normalization and validation for user-chosen channel names.
 */
object ChannelName {
    /**
     * Lower-case the name and reject anything we wouldn't type as a
     * channel name. Returns null on invalid.
     */
    fun normalize(raw: String): String? {
        val lower = raw.trim().lowercase()
        // Curly single quotes become a plain apostrophe, so a pasted "bob’s" and a typed "bob's"
        // give one name.
        val firstPass = lower.replace('\u2019', '\'').replace('\u2018', '\'')
        if (!VALID.matches(firstPass)) return null
        return firstPass
    }

    /**
     * 1 to 32 letters, digits, spaces, underscores, apostrophes or hyphens. Empty input after trim
     * is rejected.
     */
    private val VALID = Regex("[\\p{L}\\p{N} _'-]{1,32}")
}
