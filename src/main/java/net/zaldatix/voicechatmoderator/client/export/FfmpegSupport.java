package net.zaldatix.voicechatmoderator.client.export;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.zaldatix.voicechatmoderator.client.recording.RecordingManager;

/**
 * Runs the ffmpeg program from the PATH. A missing program or a non-zero exit becomes an
 * IOException carrying the end of ffmpeg's error output.
 */
public final class FfmpegSupport {
    private static final int ERROR_TAIL_CHARS = 400;

    private FfmpegSupport() {
    }

    /**
     * Decodes any audio file to a 48 kHz mono 16-bit WAV under base/_preview, because Java Sound
     * cannot read MP3. The copy is reused while it is newer than its source.
     */
    public static Path ensurePreviewWav(Path input) throws IOException {
        Path source = input.toAbsolutePath().normalize();
        Path previewDir = RecordingManager.get().getBaseDir().resolve("_preview");
        Files.createDirectories(previewDir);
        Path preview = previewDir.resolve(Integer.toHexString(source.hashCode()) + "-" + source.getFileName() + ".wav");
        if (Files.isRegularFile(preview)
                && Files.getLastModifiedTime(preview).compareTo(Files.getLastModifiedTime(source)) > 0) {
            return preview;
        }
        run(List.of("-i", source.toString(), "-ac", "1", "-ar", "48000", "-c:a", "pcm_s16le", preview.toString()));
        return preview;
    }

    /** Joins the inputs in order into one MP3. */
    public static void concatToMp3(List<Path> inputs, Path mp3) throws IOException {
        if (inputs.isEmpty()) throw new IOException("Keine Eingabedateien");
        List<String> args = new ArrayList<>();
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < inputs.size(); i++) {
            args.add("-i");
            args.add(inputs.get(i).toString());
            filter.append('[').append(i).append(":a]");
        }
        filter.append("concat=n=").append(inputs.size()).append(":v=0:a=1[out]");
        args.addAll(List.of("-filter_complex", filter.toString(), "-map", "[out]"));
        args.addAll(mp3Output(mp3));
        run(args);
    }

    /** Writes the span fromMs..toMs of the input as MP3. */
    public static void extractSegmentToMp3(Path input, Path mp3, long fromMs, long toMs) throws IOException {
        List<String> args = new ArrayList<>(List.of("-i", input.toString(),
                "-ss", seconds(fromMs), "-to", seconds(toMs)));
        args.addAll(mp3Output(mp3));
        run(args);
    }

    private static List<String> mp3Output(Path mp3) {
        return List.of("-ac", "1", "-ar", "48000", "-c:a", "libmp3lame", "-b:a", "128k", mp3.toString());
    }

    private static String seconds(long millis) {
        return String.format(Locale.ROOT, "%.3f", millis / 1000.0);
    }

    private static void run(List<String> args) throws IOException {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-nostdin", "-loglevel", "error", "-y"));
        command.addAll(args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            int exit = process.waitFor();
            if (exit != 0) {
                String tail = output.length() > ERROR_TAIL_CHARS ? output.substring(output.length() - ERROR_TAIL_CHARS) : output;
                throw new IOException("ffmpeg exit=" + exit + (tail.isEmpty() ? "" : ": " + tail));
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("ffmpeg unterbrochen", e);
        }
    }
}
