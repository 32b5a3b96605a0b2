// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

public class PositionedSoundRecord implements ISound {
    private final ResourceLocation location;

    private PositionedSoundRecord(ResourceLocation location) {
        this.location = location;
    }

    /** A sound heard everywhere, not from a place in the world. */
    public static PositionedSoundRecord func_184370_a(SoundEvent sound) {
        return new PositionedSoundRecord(sound.func_187503_a());
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
