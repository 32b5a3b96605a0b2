// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.gui;

/** A one-line text box; typing and Backspace work at the end of its text. Drawing is plain. */
public class GuiTextField extends Gui {
    public int field_146209_f;
    public int field_146210_g;
    private final int width;
    private final int height;
    private String text = "";
    private int maxStringLength = 32;
    private boolean focused;
    private boolean enabled = true;

    public GuiTextField(int id, FontRenderer font, int x, int y, int width, int height) {
        field_146209_f = x;
        field_146210_g = y;
        this.width = width;
        this.height = height;
    }

    public String func_146179_b() {
        return text;
    }

    public void func_146180_a(String text) {
        this.text = text.length() > maxStringLength ? text.substring(0, maxStringLength) : text;
    }

    public void func_146203_f(int length) {
        maxStringLength = length;
        func_146180_a(text);
    }

    public boolean func_146206_l() {
        return focused;
    }

    public void func_146195_b(boolean focused) {
        this.focused = focused;
    }

    public void func_146184_c(boolean enabled) {
        this.enabled = enabled;
    }

    /** A click inside focuses the box, outside unfocuses it; answers whether it was inside. */
    public boolean func_146192_a(int mouseX, int mouseY, int mouseButton) {
        boolean inside = mouseX >= field_146209_f && mouseX < field_146209_f + width
                && mouseY >= field_146210_g && mouseY < field_146210_g + height;
        func_146195_b(inside);
        return inside;
    }

    /** A key typed into the focused box: Backspace (14) deletes, printable characters are added. */
    public boolean func_146201_a(char typedChar, int keyCode) {
        if (!focused) return false;
        if (keyCode == 14) {
            if (enabled && !text.isEmpty()) text = text.substring(0, text.length() - 1);
            return true;
        }
        if (typedChar < ' ' || typedChar == 127 || typedChar == '\u00a7') return false;
        if (enabled) func_146180_a(text + typedChar);
        return true;
    }

    public void func_146178_a() {}

    /**
     * Draws nothing here, while Minecraft's box draws its border, text and cursor.
     */
    public void func_146194_f() {}

    public void func_146185_a(boolean enableBackgroundDrawing) {}

    public void func_146193_g(int color) {}
}
