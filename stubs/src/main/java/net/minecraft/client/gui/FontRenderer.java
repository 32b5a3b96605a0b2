// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.Tessellator;

/** The GUI font: each character is 6 pixels wide and a line 9 high; drawn text is noted in the frame. */
public class FontRenderer {
    public int func_78256_a(String text) {
        // Counts § codes as characters; 1.12.2 skips them and adds a pixel per bold character.
        return text == null ? 0 : text.length() * 6;
    }

    /** Breaks the text into lines no wider than the width, at spaces where it can. */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && func_78256_a(joined) > width) {
                    lines.add(line);
                    line = word;
                } else {
                    line = joined;
                }
            }
            lines.add(line);
        }
        return lines;
    }

    /** Draws the text; answers the x where it ends. */
    public int func_175065_a(String text, float x, float y, int color, boolean shadow) {
        if (text != null && !text.isEmpty()) Tessellator.func_178181_a().drawn.add("text " + text);
        return (int) x + func_78256_a(text);
    }

    public int func_175063_a(String text, float x, float y, int color) {
        return func_175065_a(text, x, y, color, true);
    }

    public int func_78276_b(String text, int x, int y, int color) {
        return func_175065_a(text, x, y, color, false);
    }

    public void func_78279_b(String text, int x, int y, int wrapWidth, int color) {
        Tessellator.func_178181_a().drawn.add("text " + text);
    }
}
