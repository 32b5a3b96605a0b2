// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraftforge.fml.common.network.simpleimpl;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.relauncher.Side;

/**
 * A channel over the loopback: each message is written with toBytes behind its discriminator, read
 * into a fresh instance with fromBytes, and handed to the handler registered for the receiving side
 * (on the client side, only for this process's own client).
 */
public class SimpleNetworkWrapper {
    private final String name;
    private final Map<Side, Map<Integer, Class<? extends IMessage>>> types = new EnumMap<>(Side.class);
    private final Map<Side, Map<Class<?>, IMessageHandler<IMessage, IMessage>>> handlers = new EnumMap<>(Side.class);
    private final Map<Class<?>, Integer> discriminators = new HashMap<>();
    /** Host hook: each message as it arrives, before its handler runs. */
    public BiConsumer<MessageContext, IMessage> arrived = (context, message) -> {};

    public SimpleNetworkWrapper(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The discriminators registered for a receiving side. */
    public Map<Integer, Class<? extends IMessage>> messages(Side side) {
        return types.getOrDefault(side, Map.of());
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handler, Class<REQ> type, int discriminator, Side side) {
        try {
            handlers.computeIfAbsent(side, s -> new HashMap<>())
                    .put(type, (IMessageHandler<IMessage, IMessage>) handler.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make the handler " + handler.getName(), e);
        }
        types.computeIfAbsent(side, s -> new HashMap<>()).put(discriminator, type);
        discriminators.put(type, discriminator);
    }

    public void sendTo(IMessage message, EntityPlayerMP player) {
        deliver(message, player.field_71135_a, Side.CLIENT);
    }

    public void sendToAll(IMessage message) {
        for (NetHandlerPlayServer connection : List.copyOf(NetworkRegistry.INSTANCE.connections))
            deliver(message, connection, Side.CLIENT);
    }

    public void sendToServer(IMessage message) {
        deliver(message, NetworkRegistry.INSTANCE.connections.get(0), Side.SERVER);
    }

    private void deliver(IMessage message, NetHandlerPlayServer connection, Side side) {
        Integer discriminator = discriminators.get(message.getClass());
        if (discriminator == null)
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(discriminator);
        message.toBytes(buf);
        // Only discriminators 0 to 127 come back intact: writeByte(200) reads back as -56, which
        // is not found.
        Class<? extends IMessage> type = messages(side).get((int) buf.readByte());
        if (type == null)
            throw new IllegalStateException("No message " + discriminator + " on channel " + name + " for " + side);
        IMessage received;
        try {
            received = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        received.fromBytes(buf);
        MessageContext context = new MessageContext(connection, side);
        arrived.accept(context, received);
        // Only this process's own client handles what is sent to a client; the others play elsewhere.
        if (side == Side.CLIENT && connection != NetworkRegistry.INSTANCE.connections.get(0))
            return;
        // The handler runs at once on the sender's thread, unlike Forge, which runs it on the
        // network thread.
        IMessage reply = handlers.get(side).get(type).onMessage(received, context);
        if (reply != null)
            deliver(reply, connection, side.isServer() ? Side.CLIENT : Side.SERVER);
    }
}
