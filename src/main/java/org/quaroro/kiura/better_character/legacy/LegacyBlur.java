/*
 * Renders a background callback into an offscreen framebuffer, runs a post-processing shader group
 * over it and draws the result, returning whether this blurred path was used. The framebuffer and
 * shader group are created lazily, rebuilt when the client dimensions change and freed by close.
 * After any exception the instance stays disabled and every later draw returns false.
 */
package org.quaroro.kiura.better_character.legacy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.shader.ShaderGroup;
import net.minecraft.util.ResourceLocation;

import org.apache.logging.log4j.LogManager;

/** Blurs a background through a post-processing shader, falling back when shaders are unavailable. */
final class LegacyBlur {
    private Framebuffer target;
    private ShaderGroup blur;
    private int width;
    private int height;
    private boolean unavailable;

    boolean draw(Runnable background, float partial) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // False tells the caller nothing was drawn, so it can supply its own background.
        if (unavailable || !OpenGlHelper.func_148822_b()) {
            return false;
        }
        try {
            // Rebuilt on first use or when the dimensions read from the client differ from the
            // stored ones; close frees the old pair first.
            if (target == null || width != minecraft.field_71443_c || height != minecraft.field_71440_d) {
                close();
                width = minecraft.field_71443_c;
                height = minecraft.field_71440_d;
                target = new Framebuffer(width, height, true);
                blur = new ShaderGroup(minecraft.func_110434_K(), minecraft.func_110442_L(), target,
                        new ResourceLocation("better_character", "shaders/post/legacy_presets.json"));
                blur.func_148026_a(width, height);
            }

            target.func_147614_f();
            target.func_147610_a(true);
            background.run();
            blur.func_148018_a(partial);
            minecraft.func_147110_a().func_147610_a(true);
            target.func_147615_c(width, height);
            minecraft.field_71460_t.func_78478_c();
            return true;
        } catch (Exception exception) {
            // Restores the same state as the end of the success path before giving up, and
            // unavailable blocks all later attempts.
            minecraft.func_147110_a().func_147610_a(true);
            minecraft.field_71460_t.func_78478_c();
            unavailable = true;
            close();
            LogManager.getLogger("Better Character")
                    .warn("Preset blur unavailable; using dim background", exception);
            return false;
        }
    }

    /**
     * Can run more than once; the null checks skip resources already freed.
     */
    void close() {
        if (blur != null) {
            blur.func_148021_a();
            blur = null;
        }
        if (target != null) {
            target.func_147608_a();
            target = null;
        }
    }
}
