// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.world.inventory;
/** The open container; changes reach the client's copy when broadcast, which here shares the stacks. */
public class AbstractContainerMenu {
    public void broadcastChanges() {
    }
}
