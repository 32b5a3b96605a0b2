// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.world.level;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** A world on one side: the server's or the client's copy. */
public class Level {
    public final boolean isClientSide;
    private final List<Player> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<SoundEvent> sounds = new ArrayList<>();
    private long gameTime;

    public Level(boolean clientSide) {
        this.isClientSide = clientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public List<Player> players() {
        return players;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof Player player) players.add(player); else entities.add(entity);
        return true;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    /** Heard by the players near the position; the level keeps what was played. */
    public void playSound(Player except, BlockPos position, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // This stub sends the sound to no one and only records it, unlike Minecraft.
        sounds.add(sound);
    }

    public List<SoundEvent> playedSounds() {
        return sounds;
    }
}
