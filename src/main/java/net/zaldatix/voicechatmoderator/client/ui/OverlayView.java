package net.zaldatix.voicechatmoderator.client.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.zaldatix.voicechatmoderator.client.audio.SpeakerSession;
import net.zaldatix.voicechatmoderator.client.audio.SpeakerSessionRegistry;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;

/**
 * Single source of truth for overlay visibility, ordering, and loudness.
 * The HUD and the player-head meter both render from these decisions.
 */
public final class OverlayView {
    /**
     * With at most this many connected players, all are listed by name. Beyond it, only those in
     * hearing range are listed, nearest first.
     */
    public static final int MAX_UNFILTERED_PLAYERS = 25;
    /** A speaker lingers for a moment after they stop speaking. */
    public static final long ACTIVITY_LINGER_MS = 10_000L;
    /** An idle voicechat player still counts as connected within this window. */
    public static final long VOICECHAT_KEEPALIVE_MS = 60_000L * 12L;

    private OverlayView() {
    }

    /**
     * Resolves the list of players shown on the HUD for the current config: every online player
     * by name, the voice chat players (by name, or above the limit those in hearing range), or
     * those in hearing range, nearest first.
     */
    public static List<SpeakerSession> selectPlayers(VcmConfig config, SpeakerSessionRegistry registry) {
        if (config.overlayFilterMode == VcmConfig.OverlayFilterMode.ALL_PLAYERS) {
            return registry.getOnlineSessions();
        }
        List<SpeakerSession> connected = new ArrayList<>(registry.getVoiceChatConnectedSessions(VOICECHAT_KEEPALIVE_MS));
        connected.sort(Comparator.comparing(session -> session.getPlayerName().toLowerCase(Locale.ROOT)));
        if (config.overlayFilterMode != VcmConfig.OverlayFilterMode.HEARING_RANGE && connected.size() <= MAX_UNFILTERED_PLAYERS) {
            return connected;
        }

        // The range is floored at 1 block, so a zero or negative config value still gives a
        // positive range.
        List<SpeakerSession> ranged = registry.getSessionsInHearingRange(Math.max(1.0f, config.hearingRangeFallbackBlocks), VOICECHAT_KEEPALIVE_MS);
        ranged.sort(Comparator.comparingDouble(OverlayView::sortDistance)
                .thenComparing(session -> session.getPlayerName().toLowerCase(Locale.ROOT)));
        return ranged;
    }

    /** A session is worth drawing while speaking or lingering after recent speech. */
    public static boolean isRecentlyActive(SpeakerSession session) {
        // A player can stay "active" for up to 10 s after speaking, even at zero volume.
        return session.isSpeaking()
                || System.currentTimeMillis() - session.getLastSpeakTimeMs() <= ACTIVITY_LINGER_MS;
    }

    /** Drawn loudness for a session, decayed over the linger window once they stop speaking. */
    public static float meterLevel(SpeakerSession session) {
        // Raw volume is scaled by 4 and clamped to [0, 1]. A volume of 0.1 draws as 0.4, and
        // anything from 0.25 up draws full.
        float base = Math.max(0f, Math.min(1f, session.getVolume() * 4f));
        if (session.isSpeaking()) {
            return base;
        }
        long silentForMs = System.currentTimeMillis() - session.getLastSpeakTimeMs();
        if (silentForMs >= ACTIVITY_LINGER_MS) {
            return 0f;
        }
        // The level fades linearly. A base of 0.8 silent for 2,500 ms draws 0.8 * (1 - 0.25) =
        // 0.6.
        return base * (1f - silentForMs / (float) ACTIVITY_LINGER_MS);
    }

    private static float sortDistance(SpeakerSession session) {
        float distance = session.getRawDistance();
        // A negative distance sorts after every known distance, and ties then fall back to name
        // order.
        return distance >= 0f ? distance : Float.MAX_VALUE;
    }
}
