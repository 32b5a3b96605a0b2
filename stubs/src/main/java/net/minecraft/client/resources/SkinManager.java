// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

/** Skins from the skin server; offline only the default ones. */
public class SkinManager {
    /**
     * Always the default skin; Minecraft's returns the profile's own once loaded.
     */
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        return DefaultPlayerSkin.get(profile);
    }
}
