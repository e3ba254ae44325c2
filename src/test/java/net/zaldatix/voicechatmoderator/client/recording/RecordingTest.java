/*
 * Tests RecordingManager through the client and directly, with a fixed Clock that decides file
 * names and gaps. Frames go in through record() and land in per-server, per-player, per-day
 * folders as hourly recording-HH files, and each file gets a row in RecordingMetadataRepository.
 * Direct tests call onServerJoin before record and onServerLeave to close files. The manager and
 * config are shared singletons, so leave() resets the clock, format and recording switch after
 * each test.
 */
package net.zaldatix.voicechatmoderator.client.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.export.ExportService;
import net.zaldatix.voicechatmoderator.client.export.PurgeService;
import net.zaldatix.voicechatmoderator.TestGame;
import standin.Host;

/** Jobs 8, 20 and 23: recording, auto-purge and plain folder export, and the recording rules. */
class RecordingTest {
    private final RecordingManager manager = RecordingManager.get();
    private final RecordingMetadataRepository repository = RecordingMetadataRepository.get();
    private VcmConfig cfg;

    @BeforeEach
    void defaults() {
        TestGame.host();
        cfg = VcmConfig.get();
        cfg.recordingEnabled = true;
        cfg.audioFormat = VcmConfig.AudioFormat.WAV;
        // STT is off, so no transcription jobs run while these tests write and check files.
        cfg.sttEnabled = false;
    }

    @AfterEach
    void leave() {
        TestGame.run("leave");
        // The clock field is set directly; without this reset, later tests would still see a
        // frozen time.
        manager.clock = Clock.systemDefaultZone();
        cfg.audioFormat = VcmConfig.AudioFormat.WAV;
        cfg.recordingEnabled = true;
    }

    @Test
    void voiceFramesBecomeAWavAndAnIndexRow() throws Exception {
        // ":" in the server address becomes "_" in the folder name, as rec.test_25565 below shows.
        TestGame.run("join rec.test:25565 Alice Bob", "voice Bob " + TestGame.toneWav("rec", 1.0), "wait 1.3", "leave");
        UUID bob = Host.offlineUuid("Bob");
        List<RecordingMetadataRepository.RecordingInfo> rows = repository.findRecordings(bob.toString(), "rec.test_25565");
        assertEquals(1, rows.size());
        Path wav = rows.getFirst().audioPath();
        assertEquals(manager.getBaseDir().resolve("rec.test_25565").resolve(bob.toString()).resolve(LocalDate.now().toString()), wav.getParent());
        assertTrue(wav.getFileName().toString().matches("recording-\\d\\d\\.wav"));
        assertEquals("WAV", rows.getFirst().format());
        long frames = frameLength(wav);
        // The 1.0 s tone holds 48000 frames; the window allows for frame rounding and edges of
        // silence on either side.
        assertTrue(frames > 46_000 && frames < 53_000, "frames " + frames);
        // After the leave command the file is no longer open.
        assertFalse(manager.isRecordingActive(wav));
    }

    @Test
    void f8SwitchesRecordingOffAndNothingIsWritten() throws Exception {
        TestGame.run("join off.test Alice Bob");
        // F8 flips recording and prints the new value; the second press below sets it back to true
        // for later tests.
        assertTrue(TestGame.run("key F8").contains("[overlay] VCM Recording: false"));
        TestGame.run("voice Bob " + TestGame.toneWav("off", 0.3), "wait 0.5");
        // With recording off, not even the server folder is created.
        assertFalse(Files.exists(manager.getBaseDir().resolve("off.test")));
        assertTrue(TestGame.run("key F8").contains("[overlay] VCM Recording: true"));
    }

    @Test
    void mp3FormatConvertsClosedFiles() throws Exception {
        cfg.audioFormat = VcmConfig.AudioFormat.MP3;
        TestGame.run("join mp3.test Alice Bob", "voice Bob " + TestGame.toneWav("mp3", 0.5), "wait 0.8", "leave");
        String bob = Host.offlineUuid("Bob").toString();
        // Conversion to MP3 happens after the file closes, so this polls up to 20 s for an MP3 row
        // that is longer than 400 ms and exists on disk.
        assertTrue(TestGame.waitUntil(() -> repository.findRecordings(bob, "mp3.test").stream()
                .anyMatch(r -> r.format().equals("MP3") && r.durationMs() > 400 && Files.isRegularFile(r.audioPath())), 20_000));
        Path dir = manager.getBaseDir().resolve("mp3.test").resolve(bob).resolve(LocalDate.now().toString());
        try (var files = Files.list(dir)) {
            // Once converted, no WAV remains in the folder.
            assertTrue(files.noneMatch(p -> p.toString().endsWith(".wav")));
        }
    }

    @Test
    void gapsAreSilenceAndTheOpenFileStaysReadable() throws Exception {
        // at() pins the clock; at 10:15 the file is named recording-10.
        LocalDateTime start = LocalDate.now().atTime(10, 15);
        UUID uuid = UUID.randomUUID();
        manager.onServerJoin("rules.test");
        at(start, 0);
        // Each frame is 960 samples, which is 20 ms at 48 kHz.
        manager.record(uuid, "Rule", frame((short) 1000));
        at(start, 1000);
        manager.record(uuid, "Rule", frame((short) 1000));
        Path wav = manager.getBaseDir().resolve("rules.test").resolve(uuid.toString())
                .resolve(start.toLocalDate().toString()).resolve("recording-10.wav");
        assertTrue(manager.isRecordingActive(wav));
        // The second frame ends one second after the first: 48000 samples, silence between.
        short[] samples = TestGame.readSamples(wav);
        // Worked numbers: the first frame fills 0–959, the second, one second later, fills
        // 47040–47999, and 960–47039 are zeros, so 48000 samples with silence at 24000.
        assertEquals(48_000, samples.length);
        assertEquals(1000, samples[0]);
        assertEquals(0, samples[24_000]);
        assertEquals(1000, samples[47_999]);
        // While the file is open, playback uses a copy under _preview that holds the same 48000
        // samples.
        Path playback = manager.resolvePlaybackPath(wav);
        assertTrue(playback.startsWith(manager.getBaseDir().resolve("_preview")));
        assertEquals(48_000, TestGame.readSamples(playback).length);

        manager.onServerLeave();
        assertFalse(manager.isRecordingActive(wav));
        // Once the file is closed, playback uses the file itself.
        assertEquals(wav, manager.resolvePlaybackPath(wav));
    }

    @Test
    void newHourOrLongGapStartsTheNextFile() throws Exception {
        // 08:59:59 plus 1 s crosses into hour 9, so the second frame opens recording-09.
        LocalDateTime start = LocalDate.now().atTime(8, 59, 59);
        UUID uuid = UUID.randomUUID();
        manager.onServerJoin("hours.test");
        at(start, 0);
        manager.record(uuid, "Hour", frame((short) 5));
        at(start, 1_000);
        manager.record(uuid, "Hour", frame((short) 5));
        // 62 s after the start is 61 s after the last frame and still in hour 9; a gap this long
        // opens recording-09-2, which sorts before recording-09.wav because '-' comes before '.'.
        at(start, 62_000);
        manager.record(uuid, "Hour", frame((short) 5));
        manager.onServerLeave();
        Path dir = manager.getBaseDir().resolve("hours.test").resolve(uuid.toString()).resolve(start.toLocalDate().toString());
        try (var files = Files.list(dir)) {
            assertEquals(List.of("recording-08.wav", "recording-09-2.wav", "recording-09.wav"),
                    files.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void transcriptLinesGoBesideTheOpenRecordingOnly() throws Exception {
        LocalDateTime start = LocalDate.now().atTime(11, 0, 5);
        UUID uuid = UUID.randomUUID();
        manager.onServerJoin("lines.test");
        at(start, 0);
        // No frame has been recorded yet, so no file is open and this line is dropped.
        manager.appendTranscriptLine(uuid, "Tina", start, "too early");
        manager.record(uuid, "Tina", frame((short) 3));
        manager.appendTranscriptLine(uuid, "Tina", start.plusSeconds(2), "hello there");
        RecordingMetadataRepository.RecordingInfo row = repository.findRecordings(uuid.toString(), "lines.test").getFirst();
        assertNotNull(row.transcriptPath());
        // The line time is 11:00:07, two seconds after the start, written as [HH:mm:ss] <name>
        // text.
        assertEquals(List.of("[11:00:07] <Tina> hello there"), Files.readAllLines(row.transcriptPath()));
        manager.onServerLeave();
    }

    @Test
    void aRecordingDeletedWhileOpenStaysGoneAndTheNextFrameStartsANewFile() throws Exception {
        LocalDateTime noon = LocalDate.now().atTime(12, 0);
        UUID uuid = UUID.randomUUID();
        manager.onServerJoin("gone.test");
        // Half a second before noon lands in recording-11; the frame at noon then opens
        // recording-12.
        at(noon, -500);
        manager.record(uuid, "Gus", frame((short) 7));
        at(noon, 0);
        manager.record(uuid, "Gus", frame((short) 7));
        Path wav = manager.getBaseDir().resolve("gone.test").resolve(uuid.toString())
                .resolve(noon.toLocalDate().toString()).resolve("recording-12.wav");
        // Deletes the open hour-12 file and its row while the manager still holds it open.
        PurgeService.purgeRecording(rowOf(uuid, wav));
        at(noon, 1_500);
        manager.record(uuid, "Gus", frame((short) 7));
        // The next frame recreates recording-12.wav with only its own 960 samples, not the earlier
        // audio and no gap.
        assertTrue(Files.exists(wav));
        assertEquals(960, TestGame.readSamples(wav).length);

        // The transcript line for a deleted file is dropped, and so is its row when the file closes.
        PurgeService.purgeRecording(rowOf(uuid, wav));
        // Comes right after the second delete, so no .txt may appear next to the deleted file.
        manager.appendTranscriptLine(uuid, "Gus", noon, "after the delete");
        manager.onServerLeave();
        assertFalse(Files.exists(wav.resolveSibling("recording-12.txt")));
        // Only the hour-11 row is left; the deleted hour-12 file leaves no row behind once it
        // closes.
        assertEquals(List.of("recording-11.wav"), repository.findRecordings(uuid.toString(), "gone.test").stream()
                .map(r -> r.audioPath().getFileName().toString()).toList());
    }

    @Test
    void autoPurgeOnJoinRemovesOldRecordings() throws Exception {
        cfg.purgeEnabled = true;
        // Folders dated 10 days back are over the 3-day limit; the one dated 1 day back is not.
        cfg.purgeAfterDays = 3;
        Path player = manager.getBaseDir().resolve("purge.test").resolve(UUID.randomUUID().toString());
        Path old = Files.createDirectories(player.resolve(LocalDate.now().minusDays(10).toString()));
        Path recent = Files.createDirectories(player.resolve(LocalDate.now().minusDays(1).toString()));
        Files.copy(TestGame.toneWav("purge", 0.1), old.resolve("recording-10.wav"));
        Files.copy(TestGame.toneWav("purge", 0.1), recent.resolve("recording-10.wav"));
        // The purge runs as part of the join itself, with no other call.
        TestGame.run("join purge.test Alice");
        // The whole dated folder is gone, not just the WAV inside it.
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent.resolve("recording-10.wav")));
    }

    @Test
    void folderExportCopiesFilesAndHourRanges() throws Exception {
        Path source = TestGame.dir("export-source");
        for (String name : List.of("recording-09.wav", "recording-14.wav", "notes.txt")) {
            Files.writeString(source.resolve(name), name);
        }
        Path all = TestGame.dir("export-all");
        ExportService.export(source, all);
        try (var files = Files.list(all)) {
            // Plain export copies all three files, notes.txt included.
            assertEquals(3, files.count());
        }
        Path morning = TestGame.dir("export-morning");
        // Hours 8 to 10 keep recording-09 and leave out recording-14 and notes.txt, which has no
        // hour.
        ExportService.exportHourRange(source, morning, 8, 10);
        try (var files = Files.list(morning)) {
            assertEquals(List.of("recording-09.wav"), files.map(p -> p.getFileName().toString()).toList());
        }
    }

    private void at(LocalDateTime start, long plusMs) {
        // The clock is fixed at start plus the offset, in the system zone, so path dates match
        // LocalDate.now().
        manager.clock = Clock.fixed(start.atZone(ZoneId.systemDefault()).toInstant().plusMillis(plusMs), ZoneId.systemDefault());
    }

    private RecordingMetadataRepository.RecordingInfo rowOf(UUID uuid, Path wav) {
        // Looks up the repository row whose audio path equals wav, with null as the server
        // argument; orElseThrow fails if there is none.
        return repository.findRecordings(uuid.toString(), null).stream().filter(r -> r.audioPath().equals(wav)).findFirst().orElseThrow();
    }

    private static short[] frame(short value) {
        // 960 samples are 20 ms at 48 kHz.
        short[] frame = new short[960];
        Arrays.fill(frame, value);
        return frame;
    }

    private static long frameLength(Path wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav.toFile())) {
            // The frame count comes from the file header; in mono 16-bit it equals the sample
            // count.
            return in.getFrameLength();
        }
    }
}
