package net.zaldatix.voicechatmoderator.client.ui;

import net.zaldatix.voicechatmoderator.client.audio.SpeakerSession;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;

public final class NametagTranscriptRenderer {
    /**
     * The private constructor keeps this class from being instantiated.
     */
    private NametagTranscriptRenderer() {
    }

    /**
     * The speaker's latest transcript, cut to nametagMaxChars, while it is younger than
     * nametagLingerMs; null when nametags are off or there is nothing to show.
     */
    public static String nametagText(SpeakerSession session) {
        VcmConfig config = VcmConfig.get();
        String transcript = session.getLastTranscript();
        if (!config.nametagEnabled || transcript == null || transcript.isBlank()
                || System.currentTimeMillis() - session.getLastTranscriptTimeMs() >= config.nametagLingerMs) {
            return null;
        }
        int maxChars = Math.max(1, config.nametagMaxChars);
        return transcript.length() > maxChars ? transcript.substring(0, maxChars) : transcript;
    }
}
