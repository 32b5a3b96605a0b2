/*
 * Carries a requested height scale as a single float and, once received on the server, applies it
 * to the sending player through Pehkui. The value is clamped whenever a packet is built, including
 * by decode. handle first asks NetworkHandler.acceptHeightChange whether this player's change is
 * allowed, then apply builds a scale command and runs it as the player.
 */
package org.quaroro.kiura.better_character.network.packet;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.slf4j.Logger;

public final class RequestHeightPacket implements CustomPacketPayload {

    private static final Logger LOGGER = LogUtils.getLogger();
    
    public static final CustomPacketPayload.Type<RequestHeightPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("better_character", "request_height"));

    /**
     * Decoding goes through the constructor, so incoming values get the same clamp as locally
     * built ones.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestHeightPacket> STREAM_CODEC = StreamCodec.ofMember((msg, buf) -> msg.encode(buf), buf -> decode(buf));

    private final float scale;

    public RequestHeightPacket(float scale) {
        // NaN and infinities become 1.0; finite values are clamped into [MIN_HEIGHT_SCALE,
        // MAX_HEIGHT_SCALE].
        this.scale = Float.isFinite(scale) ? Math.max(CustomizationData.MIN_HEIGHT_SCALE, Math.min(CustomizationData.MAX_HEIGHT_SCALE, scale)) : 1.0F;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(this.scale);
    }

    public static RequestHeightPacket decode(FriendlyByteBuf buf) {
        return new RequestHeightPacket(buf.readFloat());
    }

    public static void handle(RequestHeightPacket msg, IPayloadContext context) {
        // When the context player is not a ServerPlayer, sender stays null and the packet does
        // nothing.
        ServerPlayer sender = context.player() instanceof ServerPlayer p ? p : null;
        if (sender != null) {
            if (!NetworkHandler.acceptHeightChange(sender)) {
                // Silently ignore the request.
                return;
            }
            apply(sender, msg.scale);
        }
    }

    /** Executes the height change via Pehkui command (/scale set pehkui:base <value>). */
    public static void apply(ServerPlayer player, float requestedScale) {
        // Returns without effect when Pehkui isn't loaded or the player has no server.
        if (!ModList.get().isLoaded("pehkui") || player.getServer() == null) {
            return;
        }

        // Clamped again because apply is public and can be called with any float, not only a
        // packet's scale.
        float clamped = Float.isFinite(requestedScale) ? Math.max(CustomizationData.MIN_HEIGHT_SCALE, Math.min(CustomizationData.MAX_HEIGHT_SCALE, requestedScale)) : 1.0F;

        // Locale.ROOT keeps a dot as the decimal separator; for example, 1.25 becomes "scale set
        // pehkui:base 1.250".
        String command = "scale set pehkui:base " + String.format(Locale.ROOT, "%.3f", clamped);
        try {
            // The command runs at permission level 2 instead of the player's own level, with its
            // feedback output suppressed.
            player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack()
                .withPermission(2)
                .withSuppressedOutput(), command);
        } catch (RuntimeException exception) {
            // A failing command is logged with the player's UUID instead of being thrown to the
            // caller.
            LOGGER.warn("[better_character] Não foi possível aplicar a altura de {} via Pehkui", player.getUUID(), exception);
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
