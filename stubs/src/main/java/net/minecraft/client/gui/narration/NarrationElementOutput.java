// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** What the narrator reads out for a widget. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
