// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.multiplayer;
import net.minecraft.world.level.Level;

/** The client's copy of the world. */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }
}
