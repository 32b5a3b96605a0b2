// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.storage.MapStorage;

/** A world on one side: the server's or the client's copy. */
public class World {
    /** True on the client's copy. */
    public final boolean field_72995_K;
    private final MinecraftServer server;
    private final MapStorage mapStorage;
    private final GameRules gameRules;
    private long totalTime;
    /** The players in the world. */
    public final List<EntityPlayer> field_73010_i = new ArrayList<>();
    /** Item stacks lying in the world. */
    public final List<ItemStack> dropped = new ArrayList<>();

    public World(MinecraftServer server, boolean remote, MapStorage mapStorage, GameRules gameRules) {
        this.server = server;
        this.field_72995_K = remote;
        this.mapStorage = mapStorage;
        this.gameRules = gameRules;
    }

    public EntityPlayer func_152378_a(UUID uuid) {
        return field_73010_i.stream().filter(player -> player.func_110124_au().equals(uuid)).findFirst().orElse(null);
    }

    public MinecraftServer func_73046_m() {
        return server;
    }

    public MapStorage func_175693_T() {
        return mapStorage;
    }

    public GameRules func_82736_K() {
        return gameRules;
    }

    public long func_82737_E() {
        return totalTime;
    }

    public void tick() {
        totalTime++;
    }
}
