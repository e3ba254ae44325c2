package net.zaldatix.voicechatmoderator.client.audio;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.zaldatix.voicechatmoderator.client.VoicechatmoderatorClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Client-seitiger Cache aller bekannten Sprecher-Sessions.
 * Thread-safe über ConcurrentHashMap.
 */
public final class SpeakerSessionRegistry {

    private static final SpeakerSessionRegistry INSTANCE = new SpeakerSessionRegistry();

    /** Sessions die länger als 5 Minuten inaktiv sind, werden entfernt. */
    private static final long EXPIRY_MS = 5 * 60 * 1000L;

    private final ConcurrentHashMap<UUID, SpeakerSession> sessions = new ConcurrentHashMap<>();

    private SpeakerSessionRegistry() {}

    public static SpeakerSessionRegistry get() { return INSTANCE; }

    // ── Mutation ──────────────────────────────────────────────────────────────

    public SpeakerSession getOrCreate(UUID uuid, String name) {
        // Atomic on ConcurrentHashMap, so the sound thread and tick() always share one session per
        // UUID. The name is used only on creation, so callers set it again afterwards.
        return sessions.computeIfAbsent(uuid, id -> new SpeakerSession(uuid, name));
    }

    /**
     * Synchronisiert die Session-Liste mit aktuellen Online-Spielern.
     * Spieler die online sind aber keinen Stream haben, bekommen ebenfalls
     * einen Eintrag damit die UI alle Online-Spieler zeigen kann.
     * Spieler die nicht mehr online sind, werden als offline markiert.
     */
    public void syncOnlinePlayers() {
        ClientPacketListener handler = Minecraft.getInstance().getConnection();
        if (handler == null) return;

        Set<UUID> onlineIds = new HashSet<>();
        for (PlayerInfo pi : handler.getOnlinePlayers()) {
            UUID uuid = pi.getProfile().id();
            String name = pi.getProfile().name();
            onlineIds.add(uuid);

            SpeakerSession s = getOrCreate(uuid, name);
            s.setOnline(true);
            s.setPlayerName(name);

            // Stored even when -1 so the hearing-range filter treats the player as unknown.
            // Distance and the seen mark change only for a known value; otherwise they keep their
            // last one.
            float raw = resolveRawDistance(uuid);
            s.setRawDistance(raw);
            if (raw >= 0) {
                s.setDistance(raw);
                s.markSeenInHearingRange(VoicechatmoderatorClient.getCurrentServerContextFingerprint());
            }
        }

        // Sessions der nicht-mehr-online Spieler markieren (nicht löschen)
        sessions.forEach((uuid, s) -> s.setOnline(onlineIds.contains(uuid)));
    }

    /** Synchronisiert mit der Spielerliste und entfernt abgelaufene Offline-Sessions. */
    public void tick() {
        syncOnlinePlayers();

        // Read once so every entry in this pass is measured against the same time.
        long now = System.currentTimeMillis();
        // Only offline sessions are removed, and only after strictly more than EXPIRY_MS of
        // silence: 300000 ms is kept, 300001 ms is removed.
        sessions.entrySet().removeIf(e -> {
            SpeakerSession s = e.getValue();
            // Runs for every session, including those removed in this same pass.
            s.tickSilence(500L);
            // Nur Sessions entfernen, die nicht mehr online sind UND seit EXPIRY_MS nicht gesprochen haben
            return !s.isOnline() && (now - s.getLastSpeakTimeMs()) > EXPIRY_MS;
        });
    }

    // ── Snapshot bauen (für UI) ───────────────────────────────────────────────

    public List<SpeakerSession> getOnlineSessions() {
        // Lower-casing with Locale.ROOT gives a case-insensitive order that does not depend on the
        // system locale.
        return sessions.values().stream()
                .filter(SpeakerSession::isOnline)
                .sorted(Comparator.comparing(s -> s.getPlayerName().toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
    }

    /** Alle Sessions die in den letzten {@code lingerMs} gesprochen haben. */
    public List<SpeakerSession> getRecentSpeakers(long lingerMs) {
        // Strict comparison: a session that last spoke exactly lingerMs ago is excluded. Offline
        // sessions count too.
        long cutoff = System.currentTimeMillis() - lingerMs;
        return sessions.values().stream()
                .filter(s -> s.getLastSpeakTimeMs() > cutoff)
                .collect(Collectors.toList());
    }

    /**
     * Liefert alle Online-Sessions; {@code keepAliveMs} wird nicht ausgewertet.
     */
    public List<SpeakerSession> getVoiceChatConnectedSessions(long keepAliveMs) {
        return getOnlineSessions();
    }

    /** Alle Online-Sessions im Hörbereich (distance <= Schwelle) oder mit unbekannter Distanz. */
    public List<SpeakerSession> getSessionsInHearingRange(float maxDistance, long keepAliveMs) {
        // A negative raw distance means the player is not in the loaded level. Such players are
        // kept, not hidden.
        return getOnlineSessions().stream()
                .filter(s -> s.getRawDistance() < 0 || s.getRawDistance() <= maxDistance)
                .collect(Collectors.toList());
    }

    public SpeakerSession get(UUID uuid) { return sessions.get(uuid); }

    public void clear() { sessions.clear(); }

    public Collection<SpeakerSession> allSessions() {
        // Read-only live view: it reflects later additions and removals.
        return Collections.unmodifiableCollection(sessions.values());
    }

    // ── Intern ────────────────────────────────────────────────────────────────

    /** Distanz zum lokalen Spieler, oder -1 wenn unbekannt. */
    private static float resolveRawDistance(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        // With no world loaded, every player has unknown distance.
        if (mc.player == null || mc.level == null) return -1f;
        if (mc.player.getUUID().equals(uuid)) {
            return 0f;
        }
        for (AbstractClientPlayer other : mc.level.players()) {
            if (other.getUUID().equals(uuid)) {
                return mc.player.distanceTo(other);
            }
        }
        return -1f;
    }
}
