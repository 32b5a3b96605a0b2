package org.quaroro.kiura.better_character.client;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

/** The editor's theme music, through the sound manager as the 1.12.2 EditorScreen plays it. */
public final class ThemeMusicPlayer {
    private static final Random RANDOM = new Random();
    private static SimpleSoundInstance playing;

    private ThemeMusicPlayer() {
    }

    /**
     * Called every frame: while a track of this pool plays nothing changes; once it has ended, or
     * the pool is another theme's, a random track of the pool starts.
     */
    public static void ensurePlaying(SoundEvent... pool) {
        // Tracks are compared by location, so a track still playing from the same pool continues.
        if (playing != null && Minecraft.getInstance().getSoundManager().isActive(playing)) {
            for (SoundEvent track : pool) {
                if (track.getLocation().equals(playing.getLocation())) return;
            }
        }
        stop();
        // An empty pool only stops the music.
        if (pool.length == 0) return;
        // The pick is uniform and can repeat the track just played.
        playing = SimpleSoundInstance.forMusic(pool[RANDOM.nextInt(pool.length)]);
        Minecraft.getInstance().getSoundManager().play(playing);
    }

    public static void stop() {
        if (playing != null) Minecraft.getInstance().getSoundManager().stop(playing);
        playing = null;
    }
}
