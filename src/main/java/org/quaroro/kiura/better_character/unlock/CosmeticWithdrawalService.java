/*
 * Turns an owned cosmetic back into a voucher item after the client holds a confirm action. A
 * start request stores a Pending hold keyed by player. A matching confirm with the same epoch,
 * category and id completes it once the timing allows, withdraws ownership, puts the voucher into
 * the inventory and rebuilds the session. Cancels, failed checks and any
 * CosmeticUnlockService.refresh drop the pending hold.
 */
package org.quaroro.kiura.better_character.unlock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class CosmeticWithdrawalService {
    private record Pending(long epoch, CosmeticCategory category, String id, CosmeticWithdrawalHold hold) {
    }

    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private CosmeticWithdrawalService() {
    }

    public static void cancel(UUID player) {
        PENDING.remove(player);
    }

    public static void clear() {
        PENDING.clear();
    }

    // action: 0 cancels, 1 starts a hold, 2 confirms the hold
    public static void handle(ServerPlayer player, int action, long epoch, String categoryName, String id) {
        if (action == 0) {
            cancel(player.getUUID());
            return;
        }
        List<CosmeticCategory> groups = CosmeticCategory.group(categoryName);
        // The name must resolve to exactly one category. Malformed requests return without
        // touching an existing hold.
        if (groups.size() != 1 || !groups.get(0).visibleIds().contains(id) || groups.get(0).commandOnly(id)) {
            return;
        }
        CosmeticCategory category = groups.get(0);
        if (!category.lockable()) {
            cancel(player.getUUID());
            return;
        }
        CosmeticUnlockService.Session session = CosmeticUnlockService.session(player);
        String key = category.key(id);
        // A dead or spectating player, the game rule off, a stale epoch, or a cosmetic that is
        // unowned or denied each cancel the hold.
        if (!player.isAlive() || player.isSpectator() || !session.enabled()
                || session.epoch() != epoch || !session.owned().contains(key) || session.denied().contains(key)) {
            cancel(player.getUUID());
            return;
        }
        long now = System.nanoTime();
        if (action == 1) {
            Pending previous = PENDING.get(player.getUUID());
            // A live hold is kept, even one for a different cosmetic, so repeated start requests
            // do not reset the timer. Only a missing or expired hold is replaced.
            if (previous == null || previous.hold().expired(now)) {
                PENDING.put(player.getUUID(), new Pending(epoch, category, id, new CosmeticWithdrawalHold(now)));
            }
            return;
        }
        if (action != 2) {
            return;
        }
        Pending pending = PENDING.get(player.getUUID());
        if (pending == null || pending.epoch() != epoch || pending.category() != category
                || !pending.id().equals(id)) {
            return;
        }
        // A hold confirmed too early stays for a later confirm. An expired hold is removed.
        if (!pending.hold().complete(now)) {
            if (pending.hold().expired(now)) {
                cancel(player.getUUID());
            }
            return;
        }
        // The hold is removed before any inventory work, so it cannot complete twice.
        cancel(player.getUUID());

        ItemStack voucher = CosmeticUnlockItems.stack(category, id, 1);
        // The slot is found before ownership is withdrawn, so a full inventory leaves ownership
        // unchanged.
        int slot = destinationSlot(player, voucher);
        if (slot < 0) {
            player.displayClientMessage(Component.translatable("better_character.unlock.inventory_full")
                    .withStyle(ChatFormatting.RED), true);
            CosmeticUnlockService.refresh(player, false);
            return;
        }
        // When withdrawal fails, no item is given, and the hold is already gone.
        if (!CosmeticOwnership.withdraw(player, key)) {
            return;
        }
        ItemStack target = player.getInventory().getItem(slot);
        if (target.isEmpty()) {
            player.getInventory().setItem(slot, voucher);
        } else {
            target.grow(1);
        }
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        CosmeticUnlockService.refresh(player, true);
        player.displayClientMessage(Component.translatable("better_character.unlock.withdrawn",
                Component.translatable(category.translationKey(id))).withStyle(ChatFormatting.GOLD), true);
    }

    private static int destinationSlot(ServerPlayer player, ItemStack voucher) {
        if (voucher.isEmpty()) {
            return -1;
        }
        // Returns the first main-inventory slot that is empty, or that holds the same voucher
        // below the lower of the item's and the inventory's stack limits.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack existing = player.getInventory().getItem(slot);
            if (existing.isEmpty()
                    || ItemStack.isSameItemSameComponents(existing, voucher)
                    && existing.getCount() < Math.min(existing.getMaxStackSize(), player.getInventory().getMaxStackSize())) {
                return slot;
            }
        }
        return -1;
    }
}
