// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A one-line text field: typing goes in at the cursor while it has focus, up to its maximum length. */
public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength), maxLength);
    }

    public void setValue(String text) {
        String kept = text.length() > maxLength ? text.substring(0, maxLength) : text;
        change(kept, kept.length());
    }

    public String getValue() {
        return value;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    private void change(String text, int cursor) {
        value = text;
        this.cursor = Math.max(0, Math.min(text.length(), cursor));
        if (responder != null) responder.accept(text);
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || Character.isISOControl(codePoint)) return false;
        if (value.length() < maxLength) {
            change(value.substring(0, cursor) + codePoint + value.substring(cursor), cursor + 1);
        }
        return true;
    }

    /**
     * Handles only these six keys. There is no text selection, clipboard or Ctrl word movement,
     * all of which Minecraft's EditBox supports.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case KEY_BACKSPACE -> {
                if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
            }
            case KEY_DELETE -> {
                if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
            }
            case KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Measures from the start of the text, ignoring horizontal scroll. Minecraft counts from the
     * first visible character and also extends the selection while Shift is held.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
        cursor = font.plainSubstrByWidth(value, (int) mouseX - getX() - 4).length();
    }

    /**
     * Draws no border, cursor or selection highlight, unlike Minecraft.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        if (!value.isEmpty()) graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, textColor);
        else if (hint != null) graphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF707070, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
