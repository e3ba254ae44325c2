// Stand-in for the game's text field: a click focuses it, typed text goes in, setValue calls the responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private String suggestion;
    private Consumer<String> responder;
    private boolean focused;

    /**
     * The font argument is ignored; drawing uses the client's font.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        focused = true;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics) {
        Font font = Minecraft.getInstance().font;
        int textY = getY() + (getHeight() - 8) / 2;
        if (value.isEmpty() && hint != null && !focused) {
            graphics.text(font, hint, getX() + 4, textY, 0xFF707070, false);
            return;
        }
        graphics.text(font, value + (focused ? "_" : ""), getX() + 4, textY, 0xFFE0E0E0, false);
        // The game shows the suggestion after any text when the cursor is at the end; in this
        // stub, only when the field is empty.
        if (value.isEmpty() && suggestion != null) {
            graphics.text(font, suggestion, getX() + 4 + font.width(value), textY, 0xFF808080, false);
        }
    }
}
