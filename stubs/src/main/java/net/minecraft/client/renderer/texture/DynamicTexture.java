// Stand-in for Minecraft 1.21.1 and Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;

/** A texture whose pixels the client fills; sending them to the GPU is nothing here. */
public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }

    // ---- Forge 1.12.2 (Minecraft 1.12.2) members, SRG names: its ARGB pixels, row by row ----
    private int[] textureData;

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

    /**
     * Empty here; Minecraft uploads the pixels to the GPU.
     */
    public void func_110564_a() {}
}
