// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/** The client's connection to a server. */
public class ClientPacketListener {
    /** The players of the client's level are the ones listed. */
    public PlayerInfo getPlayerInfo(UUID id) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.getPlayerByUUID(id) instanceof AbstractClientPlayer player) {
            return new PlayerInfo(player.getGameProfile());
        }
        return null;
    }
}
