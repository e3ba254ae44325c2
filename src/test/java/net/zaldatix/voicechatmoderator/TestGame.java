/*
 * Holds the single client Host of the test run plus helpers the tests share: running console
 * commands with captured output, polling conditions while the client advances, and writing or
 * reading 48 kHz mono 16-bit WAV files. host() is lazy and synchronized. The first caller wipes
 * the game dir and boots the client, and every later call reuses it. run and waitUntil both go
 * through host(), so either can be the first call.
 */
package net.zaldatix.voicechatmoderator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.loader.api.FabricLoader;
import standin.Host;

/** The one stand-in game client of the test run, and small helpers around it. */
public final class TestGame {
    /**
     * Null until the first call to host(), and never reset after that.
     */
    private static Host host;

    private TestGame() {
    }

    /** Boots once per test run, on an empty game dir. */
    public static synchronized Host host() {
        if (host == null) {
            try (var files = Files.walk(FabricLoader.getInstance().getGameDir())) {
                // Reverse order deletes children before their parents, since File.delete fails on
                // a non-empty directory; failed deletes are ignored.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) {
                // No game dir yet.
            }
            host = new Host();
        }
        return host;
    }

    public static Path dir(String name) throws IOException {
        return Files.createDirectories(FabricLoader.getInstance().getGameDir().resolve("test-data").resolve(name));
    }

    /** Runs the commands and returns what the game printed meanwhile. */
    public static List<String> run(String... commands) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // While the commands run, stdout goes to a buffer; autoflush is on, so every print reaches
        // the buffer at once.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            for (String command : commands) host().execute(command);
        } finally {
            // Restored in finally, so a failing command does not leave System.out redirected.
            System.setOut(original);
        }
        String out = captured.toString(StandardCharsets.UTF_8);
        // Echoes the captured text to the real stdout, so the test log still shows it.
        original.print(out);
        return out.lines().toList();
    }

    /** A 48 kHz mono 16-bit WAV of a 440 Hz tone. */
    public static Path toneWav(String name, double seconds) throws IOException {
        return toneWav(name, seconds, 12_000);
    }

    public static Path toneWav(String name, double seconds, int amplitude) throws IOException {
        // The sample count is 48000 × seconds, truncated: 0.8 s gives 38400 samples.
        short[] samples = new short[(int) (48_000 * seconds)];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 48_000.0));
        return writeWav(dir("voices").resolve(name + ".wav"), samples);
    }

    public static Path writeWav(Path path, short[] samples) throws IOException {
        // Two bytes per sample in little-endian order, matching the signed 16-bit little-endian
        // AudioFormat below.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) bytes.putShort(s);
        AudioFormat format = new AudioFormat(48_000, 16, 1, true, false);
        // The length is given in frames; in mono 16-bit each sample is one frame.
        try (AudioInputStream in = new AudioInputStream(new java.io.ByteArrayInputStream(bytes.array()), format, samples.length)) {
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, path.toFile());
        }
        return path;
    }

    /** Spoken English text as a 48 kHz mono 16-bit WAV (espeak-ng and ffmpeg). */
    public static Path speechWav(String name, String text) throws IOException, InterruptedException {
        Path raw = dir("voices").resolve(name + "-raw.wav");
        Path wav = dir("voices").resolve(name + ".wav");
        // -s 120 sets espeak-ng to 120 words per minute; ffmpeg then converts its output to 48 kHz
        // mono PCM, and -y overwrites any earlier file.
        exec("espeak-ng", "-s", "120", "-w", raw.toString(), text);
        exec("ffmpeg", "-y", "-loglevel", "error", "-i", raw.toString(), "-ar", "48000", "-ac", "1", "-c:a", "pcm_s16le", wav.toString());
        return wav;
    }

    private static void exec(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed");
    }

    public static short[] readSamples(Path wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav.toFile())) {
            byte[] bytes = in.readAllBytes();
            // Assumes 16-bit little-endian data like writeWav produces; an odd trailing byte is
            // dropped.
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        }
    }

    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Checks the condition, then advances the client by 100 ms, so ticks can change state
        // between checks.
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            host().runFor(100);
        }
        // One last check after the deadline, so a condition that became true during the final step
        // still passes.
        return condition.getAsBoolean();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again instead of throwing, so callers can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            // getDeclaredField looks only at the target's own class, not its superclasses;
            // reflection failures are rethrown unchecked.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
