/*
 * Copies recording files to a destination folder, either all of them or only those whose name
 * carries an hour in a range, and builds MP3 exports from recording metadata. A combined export
 * sorts the recordings by start time, tries FFmpeg first, and falls back to decoding every file to
 * 48 kHz mono PCM and encoding it in process when FFmpeg throws or leaves no data. A segment
 * export cuts one recording between two millisecond offsets through FFmpeg only. Both MP3 exports
 * derive a default file name from the player and times and write any matching transcript text to a
 * .txt file beside the MP3.
 */
package net.zaldatix.voicechatmoderator.client.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.zaldatix.voicechatmoderator.client.recording.RecordingMetadataRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports recorded audio files, either as plain copies or combined into MP3
 * with optional companion transcripts.
 */
public class ExportService {

    private static final Logger LOG = LoggerFactory.getLogger("VCM/Export");
    private static final int SAMPLE_RATE = 48_000;
    /**
     * Signed 16-bit little-endian mono at 48 kHz, so each frame is two bytes; the fallback path
     * decodes into this layout and the sample loop below depends on it.
     */
    private static final AudioFormat PCM_FORMAT = new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, SAMPLE_RATE, 16, 1, 2, SAMPLE_RATE, false);
    /**
     * Minute resolution, with hyphens rather than colons, which some file systems reject in names.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm");

    public static void export(Path sourceDir, Path destDir) {
        try {
            Files.createDirectories(destDir);
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(sourceDir)) {
                for (Path file : ds) {
                    // Subdirectories are skipped, so the copy is flat and not recursive.
                    if (Files.isRegularFile(file)) {
                        Files.copy(file, destDir.resolve(file.getFileName()),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            LOG.info("Exported {} → {}", sourceDir, destDir);
        } catch (IOException e) {
            LOG.error("Export failed", e);
        }
    }

    /**
     * Exports only recordings from a specific hour range.
     *
     * @param sourceDir source directory
     * @param destDir   destination directory
     * @param fromHour  minimum hour (inclusive)
     * @param toHour    maximum hour (inclusive)
     */
    public static void exportHourRange(Path sourceDir, Path destDir, int fromHour, int toHour) {
        try {
            Files.createDirectories(destDir);
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(sourceDir)) {
                for (Path file : ds) {
                    String name = file.getFileName().toString();
                    // Names without a parsable hour give -1, which falls outside any range that
                    // starts at zero or above.
                    int hour = extractHour(name);
                    if (hour >= fromHour && hour <= toHour) {
                        Files.copy(file, destDir.resolve(name),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            LOG.info("Exported hours {}-{} from {} → {}", fromHour, toHour, sourceDir, destDir);
        } catch (IOException e) {
            LOG.error("Hour-range export failed", e);
        }
    }

    private static int extractHour(String filename) {
        // Hour is the number between the last '-' and the last '.'
        try {
            int dash = filename.lastIndexOf('-');
            int dot = filename.lastIndexOf('.');
            // Requires a dash followed later by a dot; for example "rec-14.ogg" yields 14, while
            // "rec.ogg" or "rec-x.ogg" yields -1.
            if (dash < 0 || dot <= dash) return -1;
            return Integer.parseInt(filename.substring(dash + 1, dot));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static Path exportRecordingsAsMp3(List<RecordingMetadataRepository.RecordingInfo> recordings,
                                             Path outputMp3,
                                             String playerDisplayName) throws IOException {
        if (recordings == null || recordings.isEmpty()) {
            throw new IOException("Keine Aufnahmen ausgewählt");
        }

        List<RecordingMetadataRepository.RecordingInfo> ordered = new ArrayList<>(recordings);
        // Sorting a copy leaves the caller's list untouched and fixes the order used for the file
        // name, the audio and the transcript.
        ordered.sort(Comparator.comparing(RecordingMetadataRepository.RecordingInfo::startAt));

        // Returns an absolute, normalized path, so getParent is non-null for directory creation.
        Path mp3Path = normalizeOutputPath(outputMp3, suggestCombinedExportFileName(ordered, playerDisplayName));
        Files.createDirectories(mp3Path.getParent());

        IOException ffmpegFailure = null;
        try {
            List<Path> inputAudioFiles = ordered.stream()
                    .map(RecordingMetadataRepository.RecordingInfo::audioPath)
                    .collect(Collectors.toList());
            FfmpegSupport.concatToMp3(inputAudioFiles, mp3Path);
        } catch (IOException e) {
            // The FFmpeg error is kept so that it can be chained as the cause if the fallback
            // finds no audio either.
            ffmpegFailure = e;
            LOG.warn("FFmpeg export failed, falling back to legacy encoder", e);
        }

        // The fallback runs when FFmpeg threw, whatever it left at the path, or when it returned
        // but left a missing or empty file.
        if (ffmpegFailure != null || !Files.isRegularFile(mp3Path) || Files.size(mp3Path) == 0) {
            // Every recording is decoded fully into memory before encoding, so memory use grows
            // with the total length of the selection.
            ByteArrayOutputStream pcmOut = new ByteArrayOutputStream();
            for (RecordingMetadataRepository.RecordingInfo info : ordered) {
                appendRecordingAudio(info.audioPath(), pcmOut);
            }

            byte[] pcmBytes = pcmOut.toByteArray();
            if (pcmBytes.length == 0) {
                // The FFmpeg error is attached only when FFmpeg actually threw; an empty FFmpeg
                // result with no decodable audio reports just the fallback message.
                if (ffmpegFailure != null) {
                    throw new IOException("Ausgewählte Aufnahmen enthalten keine lesbaren Audiodaten", ffmpegFailure);
                }
                throw new IOException("Ausgewählte Aufnahmen enthalten keine lesbaren Audiodaten");
            }

            // An odd trailing byte is dropped by the integer division and by the loop bound.
            short[] samples = new short[pcmBytes.length / 2];
            for (int i = 0, s = 0; i + 1 < pcmBytes.length; i += 2, s++) {
                // Little-endian assembly: low byte first, high byte second, so bytes 0x34 then
                // 0x12 become the sample 0x1234.
                samples[s] = (short) ((pcmBytes[i + 1] & 0xFF) << 8 | (pcmBytes[i] & 0xFF));
            }

            byte[] mp3Bytes = encodeMp3(samples);
            Files.write(mp3Path, mp3Bytes, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        }

        // Transcripts are appended in start order whichever encoder produced the audio.
        StringBuilder transcriptOut = new StringBuilder();
        for (RecordingMetadataRepository.RecordingInfo info : ordered) {
            appendTranscript(info, transcriptOut);
        }

        // The .txt file is written only when at least one recording had a readable transcript.
        if (!transcriptOut.isEmpty()) {
            Path transcriptPath = siblingWithExtension(mp3Path, ".txt");
            Files.writeString(
                    transcriptPath,
                    transcriptOut.toString(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        }

        LOG.info("Exported {} recordings as MP3 → {}", ordered.size(), mp3Path);
        return mp3Path;
    }

    public static Path exportRecordingSegmentAsMp3(RecordingMetadataRepository.RecordingInfo recording,
                                                   Path outputMp3,
                                                   String playerDisplayName,
                                                   long startMs,
                                                   long endMs) throws IOException {
        if (recording == null) {
            throw new IOException("Keine Aufnahme ausgewählt");
        }

        // Orders and clamps the bounds: startMs 5000 and endMs 2000 give 2000 to 5000; -3000 and
        // -1000 both clamp to 0, giving an empty range.
        long fromMs = Math.max(0L, Math.min(startMs, endMs));
        long toMs = Math.max(fromMs, Math.max(startMs, endMs));
        // Equal bounds after clamping, including two negative inputs, are rejected before any file
        // is touched.
        if (toMs <= fromMs) {
            throw new IOException("Ungültiger Exportbereich");
        }

        Path mp3Path = normalizeOutputPath(
                outputMp3,
                suggestSegmentExportFileName(recording, playerDisplayName, fromMs, toMs)
        );
        Files.createDirectories(mp3Path.getParent());

        try {
            FfmpegSupport.extractSegmentToMp3(recording.audioPath(), mp3Path, fromMs, toMs);
        } catch (IOException e) {
            // Unlike the combined export, there is no in-process fallback here; an FFmpeg failure
            // ends the export.
            throw new IOException("Segment-Export fehlgeschlagen", e);
        }

        // Keeps only transcript lines whose timestamp falls inside the range.
        String transcript = segmentTranscript(recording, fromMs, toMs);
        if (!transcript.isBlank()) {
            Files.writeString(
                    siblingWithExtension(mp3Path, ".txt"),
                    transcript,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        }

        return mp3Path;
    }

    public static String suggestCombinedExportFileName(List<RecordingMetadataRepository.RecordingInfo> recordings,
                                                       String playerDisplayName) {
        if (recordings == null || recordings.isEmpty()) {
            // With no recordings there are no times, so the name is just the sanitized player, or
            // "unknown", plus ".mp3".
            return sanitizeFileName(playerDisplayName == null || playerDisplayName.isBlank()
                    ? "unknown"
                    : playerDisplayName) + ".mp3";
        }

        List<RecordingMetadataRepository.RecordingInfo> ordered = new ArrayList<>(recordings);
        ordered.sort(Comparator.comparing(RecordingMetadataRepository.RecordingInfo::startAt));
        String safePlayer = sanitizeFileName(playerDisplayName == null || playerDisplayName.isBlank()
                ? "unknown"
                : playerDisplayName);
        RecordingMetadataRepository.RecordingInfo first = ordered.getFirst();
        RecordingMetadataRepository.RecordingInfo last = ordered.getLast();
        // The range runs from the first recording's start to the end of the recording that starts
        // last; for example "a b!" as the player gives a name starting with "a_b__".
        return safePlayer + "_"
                + FILE_TIME.format(first.startAt()) + "_bis_"
                + FILE_TIME.format(last.endAt()) + ".mp3";
    }

    public static String suggestSegmentExportFileName(RecordingMetadataRepository.RecordingInfo recording,
                                                      String playerDisplayName,
                                                      long startMs,
                                                      long endMs) {
        String safePlayer = sanitizeFileName(playerDisplayName == null || playerDisplayName.isBlank()
                ? "unknown"
                : playerDisplayName);
        // Applies the same ordering and clamping as the segment export, so the suggested clock
        // range matches what is cut.
        long fromMs = Math.max(0L, Math.min(startMs, endMs));
        long toMs = Math.max(fromMs, Math.max(startMs, endMs));
        return safePlayer + "_" + FILE_TIME.format(recording.startAt()) + "_segment_"
                + formatClock(fromMs) + "-" + formatClock(toMs) + ".mp3";
    }

    private static void appendRecordingAudio(Path audioPath, ByteArrayOutputStream out) throws IOException {
        try (AudioInputStream source = AudioSystem.getAudioInputStream(audioPath.toFile())) {
            AudioFormat input = source.getFormat();
            // If no conversion to the target format is offered, the source bytes are copied in
            // their own encoding.
            AudioInputStream pcmStream = AudioSystem.isConversionSupported(PCM_FORMAT, input)
                    ? AudioSystem.getAudioInputStream(PCM_FORMAT, source)
                    : source;

            try (AudioInputStream in = pcmStream) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    // A read of zero bytes is not the end of the stream; only -1 ends the loop.
                    if (read > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (UnsupportedAudioFileException e) {
            // Wrapped as IOException so callers handle one checked exception type.
            throw new IOException("Nicht unterstütztes Audioformat: " + audioPath.getFileName(), e);
        }
    }

    private static void appendTranscript(RecordingMetadataRepository.RecordingInfo info, StringBuilder out) {
        Path transcriptPath = info.transcriptPath();
        if (transcriptPath == null || !Files.isRegularFile(transcriptPath)) {
            return;
        }
        try {
            // Each transcript is preceded by a "# server | start - end" header line so the source
            // of the text stays visible in the combined file.
            out.append("# ").append(info.serverKey()).append(" | ").append(info.startAt()).append(" - ").append(info.endAt())
                    .append(System.lineSeparator());
            // Read errors are swallowed, so one unreadable transcript does not fail an export
            // whose audio already succeeded.
            out.append(Files.readString(transcriptPath)).append(System.lineSeparator());
        } catch (IOException ignored) {
        }
    }

    /**
     * Loads the lame4j encoder class by name through reflection and builds it with the sample
     * rate, one channel and two further fixed settings; any failure, including the class being
     * absent at runtime, becomes an IOException.
     */
    private static byte[] encodeMp3(short[] samples) throws IOException {
        try {
            Class<?> encoderClass = Class.forName("de.maxhenkel.lame4j.LameEncoder");
            Constructor<?> ctor = encoderClass.getConstructor(int.class, int.class, int.class, int.class);
            Object encoder = ctor.newInstance(SAMPLE_RATE, 1, 128, 5);
            Method encodeMethod = encoderClass.getMethod("encode", short[].class);
            Method closeMethod = encoderClass.getMethod("close");

            byte[] mp3 = (byte[]) encodeMethod.invoke(encoder, (Object) samples);
            closeMethod.invoke(encoder);
            return mp3;
        } catch (Exception e) {
            throw new IOException("MP3-Encoding fehlgeschlagen", e);
        }
    }

    private static String sanitizeFileName(String text) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore.
        return text.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private static Path normalizeOutputPath(Path requestedPath, String defaultFileName) {
        Path path = requestedPath;
        if (path == null) {
            throw new IllegalArgumentException("Output path must not be null");
        }

        // A path that exists as a directory or ends in a separator is treated as a folder, and the
        // default file name is placed in it.
        if (Files.isDirectory(path) || path.toString().endsWith("\\") || path.toString().endsWith("/")) {
            path = path.resolve(defaultFileName);
        }

        String fileName = path.getFileName() != null ? path.getFileName().toString() : defaultFileName;
        // The check ignores case, so "clip.MP3" is kept, while "out/clip" becomes "out/clip.mp3".
        if (!fileName.toLowerCase().endsWith(".mp3")) {
            path = path.resolveSibling(fileName + ".mp3");
        }

        return path.toAbsolutePath().normalize();
    }

    private static Path siblingWithExtension(Path baseFile, String extension) {
        String fileName = baseFile.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // Only the last extension is replaced: "a.b.mp3" becomes "a.b.txt"; a name whose only dot
        // is the first character, such as ".mp3", becomes ".mp3.txt".
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        return baseFile.resolveSibling(stem + extension);
    }

    private static String formatClock(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        // For example 3723500 ms is 3723 s, formatted as "01-02-03"; hours are not capped at 24.
        return String.format("%02d-%02d-%02d", hours, minutes, seconds);
    }

    private static String segmentTranscript(RecordingMetadataRepository.RecordingInfo info, long fromMs, long toMs) {
        Path transcriptPath = info.transcriptPath();
        if (transcriptPath == null || !Files.isRegularFile(transcriptPath)) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        try {
            for (String line : Files.readAllLines(transcriptPath)) {
                long lineOffset = parseTranscriptOffset(info, line);
                // Lines with no parsable timestamp get offset 0, so they are kept only when the
                // range starts at 0.
                if (lineOffset >= fromMs && lineOffset <= toMs) {
                    out.append(line).append(System.lineSeparator());
                }
            }
        } catch (IOException ignored) {
        }
        return out.toString();
    }

    private static long parseTranscriptOffset(RecordingMetadataRepository.RecordingInfo info, String line) {
        // Expects a "[HH:mm:ss]" prefix; any line shorter than ten characters or not starting with
        // '[' is offset 0.
        if (line == null || line.length() < 10 || line.charAt(0) != '[') {
            return 0L;
        }

        try {
            int end = line.indexOf(']');
            if (end <= 1) {
                return 0L;
            }
            String[] parts = line.substring(1, end).split(":");
            if (parts.length != 3) {
                return 0L;
            }
            long seconds = Integer.parseInt(parts[0]) * 3600L
                    + Integer.parseInt(parts[1]) * 60L
                    + Integer.parseInt(parts[2]);
            // The timestamp is a time of day, so the offset is measured against the recording's
            // start time of day; a line "[14:05:30]" in a recording started at 14:05:00 gives
            // 30000 ms.
            long startSeconds = info.startAt().toLocalTime().toSecondOfDay();
            // Lines stamped before the start clamp to 0 rather than going negative.
            return Math.max(0L, (seconds - startSeconds) * 1000L);
        } catch (Exception ignored) {
            return 0L;
        }
    }
}
