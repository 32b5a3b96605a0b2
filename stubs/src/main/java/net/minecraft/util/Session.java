// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.util;

import com.mojang.authlib.GameProfile;

/** The signed-in account. */
public class Session {
    private final GameProfile profile;
    private final String username;

    public Session(String username, java.util.UUID id) {
        profile = new GameProfile(id, username);
        this.username = username;
    }

    public GameProfile func_148256_e() {
        return profile;
    }

    public String func_111285_a() {
        return username;
    }
}
