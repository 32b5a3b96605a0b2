// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundSource;

/** No sound is heard here: music plays until stopped, a UI sound is over once played. */
public class SoundManager {
    private final List<SimpleSoundInstance> playing = new ArrayList<>();
    private final List<SimpleSoundInstance> started = new ArrayList<>();

    public void play(SimpleSoundInstance sound) {
        started.add(sound);
        if (sound.getSource() == SoundSource.MUSIC) playing.add(sound);
    }

    public void stop(SimpleSoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SimpleSoundInstance sound) {
        return playing.contains(sound);
    }

    /** Every sound started so far, in order. */
    public List<SimpleSoundInstance> started() {
        return started;
    }
}
