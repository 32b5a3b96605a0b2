// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer;

public class OpenGlHelper {
    /** The lightmap's texture unit and its last coordinates. */
    public static int field_77476_b = 33985;
    public static float lastBrightnessX;
    public static float lastBrightnessY;

    /** Sets the lightmap coordinates for what is drawn next. */
    public static void func_77475_a(int unit, float x, float y) {
        if (unit != field_77476_b) return;
        lastBrightnessX = x;
        lastBrightnessY = y;
    }

    /** Post-processing shaders are offered; ShaderGroup then loads its definition. */
    public static boolean func_148822_b() {
        // Always true here; Minecraft checks what the graphics driver supports.
        return true;
    }
}
