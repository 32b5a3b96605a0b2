// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.server.level;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** A player on the server; what its client is sent goes through its connection. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final int permissionLevel;
    private final Set<Entity> tracked = new HashSet<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid, int permissionLevel) {
        super(level, uuid, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /**
     * The level is fixed at construction; Minecraft reads it from the server's operator list.
     */
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public int permissionLevel() {
        return permissionLevel;
    }

    /** The entity is now loaded on this player's client. */
    public void startTracking(Entity entity) {
        tracked.add(entity);
    }

    public boolean isTracking(Entity entity) {
        return tracked.contains(entity);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel, false, null);
    }

    /** overlay: the action bar instead of the chat. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        connection.sendMessage(message, overlay);
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }
}
