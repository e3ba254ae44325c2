package net.zaldatix.voicechatmoderator.client.recording;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.export.FfmpegSupport;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records every speaker of the joined server into its own growing WAV file:
 * base/server key/player uuid/yyyy-MM-dd/recording-HH.wav, 48 kHz mono 16-bit. Gaps between a
 * speaker's frames are written as silence, so positions in the file follow the clock.
 */
public final class RecordingManager {
    private static final Logger LOG = LoggerFactory.getLogger("VCM/Recording");
    private static final RecordingManager INSTANCE = new RecordingManager();
    private static final int SAMPLE_RATE = 48_000;
    private static final int SAMPLES_PER_MS = SAMPLE_RATE / 1000;
    /** A longer silence closes the file; the speaker's next frame opens the next one. */
    private static final long MAX_GAP_MS = 60_000L;
    /** Shorter gaps are frame jitter and are not filled with silence. */
    private static final long GAP_TOLERANCE_MS = 200L;
    private static final long METADATA_INTERVAL_MS = 1_000L;
    private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    /** MP3 conversions run one at a time on a daemon thread, off the voice and client threads. */
    private static final ExecutorService CONVERTER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "vcm-mp3-convert");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<UUID, SpeakerRecording> open = new ConcurrentHashMap<>();
    private volatile String currentServerIp;
    /** Source of the current time; file names, gaps and metadata all read it. */
    Clock clock = Clock.systemDefaultZone();

    private RecordingManager() {
    }

    public static RecordingManager get() {
        return INSTANCE;
    }

    public Path getBaseDir() {
        return FabricLoader.getInstance().getGameDir().resolve("voicechatmoderator").resolve("recordings");
    }

    /** The joined server's address, or null while not connected. */
    public String getCurrentServerIp() {
        return currentServerIp;
    }

    public synchronized void onServerJoin(String address) {
        closeAll();
        currentServerIp = address;
    }

    public synchronized void onServerLeave() {
        closeAll();
        currentServerIp = null;
    }

    /**
     * Appends one frame of a speaker. Nothing is written while recording is off or no server is
     * joined; a file left open when recording was switched off closes here.
     */
    public synchronized void record(UUID uuid, String name, short[] pcm) {
        String server = currentServerIp;
        if (server == null || pcm == null || pcm.length == 0) return;
        SpeakerRecording rec = open.get(uuid);
        if (!VcmConfig.get().recordingEnabled) {
            if (rec != null) close(rec);
            return;
        }
        long nowMs = clock.millis();
        LocalDateTime now = LocalDateTime.now(clock);
        // A file deleted while open, a new hour or a long silence starts the next file.
        if (rec != null && (!Files.exists(rec.wavPath) || nowMs - rec.lastFrameMs > MAX_GAP_MS
                || now.getHour() != rec.startAt.getHour()
                || !now.toLocalDate().equals(rec.startAt.toLocalDate()))) {
            close(rec);
            rec = null;
        }
        try {
            if (rec == null) {
                rec = openRecording(server, uuid, name, now, nowMs);
            }
            rec.name = name;
            rec.append(pcm, nowMs);
            if (nowMs - rec.lastMetadataMs >= METADATA_INTERVAL_MS) {
                upsertMetadata(rec);
            }
        } catch (IOException e) {
            LOG.error("Recording failed for {}", uuid, e);
            if (rec != null) close(rec);
        }
    }

    /**
     * Appends "[HH:mm:ss] &lt;name&gt; text" to the .txt beside the speaker's open recording.
     * Nothing is written when the speaker has no open recording or its file was deleted.
     */
    public synchronized void appendTranscriptLine(UUID uuid, String name, LocalDateTime spokenAt, String text) {
        SpeakerRecording rec = open.get(uuid);
        if (rec == null) return;
        if (!Files.exists(rec.wavPath)) {
            close(rec);
            return;
        }
        try {
            Files.writeString(rec.transcriptPath,
                    "[" + LINE_TIME.format(spokenAt) + "] <" + name + "> " + text + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            upsertMetadata(rec);
        } catch (IOException e) {
            LOG.error("Failed to write transcript {}", rec.transcriptPath, e);
        }
    }

    /** True for a file that is open for writing. */
    public boolean isRecordingActive(Path audioPath) {
        return find(audioPath) != null;
    }

    /**
     * For a file open for writing, a copy taken now under base/_preview; otherwise the path
     * itself.
     */
    public synchronized Path resolvePlaybackPath(Path audioPath) {
        SpeakerRecording rec = find(audioPath);
        if (rec == null) return audioPath;
        try {
            Path preview = getBaseDir().resolve("_preview").resolve("live-" + rec.uuid + "-" + rec.wavPath.getFileName());
            Files.createDirectories(preview.getParent());
            Files.copy(rec.wavPath, preview, StandardCopyOption.REPLACE_EXISTING);
            return preview;
        } catch (IOException e) {
            LOG.warn("Could not copy live recording {}", audioPath, e);
            return audioPath;
        }
    }

    private SpeakerRecording find(Path audioPath) {
        if (audioPath == null) return null;
        Path normalized = audioPath.toAbsolutePath().normalize();
        for (SpeakerRecording rec : open.values()) {
            if (rec.wavPath.equals(normalized)) return rec;
        }
        return null;
    }

    private SpeakerRecording openRecording(String server, UUID uuid, String name, LocalDateTime now, long nowMs) throws IOException {
        String serverKey = server.replaceAll("[^A-Za-z0-9._-]", "_");
        Path dir = getBaseDir().resolve(serverKey).resolve(uuid.toString()).resolve(now.toLocalDate().toString());
        Files.createDirectories(dir);
        String hourStem = String.format("recording-%02d", now.getHour());
        String stem = hourStem;
        // A later file of the same hour gets -2, -3 and so on.
        for (int n = 2; Files.exists(dir.resolve(stem + ".wav")) || Files.exists(dir.resolve(stem + ".mp3")); n++) {
            stem = hourStem + "-" + n;
        }
        SpeakerRecording rec = new SpeakerRecording(serverKey, uuid, name, now, nowMs,
                dir.resolve(stem + ".wav").toAbsolutePath().normalize(), dir.resolve(stem + ".txt").toAbsolutePath().normalize());
        open.put(uuid, rec);
        upsertMetadata(rec);
        LOG.info("Recording {} → {}", name, rec.wavPath);
        return rec;
    }

    private void closeAll() {
        for (SpeakerRecording rec : new ArrayList<>(open.values())) {
            close(rec);
        }
    }

    private void close(SpeakerRecording rec) {
        open.remove(rec.uuid);
        try {
            rec.channel.close();
        } catch (IOException e) {
            LOG.warn("Failed to close {}", rec.wavPath, e);
        }
        // A file deleted while open is dropped: no metadata row and no MP3.
        if (!Files.exists(rec.wavPath)) return;
        upsertMetadata(rec);
        if (VcmConfig.get().audioFormat == VcmConfig.AudioFormat.MP3) {
            CONVERTER.execute(() -> convertToMp3(rec.wavPath));
        }
    }

    private static void convertToMp3(Path wav) {
        String fileName = wav.getFileName().toString();
        Path mp3 = wav.resolveSibling(fileName.substring(0, fileName.length() - 4) + ".mp3");
        try {
            FfmpegSupport.concatToMp3(List.of(wav), mp3);
            Files.delete(wav);
            RecordingMetadataRepository.get().rescan();
        } catch (IOException e) {
            LOG.error("MP3 conversion failed for {}", wav, e);
        }
    }

    private void upsertMetadata(SpeakerRecording rec) {
        long durationMs = rec.samplesWritten / SAMPLES_PER_MS;
        RecordingMetadataRepository.get().upsertRecordingMetadata(rec.serverKey, rec.uuid, rec.name, rec.startAt,
                rec.startAt.plus(Duration.ofMillis(durationMs)), rec.wavPath, rec.transcriptPath, "WAV", durationMs);
        rec.lastMetadataMs = clock.millis();
    }

    private static final class SpeakerRecording {
        private final String serverKey;
        private final UUID uuid;
        private final LocalDateTime startAt;
        private final long startMs;
        private final Path wavPath;
        private final Path transcriptPath;
        private final FileChannel channel;
        private volatile String name;
        private long samplesWritten;
        private long lastFrameMs;
        private long lastMetadataMs;

        private SpeakerRecording(String serverKey, UUID uuid, String name, LocalDateTime startAt, long startMs,
                                 Path wavPath, Path transcriptPath) throws IOException {
            this.serverKey = serverKey;
            this.uuid = uuid;
            this.name = name;
            this.startAt = startAt;
            this.startMs = startMs;
            this.lastFrameMs = startMs;
            this.wavPath = wavPath;
            this.transcriptPath = transcriptPath;
            this.channel = FileChannel.open(wavPath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36)
                    .put("WAVE".getBytes(StandardCharsets.US_ASCII)).put("fmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                    .putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0);
            channel.write(header.flip(), 0);
        }

        /** Fills the gap since the previous frame with silence, then writes the frame and the sizes. */
        private void append(short[] pcm, long nowMs) throws IOException {
            long expectedStart = (nowMs - startMs) * SAMPLES_PER_MS - pcm.length;
            if (expectedStart - samplesWritten > GAP_TOLERANCE_MS * SAMPLES_PER_MS) {
                writeSamples(new short[(int) (expectedStart - samplesWritten)]);
            }
            writeSamples(pcm);
            lastFrameMs = nowMs;
            // The header is kept valid after every frame, so the file can be read while it grows.
            long dataBytes = samplesWritten * 2;
            channel.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, (int) (36 + dataBytes)), 4);
            channel.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, (int) dataBytes), 40);
        }

        private void writeSamples(short[] samples) throws IOException {
            ByteBuffer data = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (short sample : samples) data.putShort(sample);
            channel.write(data.flip(), 44 + samplesWritten * 2);
            samplesWritten += samples.length;
        }
    }
}
