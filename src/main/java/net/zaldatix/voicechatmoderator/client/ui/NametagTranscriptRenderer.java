package net.zaldatix.voicechatmoderator.client.ui;

public final class NametagTranscriptRenderer {
    /**
     * The private constructor keeps this class from being instantiated.
     */
    private NametagTranscriptRenderer() {
    }
}
