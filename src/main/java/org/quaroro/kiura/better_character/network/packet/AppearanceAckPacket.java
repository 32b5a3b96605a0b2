/*
 * Server-to-client reply that pairs a request UUID with an appearance snapshot. encode writes the
 * UUID and then the CustomizationNetworkCodec layout, and decode reads them in the same order. The
 * constructor stores its own copy of the data and replaces null with a default CustomizationData.
 * handle passes a further copy, together with the id, to
 * ClientCustomizationEvents.handleAppearanceAck, so the receiver never holds the packet's own
 * instance.
 */
package org.quaroro.kiura.better_character.network.packet;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.network.CustomizationNetworkCodec;

public final class AppearanceAckPacket implements CustomPacketPayload {

    public static final Type<AppearanceAckPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("better_character", "appearance_ack"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AppearanceAckPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buffer) -> packet.encode(buffer), AppearanceAckPacket::decode);

    private final UUID requestId;
    private final CustomizationData data;

    public AppearanceAckPacket(UUID requestId, CustomizationData data) {
        this.requestId = requestId;
        this.data = data == null ? new CustomizationData() : data.copy();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeUUID(requestId);
        CustomizationNetworkCodec.write(buffer, data);
    }

    public static AppearanceAckPacket decode(FriendlyByteBuf buffer) {
        UUID requestId = buffer.readUUID();
        CustomizationData data = CustomizationNetworkCodec.read(buffer);
        return new AppearanceAckPacket(requestId, data);
    }

    public static void handle(AppearanceAckPacket msg, IPayloadContext context) {
        ClientCustomizationEvents.handleAppearanceAck(msg.requestId, msg.data.copy());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
