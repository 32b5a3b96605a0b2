// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** The GUI size: the window divided by the largest scale that keeps at least 320x240. */
public class ScaledResolution {
    private final int scaleFactor;
    private final int scaledWidth;
    private final int scaledHeight;

    public ScaledResolution(Minecraft minecraft) {
        // The GUI scale option is ignored here, unlike Minecraft.
        int width = minecraft.field_71443_c, height = minecraft.field_71440_d, scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        scaleFactor = scale;
        scaledWidth = (int) Math.ceil(width / (double) scale);
        scaledHeight = (int) Math.ceil(height / (double) scale);
    }

    public int func_78325_e() {
        return scaleFactor;
    }

    public int func_78326_a() {
        return scaledWidth;
    }

    public int func_78328_b() {
        return scaledHeight;
    }
}
