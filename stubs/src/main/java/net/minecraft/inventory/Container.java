// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.inventory;

/** The player's open container; sending its changed slots to the client is left out. */
public class Container {
    public void func_75142_b() {
    }
}
