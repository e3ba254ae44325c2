// Stand-in for the game's Util: clock and platform; an opened folder is printed as one line.
package net.minecraft.util;

import java.nio.file.Path;

public final class Util {
    private static final Platform PLATFORM = new Platform();

    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static Platform getPlatform() {
        return PLATFORM;
    }

    public static final class Platform {
        public void openPath(Path path) {
            System.out.println("[open] " + path);
        }
    }
}
