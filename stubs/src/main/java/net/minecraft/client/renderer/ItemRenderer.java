// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.EnumHandSide;
import net.minecraftforge.client.event.RenderSpecificHandEvent;
import net.minecraftforge.common.MinecraftForge;

/** Held items, in the world and in first person; an item drawn is noted in the frame. */
public class ItemRenderer {
    private final Minecraft minecraft;

    public ItemRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void func_187462_a(EntityLivingBase entity, ItemStack stack, ItemCameraTransforms.TransformType transform, boolean leftHanded) {
        if (stack.func_190926_b()) return;
        // Minecraft renders the item model here; this stub only appends a line naming the item,
        // its placement and the holder to the tessellator's record.
        Tessellator.func_178181_a().drawn.add("item " + stack.func_77973_b().getRegistryName() + " " + transform
                + " of " + entity.func_70005_c_());
    }

    /** Both hands of the client's player in first person: its item, or the bare main arm. */
    public void func_78440_a(float partial) {
        EntityPlayerSP player = minecraft.field_71439_g;
        for (EnumHand hand : EnumHand.values()) {
            ItemStack stack = player.func_184586_b(hand);
            if (MinecraftForge.EVENT_BUS.post(new RenderSpecificHandEvent(hand, stack, 0, 0))) continue;
            EnumHandSide side = hand == EnumHand.MAIN_HAND ? player.func_184591_cq() : player.func_184591_cq().func_188468_a();
            if (!stack.func_190926_b()) {
                func_187462_a(player, stack, side == EnumHandSide.LEFT ? ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND
                        : ItemCameraTransforms.TransformType.FIRST_PERSON_RIGHT_HAND, side == EnumHandSide.LEFT);
            } else if (hand == EnumHand.MAIN_HAND) {
                minecraft.func_110434_K().func_110577_a(player.func_110306_p());
                RenderPlayer renderer = minecraft.func_175598_ae().func_78713_a(player);
                if (side == EnumHandSide.RIGHT) renderer.func_177138_b(player);
                else renderer.func_177139_c(player);
            }
        }
    }
}
