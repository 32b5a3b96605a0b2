package org.quaroro.kiura.better_character.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.quaroro.kiura.better_character.api.BetterCharacterHeightApi;
import org.quaroro.kiura.better_character.client.compat.PlayerAppearanceCompatibility;
import org.quaroro.kiura.better_character.client.render.HairExtensionRenderer;
import org.quaroro.kiura.better_character.client.render.PreviewAppearanceContext;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.quaroro.kiura.better_character.network.packet.RequestChangePacket;

/**
 * The client's copy of what the server synced, and the local player's appearance upload: kept
 * pending on disk and resent until the server acknowledges it.
 */
@EventBusSubscriber(modid = "better_character", value = Dist.CLIENT)
public final class ClientCustomizationEvents {
    /** Ticks between resends of an unacknowledged request, as the 1.12.2 ClientState waits. */
    private static final int RESEND_TICKS = 100;

    /**
     * Keyed by player UUID. The values are copies made in adoptServerAppearance, so later changes
     * to the caller's data do not reach them.
     */
    private static final Map<UUID, CustomizationData> SERVER_STATE = new ConcurrentHashMap<>();
    private static RequestChangePacket pending;
    private static long pendingEpoch;
    private static int retry;

    private ClientCustomizationEvents() {
    }

    /** The editor's preview draft first, then what the server synced for the rendered source. */
    public static CustomizationData resolveAppearance(Player player) {
        CustomizationData draft = PreviewAppearanceContext.appearanceFor(player);
        if (draft != null) return draft;
        // resolveSource can name a player other than the rendered one. Null when nothing was
        // synced for it.
        return SERVER_STATE.get(PlayerAppearanceCompatibility.resolveSource(player));
    }

    public static boolean hasServerState(UUID playerId) {
        return SERVER_STATE.containsKey(playerId);
    }

    /** Keeps the appearance pending on disk, then asks the server for it. */
    public static boolean submitAppearance(CustomizationData data) {
        // The request is never sent unless its copy is on disk first, so a restart can still
        // resend it. Offline, or on a failed write, nothing is sent.
        if (data == null || Minecraft.getInstance().getConnection() == null
                || !PendingCustomizationStorage.trySavePending(data)) {
            return false;
        }
        // The epoch is 0 when no access packet has arrived yet.
        pendingEpoch = ClientCosmeticAccess.epoch();
        pending = new RequestChangePacket(data, pendingEpoch);
        // The first resend comes after 100 client ticks, about five seconds at 20 ticks a second.
        retry = RESEND_TICKS;
        NetworkHandler.sendToServer(pending);
        return true;
    }

    /** First access packet after joining: the pending or saved appearance goes up. */
    static void submitStored() {
        CustomizationData stored = PendingCustomizationStorage.load();
        // With no pending or confirmed profile, nothing is sent.
        if (stored != null) submitAppearance(stored);
    }

    /** An older revision never replaces a newer one. */
    public static void handleServerSync(UUID playerId, CustomizationData data) {
        CustomizationData known = SERVER_STATE.get(playerId);
        // Only a strictly older revision is dropped. Example: known 5 with incoming 5 is adopted;
        // incoming 4 is ignored.
        if (known != null && known.getAppearanceRevision() > data.getAppearanceRevision()) return;
        adoptServerAppearance(playerId, data);
    }

    public static void handleAppearanceAck(UUID requestId, CustomizationData data) {
        // An ack for another request leaves the pending one to be resent, but its data still goes
        // through the sync below.
        if (pending != null && pending.requestId().equals(requestId)) {
            pending = null;
            // This writes appearance.nbt and deletes pending_upload.nbt. A failed write is only
            // logged.
            PendingCustomizationStorage.trySaveConfirmed(data);
        }
        Player player = Minecraft.getInstance().player;
        if (player != null) handleServerSync(player.getUUID(), data);
    }

    static void adoptServerAppearance(UUID playerId, CustomizationData data) {
        // This stores a copy, so later changes to data do not alter the synced state.
        SERVER_STATE.put(playerId, data.copy());
        ClientLevel level = Minecraft.getInstance().level;
        Player player = level == null ? null : level.getPlayerByUUID(playerId);
        if (player != null) {
            // While the player is not in the loaded level, only SERVER_STATE holds the appearance.
            player.getData(CustomizationAttachments.CUSTOMIZATION).copyFrom(data);
            BetterCharacterHeightApi.refresh(player);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Composed skins are uploaded and idle textures released on the client thread.
        TextureCompositor.pumpWorldUploads();
        TextureCompositor.pumpCacheMaintenance();
        HairExtensionRenderer.pumpCacheMaintenance();
        // The counter only runs while connected with a request pending.
        if (pending != null && Minecraft.getInstance().getConnection() != null && --retry <= 0) {
            retry = RESEND_TICKS;
            // The same request id lets the server answer a resend without applying it twice; a
            // new access epoch needs a new request, or the server drops it.
            if (pendingEpoch != ClientCosmeticAccess.epoch()) {
                pendingEpoch = ClientCosmeticAccess.epoch();
                pending = new RequestChangePacket(pending.requestedCopy(), pendingEpoch);
            }
            NetworkHandler.sendToServer(pending);
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // pending_upload.nbt stays on disk. The next join's first access packet resends it through
        // submitStored.
        SERVER_STATE.clear();
        pending = null;
        retry = 0;
        ClientCosmeticAccess.clear();
        TextureCompositor.clearAll();
        HairExtensionRenderer.clearResourceCache();
        PlayerAppearanceCompatibility.clearSession();
    }
}
