// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.item;

/** A count of one item; the empty stack has no item. Stacks here carry no tag. */
public final class ItemStack {
    public static final ItemStack field_190927_a = new ItemStack(null, 0);
    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean func_190926_b() {
        return item == null || count <= 0;
    }

    public Item func_77973_b() {
        return item;
    }

    public int func_190916_E() {
        return count;
    }

    public void func_190920_e(int count) {
        this.count = count;
    }

    public void func_190917_f(int amount) {
        count += amount;
    }

    public void func_190918_g(int amount) {
        count -= amount;
    }

    public int func_77976_d() {
        return item == null ? 64 : item.func_77639_j();
    }

    public String getDisplayName() {
        return item.func_77653_i(this);
    }

    public static boolean func_179545_c(ItemStack a, ItemStack b) {
        // Items only; the game also compares damage and answers false for empty stacks.
        return a.item == b.item;
    }

    /** Equal tags; no stack here has one. */
    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        return true;
    }
}
