// Stand-in for a player as the client sees it.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(UUID uuid, String name, double x, double y, double z) {
        super(uuid, name, x, y, z);
    }
}
