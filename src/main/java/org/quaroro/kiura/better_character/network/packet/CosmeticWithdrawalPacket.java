/*
 * Client-to-server request carrying an action code, an epoch, a category and an id, which the
 * server passes to CosmeticWithdrawalService.handle. On the wire it is one byte, one long, then
 * two strings capped at 32 and 64 characters.
 */
package org.quaroro.kiura.better_character.network.packet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.quaroro.kiura.better_character.unlock.CosmeticWithdrawalService;

/** Cosmetic withdrawal request, handled on the server by {@link CosmeticWithdrawalService}. */
public record CosmeticWithdrawalPacket(int action, long epoch, String category, String id)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CosmeticWithdrawalPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("better_character", "cosmetic_withdrawal"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CosmeticWithdrawalPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buffer) -> packet.encode(buffer), CosmeticWithdrawalPacket::decode);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void encode(FriendlyByteBuf buffer) {
        // Only the low byte of action is written; decode reads it unsigned and accepts only 0, 1
        // or 2.
        buffer.writeByte(action);
        buffer.writeLong(epoch);
        buffer.writeUtf(category, 32);
        buffer.writeUtf(id, 64);
    }

    public static CosmeticWithdrawalPacket decode(FriendlyByteBuf buffer) {
        int action = buffer.readUnsignedByte();
        // readUnsignedByte yields 0..255, so this single check also covers negative values; 3 and
        // above throw.
        if (action > 2) {
            throw new IllegalArgumentException("Unknown withdrawal action");
        }
        // Java evaluates arguments left to right, so epoch, category and id are read in the order
        // encode wrote them.
        return new CosmeticWithdrawalPacket(
                action, buffer.readLong(), buffer.readUtf(32), buffer.readUtf(64));
    }

    public static void handle(CosmeticWithdrawalPacket msg, IPayloadContext context) {
        Player sender = context.player();
        // The packet is ignored unless the sender is a ServerPlayer, which is the case when it
        // arrives on the server.
        if (sender instanceof ServerPlayer player) {
            CosmeticWithdrawalService.handle(player, msg.action, msg.epoch, msg.category, msg.id);
        }
    }
}
