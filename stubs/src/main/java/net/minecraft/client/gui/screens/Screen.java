// Stand-in for the game's screen base: size, widgets, and input passed on as the game does.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Minecraft minecraft;
    protected final Font font;
    protected final Component title;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Minecraft minecraft, Font font, Component title) {
        this.minecraft = minecraft;
        this.font = font;
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Sets the size and builds the widgets. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    protected void clearWidgets() {
        widgets.clear();
        focused = null;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** Draws the background, then the visible widgets. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractBlurredBackground(graphics);
        for (AbstractWidget widget : widgets) {
            if (widget.visible) widget.extractRenderState(graphics, mouseX, mouseY, delta);
        }
    }

    /**
     * A flat translucent fill, not the game's blur.
     */
    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 0xC0101018);
    }

    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (click.button() != 0) return false;
        // Widgets are tried last added first; the game's screen tries its children in added order.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            AbstractWidget widget = widgets.get(i);
            if (widget.active && widget.isMouseOver(click.x(), click.y())) {
                setFocused(widget);
                widget.onClick(click.x(), click.y());
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        if (click.button() != 0 || focused == null) return false;
        focused.onDrag(click.x(), click.y());
        return true;
    }

    /**
     * The game passes a release on to the focused widget; in this stub it is dropped.
     */
    public boolean mouseReleased(MouseButtonEvent click) {
        return false;
    }

    /**
     * The game passes scrolling to the widget under the mouse; in this stub it is dropped.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    /** Typed text goes to the focused text field. */
    public void typeText(String text) {
        if (focused instanceof EditBox box) box.setValue(box.getValue() + text);
    }

    /** Empties the focused text field. */
    public void eraseText() {
        if (focused instanceof EditBox box) box.setValue("");
    }

    private void setFocused(AbstractWidget widget) {
        if (focused instanceof EditBox box) box.setFocused(false);
        focused = widget;
        if (widget instanceof EditBox box) box.setFocused(true);
    }
}
