// Stand-in for Fabric API's HUD element registry: keeps the elements in order for the host to draw.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final AtomicInteger ORDER = new AtomicInteger();
    private static final Map<Integer, HudElement> ELEMENTS = new ConcurrentSkipListMap<>();
    private static final Map<Identifier, HudElement> BY_ID = new java.util.concurrent.ConcurrentHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(ORDER.incrementAndGet(), element);
        BY_ID.put(id, element);
    }

    public static Iterable<HudElement> elements() {
        return ELEMENTS.values();
    }

    public static HudElement get(Identifier id) {
        return BY_ID.get(id);
    }
}
