// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.entity.RenderLivingBase;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHandSide;

/** The items in both hands. */
public class LayerHeldItem implements LayerRenderer<EntityLivingBase> {
    protected final RenderLivingBase<?> field_177206_a;

    public LayerHeldItem(RenderLivingBase<?> renderer) {
        field_177206_a = renderer;
    }

    @Override
    public void func_177141_a(EntityLivingBase entity, float swing, float amount, float partial, float age, float yaw, float pitch, float scale) {
        boolean right = entity.func_184591_cq() == EnumHandSide.RIGHT;
        hand(entity, right ? entity.func_184614_ca() : entity.func_184592_cb(), EnumHandSide.RIGHT);
        hand(entity, right ? entity.func_184592_cb() : entity.func_184614_ca(), EnumHandSide.LEFT);
    }

    private void hand(EntityLivingBase entity, ItemStack stack, EnumHandSide side) {
        if (stack.func_190926_b()) return;
        func_191361_a(side);
        boolean left = side == EnumHandSide.LEFT;
        // No matrix push, sneak offset, rotation or move to the hand comes before the item is
        // passed on here, unlike Minecraft.
        Minecraft.func_71410_x().func_175597_ag().func_187462_a(entity, stack, left
                ? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND
                : ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND, left);
    }

    /** Moves to the hand: plain. */
    protected void func_191361_a(EnumHandSide side) {}

    @Override
    public boolean func_177142_b() {
        return false;
    }
}
