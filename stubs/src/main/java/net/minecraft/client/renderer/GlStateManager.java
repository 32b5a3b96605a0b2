// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer;

/** The GL state calls: plain, nothing is drawn here. */
public class GlStateManager {
    /**
     * Each call here returns without changing any GL state or matrix, while Minecraft's
     * GlStateManager applies them to OpenGL.
     */
    public static void func_179094_E() {}
    public static void func_179121_F() {}
    public static void func_179109_b(float x, float y, float z) {}
    public static void func_179152_a(float x, float y, float z) {}
    public static void func_179114_b(float angle, float x, float y, float z) {}
    public static void func_179131_c(float red, float green, float blue, float alpha) {}
    public static void func_179147_l() {}
    public static void func_179084_k() {}
    public static void func_179112_b(int source, int destination) {}
    public static void func_179120_a(int source, int destination, int sourceAlpha, int destinationAlpha) {}
    public static void func_179098_w() {}
    public static void func_179090_x() {}
    public static void func_179126_j() {}
    public static void func_179097_i() {}
    public static void func_179141_d() {}
    public static void func_179089_o() {}
    public static void func_179129_p() {}
    public static void func_179091_B() {}
    public static void func_179101_C() {}
    public static void func_179140_f() {}
    public static void func_179119_h() {}
}
