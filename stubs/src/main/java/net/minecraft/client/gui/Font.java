// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The game's text renderer, measured as a fixed-width font: 6 pixels a character, 9 a line. */
public class Font {
    private static final int CHARACTER_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHARACTER_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fitting = Math.max(0, maxWidth / CHARACTER_WIDTH);
        return fitting >= text.codePointCount(0, text.length()) ? text : text.substring(0, text.offsetByCodePoints(0, fitting));
    }

    /** Word-wrapped lines no wider than the width; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String line = "";
        for (String word : text.getString().split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (width(joined) <= maxWidth) {
                line = joined;
                continue;
            }
            if (!line.isEmpty()) lines.add(new FormattedCharSequence(line));
            line = word;
            while (width(line) > maxWidth && maxWidth >= CHARACTER_WIDTH) {
                String head = plainSubstrByWidth(line, maxWidth);
                lines.add(new FormattedCharSequence(head));
                line = line.substring(head.length());
            }
        }
        lines.add(new FormattedCharSequence(line));
        return lines;
    }
}
