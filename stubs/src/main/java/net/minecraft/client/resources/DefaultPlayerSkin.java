// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The skins a player wears without one of its own, picked by its id. */
public final class DefaultPlayerSkin {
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
}
