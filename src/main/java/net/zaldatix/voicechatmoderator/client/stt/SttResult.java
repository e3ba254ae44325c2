package net.zaldatix.voicechatmoderator.client.stt;

/**
 * Result of one transcription: the text, the backend's confidence and the audio length.
 */
public record SttResult(String text, float confidence, long durationMs) {
    public static final SttResult EMPTY = new SttResult("", 0f, 0L);
}
