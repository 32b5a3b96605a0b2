/*
 * NeoForge game-bus hooks that tie the unlock system to the server's lifecycle. Operator
 * permissions are rechecked each time the tick count is a multiple of 20. Voucher right-clicks go
 * to the item's own `use`. Ownership is carried across player clones, cached per-player state is
 * dropped on logout, and all of it is cleared when the server stops.
 */
package org.quaroro.kiura.better_character.unlock;

import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "better_character")
public final class CosmeticUnlockEvents {
    @SubscribeEvent
    public static void permissions(ServerTickEvent.Post event) {
        // 20 ticks is about once a second at the normal tick rate.
        if (event.getServer().getTickCount() % 20 == 0) {
            CosmeticUnlockService.refreshOperatorPermissions(event.getServer());
        }
    }

    /**
     * LOWEST priority lets other listeners act first. The event is cancelled with the item's own
     * result, so the default use path is not run for the voucher.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void useVoucher(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getItemStack().getItem() instanceof CosmeticUnlockItem item)) {
            return;
        }
        // Spectators are ignored and the event is left uncancelled.
        if (event.getEntity().isSpectator()) {
            return;
        }

        InteractionResultHolder<ItemStack> result = item.use(
                event.getLevel(), event.getEntity(), event.getHand()
        );
        event.setCanceled(true);
        event.setCancellationResult(result.getResult());
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        CosmeticUnlockCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // A clone is a new player entity, so ownership is copied from the old one.
        CosmeticOwnership.copy(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        CosmeticUnlockService.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        CosmeticUnlockService.clear();
    }
}
