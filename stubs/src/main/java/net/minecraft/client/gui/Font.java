// Stand-in for the game's font: every character is 6 GUI pixels wide, 9 high.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public int width(String text) {
        return text == null ? 0 : plain(text).length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The text without its section-sign colour codes, which the game does not draw. */
    public static String plain(String text) {
        return text.replaceAll("§.", "");
    }
}
