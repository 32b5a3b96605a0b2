// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** One playing of a sound event, on the UI or the music channel. */
public final class SimpleSoundInstance {
    private final SoundEvent sound;
    private final SoundSource source;

    private SimpleSoundInstance(SoundEvent sound, SoundSource source) {
        this.sound = sound;
        this.source = source;
    }

    /**
     * The pitch is ignored here; Minecraft plays the sound at it.
     */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER);
    }

    public static SimpleSoundInstance forMusic(SoundEvent sound) {
        return new SimpleSoundInstance(sound, SoundSource.MUSIC);
    }

    public ResourceLocation getLocation() {
        return sound.getLocation();
    }

    public SoundSource getSource() {
        return source;
    }
}
