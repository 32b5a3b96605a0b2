/*
 * Registers the mod's seven custom payloads with NeoForge and wraps the three PacketDistributor
 * sends used by the packets. It also keeps per-player server state in three concurrent maps keyed
 * by player UUID: the game tick of the last accepted appearance change, the tick of the last
 * accepted height change, and the id of the last accepted appearance request. The accept methods
 * limit each kind of request to one per ten ticks. The request-id pair lets a handler recognise a
 * repeated request, and forgetPlayer drops all three entries for a player.
 */
package org.quaroro.kiura.better_character.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.quaroro.kiura.better_character.network.packet.AppearanceAckPacket;
import org.quaroro.kiura.better_character.network.packet.BodyModelModePacket;
import org.quaroro.kiura.better_character.network.packet.CosmeticAccessPacket;
import org.quaroro.kiura.better_character.network.packet.CosmeticWithdrawalPacket;
import org.quaroro.kiura.better_character.network.packet.RequestChangePacket;
import org.quaroro.kiura.better_character.network.packet.RequestHeightPacket;
import org.quaroro.kiura.better_character.network.packet.SyncCustomizationPacket;

/**
 * Registro de pacotes de rede do Better Character.
 * Usa o sistema de payloads da NeoForge API para registrar pacotes de customização.
 */
public final class NetworkHandler {

    /**
     * Passed to event.registrar, so every payload below is registered under this version string.
     */
    private static final String PROTOCOL_VERSION = "3.0-v28";

    /**
     * Entries stay until forgetPlayer removes them, one per player who has had a request accepted.
     */
    private static final Map<UUID, Long> LAST_CHANGE_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> LAST_ACCEPTED_REQUEST = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_HEIGHT_TICK = new ConcurrentHashMap<>();

    private NetworkHandler() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // Registered in both directions with one handler. BodyModelModePacket.handle tells the
        // sides apart by whether the context player is a ServerPlayer.
        registrar.playBidirectional(
                BodyModelModePacket.TYPE,
                BodyModelModePacket.STREAM_CODEC,
                BodyModelModePacket::handle
        );

        registrar.playToServer(
                CosmeticWithdrawalPacket.TYPE,
                CosmeticWithdrawalPacket.STREAM_CODEC,
                CosmeticWithdrawalPacket::handle
        );

        registrar.playToClient(
                CosmeticAccessPacket.TYPE,
                CosmeticAccessPacket.STREAM_CODEC,
                CosmeticAccessPacket::handle
        );

        registrar.playToClient(
                SyncCustomizationPacket.TYPE,
                SyncCustomizationPacket.STREAM_CODEC,
                SyncCustomizationPacket::handle
        );

        registrar.playToServer(
                RequestChangePacket.TYPE,
                RequestChangePacket.STREAM_CODEC,
                RequestChangePacket::handle
        );
        registrar.playToClient(
                AppearanceAckPacket.TYPE,
                AppearanceAckPacket.STREAM_CODEC,
                AppearanceAckPacket::handle
        );
        registrar.playToServer(
                RequestHeightPacket.TYPE,
                RequestHeightPacket.STREAM_CODEC,
                RequestHeightPacket::handle
        );
    }

    /** Envia para o servidor. */
    public static void sendToServer(CustomPacketPayload packet) {
        PacketDistributor.sendToServer(packet);
    }

    /** Envia para todos os jogadores que podem ver o jogador especificado. */
    public static void sendToTrackingOthers(Player player, CustomPacketPayload packet) {
        // Goes to players tracking this one. BodyModelModePacket pairs this call with sendTo so
        // the player itself also gets the packet.
        PacketDistributor.sendToPlayersTrackingEntity(player, packet);
    }

    /** Envia para um jogador específico. */
    public static void sendTo(ServerPlayer player, CustomPacketPayload packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * Accepts at most one appearance change per ten game ticks per player. With a last accepted
     * tick of 100, a call at 105 returns false and leaves the stored tick alone, while a call at
     * 110 returns true and stores 110. If game time is below the stored tick, the request is
     * accepted and the stored tick is reset.
     */
    public static boolean acceptAppearanceChange(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        Long previous = LAST_CHANGE_TICK.get(player.getUUID());
        if (previous != null && now >= previous && now - previous < 10L) {
            return false;
        }
        LAST_CHANGE_TICK.put(player.getUUID(), now);
        return true;
    }

    /** The same rule as acceptAppearanceChange, kept apart so the two requests do not block each other. */
    public static boolean acceptHeightChange(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        Long previous = LAST_HEIGHT_TICK.get(player.getUUID());
        if (previous != null && now >= previous && now - previous < 10L) {
            return false;
        }
        LAST_HEIGHT_TICK.put(player.getUUID(), now);
        return true;
    }

    /**
     * True only when requestId is non-null and equal to the last id remembered for this player.
     * Older ids are not kept, so a repeat of an earlier request after a newer one is not detected.
     */
    public static boolean isDuplicateAppearanceRequest(ServerPlayer player, UUID requestId) {
        return requestId != null && requestId.equals(LAST_ACCEPTED_REQUEST.get(player.getUUID()));
    }

    /**
     * Replaces the stored id; a null id leaves the previous one in place.
     */
    public static void rememberAppearanceRequest(ServerPlayer player, UUID requestId) {
        if (requestId != null) {
            LAST_ACCEPTED_REQUEST.put(player.getUUID(), requestId);
        }
    }

    /**
     * Removes the player's entries from all three maps, so the player's next request is treated as
     * the first.
     */
    public static void forgetPlayer(UUID playerId) {
        LAST_CHANGE_TICK.remove(playerId);
        LAST_ACCEPTED_REQUEST.remove(playerId);
        LAST_HEIGHT_TICK.remove(playerId);
    }
}
