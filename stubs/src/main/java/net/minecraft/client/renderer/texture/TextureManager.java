// Stand-in for Minecraft 1.21.1 and Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.Tessellator;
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

    // ---- Forge 1.12.2 (Minecraft 1.12.2) members, SRG names: dynamic textures by id; binding notes the texture for the frame ----
    private final Map<net.minecraft.util.ResourceLocation, DynamicTexture> legacyTextures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public void func_110577_a(net.minecraft.util.ResourceLocation texture) {
        Tessellator.func_178181_a().texture = texture;
    }

    /** Registers the texture under a new id, dynamic/&lt;name&gt;_&lt;n&gt;. */
    public net.minecraft.util.ResourceLocation func_110578_a(String name, DynamicTexture texture) {
        int number = counters.merge(name, 1, Integer::sum);
        net.minecraft.util.ResourceLocation id = new net.minecraft.util.ResourceLocation("minecraft", "dynamic/" + name + "_" + number);
        legacyTextures.put(id, texture);
        return id;
    }

    public DynamicTexture func_110581_b(net.minecraft.util.ResourceLocation texture) {
        return legacyTextures.get(texture);
    }

    /**
     * Deleting only drops the id here; Minecraft's deleteTexture also frees the GL texture.
     */
    public void func_147645_c(net.minecraft.util.ResourceLocation texture) {
        legacyTextures.remove(texture);
    }
}
