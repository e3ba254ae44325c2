// Stand-in for Fabric API's HUD element registry: keeps the elements in order for the host to draw.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = Collections.synchronizedMap(new LinkedHashMap<>());

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    public static List<HudElement> elements() {
        return List.copyOf(ELEMENTS.values());
    }

    public static HudElement get(Identifier id) {
        return ELEMENTS.get(id);
    }
}
