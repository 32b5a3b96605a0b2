/*
 * Registers a voucher item for each visible, non-command-only cosmetic of every category, plus
 * extra items under legacy ids that unlock the same current cosmetic, and a creative tab that
 * lists the vouchers. The static block fills the deferred registers and the VOUCHERS map when the
 * class loads, and register(bus) must then attach both registers to the event bus. stack() maps a
 * category and id back to an item stack through VOUCHERS.
 */
package org.quaroro.kiura.better_character.unlock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.quaroro.kiura.better_character.customization.TextureIds;

public final class CosmeticUnlockItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "better_character");
    /**
     * Keyed by category.key(id). Insertion order makes the tab show vouchers in category order,
     * then id order. Legacy items are not stored here, so they never appear in the tab or come out
     * of stack().
     */
    private static final Map<String, Supplier<? extends Item>> VOUCHERS = new LinkedHashMap<>();
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "better_character");

    public static final Supplier<CreativeModeTab> TAB = TABS.register("cosmetics", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.better_character"))
            .icon(() -> stack(CosmeticCategory.ACCESSORIES, "necklace_01", 1))
            .displayItems((parameters, output) -> VOUCHERS.values().forEach(item -> output.accept(item.get())))
            .build());

    static {
        for (CosmeticCategory category : CosmeticCategory.values()) for (String id : category.visibleIds()) {
            if (category.commandOnly(id)) continue;
            VOUCHERS.put(category.key(id), ITEMS.register(category.itemId(id), () -> new CosmeticUnlockItem(category, id)));
            // Legacy item ids stay registered and map to the current cosmetic
            for (String legacy : TextureIds.legacyIds(category.languageCategory(), id))
                ITEMS.register(category.itemId(legacy), () -> new CosmeticUnlockItem(category, id));
        }
    }

    private CosmeticUnlockItems() {
    }

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        TABS.register(bus);
    }

    public static ItemStack stack(CosmeticCategory category, String id, int count) {
        Supplier<? extends Item> item = VOUCHERS.get(category.key(id));
        // Any key without a voucher entry, such as a command-only id, yields the empty stack
        // instead of failing.
        return item == null ? ItemStack.EMPTY : new ItemStack(item.get(), count);
    }
}
