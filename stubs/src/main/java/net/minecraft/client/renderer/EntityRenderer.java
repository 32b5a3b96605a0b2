// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer;

public class EntityRenderer {
    /** Sets up the projection for drawing the GUI: plain. */
    public void func_78478_c() {}
}
