// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A post-processing pass read from its JSON resource; running it draws nothing here. */
public class PostChain implements AutoCloseable {
    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget target,
                     ResourceLocation location) throws IOException {
        // Only checks that the resource exists; Minecraft also parses it.
        if (resourceManager.getResource(location).isEmpty()) {
            throw new FileNotFoundException("Post chain " + location + " not found");
        }
    }

    public void resize(int width, int height) {
    }

    public void process(float partialTick) {
    }

    @Override
    public void close() {
    }
}
