// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.renderer.entity.layers;

/** The held items' layer; this project only hooks it with a mixin. */
public class ItemInHandLayer {
}
