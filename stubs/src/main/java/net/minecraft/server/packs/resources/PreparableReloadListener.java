// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.server.packs.resources;
/** What the client's resource (re)load runs; its own reload work is the game's and is not called here. */
public interface PreparableReloadListener {
}
