// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.shader;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/** A post-processing chain read from its JSON definition; missing, it cannot be built. Drawing is plain. */
public class ShaderGroup {
    public ShaderGroup(TextureManager textureManager, IResourceManager resourceManager, Framebuffer target,
            ResourceLocation definition) throws IOException {
        try (InputStream in = resourceManager.func_110536_a(definition).func_110527_b()) {
            // Not parsed: bad JSON passes here, unlike Minecraft.
            in.readAllBytes();
        }
    }

    public void func_148026_a(int width, int height) {}

    public void func_148018_a(float partialTicks) {}

    public void func_148021_a() {}
}
