// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name: loaded from the stored tags on first use, written back by save(). */
public class DimensionDataStorage {
    private final Map<String, SavedData> loaded = new HashMap<>();
    private final Map<String, CompoundTag> stored;

    public DimensionDataStorage(Map<String, CompoundTag> stored) {
        this.stored = stored;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        // Registries reach the deserializer as null in this stub, while Minecraft passes the
        // level's own.
        return (T) loaded.computeIfAbsent(name, key -> stored.containsKey(key)
                ? factory.deserializer().apply(stored.get(key).getCompound("data"), null)
                : factory.constructor().get());
    }

    public void save() {
        loaded.forEach((name, data) -> {
            if (data.isDirty()) {
                CompoundTag file = new CompoundTag();
                file.put("data", data.save(null));
                stored.put(name, file);
            }
        });
    }
}
