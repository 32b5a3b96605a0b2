// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHandSide;
import net.minecraft.world.World;

/** A living entity: how its body and head are turned, and what it holds and wears. */
public class EntityLivingBase extends Entity {
    public float field_70761_aq;
    public float field_70760_ar;
    public float field_70759_as;
    public float field_70758_at;

    public EntityLivingBase(World world, UUID uuid, String name) {
        super(world, uuid, name);
    }

    /** Everyone is right-handed here: the console has no such setting. */
    public EnumHandSide func_184591_cq() {
        return EnumHandSide.RIGHT;
    }

    public ItemStack func_184582_a(EntityEquipmentSlot slot) {
        // Always empty here, armour stands too; the game's method is abstract.
        return ItemStack.field_190927_a;
    }

    public ItemStack func_184614_ca() {
        return func_184582_a(EntityEquipmentSlot.MAINHAND);
    }

    public ItemStack func_184592_cb() {
        return func_184582_a(EntityEquipmentSlot.OFFHAND);
    }
}
