package net.zaldatix.voicechatmoderator.client.bridge;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.UUID;

import net.zaldatix.voicechatmoderator.client.VoicechatmoderatorClient;
import net.zaldatix.voicechatmoderator.client.audio.SpeakerSession;
import net.zaldatix.voicechatmoderator.client.audio.SpeakerSessionRegistry;
import net.zaldatix.voicechatmoderator.client.recording.RecordingManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Simple Voice Chat Plugin — reicht Audio-Daten aller Sprecher
 * an den VCM SpeakerSessionRegistry und RecordingManager weiter.
 */
public final class VcmVoicechatPlugin implements VoicechatPlugin {
    @Override
    public String getPluginId() {
        return "voicechatmoderator";
    }

    @Override
    public void initialize(VoicechatApi api) {
        if (api instanceof VoicechatClientApi) {
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Positional and static sounds share one handler; only EntitySound carries a distance.
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, this::onSound);
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class, this::onSound);
    }

    private void onSound(ClientReceiveSoundEvent event) {
        short[] data = event.getRawAudio();
        // Empty or missing frames create no session and reach no recording.
        if (data == null || data.length == 0) return;

        UUID uuid = event.getId();
        String name = resolveName(uuid);

        SpeakerSession session = SpeakerSessionRegistry.get().getOrCreate(uuid, name);
        // Set on every frame, so the UUID-prefix fallback is replaced once the player is in the
        // loaded level.
        session.setPlayerName(name);

        // Static sounds have no position, so their distance is 0.
        float dist = event instanceof ClientReceiveSoundEvent.EntitySound e ? e.getDistance() : 0f;
        session.setDistance(dist);
        session.setVolume(SpeakerSession.rms(data));
        session.pushAudio(data);

        RecordingManager.get().record(uuid, name, data);
        session.markVoiceChatContext(VoicechatmoderatorClient.getCurrentServerContextFingerprint());
    }

    /** Spielername aus der geladenen Welt, sonst die ersten 8 Zeichen der UUID. */
    private static String resolveName(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            for (AbstractClientPlayer p : mc.level.players()) {
                if (p.getUUID().equals(uuid)) return p.getName().getString();
            }
        }
        // The fallback is the first group of the canonical UUID form. It stays until a later frame
        // resolves the real name.
        return uuid.toString().substring(0, 8);
    }
}
