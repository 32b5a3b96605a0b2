/*
 * Registers one License item for each visible ID of every CosmeticCategory, plus alias items under
 * the legacy texture IDs of each. Only the primary items go into ITEMS, keyed by category key, so
 * CosmeticCommand builds stacks through stack. On the server, right-clicking a License goes
 * through use, which calls the item's own handler and cancels the event with that handler's
 * result. The handler redeems the cosmetic through ServerState and syncs policy on success.
 * Missing registry mappings that CosmeticCategory reports as retired vouchers are marked ignored.
 */
package org.quaroro.kiura.better_character.legacy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.World;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.quaroro.kiura.better_character.customization.TextureIds;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;

@Mod.EventBusSubscriber(modid = "better_character")
public final class CosmeticItems {
    /**
     * Holds only primary license items, keyed by category.key(id) in registration order. Aliases
     * are left out, so stack never returns one.
     */
    public static final Map<String, Item> ITEMS = new LinkedHashMap<>();
    /**
     * Every registered License, primary and alias alike.
     */
    public static final List<Item> ALL_ITEMS = new ArrayList<>();
    public static final CreativeTabs TAB = new CreativeTabs("better_character") {
        @Override
        public ItemStack func_78016_d() {
            return new ItemStack(Items.field_151027_R);
        }
    };

    @SubscribeEvent
    public static void register(RegistryEvent.Register<Item> event) {
        for (CosmeticCategory category : CosmeticCategory.values()) {
            for (String id : category.visibleIds()) {
                Item item = new License(category, id)
                        .setRegistryName("better_character", category.itemId(id))
                        .func_77655_b("better_character.license").func_77637_a(TAB)
                        .func_77625_d(64);
                ITEMS.put(category.key(id), item);
                event.getRegistry().register(item);
                ALL_ITEMS.add(item);
                // Each legacy ID gets its own registry name but keeps the current category and id,
                // so an old item redeems the same cosmetic. Aliases get no creative tab and no
                // ITEMS entry.
                for (String legacy : TextureIds.legacyIds(category.languageCategory(), id)) {
                    Item alias = new License(category, id)
                            .setRegistryName("better_character", category.itemId(legacy))
                            .func_77655_b("better_character.license").func_77625_d(64);
                    event.getRegistry().register(alias);
                    ALL_ITEMS.add(alias);
                }
            }
        }
    }

    /**
     * An unknown key yields the empty stack, which CosmeticCommand turns into a No item exists
     * error.
     */
    public static ItemStack stack(String key) {
        Item item = ITEMS.get(key);
        return item == null ? ItemStack.field_190927_a : new ItemStack(item);
    }

    @SubscribeEvent
    public static void ignoreRetiredVouchers(RegistryEvent.MissingMappings<Item> event) {
        for (RegistryEvent.MissingMappings.Mapping<Item> mapping : event.getMappings()) {
            // Only mappings in the better_character namespace whose path CosmeticCategory marks as
            // retired are ignored; all others keep their default handling.
            if ("better_character".equals(mapping.key.func_110624_b())
                    && CosmeticCategory.isRetiredVoucher(mapping.key.func_110623_a())) {
                mapping.ignore();
            }
        }
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem event) {
        // Client-side clicks and non-license items are left alone. On the server, the item handler
        // runs directly and the event is cancelled, with the handler's result type as its outcome.
        if (event.getWorld().field_72995_K
                || !(event.getItemStack().func_77973_b() instanceof License)) {
            return;
        }
        License item = (License) event.getItemStack().func_77973_b();
        net.minecraft.util.ActionResult<ItemStack> result =
                item.func_77659_a(event.getWorld(), event.getEntityPlayer(), event.getHand());
        event.setCanceled(true);
        event.setCancellationResult(result.func_188397_a());
    }

    static final class License extends Item {
        final CosmeticCategory category;
        final String id;

        License(CosmeticCategory category, String id) {
            this.category = category;
            this.id = id;
        }

        @Override
        public String func_77653_i(ItemStack stack) {
            // The display name is the translated cosmetic name for this category and id.
            return new TextComponentTranslation(category.translationKey(id)).func_150260_c();
        }

        @Override
        public net.minecraft.util.ActionResult<ItemStack> func_77659_a(
                World world, EntityPlayer player, EnumHand hand) {
            ItemStack stack = player.func_184586_b(hand);
            // On the client, the handler reports success without touching the stack; redemption
            // happens only on the server.
            if (world.field_72995_K) {
                return new net.minecraft.util.ActionResult<>(
                        net.minecraft.util.EnumActionResult.SUCCESS, stack);
            }
            // After a successful redeem, the held stack is adjusted by one, policy is synced to
            // the player and the cosmetic's translated name is sent to them. A player that is not
            // an EntityPlayerMP, or a failed redeem, yields FAIL with the stack unchanged.
            if (player instanceof EntityPlayerMP
                    && ServerState.redeem((EntityPlayerMP) player, category, id)) {
                stack.func_190918_g(1);
                ServerState.syncPolicy((EntityPlayerMP) player);
                player.func_146105_b(new TextComponentTranslation(
                        category.translationKey(id)), true);
                return new net.minecraft.util.ActionResult<>(
                        net.minecraft.util.EnumActionResult.SUCCESS, stack);
            }
            return new net.minecraft.util.ActionResult<>(
                    net.minecraft.util.EnumActionResult.FAIL, stack);
        }
    }
}
