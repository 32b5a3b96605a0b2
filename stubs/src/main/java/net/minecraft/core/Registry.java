// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.core;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Entries by id, in registration order. */
public class Registry<T> {
    private final ResourceKey<Registry<T>> key;
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<Registry<T>> key() {
        return key;
    }

    /** An id keeps its first entry, as a registry is frozen once the game has loaded. */
    public T register(ResourceLocation id, T value) {
        // A repeated id keeps its first entry here; Minecraft throws instead.
        return entries.computeIfAbsent(id, unused -> value);
    }

    public T get(ResourceLocation id) {
        return entries.get(id);
    }

    public ResourceLocation getKey(T value) {
        for (Map.Entry<ResourceLocation, T> entry : entries.entrySet()) if (entry.getValue() == value) return entry.getKey();
        return null;
    }

    public int size() {
        return entries.size();
    }

    public Map<ResourceLocation, T> entries() {
        return entries;
    }
}
