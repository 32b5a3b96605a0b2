/*
 * Carries a client's requested appearance to the server, where handle checks it and applies it.
 * The payload holds a request id, an access epoch and its own copy of the appearance, and encode
 * and decode move them in that order. On the server, handle drops the packet if there is no
 * ServerPlayer sender or if the epoch is rejected. It then repairs and sanitizes the request
 * against the session's denied set. A repeated or unchanged request gets an acknowledgement and
 * nothing else; otherwise the stored data is updated and its revision bumped, the height is
 * refreshed, a sync goes to other trackers and an acknowledgement goes back to the sender.
 */
package org.quaroro.kiura.better_character.network.packet;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.quaroro.kiura.better_character.api.BetterCharacterHeightApi;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.network.CustomizationNetworkCodec;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.quaroro.kiura.better_character.unlock.CosmeticAccessRules;
import org.quaroro.kiura.better_character.unlock.CosmeticUnlockService;
import org.slf4j.Logger;

public final class RequestChangePacket implements CustomPacketPayload {

    public static final Type<RequestChangePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("better_character", "request_change")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestChangePacket> STREAM_CODEC = StreamCodec.ofMember(
            RequestChangePacket::encode,
            RequestChangePacket::decode
    );

    private static final Logger LOGGER = LogUtils.getLogger();

    private final UUID requestId;
    private final long accessEpoch;
    private final CustomizationData requested;

    /**
     * Each packet built here gets a fresh random id, which the server uses to spot duplicates and
     * to match acknowledgements.
     */
    public RequestChangePacket(CustomizationData requested, long accessEpoch) {
        this(UUID.randomUUID(), accessEpoch, requested);
    }

    private RequestChangePacket(UUID requestId, long accessEpoch, CustomizationData requested) {
        this.requestId = requestId;
        this.accessEpoch = accessEpoch;
        // A null request becomes default data; otherwise the packet keeps a copy, so later edits
        // by the caller cannot change what is sent.
        this.requested = requested == null ? new CustomizationData() : requested.copy();
    }

    public UUID requestId() { return requestId; }
    public CustomizationData requestedCopy() { return requested.copy(); }

    /**
     * The write order UUID, long, then the codec data must match the read order in decode.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(requestId);
        buf.writeLong(accessEpoch);
        CustomizationNetworkCodec.write(buf, requested);
    }

    public static RequestChangePacket decode(FriendlyByteBuf buf) {
        UUID requestId = buf.readUUID();
        long accessEpoch = buf.readLong();
        CustomizationData data = CustomizationNetworkCodec.read(buf);
        return new RequestChangePacket(requestId, accessEpoch, data);
    }

    public static void handle(RequestChangePacket msg, IPayloadContext context) {
        // Any context player that is not a ServerPlayer becomes null, so the packet is dropped
        // below.
        ServerPlayer player = context.player() instanceof ServerPlayer sender ? sender : null;
        if (player == null) { LOGGER.warn("[better_character] Pacote de aparência sem jogador remetente foi descartado"); return; }
        // If the unlock service rejects the epoch, the request is dropped and no acknowledgement
        // is sent.
        if (!CosmeticUnlockService.acceptEpoch(player, msg.accessEpoch)) return;
        // Repair runs before sanitize, so anything repair puts into the request is still filtered
        // by the session's denied set; both change msg.requested in place.
        CosmeticUnlockService.repairJoinUpload(player, msg.requested);
        CosmeticAccessRules.sanitize(msg.requested, CosmeticUnlockService.session(player).denied());
        // A request id that was already handled is not applied again; the sender just gets the
        // current stored data back, so a resend is harmless.
        if (NetworkHandler.isDuplicateAppearanceRequest(player, msg.requestId)) {
            CustomizationData data = player.getData(CustomizationAttachments.CUSTOMIZATION);
            NetworkHandler.sendTo(player, new AppearanceAckPacket(msg.requestId, data));
            return;
        }
        CustomizationData data = player.getData(CustomizationAttachments.CUSTOMIZATION);
        // When nothing would change, the id is recorded and acknowledged without the acceptance
        // check, the revision bump or a broadcast.
        if (data.hasSameAppearance(msg.requested)) {
            NetworkHandler.rememberAppearanceRequest(player, msg.requestId);
            NetworkHandler.sendTo(player, new AppearanceAckPacket(msg.requestId, data));
            return;
        }
        // If the change is refused, the method returns without an acknowledgement.
        if (!NetworkHandler.acceptAppearanceChange(player)) return;
        data.copyAppearanceFrom(msg.requested);
        // The revision is bumped only after the new appearance is copied in, and height is
        // refreshed from the updated data.
        data.advanceAppearanceRevision();
        BetterCharacterHeightApi.refresh(player);

        // The id is recorded only once the change has been applied, so a request that was refused
        // above can be sent again.
        NetworkHandler.rememberAppearanceRequest(player, msg.requestId);
        NetworkHandler.sendToTrackingOthers(player, new SyncCustomizationPacket(player.getUUID(), data));
        NetworkHandler.sendTo(player, new AppearanceAckPacket(msg.requestId, data));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
