// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The registered textures by location; releasing one closes it. */
public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    public void register(ResourceLocation location, DynamicTexture texture) {
        DynamicTexture previous = textures.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void release(ResourceLocation location) {
        DynamicTexture texture = textures.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    public DynamicTexture getTexture(ResourceLocation location) {
        return textures.get(location);
    }
}
