// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.network;

import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayerMP;

/** A player's connection on the server. */
public class NetHandlerPlayServer {
    public EntityPlayerMP field_147369_b;
    /** Host hook: what the player's client shows (chat, action bar). */
    public Consumer<String> display = text -> {};

    public NetHandlerPlayServer(EntityPlayerMP player) {
        field_147369_b = player;
        player.field_71135_a = this;
    }
}
