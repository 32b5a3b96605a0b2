// Stand-in for LWJGL 2 and LWJGL 3's OpenGL 1.1 (needs the game's native window): only the members this project calls.
package org.lwjgl.opengl;

/** The GL constants and calls used: the calls are plain. */
public final class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 256;
    public static final int GL_SRC_ALPHA = 770;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    public static final int GL_QUAD_STRIP = 8;
    public static final int GL_SCISSOR_TEST = 3089;

    private GL11() {
    }

    /**
     * No-ops here; OpenGL would change render state.
     */
    public static void glEnable(int capability) {}

    public static void glDisable(int capability) {}

    public static void glScissor(int x, int y, int width, int height) {}
}
