// Stand-in for the game's widget base: bounds, message, visible/active flags, a plain box drawing.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x;
    private int y;
    private final int width;
    private final int height;
    private Component message;
    public boolean visible = true;
    public boolean active = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** A left click inside the widget. */
    public void onClick(double mouseX, double mouseY) {
    }

    /** The mouse moved with the button held after a click on this widget. */
    public void onDrag(double mouseX, double mouseY) {
    }

    /**
     * The game draws its buttons and fields from sprites; this base instead fills a border box and
     * an inner box.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(x, y, x + width, y + height, active ? 0xFFA0A0A0 : 0xFF505050);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? 0xFF3C3C3C : 0xFF2A2A2A);
        extractContents(graphics);
    }

    protected void extractContents(GuiGraphicsExtractor graphics) {
        graphics.centeredText(Minecraft.getInstance().font, message, x + width / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
