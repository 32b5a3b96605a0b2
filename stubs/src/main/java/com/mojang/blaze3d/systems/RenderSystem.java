// Stand-in for Minecraft 1.21.1: only the members this project calls.
package com.mojang.blaze3d.systems;

import org.joml.Vector3f;

/** GL state: nothing to set here. */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void depthMask(boolean write) {
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    public static void setShaderLights(Vector3f first, Vector3f second) {
    }

    /**
     * Runs the action directly; Minecraft first drops fabulous graphics to fancy and restores them
     * afterwards.
     */
    public static void runAsFancy(Runnable action) {
        action.run();
    }
}
