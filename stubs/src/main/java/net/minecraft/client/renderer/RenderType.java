// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** How a batch is drawn: the shader's name and its texture. */
public record RenderType(String name, ResourceLocation texture) {
    public static RenderType text(ResourceLocation texture) {
        return new RenderType("text", texture);
    }

    public static RenderType guiOverlay() {
        return new RenderType("gui_overlay", null);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }
}
