/*
 * ChannelKey.serialize writes '|'-separated fields: four for a broadcaster holding its private
 * part, two for password and listener keys. deserialize returns null for any other count. A
 * reloaded broadcaster must still produce answers that verify against its original point.
 */
package com.echo.client.crypto

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChannelKeyTest {
    @Test
    fun reloadedBroadcasterStillAnswers() {
        val key = BroadcastKeys.newKey()
        val saved = key.serialize()
        // Four fields, the count used by broadcasters that keep their private part.
        assertEquals(4, saved.split("|").size)
        val reloaded = ChannelKey.deserialize(saved)!!
        assertEquals(key.id, reloaded.id)
        assertContentEquals(key.voiceKey, reloaded.voiceKey)
        assertTrue(reloaded.canBroadcast)
        val answer = BroadcastKeys.answer(reloaded, BroadcastKeysTest.CHALLENGE_BASE64)!!
        assertTrue(BroadcastKeysTest.verifies(answer, key.publicPoint!!))
    }

    @Test
    fun passwordAndListenerKeysSaveTwoFields() {
        val password = ChannelKey.deserialize(ChannelKey("~abc", ByteArray(32) { 7 }).serialize())!!
        assertFalse(password.broadcast)
        assertContentEquals(ByteArray(32) { 7 }, password.voiceKey)

        val broadcaster = BroadcastKeys.newKey()
        // The key is rebuilt without its private part. Only two fields are saved, yet it reloads
        // as listen-only, unlike the password key above.
        val saved = ChannelKey(broadcaster.id, broadcaster.voiceKey, broadcaster.publicPoint).serialize()
        assertEquals(2, saved.split("|").size)
        val listener = ChannelKey.deserialize(saved)!!
        assertTrue(listener.listenOnly)
        assertFalse(listener.canBroadcast)
    }

    @Test
    fun otherFieldCountGivesNull() {
        // One field and three fields both give null.
        assertNull(ChannelKey.deserialize("~abc"))
        assertNull(ChannelKey.deserialize("^abc|AAAA|AAAA"))
    }
}
