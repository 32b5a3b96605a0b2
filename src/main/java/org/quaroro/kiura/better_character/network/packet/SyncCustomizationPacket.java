/*
 * Carries one player's stored appearance from the server to clients, identified by that player's
 * UUID. encode and decode write and read the UUID followed by the codec-encoded data. The
 * constructor keeps a copy of the data, or default data when given null, so the packet never
 * shares the caller's live object. handle passes the id and another copy to the client
 * customization events.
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

public final class SyncCustomizationPacket implements CustomPacketPayload {

    public static final Type<SyncCustomizationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("better_character", "sync_customization")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncCustomizationPacket> STREAM_CODEC = StreamCodec.ofMember(
            SyncCustomizationPacket::encode,
            SyncCustomizationPacket::decode
    );

    private final UUID playerId;
    private final CustomizationData data;

    public SyncCustomizationPacket(UUID playerId, CustomizationData data) {
        this.playerId = playerId;
        // Copying here means a later change to the server's stored data does not alter a packet
        // that is waiting to be sent.
        this.data = data == null ? new CustomizationData() : data.copy();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(playerId);
        CustomizationNetworkCodec.write(buf, data);
    }

    public static SyncCustomizationPacket decode(FriendlyByteBuf buf) {
        UUID playerId = buf.readUUID();
        CustomizationData data = CustomizationNetworkCodec.read(buf);
        return new SyncCustomizationPacket(playerId, data);
    }

    public static void handle(SyncCustomizationPacket msg, IPayloadContext context) {
        // A fresh copy is handed over, so whatever the client handler does with it cannot change
        // the packet's own data.
        ClientCustomizationEvents.handleServerSync(msg.playerId, msg.data.copy());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
