// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.world.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;

/** A world's saved data by name: read from the save on first use (through the class's (String) constructor). */
public class MapStorage {
    private final Map<String, NBTTagCompound> save;
    private final Map<String, WorldSavedData> loaded = new HashMap<>();

    public MapStorage(Map<String, NBTTagCompound> save) {
        this.save = save;
    }

    /** Answers null when the world has no data under the name. */
    public WorldSavedData func_75742_a(Class<? extends WorldSavedData> type, String name) {
        WorldSavedData data = loaded.get(name);
        NBTTagCompound file = save.get("data/" + name);
        if (data == null && file != null) {
            try {
                data = type.getConstructor(String.class).newInstance(name);
            } catch (ReflectiveOperationException e) {
                // This stub throws when construction fails, while Minecraft prints the error and
                // answers null.
                throw new IllegalStateException("Cannot make " + type.getName(), e);
            }
            data.func_76184_a(file.func_74775_l("data"));
            loaded.put(name, data);
        }
        return data;
    }

    public void func_75745_a(String name, WorldSavedData data) {
        loaded.put(name, data);
    }

    public void save() {
        loaded.forEach((name, data) -> {
            if (data.isDirty()) {
                NBTTagCompound file = new NBTTagCompound();
                file.func_74782_a("data", data.func_189551_b(new NBTTagCompound()));
                save.put("data/" + name, file);
                data.setDirty(false);
            }
        });
    }
}
