// Stand-in for the game's chat component: plain text only.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/**
 * Plain text only; the game's Component is an interface carrying styles.
 */
public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component empty() {
        return new Component("");
    }

    public String getString() {
        return text;
    }

    public FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
