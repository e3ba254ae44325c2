package net.zaldatix.voicechatmoderator.client.stt;

import java.util.concurrent.CompletableFuture;

/**
 * Unified interface for all STT backends.
 */
public interface SttBackend {

    // ── Core transcription ──────────────────────────────────────────────────────

    /** Human-readable backend name shown in the HUD */
    String name();

    /** Returns true if the backend is ready to accept work right now */
    boolean isAvailable();

    /** Optional handshake to verify the endpoint and backend before real work starts */
    default CompletableFuture<HandshakeResult> handshake() {
        // The default handshake reports a latency of 0 when ready; error results always carry -1.
        return CompletableFuture.completedFuture(
                isAvailable() ? HandshakeResult.ok("Bereit", 0L) : HandshakeResult.error("Nicht verf\u00fcgbar"));
    }

    /**
     * Transcribes a PCM audio segment.
     *
     * @param pcm        mono signed-16-bit PCM samples
     * @param sampleRate sample rate of {@code pcm}
     * @param language   language code of the speech
     * @return future that completes with the transcription result
     */
    CompletableFuture<SttResult> transcribe(short[] pcm, int sampleRate, String language);

    /**
     * Low-latency preview transcription. Backends may override this with a cheaper path.
     */
    default CompletableFuture<SttResult> transcribePreview(short[] pcm, int sampleRate, String language) {
        // Unless overridden, preview and final transcription are identical to transcribe().
        return transcribe(pcm, sampleRate, language);
    }

    /**
     * Final transcription. Backends may override this with a more accurate path.
     */
    default CompletableFuture<SttResult> transcribeFinal(short[] pcm, int sampleRate, String language) {
        return transcribe(pcm, sampleRate, language);
    }

    /** Called to release any resources */
    default void shutdown() {}

    record HandshakeResult(boolean ok, String detail, long latencyMs) {
        public static HandshakeResult ok(String detail, long latencyMs) {
            return new HandshakeResult(true, detail, latencyMs);
        }

        public static HandshakeResult error(String detail) {
            // A latency of -1 marks a failed handshake, so callers should read latencyMs only when
            // ok is true.
            return new HandshakeResult(false, detail, -1L);
        }
    }
}
