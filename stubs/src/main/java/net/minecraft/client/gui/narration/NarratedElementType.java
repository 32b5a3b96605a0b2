// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE
}
