// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.gui;

/** The game's text renderer; text is only recorded by GuiGraphics. */
public class Font {
}
