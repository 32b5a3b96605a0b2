// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.shader;

/** An offscreen target: plain. */
public class Framebuffer {
    /**
     * Nothing reaches GL here, unlike Minecraft's framebuffer.
     */
    public Framebuffer(int width, int height, boolean useDepth) {}

    public void func_147614_f() {}

    public void func_147610_a(boolean setViewport) {}

    public void func_147615_c(int width, int height) {}

    public void func_147608_a() {}
}
