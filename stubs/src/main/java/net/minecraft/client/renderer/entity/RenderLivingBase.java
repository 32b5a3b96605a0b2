// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelBase;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/** Draws a living entity: its main model with its texture, then its layers. */
public abstract class RenderLivingBase<T extends EntityLivingBase> {
    protected ModelBase field_77045_g;
    protected List<LayerRenderer<? super T>> field_177097_h = new ArrayList<>();

    public RenderLivingBase(RenderManager manager, ModelBase model, float shadowSize) {
        // This stub drops the manager and the shadow size, which Minecraft keeps.
        field_77045_g = model;
    }

    public ModelBase func_177087_b() {
        return field_77045_g;
    }

    @SuppressWarnings("unchecked")
    public <V extends EntityLivingBase, U extends LayerRenderer<V>> boolean func_177094_a(U layer) {
        return field_177097_h.add((LayerRenderer<? super T>) layer);
    }

    protected abstract ResourceLocation func_110775_a(T entity);

    /** Scales or moves the entity before it is drawn. */
    protected void func_77041_b(T entity, float partial) {}

    public void func_76986_a(T entity, double x, double y, double z, float yaw, float partial) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this))) return;
        float age = entity.field_70173_aa + partial;
        // The x, y, z and yaw arguments are never applied here, unlike Minecraft, which moves and
        // turns the entity to them before drawing.
        GlStateManager.func_179094_E();
        func_77041_b(entity, partial);
        field_77045_g.func_78087_a(0, 0, age, 0, 0, 0.0625F, entity);
        Minecraft.func_71410_x().func_110434_K().func_110577_a(func_110775_a(entity));
        field_77045_g.func_78088_a(entity, 0, 0, age, 0, 0, 0.0625F);
        for (LayerRenderer<? super T> layer : field_177097_h) layer.func_177141_a(entity, 0, 0, partial, age, 0, 0, 0.0625F);
        GlStateManager.func_179121_F();
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this));
    }
}
