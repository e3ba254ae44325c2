/*
 * Registers three key mappings, by default F6, F7 and F8, and polls them in tick, so register must
 * run first or the fields are still null. The overlay and recording keys each flip a config flag,
 * save the config and show the new value in the action bar when a player exists; the browser key
 * opens RecordingBrowserScreen.
 */
package net.zaldatix.voicechatmoderator.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class VcmKeybinds {
    private static KeyMapping toggleOverlay;
    private static KeyMapping openBrowser;
    private static KeyMapping toggleRecording;

    private VcmKeybinds() {
    }

    public static void register() {
        toggleOverlay = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.vcm.toggle_overlay",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_F6,
                KeyMapping.Category.MISC
        ));
        openBrowser = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.vcm.open_browser",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_F7,
                KeyMapping.Category.MISC
        ));
        toggleRecording = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.vcm.toggle_recording",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_F8,
                KeyMapping.Category.MISC
        ));
    }

    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        VcmConfig cfg = VcmConfig.get();

        // The loop drains every queued press, so two presses in one tick flip the flag twice,
        // ending where it started, and save the config twice.
        while (toggleOverlay.consumeClick()) {
            cfg.overlayEnabled = !cfg.overlayEnabled;
            VcmConfig.save();
            // Without a player the flag still flips and saves; only the action bar message is
            // skipped.
            if (client.player != null) {
                client.player.sendOverlayMessage(Component.literal("VCM Overlay: " + cfg.overlayEnabled));
            }
        }
        while (openBrowser.consumeClick()) {
            client.setScreenAndShow(new RecordingBrowserScreen(null));
        }
        while (toggleRecording.consumeClick()) {
            cfg.recordingEnabled = !cfg.recordingEnabled;
            VcmConfig.save();
            if (client.player != null) {
                client.player.sendOverlayMessage(Component.literal("VCM Recording: " + cfg.recordingEnabled));
            }
        }
    }
}
