/*
 * Holds the live voice state of one player. A fixed 30-second ring keeps the newest samples for
 * live reads. A growable speech segment accumulates samples for transcription until it is drained.
 * Many volatile fields track presence, speaking, smoothed volume, distance, voice source, context
 * fingerprint and the latest transcript. ringLock guards the ring. segLock guards the segment, its
 * preview mark and the pending flag. No method holds both locks at once. The volatile fields are
 * read and written without locks. speaking only turns false when tickSilence is called after the
 * timeout, and volume decays only through further tickSilence calls.
 */
package net.zaldatix.voicechatmoderator.client.audio;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class SpeakerSession {
    /**
     * NONE is the value stored when markVoicePacket is given a null type, and it is also the
     * initial value.
     */
    public enum VoiceSourceType { NONE, PROXIMITY, STATIC }

    // 30 Sekunden bei 48 kHz Mono
    private static final int RING_CAPACITY = 48_000 * 30;

    private final UUID playerUuid;
    private String playerName;

    // ── Live-Audio-Ring-Buffer ────────────────────────────────────────────────
    private final short[] ring = new short[RING_CAPACITY];
    /**
     * Index of the next slot to write; it wraps to 0 after the last slot.
     */
    private int ringWritePos = 0;
    /**
     * Grows with each sample until it reaches the ring capacity, then stays there.
     */
    private int ringAvailable = 0; // wie viele gültige Samples vorhanden
    private final ReentrantLock ringLock = new ReentrantLock();

    // ── Zustand ───────────────────────────────────────────────────────────────
    private volatile boolean online = true;
    private volatile long lastSeenOnlineTimeMs;
    private volatile boolean speaking;
    private volatile long lastSpeakTimeMs;
    private volatile float distance;
    private volatile float volume;
    private volatile float smoothedVolume;
    private volatile long lastVolumeUpdateMs;
    /**
     * -1 means no distance has been recorded yet, and isLikelyInHearingRange then returns false.
     */
    private volatile float rawDistance = -1f;
    private volatile long lastVoiceActivityTimeMs;
    private volatile VoiceSourceType lastVoiceSourceType = VoiceSourceType.NONE;
    /**
     * -1 means no range is known, so isLikelyInHearingRange uses its default range.
     */
    private volatile float lastVoiceRange = -1f;
    private volatile long lastSeenInHearingRangeTimeMs;
    private volatile String lastVoiceChatContextFingerprint = "";
    private volatile String lastTranscript = "";
    private volatile long lastTranscriptTimeMs;
    private volatile boolean transcriptFinal = true;

    // ── Sprachsegment-Puffer ──────────────────────────────────────────────────
    private short[] speechSegment = new short[0];
    /**
     * Only the first speechSegmentLen entries of speechSegment are valid; the array may be longer.
     */
    private int speechSegmentLen = 0;
    /**
     * Segment length at the last preview; 0 means no preview since the last drain that kept no
     * tail.
     */
    private int lastPreviewSubmissionLen = 0;
    private boolean transcriptionPending = false;
    private final ReentrantLock segLock = new ReentrantLock();

    public SpeakerSession(UUID playerUuid, String playerName) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.lastSpeakTimeMs = System.currentTimeMillis();
        this.lastSeenOnlineTimeMs = this.lastSpeakTimeMs;
    }

    /**
     * Neue Samples in Ring-Buffer und Segment-Puffer schreiben
     * und den Sprech-Zeitstempel aktualisieren.
     */
    public void pushAudio(short[] pcm) {
        // Ring-Buffer und Segment-Puffer aktualisieren
        long now = System.currentTimeMillis();
        // The speaking flag and timestamps are set before the copy, so readers may see speaking
        // slightly before the samples arrive.
        speaking = true;
        lastSpeakTimeMs = now;
        lastVoiceActivityTimeMs = now;
        ringLock.lock();
        try {
            for (short s : pcm) {
                ring[ringWritePos] = s;
                // Oldest samples are overwritten once the ring is full: writing at the last index
                // wraps the position to 0.
                ringWritePos = (ringWritePos + 1) % RING_CAPACITY;
                if (ringAvailable < RING_CAPACITY) ringAvailable++;
            }
        } finally {
            ringLock.unlock();
        }

        segLock.lock();
        try {
            // The segment grows with every push until a drain shrinks it.
            ensureSegmentCapacity(speechSegmentLen + pcm.length);
            System.arraycopy(pcm, 0, speechSegment, speechSegmentLen, pcm.length);
            speechSegmentLen += pcm.length;
        } finally {
            segLock.unlock();
        }
    }

    /**
     * Gibt gesammelte Samples zurück und leert den Puffer.
     * Gibt {@code null} zurück, wenn weniger als {@code minSamples} vorhanden.
     */
    public short[] drainSpeechSegment(int minSamples) {
        // Caps the result at the newest 480000 samples and keeps no tail; any older samples are
        // discarded.
        return drainFinalSpeechSegment(minSamples, 480_000, 0);
    }

    /**
     * Copies without removing anything. It returns null when fewer than minSamples are buffered.
     * It also returns null when a preview was already taken and fewer than newAudioThreshold
     * samples have arrived since then.
     */
    public short[] borrowPreviewSegment(int minSamples,
                                        int newAudioThreshold,
                                        int maxSamples,
                                        int overlapSamples) {
        segLock.lock();
        try {
            if (speechSegmentLen < minSamples) return null;
            if (lastPreviewSubmissionLen > 0
                    && speechSegmentLen - lastPreviewSubmissionLen < newAudioThreshold) {
                return null;
            }

            // Starts overlapSamples before the last preview so consecutive previews share context.
            // For length 100000, last preview 60000 and overlap 8000, the start is 52000. If
            // maxSamples is 32000, the start instead moves to 68000.
            int start = Math.max(0, lastPreviewSubmissionLen - overlapSamples);
            if (speechSegmentLen - start > maxSamples) {
                start = Math.max(0, speechSegmentLen - maxSamples);
            }
            int outLen = speechSegmentLen - start;
            short[] out = new short[outLen];
            System.arraycopy(speechSegment, start, out, 0, outLen);
            // Recording the current length makes the next call wait for newAudioThreshold fresh
            // samples.
            lastPreviewSubmissionLen = speechSegmentLen;
            return out;
        } finally {
            segLock.unlock();
        }
    }

    /**
     * Returns at most the newest maxSamples samples and moves the last keepTailSamples to the
     * front of the buffer. For length 50000, max 40000 and keep 4000, it returns samples
     * 10000–49999 and leaves samples 46000–49999 as the new buffer of 4000.
     */
    public short[] drainFinalSpeechSegment(int minSamples,
                                           int maxSamples,
                                           int keepTailSamples) {
        segLock.lock();
        try {
            if (speechSegmentLen < minSamples) return null;

            int start = Math.max(0, speechSegmentLen - maxSamples);
            int outLen = speechSegmentLen - start;
            short[] out = new short[outLen];
            System.arraycopy(speechSegment, start, out, 0, outLen);

            int keep = Math.min(keepTailSamples, speechSegmentLen);
            if (keep > 0) {
                System.arraycopy(speechSegment, speechSegmentLen - keep, speechSegment, 0, keep);
            }
            speechSegmentLen = keep;
            // The preview mark is clamped to the new length so the new-audio check in
            // borrowPreviewSegment measures from the kept tail.
            lastPreviewSubmissionLen = Math.min(lastPreviewSubmissionLen, keep);
            return out;
        } finally {
            segLock.unlock();
        }
    }

    /** Variante ohne Ring-Buffer und ohne Stille-Timer-Seiteneffekte. */
    public void pushAudioDirect(short[] pcm) {
        segLock.lock();
        try {
            ensureSegmentCapacity(speechSegmentLen + pcm.length);
            System.arraycopy(pcm, 0, speechSegment, speechSegmentLen, pcm.length);
            speechSegmentLen += pcm.length;
        } finally {
            segLock.unlock();
        }
    }

    /** Prüft ob zwischengespeicherte Aufnahmesamples vorhanden sind. */
    public boolean hasBufferedSpeech() {
        segLock.lock();
        try { return speechSegmentLen > 0; } finally { segLock.unlock(); }
    }

    /**
     * An atomic test-and-set under segLock: it returns true only for the first caller until
     * markTranscriptionComplete clears the flag.
     */
    public boolean tryMarkTranscriptionPending() {
        segLock.lock();
        try {
            if (transcriptionPending) return false;
            transcriptionPending = true;
            return true;
        } finally {
            segLock.unlock();
        }
    }

    public void markTranscriptionComplete() {
        segLock.lock();
        try {
            transcriptionPending = false;
        } finally {
            segLock.unlock();
        }
    }

    /** True wenn nicht gesprochen wird und seit {@code timeoutMs} keine Samples mehr kamen. */
    public boolean isSilentFor(long timeoutMs) {
        // Uses >= while tickSilence uses >, so the two can differ exactly at the timeout.
        return !speaking && System.currentTimeMillis() - lastSpeakTimeMs >= timeoutMs;
    }

    /** Letzte {@code count} Samples aus dem Ring-Buffer lesen. */
    public short[] readLastSamples(int count) {
        // n never exceeds the number of samples actually written.
        ringLock.lock();
        try {
            int n = Math.min(count, ringAvailable);
            short[] out = new short[n];
            // Adding the capacity keeps the start non-negative. With write position 100 and n 300,
            // the start is 1439800 and the read wraps around the end.
            int start = (ringWritePos - n + RING_CAPACITY) % RING_CAPACITY;
            for (int i = 0; i < n; i++) {
                out[i] = ring[(start + i) % RING_CAPACITY];
            }
            return out;
        } finally {
            ringLock.unlock();
        }
    }

    /** Berechnet den RMS-Lautstärke-Pegel (0.0–1.0) aus einem PCM-Segment. */
    public static float rms(short[] pcm) {
        if (pcm.length == 0) return 0f;
        long sum = 0;
        // Squares are summed in a long, since each square can exceed the int range.
        for (short s : pcm) sum += (long) s * s;
        // A constant signal of 16384 gives about 0.5.
        return (float) (Math.sqrt((double) sum / pcm.length) / Short.MAX_VALUE);
    }

    /**
     * Setzt {@code speaking=false} nach {@code timeoutMs} ohne neue Samples
     * und lässt die Lautstärke danach abklingen.
     */
    public void tickSilence(long timeoutMs) {
        if (speaking && System.currentTimeMillis() - lastSpeakTimeMs > timeoutMs) {
            speaking = false;
        }
        // Decay runs once per call: 1.0 becomes 0.82, then 0.6724, and falls below 0.1 after 12
        // calls.
        if (!speaking && smoothedVolume > 0f) {
            smoothedVolume = Math.max(0f, smoothedVolume * 0.82f);
            volume = smoothedVolume;
        }
    }

    // ── Getter/Setter ─────────────────────────────────────────────────────────

    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public void setPlayerName(String name) { this.playerName = name; }

    public boolean isOnline() { return online; }
    /**
     * The last-seen time is refreshed only when marked online, so it records the last moment the
     * player was known online.
     */
    public void setOnline(boolean online) {
        this.online = online;
        if (online) {
            lastSeenOnlineTimeMs = System.currentTimeMillis();
        }
    }

    public long getLastSeenOnlineTimeMs() { return lastSeenOnlineTimeMs; }

    /**
     * A negative grace period is treated as zero.
     */
    public boolean isProbablyOnline(long graceMs) {
        return online || (System.currentTimeMillis() - lastSeenOnlineTimeMs <= Math.max(0L, graceMs));
    }

    public boolean isSpeaking() { return speaking; }
    public long getLastSpeakTimeMs() { return lastSpeakTimeMs; }

    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }
    public float getRawDistance() { return rawDistance; }
    public void setRawDistance(float rawDistance) { this.rawDistance = rawDistance; }
    public long getLastVoiceActivityTimeMs() { return lastVoiceActivityTimeMs; }
    public VoiceSourceType getLastVoiceSourceType() { return lastVoiceSourceType; }
    public float getLastVoiceRange() { return lastVoiceRange; }
    public long getLastSeenInHearingRangeTimeMs() { return lastSeenInHearingRangeTimeMs; }
    public String getLastVoiceChatContextFingerprint() { return lastVoiceChatContextFingerprint; }

    /** 0.0 (leise) bis 1.0 (sehr laut). */
    public float getVolume() { return volume; }
    /**
     * The volume is clamped to 0–1. After a gap of more than 350 ms, or on the first update, it
     * jumps straight to the new value. Otherwise it moves toward it by 55% when rising and 18%
     * when falling. From 0.2 to 0.8 the result is 0.53; from 0.8 to 0.2 it is 0.692.
     */
    public void setVolume(float volume) {
        float clamped = Math.max(0f, Math.min(1f, volume));
        long now = System.currentTimeMillis();
        float current = smoothedVolume;
        if (lastVolumeUpdateMs == 0L || now - lastVolumeUpdateMs > 350L) {
            smoothedVolume = clamped;
        } else {
            float factor = clamped >= current ? 0.55f : 0.18f;
            smoothedVolume = current + ((clamped - current) * factor);
        }
        lastVolumeUpdateMs = now;
        this.volume = smoothedVolume;
    }

    public String getLastTranscript() { return lastTranscript; }
    public long getLastTranscriptTimeMs() { return lastTranscriptTimeMs; }
    public boolean isTranscriptFinal() { return transcriptFinal; }

    public void setPreviewTranscript(String text) {
        updateTranscript(text, false);
    }

    public void setFinalTranscript(String text) {
        updateTranscript(text, true);
    }

    /**
     * A negative rawDistance keeps the previously stored distance, but the range and source type
     * are always overwritten.
     */
    public void markVoicePacket(VoiceSourceType sourceType, float voiceRange, float rawDistance) {
        lastVoiceActivityTimeMs = System.currentTimeMillis();
        lastVoiceSourceType = sourceType == null ? VoiceSourceType.NONE : sourceType;
        lastVoiceRange = voiceRange;
        if (rawDistance >= 0f) {
            this.rawDistance = rawDistance;
        }
    }

    /**
     * Null or blank fingerprints are ignored so the last known context survives.
     */
    public void markVoiceChatContext(String contextFingerprint) {
        if (contextFingerprint != null && !contextFingerprint.isBlank()) {
            lastVoiceChatContextFingerprint = contextFingerprint;
        }
    }

    public void markSeenInHearingRange(String contextFingerprint) {
        lastSeenInHearingRangeTimeMs = System.currentTimeMillis();
        markVoiceChatContext(contextFingerprint);
    }

    public boolean hasVoiceActivity() {
        return lastVoiceActivityTimeMs > 0L;
    }

    /**
     * Returns false if no voice packet was ever seen, however large keepAliveMs is.
     */
    public boolean isVoiceChatConnected(long keepAliveMs) {
        if (lastVoiceActivityTimeMs <= 0L) return false;
        return System.currentTimeMillis() - lastVoiceActivityTimeMs <= keepAliveMs;
    }

    /**
     * A known packet range takes precedence over defaultRange; an unknown distance (negative)
     * always yields false.
     */
    public boolean isLikelyInHearingRange(float defaultRange) {
        float effectiveRange = lastVoiceRange > 0f ? lastVoiceRange : defaultRange;
        return rawDistance >= 0f && rawDistance <= effectiveRange;
    }

    /**
     * A null or blank fingerprint never matches, even before any context is stored.
     */
    public boolean isOnVoiceChatContext(String contextFingerprint) {
        return contextFingerprint != null
                && !contextFingerprint.isBlank()
                && contextFingerprint.equals(lastVoiceChatContextFingerprint);
    }

    /**
     * A null text is stored as "". The transcript timestamp moves only when the text or its final
     * flag actually changes, so repeating the same preview does not refresh it.
     */
    private void updateTranscript(String text, boolean finalTranscript) {
        String normalized = text == null ? "" : text;
        boolean changed = !normalized.equals(lastTranscript) || transcriptFinal != finalTranscript;
        lastTranscript = normalized;
        transcriptFinal = finalTranscript;
        if (changed) {
            lastTranscriptTimeMs = System.currentTimeMillis();
        }
    }

    /** Stellt sicher dass der Segment-Puffer groß genug ist (wächst bei Bedarf). */
    private void ensureSegmentCapacity(int needed) {
        // Grows to the larger of the needed size and double the current size. For example, length
        // 960 needing 1920 becomes 1920, and length 1920 needing 2000 becomes 3840. Only the valid
        // prefix is copied.
        if (speechSegment.length >= needed) return;
        int newLen = Math.max(needed, speechSegment.length * 2);
        short[] bigger = new short[newLen];
        System.arraycopy(speechSegment, 0, bigger, 0, speechSegmentLen);
        speechSegment = bigger;
    }
}
