// Stand-in for Minecraft 1.21.1 and Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The skins a player wears without one of its own, picked by its id. */
public final class DefaultPlayerSkin {
    /**
     * Only two skins here; Minecraft 1.21.1 picks among eighteen.
     */
    private static final PlayerSkin[] SKINS = {
        skin("slim/alex", PlayerSkin.Model.SLIM), skin("wide/steve", PlayerSkin.Model.WIDE)};

    private DefaultPlayerSkin() {
    }

    private static PlayerSkin skin(String name, PlayerSkin.Model model) {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/" + name + ".png"),
                null, null, null, model, true);
    }

    public static PlayerSkin get(UUID id) {
        return SKINS[Math.floorMod(id.hashCode(), SKINS.length)];
    }

    public static PlayerSkin get(GameProfile profile) {
        return get(profile.getId());
    }

    // ---- Forge 1.12.2 (Minecraft 1.12.2) members, SRG names: an odd id hash wears the slim skin ----
    public static String func_177332_b(UUID id) {
        return (id.hashCode() & 1) == 1 ? "slim" : "default";
    }

    public static net.minecraft.util.ResourceLocation func_177334_a(UUID id) {
        return new net.minecraft.util.ResourceLocation("minecraft", "slim".equals(func_177332_b(id))
                ? "textures/entity/alex.png" : "textures/entity/steve.png");
    }
}
