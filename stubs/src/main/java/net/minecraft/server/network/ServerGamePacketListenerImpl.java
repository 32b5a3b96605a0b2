// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.server.network;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The server's end of one player's connection. A player whose client runs here gets what is sent
 * through the loopback; every player's end also keeps what it was sent.
 */
public class ServerGamePacketListenerImpl {
    public record Message(Component text, boolean overlay) {
    }

    private final Connection connection;
    private final Supplier<Player> client;
    private final Consumer<Message> shown;
    private final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(Connection connection, Supplier<Player> client, Consumer<Message> shown) {
        this.connection = connection;
        this.client = client;
        this.shown = shown;
    }

    public void send(CustomPacketPayload payload) {
        Consumer<Player> delivery = PayloadRegistrar.encode(payload, false);
        sent.add(payload);
        if (connection != null) connection.post(() -> delivery.accept(client.get()));
    }

    public void sendMessage(Component text, boolean overlay) {
        Message message = new Message(text, overlay);
        sent.add(message);
        if (connection != null) connection.post(() -> shown.accept(message));
    }

    /** Payloads and messages sent to this player, oldest first. */
    public List<Object> sent() {
        return sent;
    }
}
