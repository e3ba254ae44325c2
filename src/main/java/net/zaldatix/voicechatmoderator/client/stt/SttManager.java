package net.zaldatix.voicechatmoderator.client.stt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.zaldatix.voicechatmoderator.client.audio.SpeakerSession;
import net.zaldatix.voicechatmoderator.client.audio.SpeakerSessionRegistry;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.recording.RecordingManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the STT backend of the configured mode, its connection state, and the worker that hands
 * the speakers' speech segments to it.
 */
public final class SttManager {
    public enum ConnectionState { DISABLED, STARTING, CHECKING, READY, ERROR }

    private static final Logger LOG = LoggerFactory.getLogger("VCM/STT");
    private static final SttManager INSTANCE = new SttManager();
    private static final int SAMPLE_RATE = 48_000;
    private static final long WORKER_INTERVAL_MS = 250L;
    /** A speaker silent this long has finished the segment. */
    private static final long FINAL_SILENCE_MS = 700L;
    /** Shorter final segments are clicks or breaths and are dropped. */
    private static final int MIN_FINAL_SAMPLES = SAMPLE_RATE / 2;
    private static final int MAX_FINAL_SAMPLES = SAMPLE_RATE * 30;
    private static final int PREVIEW_MIN_SAMPLES = SAMPLE_RATE;
    /** A new preview needs this much audio beyond the previous one. */
    private static final int PREVIEW_NEW_AUDIO_SAMPLES = SAMPLE_RATE;
    private static final int PREVIEW_MAX_SAMPLES = SAMPLE_RATE * 10;

    private volatile SttBackend backend;
    private volatile ConnectionState state = ConnectionState.DISABLED;
    private volatile String statusDetail = "STT ist ausgeschaltet";
    private volatile String lastError = "";
    private volatile long lastHandshakeTimeMs;
    private volatile long lastResponseTimeMs = -1L;
    /** Bumped by init and shutdown, so answers of an older backend are dropped. */
    private volatile int generation;
    private Thread worker;

    private SttManager() {
    }

    public static SttManager get() {
        return INSTANCE;
    }

    /** Stops what runs and starts the backend of the configured mode. */
    public synchronized void init() {
        shutdown();
        int gen = generation;
        lastError = "";
        worker = new Thread(() -> workerLoop(gen), "VCM-STT-Worker");
        worker.setDaemon(true);
        worker.start();

        VcmConfig cfg = VcmConfig.get();
        if (!cfg.sttEnabled) {
            setState(ConnectionState.DISABLED, "STT ist ausgeschaltet");
            return;
        }
        switch (cfg.sttMode) {
            case DIRECT -> {
                if (cfg.autoDownloadWhisper && (!isFile(cfg.whisperCppPath) || !isFile(cfg.whisperModelPath))) {
                    setState(ConnectionState.STARTING, "whisper.cpp wird installiert …");
                    WhisperDownloadManager.get().ensureInstalled().whenComplete((ignored, error) -> {
                        synchronized (this) {
                            if (gen != generation) return;
                            if (error != null) {
                                fail(WhisperDownloadManager.get().getErrorMessage());
                                return;
                            }
                            backend = new LocalWhisperBackend(cfg.whisperCppPath, cfg.whisperModelPath);
                            handshake();
                        }
                    });
                    return;
                }
                backend = new LocalWhisperBackend(cfg.whisperCppPath, cfg.whisperModelPath);
            }
            case APP -> backend = new HttpWhisperBackend(HttpWhisperBackend.Kind.APP, cfg.sidecarUrl, "", "");
            case API -> backend = new HttpWhisperBackend(HttpWhisperBackend.Kind.API, cfg.remoteUrl, cfg.remoteAuthToken, cfg.remoteModel);
        }
        handshake();
    }

    /** Stops the worker and the backend. */
    public synchronized void shutdown() {
        generation++;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        if (backend != null) {
            backend.shutdown();
            backend = null;
        }
        setState(ConnectionState.DISABLED, "STT ist ausgeschaltet");
    }

    /** Runs the backend's handshake again, unless one is running or the install is not done. */
    public synchronized void testConnectionAsync() {
        if (backend != null && state != ConnectionState.CHECKING && state != ConnectionState.STARTING) {
            handshake();
        }
    }

    public boolean isActive() {
        return VcmConfig.get().sttEnabled && backend != null && state == ConnectionState.READY;
    }

    public ConnectionState connectionState() {
        return state;
    }

    public String backendName() {
        SttBackend current = backend;
        return current != null ? current.name() : "";
    }

    public String statusDetail() {
        return statusDetail;
    }

    public String lastError() {
        return lastError;
    }

    public long lastHandshakeTimeMs() {
        return lastHandshakeTimeMs;
    }

    public long lastResponseTimeMs() {
        return lastResponseTimeMs;
    }

    private void handshake() {
        SttBackend current = backend;
        int gen = generation;
        setState(ConnectionState.CHECKING, "Verbindung wird geprüft …");
        current.handshake().whenComplete((result, error) -> {
            synchronized (this) {
                if (gen != generation) return;
                lastHandshakeTimeMs = System.currentTimeMillis();
                if (error == null && result.ok()) {
                    lastError = "";
                    lastResponseTimeMs = result.latencyMs();
                    setState(ConnectionState.READY, result.detail());
                } else {
                    lastResponseTimeMs = -1L;
                    fail(error != null ? message(error) : result.detail());
                }
            }
        });
    }

    private void fail(String error) {
        lastError = error == null || error.isBlank() ? "Unbekannter Fehler" : error;
        setState(ConnectionState.ERROR, "Fehler");
        LOG.warn("STT error: {}", lastError);
    }

    private void setState(ConnectionState newState, String detail) {
        state = newState;
        statusDetail = detail;
    }

    private void workerLoop(int gen) {
        while (gen == generation && !Thread.currentThread().isInterrupted()) {
            try {
                for (SpeakerSession session : SpeakerSessionRegistry.get().allSessions()) {
                    process(session);
                }
                Thread.sleep(WORKER_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                lastError = message(e);
                LOG.warn("STT worker error", e);
            }
        }
    }

    private void process(SpeakerSession session) {
        SttBackend current = backend;
        boolean ready = current != null && state == ConnectionState.READY;
        String language = VcmConfig.get().sttLanguage;
        if (session.isSilentFor(FINAL_SILENCE_MS) && session.hasBufferedSpeech()) {
            if (!ready) {
                // Without a ready backend the speech is dropped, so the buffer cannot grow without end.
                session.drainFinalSpeechSegment(0, MAX_FINAL_SAMPLES, 0);
                return;
            }
            if (!session.tryMarkTranscriptionPending()) return;
            short[] pcm = session.drainFinalSpeechSegment(0, MAX_FINAL_SAMPLES, 0);
            if (pcm == null || pcm.length < MIN_FINAL_SAMPLES) {
                session.markTranscriptionComplete();
                return;
            }
            // The segment ended with the last frame, so it began its own length before that.
            LocalDateTime spokenAt = LocalDateTime.ofInstant(Instant.ofEpochMilli(
                    session.getLastSpeakTimeMs() - pcm.length * 1000L / SAMPLE_RATE), ZoneId.systemDefault());
            finish(session, current.transcribeFinal(pcm, SAMPLE_RATE, language), text -> {
                session.setFinalTranscript(text);
                RecordingManager.get().appendTranscriptLine(session.getPlayerUuid(), session.getPlayerName(), spokenAt, text);
            });
        } else if (ready && session.isSpeaking()) {
            if (!session.tryMarkTranscriptionPending()) return;
            short[] pcm = session.borrowPreviewSegment(PREVIEW_MIN_SAMPLES, PREVIEW_NEW_AUDIO_SAMPLES,
                    PREVIEW_MAX_SAMPLES, PREVIEW_MAX_SAMPLES);
            if (pcm == null) {
                session.markTranscriptionComplete();
                return;
            }
            finish(session, current.transcribePreview(pcm, SAMPLE_RATE, language), session::setPreviewTranscript);
        }
    }

    private void finish(SpeakerSession session, CompletableFuture<SttResult> job, Consumer<String> onText) {
        job.whenComplete((result, error) -> {
            try {
                if (error != null) {
                    lastError = message(error);
                    LOG.warn("Transcription failed for {}: {}", session.getPlayerName(), lastError);
                } else if (result != null && result.text() != null && !result.text().isBlank()) {
                    onText.accept(result.text().trim());
                }
            } finally {
                session.markTranscriptionComplete();
            }
        });
    }

    private static boolean isFile(String path) {
        return path != null && !path.isBlank() && Files.isRegularFile(Path.of(path));
    }

    private static String message(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && (cause.getMessage() == null || cause instanceof CompletionException)) {
            cause = cause.getCause();
        }
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }
}
