// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.entity.player;

import java.util.UUID;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public class EntityPlayer extends EntityLivingBase {
    public float eyeHeight = 1.62f;
    public final InventoryPlayer field_71071_by = new InventoryPlayer();
    public final Container field_71069_bz = new Container();

    public EntityPlayer(World world, UUID uuid, String name) {
        super(world, uuid, name);
    }

    public boolean func_175149_v() {
        return false;
    }

    public boolean func_70608_bn() {
        return false;
    }

    public boolean func_184613_cA() {
        return false;
    }

    /** The hands hold what the inventory holds; nobody wears armour here. */
    @Override
    public ItemStack func_184582_a(EntityEquipmentSlot slot) {
        return slot == EntityEquipmentSlot.MAINHAND ? field_71071_by.func_70448_g()
                : slot == EntityEquipmentSlot.OFFHAND ? field_71071_by.offHand : ItemStack.field_190927_a;
    }

    public ItemStack func_184586_b(EnumHand hand) {
        return hand == EnumHand.MAIN_HAND ? field_71071_by.func_70448_g() : field_71071_by.offHand;
    }

    /** A message in chat, or above the hotbar when actionBar. */
    public void func_146105_b(ITextComponent message, boolean actionBar) {
    }

    /** Throws the stack into the world in front of the player. */
    public void func_71019_a(ItemStack stack, boolean traceItem) {
        // Only records the stack in the world's list; the game spawns an item entity.
        field_70170_p.dropped.add(stack);
    }

    /** One update: the tick events around it. */
    public void onUpdate() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        field_70173_aa++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
}
