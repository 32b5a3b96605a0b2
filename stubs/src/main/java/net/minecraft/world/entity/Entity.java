// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.world.entity;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.attachment.AttachmentType;

public class Entity {
    private final UUID uuid;
    private final CompoundTag persistentData = new CompoundTag();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private Level level;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;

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

    /** A NeoForge attachment: made from the type's default on first use, then kept. */
    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        AttachmentType<T> attachment = type.get();
        return (T) attachments.computeIfAbsent(attachment, AttachmentType::create);
    }

    public BlockPos blockPosition() {
        // Fixed, unlike Minecraft, which uses the entity's position.
        return new BlockPos(0, 64, 0);
    }

    public boolean isAlive() {
        // Always true; Minecraft returns false once the entity is removed.
        return true;
    }

    // Client side: rotation, visibility.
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

    public boolean isSpectator() {
        return false;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Fixed size; Minecraft takes it from the entity type.
        return EntityDimensions.scalable(0.6F, 1.8F);
    }

    public EntityDimensions getDimensions() {
        return dimensions == null ? getDefaultDimensions(pose) : dimensions;
    }

    public void refreshDimensions() {
        // Only stores the size; Minecraft also resizes the bounding box.
        dimensions = getDefaultDimensions(pose);
    }
}
