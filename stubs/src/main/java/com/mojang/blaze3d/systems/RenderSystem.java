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

    public static void setShaderLights(Vector3f first, Vector3f second) {
    }

    public static void runAsFancy(Runnable action) {
        action.run();
    }
}
