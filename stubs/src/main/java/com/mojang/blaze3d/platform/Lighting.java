// Stand-in for Minecraft 1.21.1: only the members this project calls.
package com.mojang.blaze3d.platform;

/** Shader light directions: nothing to set here. */
public final class Lighting {
    private Lighting() {
    }

    public static void setupFor3DItems() {
    }
}
