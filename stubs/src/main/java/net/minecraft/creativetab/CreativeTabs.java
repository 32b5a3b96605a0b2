// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.creativetab;

import net.minecraft.item.ItemStack;

public abstract class CreativeTabs {
    /**
     * Drops the label and lists the tab nowhere, unlike Forge.
     */
    public CreativeTabs(String label) {
    }

    /** The stack drawn on the tab. */
    public abstract ItemStack func_78016_d();
}
