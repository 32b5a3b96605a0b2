// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.world.entity.player;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The 36 main slots; the first 9 are the hotbar. */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final List<ItemStack> items = new ArrayList<>();
    public int selected;

    public Inventory() {
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) items.add(ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    public int getMaxStackSize() {
        return 99;
    }

    /** Fills stacks of the same item, the selected slot first, then empty slots; shrinks what was given. */
    public boolean add(ItemStack stack) {
        // Never tries the offhand, which Minecraft fills right after the selected slot.
        int before = stack.getCount();
        List<Integer> order = new ArrayList<>();
        order.add(selected);
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) if (slot != selected) order.add(slot);
        for (int slot : order) {
            ItemStack existing = items.get(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) move(stack, existing);
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                ItemStack placed = new ItemStack(stack.getItem(), 0);
                move(stack, placed);
                items.set(slot, placed);
            }
        }
        return stack.getCount() < before;
    }

    private void move(ItemStack from, ItemStack to) {
        int room = Math.min(to.getMaxStackSize(), getMaxStackSize()) - to.getCount();
        int moved = Math.max(0, Math.min(room, from.getCount()));
        to.grow(moved);
        from.shrink(moved);
    }

    /**
     * Does nothing; Minecraft counts each change here.
     */
    public void setChanged() {
    }
}
