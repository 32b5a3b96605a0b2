// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.ModelRenderer;
import net.minecraft.entity.EntityLivingBase;

/** A block or skull worn on the head; nobody wears one here, so nothing is drawn. */
public class LayerCustomHead implements LayerRenderer<EntityLivingBase> {
    public LayerCustomHead(ModelRenderer head) {}

    /**
     * Never draws here, unlike Minecraft.
     */
    @Override
    public void func_177141_a(EntityLivingBase entity, float swing, float amount, float partial, float age, float yaw, float pitch, float scale) {}

    @Override
    public boolean func_177142_b() {
        return false;
    }
}
