// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.core;
public record BlockPos(int x, int y, int z) {
}
