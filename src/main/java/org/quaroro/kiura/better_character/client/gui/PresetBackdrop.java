/*
 * Runs a post-processing blur over the main render target before the modal gallery draws, building
 * the chain lazily and resizing it when the target's size changes; after any failure it stops
 * trying and only restores render state.
 */
package org.quaroro.kiura.better_character.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

/** Blurs the editor backdrop behind the modal gallery. */
final class PresetBackdrop implements AutoCloseable {
    private PostChain blur;
    /**
     * -1 ensures the first frame resizes a new chain.
     */
    private int width = -1;
    private int height = -1;
    /**
     * Stays set after a failure; close() does not clear it.
     */
    private boolean failed;

    void render(GuiGraphics graphics, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // Flush pending GUI draws so they reach the target before the blur pass.
        graphics.flush();
        try {
            if (failed) return;
            RenderTarget source = minecraft.getMainRenderTarget();
            if (blur == null) {
                blur = new PostChain(
                        minecraft.getTextureManager(),
                        minecraft.getResourceManager(),
                        source,
                        ResourceLocation.fromNamespaceAndPath(
                                "better_character", "shaders/post/preset_blur.json"));
            }
            if (width != source.width || height != source.height) {
                width = source.width;
                height = source.height;
                blur.resize(width, height);
            }
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            blur.process(partialTick);
        } catch (Exception exception) {
            // failed is set before close so later frames return early.
            failed = true;
            close();
            LogUtils.getLogger().warn(
                    "Unable to blur the appearance gallery backdrop; using dimmed editor",
                    exception);
        } finally {
            // Runs even on the early return: rebinds the main target, clears depth and restores
            // default blending and white colour so the gallery draws on top with ordinary GUI
            // state.
            minecraft.getMainRenderTarget().bindWrite(true);
            RenderSystem.depthMask(true);
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    @Override
    public void close() {
        if (blur != null) blur.close();
        blur = null;
        // Resetting the size makes a rebuilt chain resize on its next frame.
        width = -1;
        height = -1;
    }
}
