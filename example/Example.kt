// Example: one channel's path through the library, printing what each call returns.
// Run with: mvn -q test-compile exec:java
import com.echo.client.channel.ChannelAddress
import com.echo.client.crypto.BroadcastKeys
import com.echo.client.crypto.ChannelCrypto
import com.echo.client.crypto.ReplayGuard
import com.echo.client.net.Regions
import com.echo.client.net.Wire
import java.util.Base64

/**
 * Walks one channel through the library. It parses an address, derives a key from a passphrase and
 * encrypts two frames under one transmission id. Each packet's header goes through a replay guard
 * before decryption. It then makes a broadcast key, answers a challenge with it and prints a join
 * message.
 */
fun main() {
    // The !! ends the run with an exception if parse rejects the text.
    val address = ChannelAddress.parse("#Kitchen@RU", Regions.DEFAULT)!!
    println("address: $address, label from us: ${ChannelAddress.label(address, "us")}, relay: ${Regions.url(ChannelAddress.region(address))}")

    val key = ChannelCrypto.deriveKey(ChannelAddress.name(address), "correct horse")
    println("channel id: ${key.id}")

    val transmission = ChannelCrypto.newTransmissionId()
    val guard = ReplayGuard()
    val packets = listOf(
        ChannelCrypto.encrypt(key, transmission, 0, "frame one".toByteArray()),
        ChannelCrypto.encrypt(key, transmission, 1, "frame two".toByteArray()),
    )
    // Appending the first packet again feeds the guard a header it has already seen.
    for (packet in packets + packets.first()) {
        val verdict = guard.check(ChannelCrypto.header(packet)!!)
        // Only packets the guard passes are decrypted, and a failed decrypt prints as null.
        val frame = if (verdict == ReplayGuard.Verdict.OK) ChannelCrypto.decrypt(key, packet)?.let { String(it) } else "dropped"
        println("packet of ${packet.size} bytes: $verdict, $frame")
    }

    val broadcast = BroadcastKeys.newKey()
    val challenge = Base64.getEncoder().encodeToString("join-challenge".toByteArray())
    println("broadcast id: ${broadcast.id}, can broadcast: ${broadcast.canBroadcast}")
    println("challenge answer: ${BroadcastKeys.answer(broadcast, challenge)}")

    println("join message: ${Wire.toJson(Wire.Out.Join(key.id))}")
}
