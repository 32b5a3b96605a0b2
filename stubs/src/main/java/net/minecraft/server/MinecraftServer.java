// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.server;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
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
        tickCount++;
        overworld.setGameTime(overworld.getGameTime() + 1);
        for (ServerPlayer player : playerList.getPlayers()) player.getCooldowns().tick();
    }
}
