/*
 * Carries a player UUID and a cpm flag in both directions under one handler. On the server, where
 * the context player is a ServerPlayer, the flag goes to BodyModelCompatibility.reportServer with
 * the current game time. If that returns false the packet is dropped; otherwise the sender's
 * height is refreshed and the mode is rebroadcast. On a client, the UUID and flag go to
 * CpmModeAcknowledgement.receive.
 */
package org.quaroro.kiura.better_character.network.packet;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.quaroro.kiura.better_character.api.BetterCharacterHeightApi;
import org.quaroro.kiura.better_character.client.compat.CpmModeAcknowledgement;
import org.quaroro.kiura.better_character.compat.BodyModelCompatibility;
import org.quaroro.kiura.better_character.network.NetworkHandler;

/** Synchronizes the player's body model mode between server and clients. */
public record BodyModelModePacket(UUID playerId, boolean cpm) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BodyModelModePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("better_character", "body_model"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BodyModelModePacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buffer) -> packet.encode(buffer), BodyModelModePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void encode(FriendlyByteBuf out) {
        out.writeUUID(playerId);
        out.writeBoolean(cpm);
    }

    public static BodyModelModePacket decode(FriendlyByteBuf in) {
        return new BodyModelModePacket(in.readUUID(), in.readBoolean());
    }

    public static void handle(BodyModelModePacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            if (!BodyModelCompatibility.reportServer(sender.getUUID(), packet.cpm, sender.serverLevel().getGameTime())) {
                return;
            }
            BetterCharacterHeightApi.refresh(sender);
            // Rebuilt with the sender's own UUID, ignoring the playerId the client sent, so a
            // client can only announce its own mode.
            BodyModelModePacket authoritative = new BodyModelModePacket(sender.getUUID(), packet.cpm);
            NetworkHandler.sendToTrackingOthers(sender, authoritative);
            // Also sent to the sender, because the tracking send reaches only other players; the
            // sender's client then takes the same acknowledgement path as everyone else.
            NetworkHandler.sendTo(sender, authoritative);
        } else if (FMLEnvironment.dist == Dist.CLIENT) {
            CpmModeAcknowledgement.receive(packet.playerId, packet.cpm);
        }
    }
}
