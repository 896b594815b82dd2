package com.echo.client.net

/**
 * Region ids map to `wss://<id>.voice-relay.example`.
 */
object Regions {
    /** Default region. */
    const val DEFAULT = "us"

    /**
     * Allows 1 to 15 lowercase letters, digits or hyphens, not starting or ending with a hyphen.
     * For example "eu-west" passes and "-us" fails.
     */
    private val REGION = Regex("[a-z0-9]([a-z0-9-]{0,13}[a-z0-9])?")

    fun valid(region: String) = REGION.matches(region)

    /** Known regions; may be replaced at runtime. */
    @Volatile var known: List<String> = listOf("us", "ru")

    /** Whether the region appears in the known list. */
    fun isKnown(region: String) = region in known

    /**
     * The region's full relay socket.
     * An invalid id must never reach a subdomain — fall back rather than dial garbage.
     */
    fun url(region: String) = "wss://${if (valid(region)) region else DEFAULT}.$DOMAIN"

    const val DOMAIN = "voice-relay.example"
}
