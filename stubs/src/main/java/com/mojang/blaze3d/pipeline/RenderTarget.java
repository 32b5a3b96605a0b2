// Stand-in for Minecraft 1.21.1: only the members this project calls.
package com.mojang.blaze3d.pipeline;

/** A framebuffer of the window's size; binding it draws nothing here. */
public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void bindWrite(boolean setViewport) {
    }
}
