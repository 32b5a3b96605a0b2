// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.util;

/** One line of text as the font laid it out. */
public record FormattedCharSequence(String text) {
}
