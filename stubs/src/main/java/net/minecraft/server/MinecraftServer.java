// Stand-in for Minecraft 1.21.1 and Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import net.minecraft.command.CommandHandler;
import net.minecraft.commands.Commands;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.WorldServer;
import net.minecraft.world.level.GameRules;

/** The game's server; here the integrated one, run in the same process as the client. */
public class MinecraftServer {
    private final boolean dedicated;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
    private boolean published;
    private int tickCount;

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
        this.overworld = new ServerLevel(this);
    }

    // Forge 1.12.2 (Minecraft 1.12.2) members, SRG names: worlds by dimension, players, commands
    // and the tasks run at the next tick.
    public WorldServer[] field_71305_c = new WorldServer[0];
    private final net.minecraft.server.management.PlayerList legacyPlayerList = new net.minecraft.server.management.PlayerList();
    private final CommandHandler commandManager = new CommandHandler();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public WorldServer func_71218_a(int dimension) {
        // Gives null for an unloaded dimension; Forge's version loads it first.
        return Arrays.stream(field_71305_c).filter(world -> world.dimension == dimension).findFirst().orElse(null);
    }

    public boolean func_71262_S() {
        return dedicated;
    }

    public boolean func_71264_H() {
        return !dedicated;
    }

    /** Whether the world is open to the local network. */
    public boolean func_71344_c() {
        return published;
    }

    public net.minecraft.server.management.PlayerList func_184103_al() {
        return legacyPlayerList;
    }

    public String[] func_71213_z() {
        return legacyPlayerList.func_181057_v().stream().map(EntityPlayerMP::func_70005_c_).toArray(String[]::new);
    }

    public CommandHandler getCommandManager() {
        return commandManager;
    }

    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /** One tick: the queued tasks, then the worlds and the players in them. */
    public void tick() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll())
            task.run();
        for (WorldServer world : field_71305_c)
            world.tick();
        for (EntityPlayerMP player : legacyPlayerList.func_181057_v().toArray(new EntityPlayerMP[0]))
            player.onUpdate();
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    /** True once a single-player world is opened to the local network. */
    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One game tick: the clock and the players' item cooldowns move on. */
    public void tickServer() {
        // Only the clock and cooldowns move; Minecraft also ticks levels, entities and
        // connections.
        tickCount++;
        overworld.setGameTime(overworld.getGameTime() + 1);
        for (ServerPlayer player : playerList.getPlayers()) player.getCooldowns().tick();
    }
}
