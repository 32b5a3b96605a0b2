// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.audio;

import java.util.ArrayList;
import java.util.List;

/** Keeps the sounds that are playing until they are stopped; no sound is output. */
public class SoundHandler {
    public final List<ISound> playing = new ArrayList<>();

    public void func_147682_a(ISound sound) {
        playing.add(sound);
    }

    public boolean func_147692_c(ISound sound) {
        return playing.contains(sound);
    }

    public void func_147683_b(ISound sound) {
        playing.remove(sound);
    }
}
