/*
 * Checks the speaker overlay by sampling pixels of rendered frames. The head meter and nametag
 * text are checked through the "[look]" output lines. The three filter modes are checked by
 * calling OverlayView.selectPlayers directly. Each test starts from fixed overlay settings, so
 * pixel positions are worked out from offset 6, scale 1.0 and the top-left anchor.
 */
package net.zaldatix.voicechatmoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.api.FabricLoader;
import net.zaldatix.voicechatmoderator.client.audio.SpeakerSession;
import net.zaldatix.voicechatmoderator.client.audio.SpeakerSessionRegistry;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.ui.OverlayView;
import standin.Host;

/** Jobs 5, 6 and 7: speaker HUD, head meter and nametag transcript. */
class HudTest {
    /**
     * The pixel colour where the overlay draws nothing; the tests compare against it to find the
     * box's edges.
     */
    private static final int BACKGROUND = 0xFF4A6B3A;
    private VcmConfig cfg;

    @BeforeEach
    void defaults() {
        TestGame.host();
        cfg = VcmConfig.get();
        cfg.overlayEnabled = true;
        cfg.overlayAnchor = VcmConfig.OverlayAnchor.TOP_LEFT;
        cfg.overlayScale = 1.0f;
        cfg.overlayX = 6;
        cfg.overlayY = 6;
        cfg.overlayFilterMode = VcmConfig.OverlayFilterMode.VOICECHAT_PLAYERS;
        cfg.sttEnabled = false;
        cfg.headMeterEnabled = true;
        cfg.nametagEnabled = true;
        cfg.nametagMaxChars = 60;
        // 10 s keeps nametag text visible for the length of a test unless a test lowers it.
        cfg.nametagLingerMs = 10_000;
    }

    @AfterEach
    void leave() {
        TestGame.run("leave");
        // Anchor and scale are reset here because anchorAndScalePlaceTheBox changes them.
        cfg.overlayAnchor = VcmConfig.OverlayAnchor.TOP_LEFT;
        cfg.overlayScale = 1.0f;
    }

    @Test
    void hudShowsSpeakersBarAndF6TogglesIt() throws Exception {
        TestGame.run("join hud.test Alice Bob Carol", "voice Bob " + TestGame.toneWav("hud", 1.0), "wait 0.4");
        BufferedImage shot = TestGame.host().frame();
        // Three players in two columns: two rows, so the box ends at 6 + 18 + 22 = 46.
        assertNotEquals(BACKGROUND, shot.getRGB(364, 44));
        // y 48 lies past the box's end at 46.
        assertEquals(BACKGROUND, shot.getRGB(364, 48));
        // Bob is second by name: right column, loudness bar filled green.
        assertEquals(0xFF55FF55, shot.getRGB(338, 12));

        // F6 toggles the overlay and saves at once, as the file check below shows.
        assertTrue(TestGame.run("key F6").contains("[overlay] VCM Overlay: false"));
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("voicechatmoderator.json"))
                .contains("\"overlayEnabled\": false"));
        assertEquals(BACKGROUND, TestGame.host().frame().getRGB(364, 44));
        // Toggles back on, so the saved file holds true again.
        TestGame.run("key F6");
    }

    @Test
    void anchorAndScalePlaceTheBox() {
        TestGame.run("join hud.test Alice Bob Carol");
        cfg.overlayAnchor = VcmConfig.OverlayAnchor.BOTTOM_RIGHT;
        cfg.overlayScale = 1.8f;
        BufferedImage shot = TestGame.host().frame();
        // 360 x 40 at 180 %: 648 x 72, its bottom right corner 6 px from the window's.
        assertNotEquals(BACKGROUND, shot.getRGB(1352, 812));
        // If the box starts at x 708 and y 744, then 708 + 648 = 1356 and 744 + 72 = 816 are the
        // first pixels past it, which fits the samples inside and outside.
        assertNotEquals(BACKGROUND, shot.getRGB(708, 744));
        assertEquals(BACKGROUND, shot.getRGB(1356, 812));
        assertEquals(BACKGROUND, shot.getRGB(704, 812));
        assertEquals(BACKGROUND, shot.getRGB(708, 740));
        // The top-left corner, where the box sat before, is now empty.
        assertEquals(BACKGROUND, shot.getRGB(10, 10));
    }

    @Test
    void filterModesSelectPlayers() {
        // Names P1 to P9; together with the local player You they make ten.
        String[] others = Stream.iterate(1, i -> i + 1).limit(9).map(i -> "P" + i).toArray(String[]::new);
        TestGame.host().join("filter.test", "You", others);
        cfg.hearingRangeFallbackBlocks = 48f;
        SpeakerSessionRegistry registry = SpeakerSessionRegistry.get();

        cfg.overlayFilterMode = VcmConfig.OverlayFilterMode.ALL_PLAYERS;
        // ALL_PLAYERS returns all ten.
        assertEquals(10, OverlayView.selectPlayers(cfg, registry).size());
        cfg.overlayFilterMode = VcmConfig.OverlayFilterMode.VOICECHAT_PLAYERS;
        List<String> byName = names(OverlayView.selectPlayers(cfg, registry));
        // Sorted by name, so "You" comes last because Y follows P.
        assertEquals(List.of("P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9", "You"), byName);
        cfg.overlayFilterMode = VcmConfig.OverlayFilterMode.HEARING_RANGE;
        // P9 stands 54 blocks away, beyond the 48-block range; the rest nearest first.
        assertEquals(List.of("You", "P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8"),
                names(OverlayView.selectPlayers(cfg, registry)));
    }

    @Test
    void headMeterAboveSpeakerUnlessSwitchedOff() throws Exception {
        TestGame.run("join hud.test Alice Bob Carol Dave", "voice Bob " + TestGame.toneWav("meter", 1.0),
                "voice Dave " + TestGame.toneWav("quiet", 1.0, 400), "wait 0.4");
        List<String> look = TestGame.run("look");
        // All eight pips filled for Bob; Dave at a thirtieth of the level fills one, the rest dark grey.
        assertTrue(look.contains("[look] Bob +2.30: [||||||||§8]"), look.toString());
        assertTrue(look.stream().anyMatch(line -> line.startsWith("[look] Dave") && line.endsWith(": [|§8|||||||]")), look.toString());
        // Carol is silent, so no meter is drawn above her.
        assertTrue(look.stream().noneMatch(line -> line.startsWith("[look] Carol") && line.contains("[|")));
        cfg.headMeterEnabled = false;
        assertTrue(TestGame.run("look").stream().noneMatch(line -> line.contains("[|")));
    }

    @Test
    void nametagShowsLatestTranscriptCutAndUntilExpired() {
        TestGame.run("join hud.test Alice Bob");
        SpeakerSession bob = SpeakerSessionRegistry.get().get(Host.offlineUuid("Bob"));
        // Sets Bob's latest transcript directly, without speech recognition.
        bob.setFinalTranscript("hello moderators");
        assertTrue(TestGame.run("look").contains("[look] Bob +2.55: hello moderators"));
        cfg.nametagMaxChars = 5;
        // A limit of 5 cuts "hello moderators" to "hello".
        assertTrue(TestGame.run("look").contains("[look] Bob +2.55: hello"));
        cfg.nametagLingerMs = 0;
        // With a linger of 0 the text counts as expired at once.
        assertTrue(TestGame.run("look").stream().noneMatch(line -> line.contains("+2.55")));
        cfg.nametagLingerMs = 10_000;
        cfg.nametagEnabled = false;
        // Disabled nametags hide the line even within the linger time.
        assertTrue(TestGame.run("look").stream().noneMatch(line -> line.contains("+2.55")));
    }

    private static List<String> names(List<SpeakerSession> sessions) {
        return sessions.stream().map(SpeakerSession::getPlayerName).toList();
    }
}
