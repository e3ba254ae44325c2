// Stand-in for the loaded level: its players.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Here getEntity finds only players; the game's finds any entity.
 */
public class ClientLevel {
    private final List<AbstractClientPlayer> players;

    public ClientLevel(List<AbstractClientPlayer> players) {
        this.players = players;
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }

    public Entity getEntity(int id) {
        for (AbstractClientPlayer player : players) {
            if (player.getId() == id) return player;
        }
        return null;
    }
}
