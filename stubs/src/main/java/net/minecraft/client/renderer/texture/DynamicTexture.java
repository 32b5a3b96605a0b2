// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

/** A texture made in memory: its ARGB pixels, row by row. Uploading is plain. */
public class DynamicTexture {
    // ---- Forge 1.12.2 (Minecraft 1.12.2) members, SRG names ----
    private final int[] textureData;

    public DynamicTexture(BufferedImage image) {
        this(image.getWidth(), image.getHeight());
        image.getRGB(0, 0, image.getWidth(), image.getHeight(), textureData, 0, image.getWidth());
    }

    public DynamicTexture(int width, int height) {
        textureData = new int[width * height];
    }

    public int[] func_110565_c() {
        return textureData;
    }

    public void func_110564_a() {}
}
