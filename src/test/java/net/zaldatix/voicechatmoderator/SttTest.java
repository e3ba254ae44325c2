/*
 * Exercises speech-to-text through the shared test client: the local whisper process, the two HTTP
 * backend kinds, the config screen's connection test, live previews, the disabled path and the
 * whisper auto-download. One SttServer is started for the whole class and reached through url().
 * Each test first resets the VcmConfig singleton in defaults(), with STT on, English, recording on
 * and a tiny model file. Afterwards leave() quits the server and turns STT off. Settings must be
 * in place before the join or init() that reads them, and every wait polls the client through
 * TestGame.waitUntil.
 */
package net.zaldatix.voicechatmoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.zaldatix.voicechatmoderator.client.audio.SpeakerSession;
import net.zaldatix.voicechatmoderator.client.audio.SpeakerSessionRegistry;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.stt.HttpWhisperBackend;
import net.zaldatix.voicechatmoderator.client.stt.LocalWhisperBackend;
import net.zaldatix.voicechatmoderator.client.stt.SttManager;
import net.zaldatix.voicechatmoderator.client.stt.SttManager.ConnectionState;
import net.zaldatix.voicechatmoderator.client.stt.WhisperDownloadManager;
import standin.Host;
import standin.SttServer;

/** Jobs 9, 10 and 11: transcription, the STT status and connection test, the whisper download. */
class SttTest {
    /**
     * Made absolute so the configured path stays valid whatever working directory the client or a
     * child process runs in.
     */
    private static final Path WHISPER_CLI = Path.of("stubs", "whisper-cli").toAbsolutePath();
    /**
     * Built with port 0, so the OS picks a free port; url() reads that port back through
     * server.port().
     */
    private static SttServer server;
    /**
     * A singleton, so every test reads the connection state of the same manager the client uses.
     */
    private final SttManager stt = SttManager.get();
    private VcmConfig cfg;

    @BeforeAll
    static void startServer() throws Exception {
        // Published as a system property before the server is created, so anything reading it
        // during construction already sees the script path.
        System.setProperty("standin.whisperCli", WHISPER_CLI.toString());
        server = new SttServer(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void defaults() throws Exception {
        // Makes sure the client has booted before the config singleton is fetched and changed.
        TestGame.host();
        cfg = VcmConfig.get();
        cfg.sttEnabled = true;
        cfg.sttLanguage = "en";
        cfg.recordingEnabled = true;
        // Keeps the download manager out of the way, so the two paths set below stay as given; the
        // auto-download test turns it back on itself.
        cfg.autoDownloadWhisper = false;
        cfg.whisperCppPath = WHISPER_CLI.toString();
        // Files.writeString returns the path it wrote, so the model setting points at a small file
        // holding the word "model".
        cfg.whisperModelPath = Files.writeString(TestGame.dir("model").resolve("ggml-any.bin"), "model").toString();
    }

    @AfterEach
    void leave() {
        // Leaves the joined server after every test, then turns STT off so later tests sharing the
        // client start with it disabled.
        TestGame.run("leave");
        cfg.sttEnabled = false;
    }

    @Test
    void directSpeechEndsAsFinalTranscriptAndTranscriptLine() throws Exception {
        cfg.sttMode = VcmConfig.SttMode.DIRECT;
        // speechWav runs espeak-ng and ffmpeg, and throws IOException if either of them exits
        // non-zero.
        Path speech = TestGame.speechWav("direct", "open the door please");
        TestGame.run("join stt.test Alice Bob");
        // Waits for READY before any voice is sent, so a slow backend start fails here rather than
        // showing up later as a missing transcript.
        assertTrue(TestGame.waitUntil(() -> stt.connectionState() == ConnectionState.READY, 5_000));
        TestGame.run("voice Bob " + speech);
        SpeakerSession bob = SpeakerSessionRegistry.get().get(Host.offlineUuid("Bob"));
        // isTranscriptFinal alone would also pass with empty text, so the text must be non-blank
        // too; 30 s leaves room for the local process to finish.
        assertTrue(TestGame.waitUntil(() -> bob.isTranscriptFinal() && !bob.getLastTranscript().isBlank(), 30_000));
        Path txt = RecordingTestFiles.transcriptOf("stt.test", "Bob");
        // The pattern asks for an [HH:MM:SS] stamp, the name in angle brackets and at least one
        // non-space character; (?s) lets the text span lines, and the message shows the file on
        // failure.
        assertTrue(TestGame.waitUntil(() -> RecordingTestFiles.read(txt).matches("(?s)\\[\\d\\d:\\d\\d:\\d\\d] <Bob> \\S.*"), 5_000),
                RecordingTestFiles.read(txt));
    }

    @Test
    void stalledWhisperTimesOutAndFreesItsSlot() throws Exception {
        // The script sleeps for two minutes, so it behaves like a whisper process that never
        // answers.
        Path stalled = Files.writeString(TestGame.dir("stalled").resolve("whisper-cli"), "#!/bin/sh\nexec sleep 120\n");
        assertTrue(stalled.toFile().setExecutable(true));
        LocalWhisperBackend whisper = new LocalWhisperBackend(stalled.toString(), cfg.whisperModelPath);
        // One second of silence at 16 kHz; its content is never read, because the script only
        // sleeps.
        var job = whisper.transcribe(new short[16_000], 16_000, "en");
        // The 40 s bound only needs to exceed the backend's own timeout, which must fire long
        // before the 120 s sleep ends.
        ExecutionException error = assertThrows(ExecutionException.class, () -> job.get(40, TimeUnit.SECONDS));
        assertTrue(error.getCause().getMessage().contains("Timeout"), error.getCause().getMessage());
        // A pending count of zero after the failure shows the timed-out job gave its slot back.
        assertEquals(0, whisper.getPendingCount());
        // Shuts down the backend that was built only for this test.
        whisper.shutdown();
    }

    @Test
    void httpBackendPostsTheSegmentAndReadsTheText() throws Exception {
        // The samples come from a 48 kHz WAV, which matches the sample rate passed to transcribe
        // below.
        short[] speech = TestGame.readSamples(TestGame.speechWav("http", "hello world"));
        // The APP kind gets the server root, while the API kind below gets the full transcriptions
        // path plus a token and a model name.
        HttpWhisperBackend app = new HttpWhisperBackend(HttpWhisperBackend.Kind.APP, url(), "", "");
        assertFalse(app.transcribe(speech, 48_000, "en").get().text().isBlank());
        HttpWhisperBackend api = new HttpWhisperBackend(HttpWhisperBackend.Kind.API, url() + "/v1/audio/transcriptions", "token", "model");
        assertFalse(api.transcribe(speech, 48_000, "en").get().text().isBlank());

        // SimpleFileServer answers only GET and HEAD, so a POST gets a real HTTP 405, which the
        // backend must put at the start of its error message.
        HttpServer files = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 0),
                TestGame.dir("no-stt"), SimpleFileServer.OutputLevel.NONE);
        files.start();
        try {
            HttpWhisperBackend wrong = new HttpWhisperBackend(HttpWhisperBackend.Kind.API,
                    "http://127.0.0.1:" + files.getAddress().getPort() + "/", "", "");
            ExecutionException error = assertThrows(ExecutionException.class, () -> wrong.transcribe(speech, 48_000, "en").get());
            assertTrue(error.getCause().getMessage().startsWith("HTTP 405"), error.getCause().getMessage());
        } finally {
            // stop(0) closes the server at once instead of waiting for exchanges to finish.
            files.stop(0);
        }
    }

    @Test
    void connectionTestInTheConfigScreenShowsReadyOrError() {
        // APP mode with sidecarUrl set to the class server, so the first press of the button tests
        // a reachable service.
        cfg.sttMode = VcmConfig.SttMode.APP;
        cfg.sidecarUrl = url();
        // "STT-Verbindung testen" in the config screen.
        TestGame.run("config", "click 680 436");
        assertTrue(TestGame.waitUntil(() -> stt.connectionState() == ConnectionState.READY, 10_000), stt.lastError());
        assertEquals("APP \u00b7 Lokale Begleit-App", stt.backendName());
        assertTrue(stt.lastResponseTimeMs() >= 0);
        // The handshake time must be strictly positive, while a fast local reply may give a
        // response time of zero.
        assertTrue(stt.lastHandshakeTimeMs() > 0);

        // The same button must end in ERROR with a non-blank message when this address has no STT
        // service behind it.
        cfg.sidecarUrl = "http://127.0.0.1:9";
        TestGame.run("click 680 436");
        assertTrue(TestGame.waitUntil(() -> stt.connectionState() == ConnectionState.ERROR, 10_000));
        assertFalse(stt.lastError().isBlank());

        // "STT: EIN" switches it off; the test then finds STT off.
        TestGame.run("click 680 364", "click 680 436", "key ESC");
        // ESC has closed the screen by now; the toggle changed the shared config object itself,
        // which is why cfg reads false here.
        assertFalse(cfg.sttEnabled);
        assertEquals(ConnectionState.DISABLED, stt.connectionState());
    }

    @Test
    void speakerStillTalkingGetsAPreview() throws Exception {
        cfg.sttMode = VcmConfig.SttMode.APP;
        cfg.sidecarUrl = url();
        // The long sentence keeps the speaker talking long enough for an interim transcript to
        // arrive before the segment ends.
        Path speech = TestGame.speechWav("preview", "this is a longer sentence for the preview of the moderator tool");
        TestGame.run("join preview.test Alice Bob");
        assertTrue(TestGame.waitUntil(() -> stt.connectionState() == ConnectionState.READY, 5_000));
        TestGame.run("voice Bob " + speech);
        SpeakerSession bob = SpeakerSessionRegistry.get().get(Host.offlineUuid("Bob"));
        // Speaking, not final and non-blank together can only mean a preview, not a finished
        // transcript.
        assertTrue(TestGame.waitUntil(() -> bob.isSpeaking() && !bob.isTranscriptFinal() && !bob.getLastTranscript().isBlank(), 5_000));
        // With STT active the HUD lists one player a row, Bob's transcript beside his name.
        VcmConfig.get().overlayEnabled = true;
        VcmConfig.get().overlayAnchor = VcmConfig.OverlayAnchor.TOP_LEFT;
        VcmConfig.get().overlayScale = 1.0f;
        // frame() renders an image with the overlay settings that were just set: enabled, top
        // left, scale 1.
        java.awt.image.BufferedImage shot = TestGame.host().frame();
        int textPixels = 0;
        // Scans a band 204 pixels wide and 9 high in the first HUD row, right of the name column,
        // where the transcript is drawn.
        for (int x = 126; x < 330; x++) {
            for (int y = 21; y < 30; y++) {
                int rgb = shot.getRGB(x, y);
                // Counts pixels that match one of two exact ARGB values; more than ten matches
                // means text was drawn in the band.
                if (rgb == 0xFFFFE082 || rgb == 0xFFCCCCCC) textPixels++;
            }
        }
        assertTrue(textPixels > 10);
    }

    @Test
    void oneJobPerSpeakerAndPreviewsOnlyAfterASecondOfSpeech() throws Exception {
        // running counts requests in progress, most keeps the peak of running, and requests counts
        // requests since the last reset.
        java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger most = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool lets the server handle requests in parallel, so two requests from
        // the client at once would push most to 2.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            requests.incrementAndGet();
            // accumulateAndGet with Math::max raises most whenever the new in-flight count beats
            // the old peak.
            most.accumulateAndGet(running.incrementAndGet(), Math::max);
            exchange.getRequestBody().readAllBytes();
            // Holds each request for 1.2 s, so a second job started before the first is answered
            // would overlap it.
            TestGame.sleep(1_200);
            running.decrementAndGet();
            // The reply is JSON with a text field, and the test expects exactly this text as the
            // transcript.
            byte[] body = "{\"text\": \"slow words\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            cfg.sttMode = VcmConfig.SttMode.APP;
            cfg.sidecarUrl = "http://127.0.0.1:" + slow.getAddress().getPort();
            TestGame.run("join slow.test Alice Bob");
            assertTrue(TestGame.waitUntil(() -> stt.connectionState() == ConnectionState.READY, 5_000));
            SpeakerSession bob = SpeakerSessionRegistry.get().get(Host.offlineUuid("Bob"));

            // 0.8 s of speech: too short for a preview, one final job.
            requests.set(0);
            // 0.8 s is under a second of speech, so no preview is sent; requests was reset just
            // above, which isolates this phase.
            TestGame.run("voice Bob " + TestGame.toneWav("short", 0.8));
            assertTrue(TestGame.waitUntil(() -> bob.isTranscriptFinal() && bob.getLastTranscript().equals("slow words"), 8_000));
            // Exactly one request, which is the final job; any preview would make the count two.
            assertEquals(1, requests.get());

            // 4 s of speech: previews while speaking, never two jobs at once.
            bob.setFinalTranscript("");
            // The transcript was cleared on the line above, so the wait below cannot pass on the
            // earlier "slow words".
            requests.set(0);
            TestGame.run("voice Bob " + TestGame.toneWav("long", 4.0));
            assertTrue(TestGame.waitUntil(() -> !bob.isSpeaking() && bob.isTranscriptFinal() && !bob.getLastTranscript().isBlank(), 12_000));
            // At least two requests: one or more previews during the 4 s, plus the final job.
            assertTrue(requests.get() >= 2, "requests " + requests.get());
            // most is never reset, so it covers both phases; a peak of 1 means no two requests
            // ever ran at the same time.
            assertEquals(1, most.get());
        } finally {
            // Stops the server in finally, so it also goes away when an assertion fails.
            slow.stop(0);
        }
    }

    @Test
    void withSttOffSpeechIsDroppedAfterSilence() throws Exception {
        // STT is turned off before the join, so this session never gets a backend.
        cfg.sttEnabled = false;
        TestGame.run("join off.stt Alice Bob", "voice Bob " + TestGame.toneWav("stt-off", 0.6));
        SpeakerSession bob = SpeakerSessionRegistry.get().get(Host.offlineUuid("Bob"));
        // The result is ignored; this only gives the 0.6 s tone up to a second to land in the
        // buffer before checking that it empties.
        TestGame.waitUntil(bob::hasBufferedSpeech, 1_000);
        // With STT off the buffered speech must be dropped after silence, within 5 s, and no
        // transcript may appear.
        assertTrue(TestGame.waitUntil(() -> !bob.hasBufferedSpeech(), 5_000));
        assertEquals(ConnectionState.DISABLED, stt.connectionState());
        assertTrue(bob.getLastTranscript().isBlank());
    }

    @Test
    void autoDownloadInstallsWhisperOrReportsTheError() throws Exception {
        Path site = TestGame.dir("download-site");
        // The site mirrors what the download manager fetches: a v1.8.4 folder with the binary
        // zipped under Release/, and the model file at the root.
        Files.createDirectories(site.resolve("v1.8.4"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(site.resolve("v1.8.4").resolve("whisper-bin-x64.zip")))) {
            zip.putNextEntry(new ZipEntry("Release/whisper-cli"));
            zip.write(Files.readAllBytes(WHISPER_CLI));
            zip.closeEntry();
        }
        // Only ggml-base.bin is served, so the later request for the tiny model gets a 404.
        Files.writeString(site.resolve("ggml-base.bin"), "model");
        HttpServer files = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 0), site, SimpleFileServer.OutputLevel.NONE);
        files.start();
        try {
            String base = "http://127.0.0.1:" + files.getAddress().getPort();
            // Both download base URLs are pointed at the local file server through system
            // properties.
            System.setProperty("vcm.whisperBinaryUrl", base);
            System.setProperty("vcm.whisperModelUrl", base);
            cfg.sttMode = VcmConfig.SttMode.DIRECT;
            cfg.autoDownloadWhisper = true;
            cfg.whisperBinaryVersion = "1.8.4";
            cfg.whisperModelName = "base";
            // Blank paths with auto-download on make init() fetch both files and write their
            // installed locations back into these fields.
            cfg.whisperCppPath = "";
            cfg.whisperModelPath = "";
            // init() reads cfg, so every setting above must be in place before the call.
            stt.init();
            assertTrue(TestGame.waitUntil(() -> stt.connectionState() == ConnectionState.READY, 10_000), stt.lastError());
            assertEquals(WhisperDownloadManager.DownloadState.DONE, WhisperDownloadManager.get().getState());
            // The unpacked binary must be executable, not just present on disk.
            assertTrue(Files.isExecutable(Path.of(cfg.whisperCppPath)));
            assertTrue(Files.isRegularFile(Path.of(cfg.whisperModelPath)));

            // The tiny model is missing from the site, so the download must end in ERROR with HTTP
            // 404 in lastError.
            cfg.whisperModelName = "tiny";
            cfg.whisperModelPath = "";
            stt.init();
            assertTrue(TestGame.waitUntil(() -> stt.connectionState() == ConnectionState.ERROR, 10_000));
            assertEquals(WhisperDownloadManager.DownloadState.ERROR, WhisperDownloadManager.get().getState());
            assertTrue(stt.lastError().contains("HTTP 404"), stt.lastError());
        } finally {
            files.stop(0);
            // Shuts down the manager that init() started, even when an assertion fails.
            stt.shutdown();
        }
    }

    private static String url() {
        // The port is known only after the server has bound port 0.
        return "http://127.0.0.1:" + server.port();
    }

    /**
     * Finds and reads the transcript file written next to a recording.
     */
    private static final class RecordingTestFiles {
        static Path transcriptOf(String server, String player) throws Exception {
            // The folder is base dir, then server name, then the player's offline UUID, then
            // today's ISO date; a test that runs across midnight would look in the wrong folder.
            Path dir = net.zaldatix.voicechatmoderator.client.recording.RecordingManager.get().getBaseDir()
                    .resolve(server).resolve(Host.offlineUuid(player).toString()).resolve(java.time.LocalDate.now().toString());
            try (var files = Files.list(dir)) {
                // Takes the first .wav found and swaps its extension for .txt; Files.list has no
                // fixed order, so one recording per folder is assumed, and orElseThrow fails if
                // there is none.
                return files.filter(p -> p.toString().endsWith(".wav")).findFirst().map(p -> p.resolveSibling(
                        p.getFileName().toString().replace(".wav", ".txt"))).orElseThrow();
            }
        }

        static String read(Path file) {
            try {
                // A missing file or a read error gives "", so waitUntil keeps polling instead of
                // failing at once.
                return Files.exists(file) ? Files.readString(file).trim() : "";
            } catch (java.io.IOException e) {
                return "";
            }
        }
    }
}
