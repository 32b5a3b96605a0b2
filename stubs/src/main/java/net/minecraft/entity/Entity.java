// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public class Entity implements ICommandSender {
    public World field_70170_p;
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    public float field_70130_N = 0.6f;
    public float field_70131_O = 1.8f;
    /** Yaw and pitch, and their values on the tick before. */
    public float field_70177_z;
    public float field_70126_B;
    public float field_70125_A;
    public float field_70127_C;
    /** Ticks since the entity was made. */
    public int field_70173_aa;
    private final UUID uuid;
    private final String name;
    private final NBTTagCompound entityData = new NBTTagCompound();
    private AxisAlignedBB box = new AxisAlignedBB(-0.3, 0, -0.3, 0.3, 1.8, 0.3);
    private boolean dead;

    public Entity(World world, UUID uuid, String name) {
        this.field_70170_p = world;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID func_110124_au() {
        return uuid;
    }

    @Override
    public String func_70005_c_() {
        return name;
    }

    /** Data that mods keep on the entity; it is saved with it. */
    public NBTTagCompound getEntityData() {
        return entityData;
    }

    public boolean func_70089_S() {
        return !dead;
    }

    public void setDead() {
        dead = true;
    }

    /** Nobody sneaks here: the console has no such input. */
    public boolean func_70093_af() {
        return false;
    }

    /** Nobody is invisible here: the console has no such effect. */
    public boolean func_82150_aj() {
        return false;
    }

    public void func_174826_a(AxisAlignedBB box) {
        this.box = box;
    }

    public AxisAlignedBB getEntityBoundingBox() {
        return box;
    }

    @Override
    public MinecraftServer func_184102_h() {
        return field_70170_p.func_73046_m();
    }

    @Override
    public void func_145747_a(ITextComponent message) {
    }

    @Override
    public boolean func_70003_b(int permissionLevel, String command) {
        return false;
    }

    @Override
    public Entity func_174793_f() {
        return this;
    }
}
