// Stand-in for the local player: overlay and system chat messages are printed as one line each.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(UUID uuid, String name) {
        super(uuid, name, 0, 0, 0);
    }

    public void sendOverlayMessage(Component message) {
        System.out.println("[overlay] " + message.getString());
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[system] " + message.getString());
    }
}
