/*
 * Drives the config screen by clicks, typing, scrolling and ESC. It checks which changes reach
 * VcmConfig in memory and which reach voicechatmoderator.json on disk.
 */
package net.zaldatix.voicechatmoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;

/** Job 12: the config screen. */
class ConfigScreenTest {
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("voicechatmoderator.json");

    @Test
    void widgetsWriteTheConfigEscLeavesUnsavedSaveWrites() throws Exception {
        TestGame.host();
        VcmConfig cfg = VcmConfig.get();
        // Known values are saved first, so the file can only contain the typed template later if
        // the screen saves it.
        cfg.overlayAnchor = VcmConfig.OverlayAnchor.TOP_LEFT;
        cfg.sttMode = VcmConfig.SttMode.DIRECT;
        cfg.sttEnabled = false;
        cfg.playerInfoCommandTemplate = "/playerinfo %player%";
        VcmConfig.save();
        // Kept because the click toggles the flag, whatever its current value.
        boolean overlay = cfg.overlayEnabled;

        // Judged by the asserts, the clicks flip overlayEnabled, advance the anchor to TOP_RIGHT
        // and set the scale to 0.6; then the template field is cleared and retyped.
        TestGame.run("config", "click 680 78", "click 680 102", "click 544 174", "click 680 306", "erase", "type /check %uuid%");
        // Widgets change the config in memory at once, before any save.
        assertEquals(!overlay, cfg.overlayEnabled);
        assertEquals(VcmConfig.OverlayAnchor.TOP_RIGHT, cfg.overlayAnchor);
        assertEquals(0.6f, cfg.overlayScale, 0.001f);
        assertEquals("/check %uuid%", cfg.playerInfoCommandTemplate);
        // Title, labels and footer are drawn opaque.
        BufferedImage shot = TestGame.host().frame();
        // Counts exact opaque white pixels in the strip x 580 to 780, y 15 to 24; a blended draw
        // would not equal 0xFFFFFFFF.
        assertTrue(countColor(shot, 0xFFFFFFFF, 580, 15, 780, 24) > 20);
        TestGame.run("key ESC");
        assertNull(Minecraft.getInstance().screen);
        // ESC closed the screen without saving, so the file still lacks the typed template.
        assertFalse(Files.readString(file).contains("/check %uuid%"));

        // Four notches would be 64 px; the offset stops where the content ends.
        TestGame.run("config", "scroll 680 400 -4");
        assertEquals(54, (int) TestGame.field(Minecraft.getInstance().screen, "scrollOffset"));
        // A mode switch saves and rebuilds the screen with the next mode's fields; the offset
        // shrinks to the shorter content.
        TestGame.run("click 680 324");
        assertEquals(VcmConfig.SttMode.APP, cfg.sttMode);
        assertTrue(Files.readString(file).contains("\"sttMode\": \"APP\""));
        assertEquals(42, (int) TestGame.field(Minecraft.getInstance().screen, "scrollOffset"));

        // "Speichern, anwenden & zurück" stays in the footer while scrolled.
        TestGame.run("click 680 802");
        assertNull(Minecraft.getInstance().screen);
        // The footer click saved the 0.6 scale set at the start of the test.
        assertTrue(Files.readString(file).contains("\"overlayScale\": 0.6"));
    }

    /**
     * Upper bounds are exclusive, and a pixel counts only if its ARGB value is equal, alpha
     * included.
     */
    private static int countColor(BufferedImage image, int argb, int x1, int y1, int x2, int y2) {
        int count = 0;
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                if (image.getRGB(x, y) == argb) count++;
            }
        }
        return count;
    }
}
