// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.world.entity.player;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public final AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    private final String name;
    private final Inventory inventory = new Inventory();
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    public Player(Level level, UUID uuid) {
        this(level, uuid, "Player");
    }

    public Player(Level level, UUID uuid, String name) {
        super(level, uuid);
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Component getDisplayName() {
        return getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        // OFF_HAND always gives EMPTY; Minecraft returns the offhand slot's stack.
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : ItemStack.EMPTY;
    }

    public boolean isSleeping() {
        // Minecraft checks for a sleeping position, not the pose.
        return getPose() == Pose.SLEEPING;
    }

    public boolean isFallFlying() {
        return getPose() == Pose.FALL_FLYING;
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            // Scalable here; in Minecraft the sleeping size is fixed.
            case SLEEPING -> EntityDimensions.scalable(0.2F, 0.2F).withEyeHeight(0.2F);
            case FALL_FLYING, SWIMMING -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            default -> EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
        };
    }

    /** The stack leaves the player as an item entity in the level. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        // Ignores includeThrowerName, for which Minecraft records the player as thrower.
        if (stack.isEmpty()) return null;
        ItemEntity dropped = new ItemEntity(level(), stack);
        level().addFreshEntity(dropped);
        return dropped;
    }

    public void displayClientMessage(Component message, boolean overlay) {
    }
}
