/*
 * Turns mono 16-bit PCM into text by running an external whisper.cpp process once per segment.
 * Each accepted call averages the samples down to 16 kHz, writes them to a temporary WAV file,
 * runs the binary on one shared daemon worker thread and returns its stdout joined into one line.
 * A shared counter limits accepted jobs to three, and extra segments complete at once with an
 * empty result. Output that matches known filler phrases, consists only of bracketed annotations,
 * or is three characters or fewer is turned into an empty result. The preview and final calls
 * inherited from the interface both route to transcribe.
 */
package net.zaldatix.voicechatmoderator.client.stt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects the mod directly to a local whisper.cpp binary.
 */
public class LocalWhisperBackend implements SttBackend {

    private static final Logger LOG = LoggerFactory.getLogger("VCM/STT-Local");

    /** Maximum number of in-flight whisper jobs (executing + queued). */
    private static final int MAX_PENDING = 3;

    /** Per-invocation process timeout in seconds. */
    private static final int PROCESS_TIMEOUT_SECONDS = 30;

    /**
     * Every segment is written to the WAV header and passed to whisper at this rate, whatever rate
     * the caller supplied.
     */
    private static final int WHISPER_SAMPLE_RATE = 16_000;

    /**
     * With one thread, jobs run strictly one after another, and queued jobs wait here while still
     * counted in pendingCount; the daemon flag keeps the worker from holding the JVM open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VCM-WhisperLocal");
        t.setDaemon(true);
        return t;
    });

    private final String executablePath;
    private final String modelPath;

    /** Number of jobs currently in-flight (executing or queued). */
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    public LocalWhisperBackend(String executablePath, String modelPath) {
        this.executablePath = executablePath;
        this.modelPath      = modelPath;
    }

    @Override
    public String name() {
        return "DIRECT \u00b7 Lokal eingebettet";
    }

    @Override
    public boolean isAvailable() {
        // The checks run in order and stop at the first failure, so only that one reason is
        // logged.
        if (executablePath.isBlank()) {
            LOG.warn("whisperCppPath is empty");
            return false;
        }
        if (modelPath.isBlank()) {
            LOG.warn("whisperModelPath is empty");
            return false;
        }
        // canExecute returns false both for a missing file and for one without execute permission,
        // so this single check covers both cases.
        if (!new File(executablePath).canExecute()) {
            LOG.warn("whisper executable not found or not executable: {}", executablePath);
            return false;
        }
        if (!new File(modelPath).isFile()) {
            LOG.warn("whisper model not found: {}", modelPath);
            return false;
        }
        return true;
    }

    @Override
    public CompletableFuture<HandshakeResult> handshake() {
        // The measured latency covers only the file checks; no process is started, so a successful
        // handshake does not show that the binary can load the model.
        long startMs = System.currentTimeMillis();
        if (!isAvailable()) {
            return CompletableFuture.completedFuture(HandshakeResult.error("whisper.cpp oder Modell fehlt"));
        }
        return CompletableFuture.completedFuture(HandshakeResult.ok("Lokales whisper.cpp ist bereit", System.currentTimeMillis() - startMs));
    }

    /** Returns the current number of in-flight jobs (executing + queued). */
    public int getPendingCount() { return pendingCount.get(); }

    /** True when at least one more job can be accepted without dropping. */
    public boolean canAcceptWork() { return pendingCount.get() < MAX_PENDING; }

    /** Initial prompts per language to steer Whisper vocabulary and punctuation */
    private static final Map<String, String> INITIAL_PROMPTS = Map.of(
        "de", "Gespr\u00e4ch zwischen Spielern in einem Minecraft Voicechat.",
        "en", "Conversation between players in a Minecraft voice chat.",
        "fr", "Conversation entre joueurs dans un chat vocal Minecraft.",
        "es", "Conversaci\u00f3n entre jugadores en un chat de voz de Minecraft."
    );

    @Override
    public CompletableFuture<SttResult> transcribe(short[] pcm, int sampleRate, String language) {
        // A dropped segment completes normally with EMPTY rather than failing, so callers see it
        // the same way as silence.
        if (pendingCount.get() >= MAX_PENDING) {
            LOG.debug("Dropping segment \u2013 {} jobs already pending", pendingCount.get());
            return CompletableFuture.completedFuture(SttResult.EMPTY);
        }
        // The count rises on the caller's thread before queuing, so jobs still waiting for the
        // worker count against MAX_PENDING; the finally block on the worker lowers it again.
        pendingCount.incrementAndGet();

        return CompletableFuture.supplyAsync(() -> {
            Path tempWav = null;
            String logTag = "whisper";
            try {
                // Only a different rate is downsampled, for example 48000 Hz by averaging every 3
                // samples; a 16000 Hz input array is written as is.
                short[] resampled = (sampleRate == WHISPER_SAMPLE_RATE)
                        ? pcm
                        : downsample(pcm, sampleRate, WHISPER_SAMPLE_RATE);

                // The file is removed in the finally block, including after timeouts and failures.
                tempWav = Files.createTempFile("vcm_stt_", ".wav");
                writeWav(tempWav, resampled, WHISPER_SAMPLE_RATE);

                // An initial prompt tells Whisper what kind of conversation is expected.
                String prompt = INITIAL_PROMPTS.getOrDefault(language, INITIAL_PROMPTS.getOrDefault("en", "Voice chat conversation."));

                // language goes to -l unchanged, while the prompt falls back to the English one
                // for any code other than the four in INITIAL_PROMPTS.
                List<String> cmd = new ArrayList<>(List.of(
                        executablePath,
                        "-m", modelPath,
                        "-f", tempWav.toAbsolutePath().toString(),
                        "-l", language,
                        "--no-timestamps",
                        "--beam-size", "5",
                        "--entropy-thold", "2.4",
                        "--no-speech-thold", "0.6",
                        "--initial-prompt", prompt
                ));


                // Compute audio duration for logging
                float audioSeconds = resampled.length / (float) WHISPER_SAMPLE_RATE;
                // For example, 48000 resampled samples give "3.0s"; until this point, exception
                // logs use the tag "whisper".
                logTag = String.format("%.1fs", audioSeconds);

                long startMs = System.currentTimeMillis();
                ProcessBuilder pb = new ProcessBuilder(cmd);
                // stderr stays on its own pipe so that diagnostic text never ends up in the
                // transcript.
                pb.redirectErrorStream(false);
                Process proc = pb.start();

                String output;
                String stderrOut;
                boolean finished;
                // Stdout and stderr are drained on other threads, so neither pipe can fill up and
                // stall the process, and the time limit holds while the process keeps them open.
                try (InputStream stdout = proc.getInputStream(); InputStream stderr = proc.getErrorStream()) {
                    // Drain stderr in a background thread (prevents pipe blocking, captures errors)
                    CompletableFuture<String> stderrFuture = CompletableFuture.supplyAsync(() -> {
                        // Both readers run on the common pool, not on the worker thread, because
                        // no executor is passed; a read error here yields an empty string.
                        try (BufferedReader r = new BufferedReader(new InputStreamReader(stderr))) {
                            StringBuilder sb = new StringBuilder();
                            String l;
                            while ((l = r.readLine()) != null) sb.append(l).append('\n');
                            return sb.toString().trim();
                        } catch (IOException e) { return ""; }
                    });

                    // Read stdout
                    CompletableFuture<String> stdoutFuture = CompletableFuture.supplyAsync(() -> {
                        // Lines are trimmed, blank ones skipped and the rest joined by single
                        // spaces, so " Hallo", "" and "Welt " become "Hallo Welt".
                        StringBuilder stdoutBuf = new StringBuilder();
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(stdout))) {
                            String line;
                            while ((line = br.readLine()) != null) {
                                String trimmed = line.trim();
                                if (!trimmed.isEmpty()) {
                                    if (!stdoutBuf.isEmpty()) stdoutBuf.append(' ');
                                    stdoutBuf.append(trimmed);
                                }
                            }
                        } catch (IOException e) { throw new UncheckedIOException(e); }
                        return stdoutBuf.toString().trim();
                    });

                    // The 30 s limit counts from the start. A stalled process is killed before
                    // its streams are closed, which ends both readers.
                    finished = proc.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    // After a timeout the readers are not awaited and both strings stay empty;
                    // leaving the try block closes the streams.
                    if (!finished) proc.destroyForcibly();
                    // Waits at most 5 s for each reader; a TimeoutException lands in the catch
                    // block like any other failure.
                    output = finished ? stdoutFuture.get(5, TimeUnit.SECONDS) : "";
                    // This is reached only after the process has exited, so the readers have hit
                    // end of stream and their results are complete.
                    stderrOut = finished ? stderrFuture.get(5, TimeUnit.SECONDS) : "";
                }

                long elapsedMs = System.currentTimeMillis() - startMs;

                // A timeout fails the returned future instead of producing EMPTY, so callers can
                // tell it apart from silence.
                if (!finished) {
                    proc.destroyForcibly();
                    LOG.info("whisper {} audio \u2192 TIMEOUT after {}s", logTag, PROCESS_TIMEOUT_SECONDS);
                    throw new CompletionException(
                            new RuntimeException("whisper.cpp Timeout nach " + PROCESS_TIMEOUT_SECONDS + "s"));
                }

                // exitValue is read only here, after waitFor has returned true, because it throws
                // while the process is still running.
                int exit = proc.exitValue();

                if (exit != 0) {
                    // stderr is cut to its first 200 characters with an ellipsis added, and
                    // newlines become spaces so that the log entry and the exception message stay
                    // on one line.
                    String errSnippet = stderrOut.length() > 200 ? stderrOut.substring(0, 200).replace('\n', ' ') + "\u2026" : stderrOut.replace('\n', ' ');
                    LOG.info("whisper {} audio \u2192 FAILED exit={} {}ms err={}", logTag, exit, elapsedMs, errSnippet);
                    throw new CompletionException(
                            new RuntimeException("whisper.cpp exit=" + exit
                                    + (errSnippet.isBlank() ? "" : " \u2013 " + errSnippet)));
                }

                // A filtered result becomes EMPTY, while genuinely empty output still returns an
                // SttResult with empty text and the segment's duration.
                if (!output.isEmpty() && isHallucination(output)) {
                    LOG.info("whisper {} audio \u2192 {}ms HALLUCINATION '{}'", logTag, elapsedMs, output);
                    return SttResult.EMPTY;
                }
                if (!output.isEmpty()) {
                    LOG.info("whisper {} audio \u2192 {}ms OK text='{}'", logTag, elapsedMs, output);
                } else {
                    LOG.info("whisper {} audio \u2192 {}ms NO_SPEECH", logTag, elapsedMs);
                }
                // whisper.cpp CLI doesn't output confidence in stdout; always emit 1.0
                long durationMs = (long) pcm.length * 1000 / sampleRate;
                // Duration comes from the original samples and rate, for example 96000 samples at
                // 48000 Hz give 2000 ms; confidence is fixed at 1.0 because the CLI prints none.
                return new SttResult(output, 1.0f, durationMs);

            } catch (Exception e) {
                LOG.info("whisper {} \u2192 EXCEPTION {}: {}", logTag, e.getClass().getSimpleName(), e.getMessage());
                // An existing CompletionException is rethrown as is so that the timeout and
                // exit-code failures are not wrapped a second time.
                throw (e instanceof CompletionException ce) ? ce : new CompletionException(e);
            } finally {
                // Running in finally frees the slot for every job that reaches the worker, whether
                // it returns, times out or throws.
                pendingCount.decrementAndGet();
                if (tempWav != null) {
                    try { Files.deleteIfExists(tempWav); } catch (IOException ignored) {}
                }
            }
        }, executor);
    }

    // ── Hallucination filter ────────────────────────────────────────────────────

    /**
     * Known whisper.cpp hallucination patterns (case-insensitive exact matches).
     */
    private static final Set<String> HALLUCINATION_EXACT = Set.of(
        // Music / sound effect annotations
        "[musik]", "[music]", "[applause]", "[laughter]",
        "* musik *", "* music *", "[musik] [musik]", "[musik] [musik] [musik]",
        "[music] [music]", "[music] [music] [music]",
        // German phrases
        "bis zum nächsten mal!", "bis zum nächsten mal.", "bis zum nächsten mal",
        "untertitelung des zdf", "untertitel von jana muster",
        "untertitel im auftrag des zdf für funk, 2017",
        "untertitel der amara.org-community", "copyright wzb 2020", "copyright wzb 2021",
        "tschüss!", "tschüss.", "tschüss",
        "vielen dank.", "vielen dank!", "vielen dank",
        "vielen dank fürs zuschauen!", "vielen dank fürs zuschauen.",
        "danke fürs zuschauen!", "danke fürs zuschauen.",
        // English and mixed phrases
        "thank you.", "thank you!", "thank you", "thank you for watching!",
        "thank you for watching.", "thanks for watching!", "thanks for watching.",
        "das war's!", "das war's.", "das war's", "das war's mit dem",
        "das war's für heute.",
        "bye!", "bye.", "bye", "goodbye.", "goodbye!", "goodbye",
        "...", "\u2026", "you", "the end", "i'm sorry"
    );

    /**
     * Matches output consisting only of bracketed, parenthesized or asterisk-wrapped
     * annotations (e.g. "[musik]", "(music)", "* music *").
     */
    private static final Pattern BRACKET_PATTERN =
            Pattern.compile("^([\\[\\(\\*].+?[\\]\\)\\*]\\s*)+$");

    /**
     * The checks run from cheapest to broadest: exact set, then annotation pattern, then length.
     * For example, "(Musik)" fails the set but matches the pattern, and "Ja." is caught by the
     * three-character rule.
     */
    private static boolean isHallucination(String text) {
        // Locale.ROOT makes lowercasing independent of the user's default locale, so set lookups
        // behave the same on every machine.
        String lower = text.toLowerCase(Locale.ROOT).trim();

        // Exact match against known hallucination set
        if (HALLUCINATION_EXACT.contains(lower)) return true;

        // Pure bracket/parenthesis annotations like "[musik]" or "(music)"
        if (BRACKET_PATTERN.matcher(lower).matches()) return true;

        // Very short outputs (three characters or fewer)
        if (lower.length() <= 3) return true;

        return false;
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts a job in progress, so its waitFor throws InterruptedException,
        // which reaches the caller through the future as a CompletionException.
        executor.shutdownNow();
    }

    // ── Audio helpers ───────────────────────────────────────────────────────────

    static short[] downsample(short[] input, int fromRate, int toRate) {
        // The ratio is integer division, so only whole-number reductions happen; for example,
        // 48000 to 16000 gives 3.
        int ratio = fromRate / toRate;
        // When the source rate is not at least twice the target, the same array is returned
        // unchanged.
        if (ratio <= 1) return input;
        // Trailing samples that do not fill a whole block are dropped; for example, 10 samples
        // with ratio 3 yield 3 outputs.
        int outLen = input.length / ratio;
        short[] out = new short[outLen];
        for (int i = 0; i < outLen; i++) {
            int sum = 0;
            int base = i * ratio;
            for (int j = 0; j < ratio; j++) sum += input[base + j];
            // The average is truncated toward zero; for example, samples 1, 2 and 2 sum to 5 and
            // give 1.
            out[i] = (short) (sum / ratio);
        }
        return out;
    }

    static void writeWav(Path path, short[] pcm, int sampleRate) throws IOException {
        // Each 16-bit sample takes two bytes.
        int dataLen = pcm.length * 2;
        // The canonical PCM WAV header is 44 bytes, and WAV stores multi-byte fields
        // little-endian.
        ByteBuffer buf = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes());
        // The RIFF size counts everything after the first 8 bytes, which is 44 + dataLen - 8.
        buf.putInt(36 + dataLen);
        buf.put("WAVE".getBytes());
        buf.put("fmt ".getBytes());
        // The fmt chunk is 16 bytes long, followed by format 1 (uncompressed PCM) and 1 channel.
        buf.putInt(16);
        buf.putShort((short) 1);
        buf.putShort((short) 1);
        buf.putInt(sampleRate);
        // Byte rate is rate × 2 bytes, which is 32000 at 16 kHz; the block align of 2 and the 16
        // bits per sample match mono 16-bit audio.
        buf.putInt(sampleRate * 2);
        buf.putShort((short) 2);
        buf.putShort((short) 16);
        buf.put("data".getBytes());
        buf.putInt(dataLen);
        for (short s : pcm) buf.putShort(s);
        // The file is overwritten in one write with the header followed by the samples.
        Files.write(path, buf.array());
    }
}
