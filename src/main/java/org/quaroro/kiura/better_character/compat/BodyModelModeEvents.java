/*
 * Server-side lifecycle hooks that keep body model mode, unlocks and height consistent across
 * login, logout, shutdown, tracking and player cloning. Login and logout wipe the player's server
 * mode and report throttle so no state carries between sessions, and server shutdown clears all of
 * it. When one player starts tracking another, the viewer is sent the target's mode and
 * customization so its client can render the target.
 */
package org.quaroro.kiura.better_character.compat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.quaroro.kiura.better_character.api.BetterCharacterHeightApi;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.quaroro.kiura.better_character.network.packet.BodyModelModePacket;
import org.quaroro.kiura.better_character.network.packet.SyncCustomizationPacket;
import org.quaroro.kiura.better_character.unlock.CosmeticUnlockService;

@EventBusSubscriber(modid = "better_character")
public final class BodyModelModeEvents {
    private BodyModelModeEvents() {
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Cleared first so a reconnecting player starts inactive and their first report is not
        // throttled.
        BodyModelCompatibility.forgetServer(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player) {
            CosmeticUnlockService.refresh(player, true);
            BetterCharacterHeightApi.refresh(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        BodyModelCompatibility.forgetServer(event.getEntity().getUUID());
        // Also drops whatever per-player state the network layer keeps.
        NetworkHandler.forgetPlayer(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        BodyModelCompatibility.clearServer();
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof Player target) {
            // Sends the current state on every tracking start, so the viewer gets it even without
            // having received earlier updates.
            NetworkHandler.sendTo(viewer, new BodyModelModePacket(target.getUUID(), BodyModelCompatibility.serverMode(target.getUUID())));
            NetworkHandler.sendTo(viewer, new SyncCustomizationPacket(target.getUUID(), target.getData(CustomizationAttachments.CUSTOMIZATION)));
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The clone is a new entity, so its height is recomputed.
            BetterCharacterHeightApi.refresh(player);
        }
    }
}
