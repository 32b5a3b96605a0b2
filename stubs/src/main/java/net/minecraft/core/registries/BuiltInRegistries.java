// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.core.registries;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    /**
     * An unknown id gives null here, not air as in Minecraft.
     */
    public static final Registry<Item> ITEM = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("item")));
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("sound_event")));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);

    private BuiltInRegistries() {
    }

    /** The game's registries, looked up by key. */
    public static List<Registry<?>> all() {
        return List.of(ITEM, SOUND_EVENT, CREATIVE_MODE_TAB);
    }
}
