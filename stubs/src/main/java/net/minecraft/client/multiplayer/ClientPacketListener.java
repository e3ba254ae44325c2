// Stand-in for the client's server connection: tab list, and chat and commands printed as one line each.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

public class ClientPacketListener {
    private final List<PlayerInfo> onlinePlayers;

    public ClientPacketListener(List<PlayerInfo> onlinePlayers) {
        this.onlinePlayers = onlinePlayers;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }

    public void sendChat(String message) {
        System.out.println("[chat] " + message);
    }

    public void sendCommand(String command) {
        System.out.println("[command] " + command);
    }
}
