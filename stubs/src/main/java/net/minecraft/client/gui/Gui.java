// Stand-in for Minecraft 1.21.1 and Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.gui;
import java.util.function.Consumer;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.network.chat.Component;

/** The in-game overlay: chat and the action bar, shown as lines of text here. */
public class Gui {
    private final Consumer<String> screen;

    public Gui(Consumer<String> screen) {
        this.screen = screen;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored; Minecraft uses it to cycle the text's colour.
        screen.accept("[action bar] " + message.getString());
    }

    public void addChatMessage(Component message) {
        screen.accept("[chat] " + message.getString());
    }

    // ---- Stand-in for Forge 1.12.2 (Minecraft 1.12.2): the base of screens and buttons, SRG names ----
    // Rectangles and text are not drawn; an image drawn with the bound texture is noted in the frame.
    protected Gui() {
        this.screen = null;
    }

    public static void func_73734_a(int left, int top, int right, int bottom, int color) {}

    public static void func_146110_a(int x, int y, float u, float v, int width, int height, float textureWidth, float textureHeight) {
        image(x, y, width, height);
    }

    public static void func_152125_a(int x, int y, float u, float v, int uWidth, int vHeight, int width, int height, float tileWidth, float tileHeight) {
        image(x, y, width, height);
    }

    private static void image(int x, int y, int width, int height) {
        Tessellator tessellator = Tessellator.func_178181_a();
        tessellator.drawn.add("image " + tessellator.texture + " at " + x + "," + y + " " + width + "x" + height);
    }

    protected void func_73733_a(int left, int top, int right, int bottom, int startColor, int endColor) {}

    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        font.func_175063_a(text, x - font.func_78256_a(text) / 2, y, color);
    }
}
