// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.world.item;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A count of one item; empty when it has no item or no count. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public int getMaxStackSize() {
        return item == null ? 1 : item.getDefaultMaxStackSize();
    }

    public Component getHoverName() {
        return item == null ? Component.literal("Air") : item.getName(this);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        // Compares the item only; Minecraft also requires equal components.
        return first.getItem() == second.getItem();
    }
}
