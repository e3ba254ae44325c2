/*
 * Boots the shared test client and checks what startup registered, then runs the datagen console
 * command and checks what it printed and wrote. TestGame.host wipes the game dir before the first
 * boot, so the config file found here must have been written during that boot.
 */
package net.zaldatix.voicechatmoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/** Jobs 1 and 22: the loader's start and the data generator. */
class StartTest {

    @Test
    void entrypointsRegisterKeysHudHandlersAndWriteConfig() {
        TestGame.host();
        assertTrue(Files.isRegularFile(FabricLoader.getInstance().getConfigDir().resolve("voicechatmoderator.json")));
        List<String> keys = KeyMappingHelper.registered().stream().map(KeyMapping::getName).toList();
        // assertEquals on lists compares element by element, so the three bindings must be
        // registered in exactly this order.
        assertEquals(List.of("key.vcm.toggle_overlay", "key.vcm.open_browser", "key.vcm.toggle_recording"), keys);
        assertNotNull(HudElementRegistry.get(Identifier.fromNamespaceAndPath("voicechatmoderator", "overlay")));
        // Non-empty handler lists show that startup hooked the end-of-tick, join and disconnect
        // events.
        assertFalse(ClientTickEvents.END_CLIENT_TICK.handlers().isEmpty());
        assertFalse(ClientPlayConnectionEvents.JOIN.handlers().isEmpty());
        assertFalse(ClientPlayConnectionEvents.DISCONNECT.handlers().isEmpty());
    }

    @Test
    void dataGeneratorCreatesThePack() {
        List<String> out = TestGame.run("datagen");
        // Only printed lines are checked: TestGame.run captures stdout while the command runs and
        // returns it split into lines.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[datagen] pack")));
        assertTrue(Files.isDirectory(FabricLoader.getInstance().getGameDir().resolve("generated")));
    }
}
