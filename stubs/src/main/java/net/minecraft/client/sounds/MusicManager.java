// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.sounds;

/** The game's own background music; none plays here. */
public class MusicManager {
    public void stopPlaying() {
    }
}
