// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;

/** The client's copy of the world it plays in. */
public class WorldClient extends World {
    public WorldClient() {
        super(null, true, null, null);
    }
}
