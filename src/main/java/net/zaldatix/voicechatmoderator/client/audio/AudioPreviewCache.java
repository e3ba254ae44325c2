/*
 * Builds small waveform previews of audio files for display. load keys a cache by absolute
 * normalized path and the file's last-modified time. It returns the cached future while the file
 * is unchanged; otherwise it schedules a computation on one daemon worker thread. The computation
 * decodes the file with Java Sound. If that throws IllegalStateException, it asks FfmpegSupport
 * for a preview WAV and decodes that instead. Each result is 320 per-bucket peak amplitudes scaled
 * to 0–1, plus a duration.
 */
package net.zaldatix.voicechatmoderator.client.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.zaldatix.voicechatmoderator.client.export.FfmpegSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AudioPreviewCache {
    private static final Logger LOG = LoggerFactory.getLogger("VCM/Waveform");
    private static final int DEFAULT_BUCKETS = 320;
    /**
     * A single daemon worker runs decodes one after another and does not keep the JVM alive on
     * exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "vcm-waveform-cache");
        t.setDaemon(true);
        return t;
    });
    private static final Map<Path, CacheEntry> CACHE = new ConcurrentHashMap<>();

    private AudioPreviewCache() {}

    public static CompletableFuture<WaveformData> load(Path audioPath, long hintedDurationMs) {
        try {
            // Normalizing the path lets different spellings of the same file share one cache
            // entry.
            Path key = audioPath.toAbsolutePath().normalize();
            // A missing or unreadable file throws IOException here and turns into an
            // already-failed future.
            long lastModified = Files.getLastModifiedTime(key).toMillis();
            CacheEntry existing = CACHE.get(key);
            // An entry is reused only when the modification time matches exactly; a rewritten file
            // gets a new computation that replaces the entry.
            if (existing != null && existing.lastModified == lastModified) {
                return existing.future;
            }
            CompletableFuture<WaveformData> future = CompletableFuture.supplyAsync(
                    () -> computeWaveform(key, hintedDurationMs), EXECUTOR);
            CACHE.put(key, new CacheEntry(lastModified, future));
            return future;
        } catch (IOException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    private static WaveformData computeWaveform(Path audioPath, long hintedDurationMs) {
        try {
            return computeWaveformInternal(audioPath, hintedDurationMs);
        } catch (IllegalStateException firstFailure) {
            try {
                Path previewWav = FfmpegSupport.ensurePreviewWav(audioPath);
                return computeWaveformInternal(previewWav, hintedDurationMs);
            } catch (Exception fallbackFailure) {
                LOG.warn("Waveform preview failed for {}", audioPath, fallbackFailure);
                throw new IllegalStateException("Waveform-Vorschau konnte nicht gelesen werden", fallbackFailure);
            }
        }
    }

    private static WaveformData computeWaveformInternal(Path audioPath, long hintedDurationMs) {
        try (AudioInputStream raw = AudioSystem.getAudioInputStream(audioPath.toFile())) {
            AudioFormat sourceFormat = raw.getFormat();
            // Requests signed 16-bit little-endian PCM with the source's channel count. The frame
            // size is channels × 2 bytes. A non-positive source sample rate (for example an
            // unspecified rate) is replaced by 48000.
            AudioFormat targetFormat = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    sourceFormat.getSampleRate() > 0 ? sourceFormat.getSampleRate() : 48000f,
                    16,
                    Math.max(1, sourceFormat.getChannels()),
                    Math.max(1, sourceFormat.getChannels()) * 2,
                    sourceFormat.getSampleRate() > 0 ? sourceFormat.getSampleRate() : 48000f,
                    false
            );
            AudioInputStream pcmStream = AudioSystem.isConversionSupported(targetFormat, sourceFormat)
                    ? AudioSystem.getAudioInputStream(targetFormat, raw)
                    : raw;
            try (AudioInputStream in = pcmStream) {
                AudioFormat format = in.getFormat();
                int channels = Math.max(1, format.getChannels());
                float sampleRate = format.getSampleRate() > 0 ? format.getSampleRate() : 48000f;
                // totalSamples counts frames. With a hint of 2000 ms at 48000 Hz it is 96000.
                // Without a hint it comes from the stream's frame length. Both are kept at least 1
                // so the bucket division cannot divide by zero.
                long totalSamples = hintedDurationMs > 0L
                        ? Math.max(1L, Math.round((hintedDurationMs / 1000.0) * sampleRate))
                        : Math.max(1L, in.getFrameLength());
                float[] peaks = new float[DEFAULT_BUCKETS];
                byte[] buffer = new byte[8192];
                long sampleIndex = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    int frameSize = Math.max(2, format.getFrameSize());
                    // Trailing bytes that do not form a whole frame are dropped from this read:
                    // 8191 bytes with 4-byte frames leaves 8188.
                    int usable = read - (read % frameSize);
                    ByteBuffer samples = ByteBuffer.wrap(buffer, 0, usable)
                            .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
                    while (samples.remaining() >= frameSize) {
                        int maxAbs = 0;
                        // Each frame contributes the largest absolute sample across its channels;
                        // -32768 gives 32768, which maps to 1.0.
                        for (int channel = 0; channel < channels; channel++) {
                            short value = samples.getShort();
                            maxAbs = Math.max(maxAbs, Math.abs(value));
                        }
                        // Maps frame index to bucket proportionally: frame 48000 of 96000 lands in
                        // bucket 160 of 320. Frames beyond the expected total are clamped into
                        // bucket 319.
                        int bucket = (int) Math.min(peaks.length - 1L, (sampleIndex * peaks.length) / totalSamples);
                        peaks[bucket] = Math.max(peaks[bucket], maxAbs / 32768f);
                        sampleIndex++;
                    }
                }
                normalize(peaks);
                // Without a hint, the duration comes from the frames actually read: 96000 frames
                // at 48000 Hz is 2000 ms.
                long durationMs = hintedDurationMs > 0L
                        ? hintedDurationMs
                        : Math.max(1L, Math.round((sampleIndex * 1000.0) / sampleRate));
                return new WaveformData(peaks, durationMs);
            }
        } catch (UnsupportedAudioFileException | IOException exception) {
            throw new IllegalStateException("Waveform-Vorschau konnte nicht gelesen werden", exception);
        }
    }

    /**
     * Scales so the loudest bucket becomes 1.0: with a maximum of 0.5, a bucket at 0.25 becomes
     * 0.5. When the maximum is at most 0.0001, the peaks are left unscaled so near-silence is not
     * blown up.
     */
    private static void normalize(float[] peaks) {
        float max = 0f;
        for (float peak : peaks) max = Math.max(max, peak);
        if (max <= 0.0001f) return;
        for (int i = 0; i < peaks.length; i++) {
            peaks[i] = Math.min(1f, peaks[i] / max);
        }
    }

    private record CacheEntry(long lastModified, CompletableFuture<WaveformData> future) {}

    /**
     * peaks has 320 entries, each in 0–1; durationMs is the hinted duration or the one measured
     * from decoded frames.
     */
    public record WaveformData(float[] peaks, long durationMs) {}
}
