/*
 * A voucher item tied to one category and cosmetic id. Its name and tooltip are built from that
 * pair. Right-clicking it on the server asks `CosmeticUnlockService.redeem` to grant the cosmetic.
 * One item is consumed only when redemption succeeds, and a short cooldown then blocks rapid
 * repeats.
 */
package org.quaroro.kiura.better_character.unlock;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Cosmetic voucher for one category and ID, redeemed on the server. */
public final class CosmeticUnlockItem extends Item {
    private final CosmeticCategory category;
    private final String cosmeticId;

    public CosmeticUnlockItem(CosmeticCategory category, String cosmeticId) {
        // The stack limit of 64 matches the upper bound of the `give` command's amount argument.
        super(new Properties().stacksTo(64));
        this.category = category;
        this.cosmeticId = cosmeticId;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(
                "item.better_character.cosmetic_unlock",
                Component.translatable(category.translationKey(cosmeticId))
        );
    }

    @Override
    public void appendHoverText(
            ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag
    ) {
        tooltip.add(Component.translatable("better_character.unlock.item_hint")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("better_character.unlock.item_permanent")
                .withStyle(ChatFormatting.DARK_AQUA));
        // Only advanced tooltips show the raw category key.
        if (flag.isAdvanced()) {
            tooltip.add(Component.literal(category.key(cosmeticId))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The cooldown check runs on both sides, so the client also refuses use while it is
        // active.
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(stack);
        }
        // The client reports success without changing anything. The server decides whether the
        // item is consumed.
        if (level.isClientSide) {
            return InteractionResultHolder.success(stack);
        }

        // A failed redemption, or a player who is not a `ServerPlayer`, leaves the stack untouched
        // and returns `fail`.
        if (player instanceof ServerPlayer server
                && CosmeticUnlockService.redeem(server, category, cosmeticId)) {
            stack.shrink(1);
            // The 10-tick cooldown is half a second at 20 ticks per second. The inventory is then
            // marked changed and broadcast so the client sees the smaller stack.
            player.getCooldowns().addCooldown(this, 10);
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.fail(stack);
    }
}
