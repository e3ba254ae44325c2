/*
 * Wires the client side of the mod to the game lifecycle. At startup it loads the config, then
 * registers keybinds and the HUD, then hooks three events. Each client tick advances speaker
 * sessions and keybinds and runs a throttled purge check. A server join syncs players, prepares
 * recording metadata, starts recording for the current server address, starts speech-to-text,
 * purges, and may send the anti-cheat command. A disconnect stops recording, clears sessions and
 * shuts speech-to-text down. Two static timestamps throttle the purge and the anti-cheat command
 * across ticks and joins.
 */
package net.zaldatix.voicechatmoderator.client;

import net.zaldatix.voicechatmoderator.client.audio.SpeakerSessionRegistry;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.export.PurgeService;
import net.zaldatix.voicechatmoderator.client.recording.RecordingManager;
import net.zaldatix.voicechatmoderator.client.recording.RecordingMetadataRepository;
import net.zaldatix.voicechatmoderator.client.stt.SttManager;
import net.zaldatix.voicechatmoderator.client.ui.SpeakerOverlayHud;
import net.zaldatix.voicechatmoderator.client.ui.VcmKeybinds;
import net.zaldatix.voicechatmoderator.client.util.ClientActionUtil;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.util.Util;

public class VoicechatmoderatorClient implements ClientModInitializer {

    /**
     * Time of the last throttled purge check; 0 means none has run yet, so the first eligible tick
     * purges at once.
     */
    private static long lastPurgeCheckAtMs;
    /**
     * Time the anti-cheat command was last sent successfully; 0 means never.
     */
    private static long lastAutoAnticheatAtMs;

    @Override
    public void onInitializeClient() {
        // Loaded before any handler that reads the config is registered.
        VcmConfig.load();
        VcmKeybinds.register();
        SpeakerOverlayHud.register();

        // Pro Tick: Sessions, Keybinds und Auto-Purge aktualisieren.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            SpeakerSessionRegistry.get().tick();
            VcmKeybinds.tick();
            tickAutoPurge();
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            SpeakerSessionRegistry.get().syncOnlinePlayers();
            RecordingMetadataRepository.get().ensureInitialized();
            RecordingManager.get().onServerJoin(serverAddress(client));
            // STT-Pipeline bei Server-Beitritt initialisieren.
            SttManager.get().init();
            // This join-time purge bypasses the purge timer and the purgeEnabled check made in
            // tickAutoPurge.
            PurgeService.autoPurge();
            runAutoAnticheatCommand();
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            RecordingManager.get().onServerLeave();
            SpeakerSessionRegistry.get().clear();
            SttManager.get().shutdown();
        });
    }

    private static void tickAutoPurge() {
        VcmConfig cfg = VcmConfig.get();
        if (!cfg.purgeEnabled) return;

        long now = Util.getMillis();
        // The interval is clamped to at least one minute: a configured 0 or -5 becomes 1 × 60000 =
        // 60000 ms.
        long intervalMs = Math.max(1L, cfg.purgeCheckIntervalMinutes) * 60_000L;
        if (lastPurgeCheckAtMs != 0L && now - lastPurgeCheckAtMs < intervalMs) return;

        lastPurgeCheckAtMs = now;
        PurgeService.autoPurge();
    }

    /**
     * Sends the configured anti-cheat command on a server join, at most once per cooldown. A
     * timestamp of 0 means nothing was sent yet.
     */
    private static void runAutoAnticheatCommand() {
        VcmConfig cfg = VcmConfig.get();
        if (!cfg.autoAnticheatEnabled) return;
        long now = Util.getMillis();
        // The cooldown is given in seconds, so 30 becomes 30000 ms.
        if (lastAutoAnticheatAtMs != 0L && now - lastAutoAnticheatAtMs < cfg.autoAnticheatCooldownSeconds * 1000L) return;
        // The timestamp is set only when sending reports success, so a failed send does not start
        // the cooldown.
        if (ClientActionUtil.sendChatOrCommand(cfg.autoAnticheatCommand)) {
            lastAutoAnticheatAtMs = now;
        }
    }

    /**
     * Returns the same string that is passed to the recording manager on join, so callers can
     * compare contexts.
     */
    public static String getCurrentServerContextFingerprint() {
        return serverAddress(Minecraft.getInstance());
    }

    /**
     * A null client gives "", and having no current server data gives "singleplayer"; otherwise it
     * is the server address string as stored.
     */
    private static String serverAddress(Minecraft client) {
        if (client == null) return "";
        ServerData server = client.getCurrentServer();
        return server == null ? "singleplayer" : server.ip;
    }
}
