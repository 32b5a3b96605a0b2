/*
 * Keeps a per-player Session on the server, a snapshot of owned keys, denied keys, the restricted
 * flag and the cosmetic game rule, tagged with an increasing epoch. session() builds it lazily and
 * rebuilds it when the limb policy or operator status has drifted. refresh() rebuilds it, strips
 * denied cosmetics from the stored appearance, syncs visible changes to tracking players and sends
 * the access state to the owner. Clients echo the epoch, and acceptEpoch() rejects stale ones with
 * a rate-limited resend. forget() and clear() drop every per-player map, including pending
 * withdrawals.
 */
package org.quaroro.kiura.better_character.unlock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.quaroro.kiura.better_character.api.BetterCharacterHeightApi;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.quaroro.kiura.better_character.network.packet.CosmeticAccessPacket;
import org.quaroro.kiura.better_character.network.packet.SyncCustomizationPacket;

public final class CosmeticUnlockService {
    /**
     * Each build gets a new, larger epoch, so a client request carrying an older one is known to
     * rest on outdated access data.
     */
    public record Session(long epoch, Set<String> denied, boolean restricted, boolean enabled, Set<String> owned) {
    }

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Game time of the last resend per player, so acceptEpoch sends at most one resend every 20
     * ticks.
     */
    private static final Map<UUID, Long> LAST_RESYNC = new HashMap<>();
    private static long nextEpoch;
    /**
     * Players whose session refresh() created as a join. Their next uploaded appearance gets
     * denied clothing swapped once in repairJoinUpload.
     */
    private static final Set<UUID> INITIAL_UPLOAD = new HashSet<>();
    /**
     * Operator status (permission level 2) at the time the session was built. A mismatch with the
     * current status forces a rebuild.
     */
    private static final Map<UUID, Boolean> OPERATORS = new HashMap<>();

    private CosmeticUnlockService() {
    }

    public static CustomizationData appearance(ServerPlayer player) {
        return player.getData(CustomizationAttachments.CUSTOMIZATION);
    }

    public static Session session(ServerPlayer player) {
        Session current = SESSIONS.get(player.getUUID());
        // Rebuild the session when the limb policy or the operator status no longer matches it
        boolean limbsAllowed = CosmeticPolicyStorage.get(player.server).rules().limbRemovalAllowed();
        // The snapshot is stale if it holds the limb marker while limbs are now allowed, or lacks
        // it while they are forbidden. In both cases the equality is true.
        if (current != null && current.denied().contains(CosmeticAccessRules.LIMB_REMOVAL_DISABLED) == limbsAllowed) refresh(player, true);
        Boolean previous = OPERATORS.get(player.getUUID());
        if (previous != null && previous != player.hasPermissions(2)) refresh(player, true);
        // After a refresh the entry exists, so computeIfAbsent only builds for a player with no
        // session.
        return SESSIONS.computeIfAbsent(player.getUUID(), id -> createSession(player));
    }

    private static Session createSession(ServerPlayer player) {
        // Recording the status here means any rebuild resets the operator mismatch check.
        OPERATORS.put(player.getUUID(), player.hasPermissions(2));
        CosmeticAccessRules policy = CosmeticPolicyStorage.get(player.server).rules();
        boolean enabled = CosmeticGameRules.enabled(player.server);
        Set<String> owned = Set.copyOf(CosmeticOwnership.read(player));
        Set<String> returned = CosmeticOwnership.effectiveReturned(player, policy);
        Set<String> denied = policy.denied(owned, returned, enabled, player.hasPermissions(2));
        // && binds tighter than ||. An operator counts as restricted only when denied is
        // non-empty. Policy restriction or returned items restrict only non-operators while the
        // game rule is on.
        boolean restricted = !denied.isEmpty() || enabled && !player.hasPermissions(2) && (policy.restricted() || !returned.isEmpty());
        // Pre-increment makes the first epoch 1. clear() never resets nextEpoch, so epochs stay
        // unique while the class is loaded.
        return new Session(++nextEpoch, denied, restricted, enabled, owned);
    }

    public static void forget(UUID playerId) {
        SESSIONS.remove(playerId);
        INITIAL_UPLOAD.remove(playerId);
        OPERATORS.remove(playerId);
        LAST_RESYNC.remove(playerId);
        CosmeticWithdrawalService.cancel(playerId);
    }

    public static void clear() {
        SESSIONS.clear();
        INITIAL_UPLOAD.clear();
        OPERATORS.clear();
        LAST_RESYNC.clear();
        CosmeticWithdrawalService.clear();
    }

    public static void refreshOperatorPermissions(net.minecraft.server.MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Ensures a snapshot exists. session() already rebuilds when the operator status has
            // drifted.
            session(player);
            Boolean previous = OPERATORS.get(player.getUUID());
            if (previous != null && previous != player.hasPermissions(2)) refresh(player, true);
        }
    }

    public static void refresh(ServerPlayer player, boolean forceAppearance) {
        // A pending withdrawal belongs to the old epoch, so it is dropped before the rebuild.
        CosmeticWithdrawalService.cancel(player.getUUID());
        // This must be read before the put below. No session yet marks the call as a join.
        boolean joining = !SESSIONS.containsKey(player.getUUID());
        Session state = createSession(player);
        if (joining) INITIAL_UPLOAD.add(player.getUUID());
        SESSIONS.put(player.getUUID(), state);
        CustomizationData data = appearance(player);
        if (data == null) return;
        CustomizationData before = data.copy();
        // On join, denied shirt, pants or outerwear are first swapped for random allowed choices.
        // sanitize then removes whatever denied items remain.
        if (joining) JoinClothingFallback.replaceDenied(data, state.denied(), new Random());
        CosmeticAccessRules.sanitize(data, state.denied());
        // The comparison uses the copy taken before the changes, so the revision bump, height
        // refresh and sync to others happen only when something visible changed.
        if (!data.hasSameAppearance(before)) {
            data.advanceAppearanceRevision();
            BetterCharacterHeightApi.refresh(player);
            NetworkHandler.sendToTrackingOthers(player, new SyncCustomizationPacket(player.getUUID(), data));
        }
        sendState(player, forceAppearance);
    }

    public static void repairJoinUpload(ServerPlayer player, CustomizationData requested) {
        // remove returns true only once per join, so later uploads, or players not marked as
        // joining, are left unchanged.
        if (!INITIAL_UPLOAD.remove(player.getUUID())) return;
        JoinClothingFallback.replaceDenied(requested, session(player).denied(), new Random());
    }

    public static void sendState(ServerPlayer player, boolean forceAppearance) {
        CustomizationData data = appearance(player);
        if (data == null) return;
        Session state = session(player);
        NetworkHandler.sendTo(player, new CosmeticAccessPacket(state.epoch(), state.denied(), state.restricted(), forceAppearance, data, state.enabled(), state.owned()));
    }

    public static boolean acceptEpoch(ServerPlayer player, long epoch) {
        if (session(player).epoch() == epoch) return true;
        long now = player.serverLevel().getGameTime();
        Long last = LAST_RESYNC.get(player.getUUID());
        // A resend happens when none was recorded, when the stored time is ahead of now, or after
        // 20 ticks. Example: last 100 and now 115 gives no resend, while now 120 resends and
        // stores 120.
        if (last == null || now < last || now - last >= 20L) {
            LAST_RESYNC.put(player.getUUID(), now);
            sendState(player, false);
        }
        // The result is false even when a resend went out, so the caller must drop the stale
        // request.
        return false;
    }

    public static boolean redeem(ServerPlayer player, CosmeticCategory category, String id) {
        if (!category.contains(id) || category.commandOnly(id)) return false;
        net.minecraft.server.MinecraftServer server = player.server;
        CosmeticAccessRules policy = CosmeticPolicyStorage.get(server).rules();
        // Restrictions apply only when the game rule is on and the player is not an operator.
        if (!policy.canUseItem(category, id, CosmeticGameRules.enabled(server) && !player.hasPermissions(2))) {
            message(player, "disabled", category, id, ChatFormatting.RED); return false;
        }
        Set<String> owned = CosmeticOwnership.read(player); CustomizationData data = appearance(player);
        if (data == null) return false;
        // If equipping fails, the cosmetic is still added to owned, and the message says "stored"
        // instead of "equipped".
        boolean equipped = equip(data, category, id);
        if (equipped) data.setCosmeticEquipmentEnabled(true);
        owned.add(category.key(id));
        CosmeticOwnership.save(player, owned);
        if (equipped) {
            data.advanceAppearanceRevision();
            NetworkHandler.sendToTrackingOthers(player, new SyncCustomizationPacket(player.getUUID(), data));
        }
        // Rebuilds the session so the new ownership is included, and sends state with forced
        // appearance.
        refresh(player, true);
        message(player, equipped ? "equipped" : "stored", category, id, ChatFormatting.AQUA);
        player.level().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1.3F);
        return true;
    }

    /**
     * Returns whether the cosmetic ends up worn. Tops and bottoms always replace the current item.
     * Extras and marks already worn count as equipped. Arrow cases do not fall through.
     */
    static boolean equip(CustomizationData data, CosmeticCategory category, String id) {
        switch (category) {
            case TOPS -> data.setShirtId(id);
            case BOTTOMS -> data.setPantsId(id);
            case EXTRAS -> {
                if (!data.canUseOuterwear(id)) return false;
                if (!data.getOuterwearIds().contains(id)) return data.addOuterwear(id);
            }
            case MARKS -> { if (!data.getMarkIds().contains(id)) return data.toggleMark(id); }
            case ACCESSORIES -> {
                if (!data.canUseAccessory(id)) return false;
                // When no slot is free, drop the first accessory to make room
                if (!data.getAccessoryIds().contains(id) && !data.addAccessory(id)) {
                    if (!data.getAccessoryIds().isEmpty()) data.toggleAccessory(data.getAccessoryIds().get(0));
                    return data.addAccessory(id);
                }
            }
        }
        return true;
    }

    private static void message(ServerPlayer player, String key, CosmeticCategory category, String id, ChatFormatting color) {
        player.displayClientMessage(Component.translatable("better_character.unlock." + key,
                Component.translatable(category.translationKey(id))).withStyle(color), true);
    }
}
