// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.renderer;

/** The first-person hands; this project only hooks it with a mixin. */
public class ItemInHandRenderer {
}
