// Stand-in for Brigadier: only the members this project calls.
package com.mojang.brigadier.suggestion;

/** One completion: the text that replaces the input from start to end. */
public class Suggestion {
    private final int start;
    private final int end;
    private final String text;

    public Suggestion(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getText() {
        return text;
    }

    /** The input with this suggestion put in place. */
    public String apply(String input) {
        // Just the text; Brigadier adds range and tooltip.
        return input.substring(0, start) + text + input.substring(Math.min(end, input.length()));
    }

    @Override
    public String toString() {
        return text;
    }
}
