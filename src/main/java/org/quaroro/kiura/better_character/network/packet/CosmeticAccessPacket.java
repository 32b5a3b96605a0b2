/*
 * Server-to-client snapshot of a player's cosmetic access: an epoch number, denied policy keys,
 * owned keys, enabled, restricted and force-appearance flags, and an appearance. The constructors
 * copy both sets and the appearance. encode and decode must keep one order: epoch, restricted,
 * force, denied keys, appearance via CustomizationNetworkCodec, enabled, then owned keys. handle
 * forwards every field unchanged to ClientCosmeticAccess.receive.
 */
package org.quaroro.kiura.better_character.network.packet;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.quaroro.kiura.better_character.client.ClientCosmeticAccess;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.network.CustomizationNetworkCodec;
import org.quaroro.kiura.better_character.unlock.CosmeticAccessRules;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;

public final class CosmeticAccessPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CosmeticAccessPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("better_character", "cosmetic_access"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CosmeticAccessPacket> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buffer) -> packet.encode(buffer), CosmeticAccessPacket::decode);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private final long epoch;
    private final Set<String> denied;
    private final Set<String> owned;
    private final boolean enabled;
    private final boolean restricted;
    private final boolean forceAppearance;
    private final CustomizationData appearance;

    public CosmeticAccessPacket(long epoch, Set<String> denied,
                                boolean restricted, boolean forceAppearance,
                                CustomizationData appearance) {
        // For callers without ownership data: enabled defaults to true and owned to an empty set.
        this(epoch, denied, restricted, forceAppearance, appearance, true, Set.of());
    }

    public CosmeticAccessPacket(long epoch, Set<String> denied,
                                boolean restricted, boolean forceAppearance,
                                CustomizationData appearance, boolean enabled, Set<String> owned) {
        this.enabled = enabled;
        // Set.copyOf gives immutable copies, so later changes to the caller's sets do not reach
        // the packet; it also rejects null elements with a NullPointerException.
        this.owned = Set.copyOf(owned);
        this.epoch = epoch;
        this.denied = Set.copyOf(denied);
        this.restricted = restricted;
        this.forceAppearance = forceAppearance;
        // The appearance is copied so later changes to the caller's object do not reach the packet
        // either.
        this.appearance = appearance.copy();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(epoch);
        buffer.writeBoolean(restricted);
        buffer.writeBoolean(forceAppearance);
        buffer.writeVarInt(denied.size());
        for (String key : denied) {
            // Each key has a 128-character cap, matched by readUtf(128) in decode.
            buffer.writeUtf(key, 128);
        }
        CustomizationNetworkCodec.write(buffer, appearance);
        buffer.writeBoolean(enabled);
        buffer.writeVarInt(owned.size());
        for (String key : owned) {
            buffer.writeUtf(key, 128);
        }
    }

    public static CosmeticAccessPacket decode(FriendlyByteBuf buffer) {
        long epoch = buffer.readLong();
        boolean restricted = buffer.readBoolean();
        boolean force = buffer.readBoolean();
        int size = buffer.readVarInt();
        // Both key counts are capped at 512; a negative or larger count throws before any key is
        // read.
        if (size < 0 || size > 512) {
            throw new IllegalArgumentException("Cosmetic policy too large");
        }
        Set<String> denied = new HashSet<>();
        for (int index = 0; index < size; index++) {
            String key = buffer.readUtf(128);
            // Keys that fail CosmeticAccessRules.validPolicyKey are skipped, not rejected, so the
            // decoded set can be smaller than the count; duplicates collapse in the HashSet.
            if (CosmeticAccessRules.validPolicyKey(key)) {
                denied.add(key);
            }
        }
        // The embedded appearance runs its own checks, and any exception there aborts decoding of
        // the whole packet.
        CustomizationData appearance = CustomizationNetworkCodec.read(buffer);
        boolean enabled = buffer.readBoolean();
        int ownedSize = buffer.readVarInt();
        if (ownedSize < 0 || ownedSize > 512) {
            throw new IllegalArgumentException("Cosmetic ownership too large");
        }
        Set<String> owned = new HashSet<>();
        for (int index = 0; index < ownedSize; index++) {
            String key = buffer.readUtf(128);
            // Owned keys are filtered by CosmeticCategory.validKey, a different rule from the one
            // applied to denied keys above.
            if (CosmeticCategory.validKey(key)) {
                owned.add(key);
            }
        }
        // The constructor copies these sets again into immutable ones.
        return new CosmeticAccessPacket(epoch, denied, restricted, force, appearance, enabled, owned);
    }

    public static void handle(CosmeticAccessPacket msg, IPayloadContext context) {
        ClientCosmeticAccess.receive(msg.epoch, msg.denied, msg.restricted,
                msg.forceAppearance, msg.appearance, msg.enabled, msg.owned);
    }
}
