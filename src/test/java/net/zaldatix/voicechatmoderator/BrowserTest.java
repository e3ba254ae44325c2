/*
 * Drives the recording browser end to end. TestGame scripts join servers and play tone files as
 * players' voices, then F7 opens the screen and further scripts click fixed pixel positions and
 * type. State is read back from the screen's private fields by name and from the recording files
 * on disk. The pixel positions assume the layout at browserUiScale 1.0, which is set before each
 * test. makeLongRecording gets fixed timestamps by swapping RecordingManager's clock through
 * reflection. open, waitForLoad and waitForExport block until the screen's background futures are
 * cleared, so assertions never see a half-loaded list.
 */
package net.zaldatix.voicechatmoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.Clip;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.export.ExportService;
import net.zaldatix.voicechatmoderator.client.export.PurgeService;
import net.zaldatix.voicechatmoderator.client.recording.RecordingManager;
import net.zaldatix.voicechatmoderator.client.recording.RecordingMetadataRepository;
import net.zaldatix.voicechatmoderator.client.ui.RecordingBrowserScreen;
import standin.Host;

/** Jobs 13 to 19: the recording browser. */
class BrowserTest {
    /**
     * Recordings live under base/server/uuid/date, the same layout the tests build by hand when
     * they copy tone files in.
     */
    private final Path base = RecordingManager.get().getBaseDir();

    @BeforeEach
    void defaults() {
        TestGame.host();
        VcmConfig cfg = VcmConfig.get();
        cfg.recordingEnabled = true;
        cfg.sttEnabled = false;
        cfg.audioFormat = VcmConfig.AudioFormat.WAV;
        cfg.browserUiScale = 1.0f;
        cfg.playerInfoCommandTemplate = "/playerinfo %player%";
    }

    @AfterEach
    void close() {
        // ESC closes the browser first, so the leave happens with no screen open.
        TestGame.run("key ESC", "leave");
    }

    @Test
    void listsUsersWithSearchServerFilterAndLiveRecording() throws Exception {
        Path tone = TestGame.toneWav("browse", 0.6);
        // Cleo speaks on both servers, Brian only on list-a and Dora only on list-b; the asserts
        // below rely on this split.
        TestGame.run("join list-a.test Alice Brian Cleo", "voice Brian " + tone, "voice Cleo " + tone, "wait 1", "leave",
                "join list-b.test Alice Cleo Dora", "voice Cleo " + tone, "voice Dora " + tone, "wait 1");
        open();
        search("Cleo");
        assertEquals(List.of("Cleo"), playerNames());
        // Two recordings for Cleo, one per server.
        assertEquals(2, recordings().size());

        search("");
        chooseServer("list-b.test");
        assertEquals(List.of("Cleo", "Dora"), playerNames());
        search("Dora");
        TestGame.run("click 700 100");
        // While still connected to list-b, Dora's current recording plays as a live one.
        assertTrue(TestGame.<String>field(screen(), "nowPlaying").endsWith("(LIVE)"));

        // While connected the lists refresh by themselves: a new speaker shows up.
        search("");
        TestGame.run("join list-b.test Alice Cleo Dora Emil", "voice Emil " + tone);
        assertTrue(TestGame.waitUntil(() -> playerNames().contains("Emil"), 6_000));
    }

    @Test
    void playbackTransportWaveformAndTranscriptSeek() throws Exception {
        makeLongRecording("play.test", "Pia");
        open();
        search("Pia");
        // Judged by the asserts, the transport buttons at y 734 are play, pause, forward 10 s,
        // back 10 s, to end and to start. The 0.5 s wait lets playback pass 300 ms.
        TestGame.run("click 440 734", "wait 0.5");
        Clip clip = TestGame.field(screen(), "currentClip");
        assertTrue(clip.isRunning());
        assertTrue(clip.getMicrosecondPosition() > 300_000L);
        TestGame.run("click 478 734");
        assertFalse(clip.isRunning());
        long paused = positionMs();
        TestGame.run("click 520 734");
        // A 50 ms tolerance covers the clip's positioning granularity.
        assertEquals(paused + 10_000, positionMs(), 50);
        TestGame.run("click 390 734");
        assertEquals(paused, positionMs(), 50);
        TestGame.run("click 570 734");
        // 30_000 ms is the full length of the long recording's first file.
        assertEquals(30_000, positionMs(), 50);
        TestGame.run("click 348 734");
        assertEquals(0, positionMs(), 50);
        // The middle of the waveform is the middle of the recording.
        TestGame.run("click 659 650");
        assertEquals(15_000, positionMs(), 200);
        // The second transcript line was spoken 20 s in.
        TestGame.run("click 1100 570");
        assertEquals(20_000, positionMs(), 50);
        // Index 1 is the second transcript line, counting from zero.
        assertEquals(1, (int) invoke(screen(), "currentTranscriptLineIndex"));
    }

    @Test
    void exportsARangeAndAWaveformSegment() throws Exception {
        makeLongRecording("export.test", "Xena");
        open();
        search("Xena");
        // Rows are 30 px apart from y 100. The first two rows are marked as range start and end
        // and exported as one MP3, whose name follows the status prefix inside base/_exports.
        TestGame.run("click 700 100", "click 893 786", "click 700 130", "click 993 786", "click 1101 786");
        String status = waitForExport();
        assertTrue(status.startsWith("MP3 exportiert: Xena_"), status);
        Path exported = base.resolve("_exports").resolve(status.substring("MP3 exportiert: ".length()));
        assertTrue(Files.size(exported) > 10_000);
        // The transcript is written beside the MP3 under the same name with .txt, holding the
        // speaker-prefixed line.
        assertTrue(Files.readString(siblingTxt(exported)).contains("<Xena> second line"));

        // Dragging across the waveform selects a segment; exporting it again names the file with
        // "_segment_".
        TestGame.run("drag 400 650 600 650", "click 1101 786");
        status = waitForExport();
        assertTrue(status.contains("_segment_"), status);
        assertTrue(Files.size(base.resolve("_exports").resolve(status.substring("MP3 exportiert: ".length()))) > 1_000);
    }

    @Test
    void rangeMarksFollowTheirRecordingsWhenTheLiveListChanges() throws Exception {
        Path tone = TestGame.toneWav("range", 0.4);
        // The folder uses Host.offlineUuid so the copied files belong to the same player as the
        // live recording.
        Path rob = base.resolve("range.test").resolve(Host.offlineUuid("Rob").toString());
        // Two older files, five days and one day old, plus the live recording make three rows.
        for (int daysAgo : new int[] {5, 1}) {
            Files.copy(tone, Files.createDirectories(rob.resolve(LocalDate.now().minusDays(daysAgo).toString())).resolve("recording-10.wav"));
        }
        // Purge stays off during setup so the old files survive until the test triggers it.
        VcmConfig.get().purgeEnabled = false;
        TestGame.run("join range.test Alice Rob", "voice Rob " + tone, "wait 0.8");
        // rescan indexes the hand-copied files.
        RecordingMetadataRepository.get().rescan();
        open();
        search("Rob");
        // With rows 30 px apart from y 100, the rows at y 130 and 160 are indexes 1 and 2, which
        // are marked as start and end.
        TestGame.run("click 700 130", "click 893 786", "click 700 160", "click 993 786");
        List<Path> marked = recordings().subList(1, 3).stream().map(RecordingMetadataRepository.RecordingInfo::audioPath).toList();

        // Auto-purge drops the oldest recording while the browser is open.
        VcmConfig.get().purgeEnabled = true;
        PurgeService.autoPurge();
        // Wait for the purge to remove one of the three rows.
        assertTrue(TestGame.waitUntil(() -> recordings().size() == 2, 5_000));
        List<?> range = (List<?>) invoke(screen(), "selectedRange");
        // The range is compared by audio path, so it passes only if the marks stayed with the same
        // files after the list shrank.
        assertEquals(marked, range.stream().map(r -> ((RecordingMetadataRepository.RecordingInfo) r).audioPath()).toList());
    }

    @Test
    void failedExportDoesNotReturnAnOlderMp3() throws Exception {
        makeLongRecording("stale.test", "Yann");
        RecordingMetadataRepository.RecordingInfo recording = RecordingMetadataRepository.get()
                .findRecordings(Host.offlineUuid("Yann").toString(), "stale.test").getFirst();
        // With the source audio gone the export must fail, rather than hand back the file already
        // sitting at the target.
        Files.delete(recording.audioPath());
        Path older = Files.writeString(TestGame.dir("stale").resolve("Yann.mp3"), "an older export");
        assertThrows(IOException.class, () -> ExportService.exportRecordingsAsMp3(List.of(recording), older, "Yann"));
    }

    @Test
    void deletesRecordingUserServerAndEverythingAfterConfirmation() throws Exception {
        Path tone = TestGame.toneWav("delete", 0.4);
        TestGame.run("join del-a.test Alice Kai Lou", "voice Kai " + tone, "voice Lou " + tone, "wait 0.8", "leave",
                "join del-b.test Alice Kai", "voice Kai " + tone, "wait 0.8", "leave");
        String kai = Host.offlineUuid("Kai").toString();
        open();
        search("Lou");
        Path lous = recordings().getFirst().audioPath();
        // Judged by the asserts, the delete buttons at y 786 act on the recording (x 56), the
        // player on this server (144), the server (232) and everything (326), each only after
        // confirmation.
        TestGame.run("click 56 786");
        // Before the confirmation click nothing is removed.
        assertTrue(Files.exists(lous));
        TestGame.run("click 620 432");
        assertFalse(Files.exists(lous));

        search("Kai");
        chooseServer("del-a.test");
        // Only Kai's folder on del-a.test goes; his folder on del-b.test stays.
        TestGame.run("click 144 786", "click 620 432");
        waitForLoad();
        assertFalse(Files.exists(base.resolve("del-a.test").resolve(kai)));
        assertTrue(Files.exists(base.resolve("del-b.test").resolve(kai)));

        chooseServer("del-b.test");
        TestGame.run("click 232 786", "click 620 432");
        waitForLoad();
        assertFalse(Files.exists(base.resolve("del-b.test")));

        // The click at x 720 cancels, shown by del-a.test still existing afterwards.
        TestGame.run("click 326 786", "click 720 432");
        assertTrue(Files.exists(base.resolve("del-a.test")));
        TestGame.run("click 326 786", "click 620 432");
        waitForLoad();
        try (var entries = Files.list(base)) {
            // Only directories are checked, so loose files left in base do not fail the test.
            assertTrue(entries.noneMatch(p -> Files.isDirectory(p)));
        }
    }

    @Test
    void playerActionsFolderAndUnknownNameResolution() throws Exception {
        Path tone = TestGame.toneWav("actions", 0.4);
        TestGame.run("join act.test Alice Mia", "voice Mia " + tone, "wait 0.8");
        String mia = Host.offlineUuid("Mia").toString();
        // A random UUID has no name known to the game, so the browser must look the name up.
        UUID stranger = UUID.randomUUID();
        Path strangerDir = Files.createDirectories(base.resolve("act.test").resolve(stranger.toString()).resolve(LocalDate.now().toString()));
        Files.copy(tone, strangerDir.resolve("recording-10.wav"));
        Path profiles = Files.createDirectories(TestGame.dir("profiles").resolve("session/minecraft/profile"));
        // The profile file is named with the dashless UUID and served under
        // session/minecraft/profile.
        String compact = stranger.toString().replace("-", "");
        Files.writeString(profiles.resolve(compact), "{\"id\": \"" + compact + "\", \"name\": \"Stranger\"}");
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer profileServer = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 0),
                TestGame.dir("profiles"), SimpleFileServer.OutputLevel.NONE);
        profileServer.start();
        // vcm.sessionServer points the name lookup at the local file server.
        System.setProperty("vcm.sessionServer", "http://127.0.0.1:" + profileServer.getAddress().getPort());
        try {
            open();
            search("Mia");
            // The three buttons at y 44 copy the UUID, copy the name and run the player-info
            // command, each shown by an output line.
            assertTrue(TestGame.run("click 618 44").contains("[clipboard] " + mia));
            assertTrue(TestGame.run("click 738 44").contains("[clipboard] Mia"));
            assertTrue(TestGame.run("click 858 44").contains("[command] playerinfo Mia"));
            VcmConfig.get().playerInfoCommandTemplate = "/lookup %uuid%";
            // A right click on the player row opens a menu whose entry runs the command with the
            // changed %uuid% template.
            assertTrue(TestGame.run("click 100 100 right", "click 110 146").contains("[command] lookup " + mia));
            Path folder = recordings().getFirst().audioPath().getParent();
            // The folder button opens the directory that holds the first recording.
            assertTrue(TestGame.run("click 1204 786").contains("[open] " + folder));

            // "Neu scannen" indexes the stranger's folder; the profile lookup then names him.
            search("");
            TestGame.run("click 498 44");
            assertTrue(TestGame.waitUntil(() -> RecordingMetadataRepository.get().findPlayers("act.test", "Stranger").size() == 1, 10_000));
            assertTrue(TestGame.waitUntil(() -> playerNames().contains("Stranger"), 5_000));
        } finally {
            // Stopped and cleared in finally so later tests use the default session server.
            profileServer.stop(0);
            System.clearProperty("vcm.sessionServer");
        }
    }

    /** A 30 s recording with transcript lines at 0 s and 20 s, and a second, shorter one an hour later. */
    private static void makeLongRecording(String server, String name) throws Exception {
        RecordingManager manager = RecordingManager.get();
        UUID uuid = Host.offlineUuid(name);
        java.time.LocalDateTime start = LocalDate.now().atTime(10, 15);
        manager.onServerJoin(server);
        // 960 samples at a constant amplitude make one frame; each step records a single frame.
        short[] frame = new short[960];
        java.util.Arrays.fill(frame, (short) 3000);
        // Steps in milliseconds: 0, 20 s and 30 s form the 30 s file, and the gap before 1 h
        // starts the later one.
        for (long[] step : new long[][] {{0}, {20_000}, {30_000}, {3_600_000}, {3_605_000}}) {
            // Milliseconds times 1_000_000 gives nanoseconds, so 20_000 becomes 20 s.
            setClock(manager, start.plusNanos(step[0] * 1_000_000));
            manager.record(uuid, name, frame);
            // Lines are written only at 0 and 20 s, giving the two lines the playback test seeks
            // to.
            if (step[0] == 0) manager.appendTranscriptLine(uuid, name, start, "first line");
            if (step[0] == 20_000) manager.appendTranscriptLine(uuid, name, start.plusSeconds(20), "second line");
        }
        manager.onServerLeave();
        // Restores the system clock so recordings made later use real time.
        setClock(manager, null);
        // rescan makes the new files visible to findRecordings and to the browser.
        RecordingMetadataRepository.get().rescan();
    }

    private static void setClock(RecordingManager manager, java.time.LocalDateTime at) throws Exception {
        // The private clock field is replaced via reflection; a fixed clock returns the same
        // instant on every read.
        java.lang.reflect.Field clock = RecordingManager.class.getDeclaredField("clock");
        clock.setAccessible(true);
        clock.set(manager, at == null ? java.time.Clock.systemDefaultZone()
                : java.time.Clock.fixed(at.atZone(java.time.ZoneId.systemDefault()).toInstant(), java.time.ZoneId.systemDefault()));
    }

    private static void open() {
        TestGame.run("key F7");
        assertTrue(screen() instanceof RecordingBrowserScreen);
        waitForLoad();
    }

    private static void waitForLoad() {
        // A null browserLoadFuture is taken to mean that no load is in progress.
        assertTrue(TestGame.waitUntil(() -> TestGame.field(screen(), "browserLoadFuture") == null, 10_000));
    }

    private static String waitForExport() {
        // Exports get 20 s, and the status message is read only after the future is cleared.
        assertTrue(TestGame.waitUntil(() -> TestGame.field(screen(), "exportFuture") == null, 20_000));
        return TestGame.field(screen(), "statusMessage");
    }

    private static void search(String text) {
        // Clicks the search field and clears it; an empty string leaves it cleared.
        TestGame.run("click 100 44", "erase");
        if (!text.isEmpty()) TestGame.run("type " + text);
    }

    private static void chooseServer(String server) {
        List<String> servers = TestGame.field(screen(), "serverFilters");
        // The option is the list position plus one, and below 8 keeps it within the rows the test
        // clicks. Rows are 20 px high below y 56, and the +10 aims at a row's middle: position 1
        // gives option 2 and y = 56 + 40 + 10 = 106.
        int option = servers.indexOf(server) + 1;
        assertTrue(option > 0 && option < 8, servers.toString());
        TestGame.run("click 339 44", "click 339 " + (56 + option * 20 + 10));
    }

    private static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    private static List<String> playerNames() {
        List<RecordingMetadataRepository.PlayerSummary> players = TestGame.field(screen(), "players");
        return players.stream().map(RecordingMetadataRepository.PlayerSummary::displayName).toList();
    }

    private static List<RecordingMetadataRepository.RecordingInfo> recordings() {
        return TestGame.field(screen(), "recordings");
    }

    private static long positionMs() {
        Clip clip = TestGame.field(screen(), "currentClip");
        assertNotNull(clip);
        // Microseconds to milliseconds.
        return clip.getMicrosecondPosition() / 1000L;
    }

    private static Path siblingTxt(Path mp3) {
        // Swaps the .mp3 extension for .txt, the name under which the transcript sits beside the
        // export.
        return mp3.resolveSibling(mp3.getFileName().toString().replace(".mp3", ".txt"));
    }

    /**
     * Calls a private no-argument method on the screen.
     */
    private static Object invoke(Object target, String method) throws Exception {
        java.lang.reflect.Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
