// Stand-in for LWJGL 3's OpenGL 1.1 constants (needs the game's native window): only the members this project calls.
package org.lwjgl.opengl;

public final class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 256;

    private GL11() {
    }
}
