// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.util.math;

/** A block position; the commands here are given none. */
public class BlockPos {
}
