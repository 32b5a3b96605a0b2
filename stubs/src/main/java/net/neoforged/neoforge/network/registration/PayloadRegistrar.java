// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.network.registration;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payloads: their codec, handler and the directions they may travel. */
public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler, boolean toServer, boolean toClient) {
        /**
         * Unlike NeoForge, which sends the payload over the connection, this stub encodes it into
         * an in-memory buffer. The returned consumer decodes it in the same process, throws if any
         * bytes are left unread, and gives the handler a context whose player is the receiver.
         */
        private Consumer<Player> encode(CustomPacketPayload payload) {
            @SuppressWarnings("unchecked")
            T typed = (T) payload;
            ByteBuf bytes = Unpooled.buffer();
            codec.encode(new RegistryFriendlyByteBuf(bytes), typed);
            return receiver -> {
                RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(bytes);
                T decoded = codec.decode(in);
                if (in.readableBytes() != 0) {
                    throw new IllegalStateException(in.readableBytes() + " bytes left after reading " + payload.type().id());
                }
                handler.handle(decoded, () -> receiver);
            };
        }
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new LinkedHashMap<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Registration<>(version, codec, handler, true, false));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Registration<>(version, codec, handler, false, true));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Registration<>(version, codec, handler, true, true));
    }

    private PayloadRegistrar add(CustomPacketPayload.Type<?> type, Registration<?> registration) {
        REGISTERED.put(type.id(), registration);
        return this;
    }

    public static Map<ResourceLocation, Registration<?>> registered() {
        return REGISTERED;
    }

    /** Writes the payload now; the result reads it back and runs its handler on the receiving side. */
    public static Consumer<Player> encode(CustomPacketPayload payload, boolean toServer) {
        Registration<?> registration = REGISTERED.get(payload.type().id());
        if (registration == null || !(toServer ? registration.toServer() : registration.toClient())) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the "
                    + (toServer ? "server" : "client"));
        }
        return registration.encode(payload);
    }
}
