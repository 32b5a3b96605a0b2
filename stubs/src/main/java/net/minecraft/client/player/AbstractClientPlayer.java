// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.player;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it; the local one or another in the world. */
public class AbstractClientPlayer extends Player {
    private final GameProfile gameProfile;

    public AbstractClientPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.gameProfile = new GameProfile(uuid, name);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /** Offline there is no skin server: every player wears the default skin of its id. */
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(gameProfile);
    }
}
