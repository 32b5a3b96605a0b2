// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.renderer.entity.RenderLivingBase;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.inventory.EntityEquipmentSlot;

/** Worn armour on its two models (leggings and the rest); nobody wears armour here, so nothing is drawn. */
public class LayerBipedArmor implements LayerRenderer<EntityLivingBase> {
    protected ModelBiped field_177189_c;
    protected ModelBiped field_177186_d;

    public LayerBipedArmor(RenderLivingBase<?> renderer) {
        func_177177_a();
    }

    protected void func_177177_a() {
        field_177186_d = new ModelBiped(0.5F);
        field_177189_c = new ModelBiped(1.0F);
    }

    /**
     * Empty: worn armour is never drawn here, unlike Minecraft.
     */
    @Override
    public void func_177141_a(EntityLivingBase entity, float swing, float amount, float partial, float age, float yaw, float pitch, float scale) {}

    /** Shows the model's parts for the slot: plain. */
    protected void func_188359_a(ModelBiped model, EntityEquipmentSlot slot) {}

    @Override
    public boolean func_177142_b() {
        return false;
    }
}
