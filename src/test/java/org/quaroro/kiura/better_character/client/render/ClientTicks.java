package org.quaroro.kiura.better_character.client.render;

import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.blaze3d.platform.NativeImage;

import example.NeoForgeConsole;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** Client ticks of the NeoForge start (queued tasks, then the tick event the upload pump listens to). */
final class ClientTicks {
    private ClientTicks() {
    }

    /**
     * Ticks once before each poll. null means "not yet", so a supplier whose real answer is null
     * can never pass.
     */
    static <T> T until(NeoForgeConsole console, Supplier<T> result) {
        for (int tick = 0; tick < 200; tick++) {
            console.run("tick");
            T value = result.get();
            if (value != null) {
                return value;
            }
        }
        // fail always throws; the return only satisfies the generic type.
        return fail("nothing after 200 client ticks");
    }

    /** RGB of the registered texture at a 64x64 skin coordinate, whatever the texture's size. */
    static int skinPixel(ResourceLocation texture, int x, int y) {
        NativeImage image = Minecraft.getInstance().getTextureManager().getTexture(texture).getPixels();
        // Scales skin coordinates to the texture and samples the middle of each cell. At 512 wide,
        // scale is 8 and (12, 10) reads (100, 84).
        int scale = image.getWidth() / 64;
        int abgr = image.getPixelRGBA(x * scale + scale / 2, y * scale + scale / 2);
        return (abgr & 0xFF) << 16 | abgr & 0xFF00 | abgr >> 16 & 0xFF;
    }

    /**
     * Red must beat green and blue strictly; a tie is false.
     */
    static boolean reddest(int rgb) {
        return (rgb >> 16 & 0xFF) > (rgb >> 8 & 0xFF) && (rgb >> 16 & 0xFF) > (rgb & 0xFF);
    }
}
