// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.util.ResourceLocation;

/** The two default skins: an odd id hash wears the slim one. */
public class DefaultPlayerSkin {
    public static String func_177332_b(UUID id) {
        return (id.hashCode() & 1) == 1 ? "slim" : "default";
    }

    public static ResourceLocation func_177334_a(UUID id) {
        return new ResourceLocation("minecraft", "slim".equals(func_177332_b(id))
                ? "textures/entity/alex.png" : "textures/entity/steve.png");
    }
}
