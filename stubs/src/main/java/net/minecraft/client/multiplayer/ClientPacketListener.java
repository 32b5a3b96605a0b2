// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.multiplayer;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The client's end of the connection: what it sends reaches the server player through the loopback. */
public class ClientPacketListener {
    private final Connection connection;
    private final Supplier<Player> serverPlayer;

    public ClientPacketListener(Connection connection, Supplier<Player> serverPlayer) {
        this.connection = connection;
        this.serverPlayer = serverPlayer;
    }

    public void send(CustomPacketPayload payload) {
        Consumer<Player> delivery = PayloadRegistrar.encode(payload, true);
        connection.post(() -> delivery.accept(serverPlayer.get()));
    }

    /** The players of the client's level are the ones listed. */
    public PlayerInfo getPlayerInfo(UUID id) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.getPlayerByUUID(id) instanceof AbstractClientPlayer player) {
            return new PlayerInfo(player.getGameProfile());
        }
        return null;
    }
}
