// Stand-in for a game entity: id, UUID, name and position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * Positions never change and the id counter is not atomic, unlike the game's.
 */
public abstract class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    private final UUID uuid;
    private final Component name;
    private final double x;
    private final double y;
    private final double z;

    protected Entity(UUID uuid, String name, double x, double y, double z) {
        this.uuid = uuid;
        this.name = Component.literal(name);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return name;
    }

    public float distanceTo(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
