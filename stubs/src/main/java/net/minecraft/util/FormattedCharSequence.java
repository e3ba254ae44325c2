// Stand-in for the game's laid-out text: keeps the plain string.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
