/*
 * Checks that voice frames sent through the client console reach the right SpeakerSession and that
 * sessions follow the tab list. The registry is a singleton shared with other test classes, so
 * each test leaves the server afterwards and later joins start without sessions.
 */
package net.zaldatix.voicechatmoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.zaldatix.voicechatmoderator.client.audio.SpeakerSession;
import net.zaldatix.voicechatmoderator.client.audio.SpeakerSessionRegistry;
import standin.Host;

/** Jobs 3 and 4: voice intake and session upkeep. */
class VoiceTest {
    private final SpeakerSessionRegistry registry = SpeakerSessionRegistry.get();

    @AfterEach
    void leave() {
        TestGame.run("leave");
    }

    @Test
    void framesReachTheSpeakersSession() throws Exception {
        Path tone = TestGame.toneWav("intake", 0.6);
        // The 0.3 s wait is shorter than the 0.6 s tone, so the session is checked while it still
        // counts as speaking.
        TestGame.run("join intake.test Alice Bob Dave", "voice Bob " + tone, "wait 0.3");
        SpeakerSession bob = registry.get(Host.offlineUuid("Bob"));
        assertEquals("Bob", bob.getPlayerName());
        // Distances follow the join list: the first name is at 0, the second at 6 and the third at
        // 12, as the upkeep test confirms.
        assertEquals(6f, bob.getDistance(), 0.01f);
        assertTrue(bob.getVolume() > 0.1f);
        assertTrue(bob.isSpeaking());
        assertTrue(bob.hasBufferedSpeech());
        assertEquals("intake.test", bob.getLastVoiceChatContextFingerprint());
    }

    @Test
    void emptyFramesAreDropped() throws Exception {
        // A WAV file with zero samples.
        Path empty = TestGame.writeWav(TestGame.dir("voices").resolve("empty.wav"), new short[0]);
        TestGame.run("join intake.test Alice Ghost", "voice Ghost " + empty, "wait 0.2");
        SpeakerSession ghost = registry.get(Host.offlineUuid("Ghost"));
        // Empty frames must leave the session with no activity and no buffered speech.
        assertFalse(ghost.hasVoiceActivity());
        assertFalse(ghost.hasBufferedSpeech());
    }

    @Test
    void ticksFollowTheTabListAndDisconnectClears() {
        TestGame.run("join upkeep.test Alice Bob Carol", "wait 0.1");
        SpeakerSession carol = registry.get(Host.offlineUuid("Carol"));
        // Third in the join list, so the raw distance is 12; the first name, the local player, is
        // at 0.
        assertEquals(12f, carol.getRawDistance(), 0.01f);
        assertEquals(0f, registry.get(Host.offlineUuid("Alice")).getRawDistance());
        // Joining again with a shorter list takes one player off the tab list without leaving the
        // server.
        TestGame.run("join upkeep.test Alice Bob", "wait 0.1");
        // Carol left the tab list: her session stays, offline, until it expires.
        assertNotNull(registry.get(Host.offlineUuid("Carol")));
        assertFalse(registry.get(Host.offlineUuid("Carol")).isOnline());
        // Two online sessions, one for each name still listed.
        assertEquals(2, registry.getOnlineSessions().size());
        TestGame.run("leave");
        // Leaving clears the registry completely, offline sessions included.
        assertTrue(registry.allSessions().isEmpty());
    }
}
