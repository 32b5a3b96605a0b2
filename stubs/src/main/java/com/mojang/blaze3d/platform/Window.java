// Stand-in for Minecraft 1.21.1: only the members this project calls.
package com.mojang.blaze3d.platform;

/** The game window: its native handle and its size in pixels and in GUI units. */
public final class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long getWindow() {
        return 1L;
    }

    public double getGuiScale() {
        return guiScale;
    }

    /**
     * Rounds down; Minecraft rounds a partial GUI unit up.
     */
    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
