// Stand-in for the game's GUI renderer: draws into a BufferedImage with java.awt. As in the game, a
// colour whose alpha is 0 draws nothing; pose() is applied to every draw.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public BufferedImage image() {
        return image;
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        Vector2f a = pose.transformPosition(new Vector2f(Math.min(x1, x2), Math.min(y1, y2)));
        Vector2f b = pose.transformPosition(new Vector2f(Math.max(x1, x2), Math.max(y1, y2)));
        g.setColor(new Color(color, true));
        g.fillRect(Math.round(a.x), Math.round(a.y), Math.round(b.x) - Math.round(a.x), Math.round(b.y) - Math.round(a.y));
    }

    /**
     * Unlike the game, shadow and font are ignored: no shadow is drawn, and section-sign codes are
     * stripped instead of applied.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0 || text == null) return;
        String plain = Font.plain(text);
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        // Glyph size and spacing follow only the x scale; any rotation in the pose is not applied
        // to glyphs.
        float scale = pose.m00();
        g.setColor(new Color(color, true));
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, Math.max(1, Math.round(9 * scale))));
        for (int i = 0; i < plain.length(); i++) {
            g.drawString(String.valueOf(plain.charAt(i)), at.x + i * Font.CHAR_WIDTH * scale, at.y + 8 * scale);
        }
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x - font.width(text) / 2, y, color, true);
    }
}
