// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.entity.EntityLivingBase;

/** Something drawn over an entity's model. */
public interface LayerRenderer<E extends EntityLivingBase> {
    void func_177141_a(E entity, float swing, float amount, float partial, float age, float yaw, float pitch, float scale);

    boolean func_177142_b();
}
