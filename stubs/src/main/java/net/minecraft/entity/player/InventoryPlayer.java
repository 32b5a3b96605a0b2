// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.entity.player;

import java.util.Arrays;

import net.minecraft.item.ItemStack;

/** Slots 0-8 the hotbar, 9-35 the rest of the main inventory, and the off hand. */
public class InventoryPlayer {
    private final ItemStack[] main = new ItemStack[36];
    public ItemStack offHand = ItemStack.field_190927_a;
    /** The selected hotbar slot. */
    public int field_70461_c;

    public InventoryPlayer() {
        Arrays.fill(main, ItemStack.field_190927_a);
    }

    public ItemStack func_70301_a(int slot) {
        return main[slot];
    }

    public void func_70299_a(int slot, ItemStack stack) {
        main[slot] = stack;
    }

    public ItemStack func_70448_g() {
        return main[field_70461_c];
    }

    public void func_70296_d() {
    }

    /**
     * Fills matching stacks first, then empty slots; the stack keeps what did not fit. True when
     * any of it was stored.
     */
    public boolean func_70441_a(ItemStack stack) {
        int before = stack.func_190916_E();
        // Unlike the game, held stacks get no priority and the off hand is never filled.
        for (int slot = 0; slot < main.length && !stack.func_190926_b(); slot++) {
            ItemStack target = main[slot];
            if (!target.func_190926_b() && ItemStack.func_179545_c(target, stack)) {
                int moved = Math.min(stack.func_190916_E(), target.func_77976_d() - target.func_190916_E());
                target.func_190917_f(moved);
                stack.func_190918_g(moved);
            }
        }
        for (int slot = 0; slot < main.length && !stack.func_190926_b(); slot++) {
            if (main[slot].func_190926_b()) {
                int moved = Math.min(stack.func_190916_E(), stack.func_77976_d());
                main[slot] = new ItemStack(stack.func_77973_b(), moved);
                stack.func_190918_g(moved);
            }
        }
        return stack.func_190916_E() < before;
    }
}
