// Stand-in for a player entity.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    protected Player(UUID uuid, String name, double x, double y, double z) {
        super(uuid, name, x, y, z);
    }
}
