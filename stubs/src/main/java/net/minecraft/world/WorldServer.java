// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.world;

import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.storage.MapStorage;

/**
 * A server world over its save, a map from file name to compound: "level.dat" holds the game rules,
 * "data/<name>" the saved data.
 */
public class WorldServer extends World {
    public final int dimension;
    private final Map<String, NBTTagCompound> save;

    public WorldServer(MinecraftServer server, Map<String, NBTTagCompound> save, int dimension) {
        super(server, false, new MapStorage(save),
                GameRules.read(save.getOrDefault("level.dat", new NBTTagCompound()).func_74775_l("GameRules")));
        this.save = save;
        this.dimension = dimension;
    }

    /** Runs the task on the server thread, at its next tick. */
    public void func_152344_a(Runnable task) {
        func_73046_m().schedule(task);
    }

    /** Writes the game rules and the changed saved data. */
    public void save() {
        NBTTagCompound level = new NBTTagCompound();
        level.func_74782_a("GameRules", func_82736_K().write());
        save.put("level.dat", level);
        func_175693_T().save();
    }
}
