// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.core;

public interface HolderLookup {
    /** The registries a save or load may look entries up in. */
    interface Provider {
    }
}
