// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class Entity {
    private final UUID uuid;
    private final CompoundTag persistentData = new CompoundTag();
    private Level level;

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel serverLevel ? serverLevel.getServer() : null;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Data that mods keep on the entity; it survives saving. */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    // Client side: rotation, visibility, size.
    public float yRotO;
    public float xRotO;
    private float yRot;
    private float xRot;
    private boolean invisible;

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void refreshDimensions() {
    }

    public boolean isSpectator() {
        return false;
    }
}
