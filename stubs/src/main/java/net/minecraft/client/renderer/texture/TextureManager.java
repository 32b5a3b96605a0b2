// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.ResourceLocation;

/** The registered dynamic textures by id; binding only notes the texture for the frame. */
public class TextureManager {
    // ---- Forge 1.12.2 (Minecraft 1.12.2) members, SRG names ----
    private final Map<ResourceLocation, DynamicTexture> legacyTextures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public void func_110577_a(ResourceLocation texture) {
        Tessellator.func_178181_a().texture = texture;
    }

    /** Registers the texture under a new id, dynamic/&lt;name&gt;_&lt;n&gt;. */
    public ResourceLocation func_110578_a(String name, DynamicTexture texture) {
        int number = counters.merge(name, 1, Integer::sum);
        ResourceLocation id = new ResourceLocation("minecraft", "dynamic/" + name + "_" + number);
        legacyTextures.put(id, texture);
        return id;
    }

    public DynamicTexture func_110581_b(ResourceLocation texture) {
        return legacyTextures.get(texture);
    }

    public void func_147645_c(ResourceLocation texture) {
        legacyTextures.remove(texture);
    }
}
