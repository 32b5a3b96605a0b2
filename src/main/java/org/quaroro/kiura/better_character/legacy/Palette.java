/*
 * Maps a style name to packed panel, hover and accent colours plus a background index; an
 * unrecognised or null style falls back to the last branch.
 */
package org.quaroro.kiura.better_character.legacy;

/** Selected appearance palette. */
public final class Palette {
    public final int panel, hover, accent, background;
    Palette(int panel, int hover, int accent, int background) {
        this.panel = panel;
        this.hover = hover;
        this.accent = accent;
        this.background = background;
    }
    public Palette(String style) {
        // equals is called on the literal, so a null style reaches the default branch instead of
        // throwing.
        if ("ceu".equals(style)) {
            panel = 0xCC0F2A45; hover = 0xCC1C4568; accent = 0xFF6BC7F2; background = 2;
        } else if ("espaco".equals(style)) {
            panel = 0xCC241236; hover = 0xCC382056; accent = 0xFFC9A0F5; background = 3;
        } else if ("chamas".equals(style)) {
            panel = 0xCC591D24; hover = 0xCC923023; accent = 0xFFFFAE46; background = 6;
        } else {
            panel = 0xCC2C4A1E; hover = 0xCC3E6B2C; accent = 0xFF8FD65A; background = 1;
        }
    }
}
