// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.network;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send serverbound payloads without a connection");
        connection.send(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(payload);
    }

    /** Every other player whose client has the entity loaded. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        // An entity with no server, as on the client, is skipped silently here; NeoForge throws an
        // IllegalStateException instead.
        if (entity.getServer() == null) return;
        for (ServerPlayer player : entity.getServer().getPlayerList().getPlayers()) {
            if (player != entity && player.isTracking(entity)) player.connection.send(payload);
        }
    }
}
