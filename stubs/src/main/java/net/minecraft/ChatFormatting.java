// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft;
/** Chat colours. */
public enum ChatFormatting {
    DARK_AQUA, DARK_GRAY, GRAY, GOLD, AQUA, RED, WHITE
}
