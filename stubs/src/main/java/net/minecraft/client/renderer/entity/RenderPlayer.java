// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.layers.LayerBipedArmor;
import net.minecraft.client.renderer.entity.layers.LayerCustomHead;
import net.minecraft.client.renderer.entity.layers.LayerHeldItem;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

/** Draws players with the wide or the slim arms, between the player render events. */
public class RenderPlayer extends RenderLivingBase<AbstractClientPlayer> {
    public RenderPlayer(RenderManager manager, boolean slim) {
        super(manager, new ModelPlayer(0.0F, slim), 0.5F);
        // Only these three layers are added, in this order. Minecraft's player renderer also adds
        // the arrow, cape, elytra, shoulder-entity and deadmau5 head layers.
        func_177094_a(new LayerBipedArmor(this));
        func_177094_a(new LayerHeldItem(this));
        func_177094_a(new LayerCustomHead(func_177087_b().field_78116_c));
    }

    @Override
    public ModelPlayer func_177087_b() {
        return (ModelPlayer) super.func_177087_b();
    }

    @Override
    public void func_76986_a(AbstractClientPlayer player, double x, double y, double z, float yaw, float partial) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partial, x, y, z))) return;
        super.func_76986_a(player, x, y, z, yaw, partial);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partial, x, y, z));
    }

    @Override
    public ResourceLocation func_110775_a(AbstractClientPlayer player) {
        return player.func_110306_p();
    }

    @Override
    protected void func_77041_b(AbstractClientPlayer player, float partial) {
        GlStateManager.func_179152_a(0.9375F, 0.9375F, 0.9375F);
    }

    /** The right arm in first person, with the bound texture. */
    public void func_177138_b(AbstractClientPlayer player) {
        arm("right", player, func_177087_b().field_178723_h, func_177087_b().field_178732_b);
    }

    public void func_177139_c(AbstractClientPlayer player) {
        arm("left", player, func_177087_b().field_178724_i, func_177087_b().field_178734_a);
    }

    private void arm(String side, AbstractClientPlayer player, ModelRenderer arm, ModelRenderer sleeve) {
        Tessellator tessellator = Tessellator.func_178181_a();
        List<String> drawn = new ArrayList<>();
        for (ModelRenderer part : new ModelRenderer[]{arm, sleeve}) {
            int before = part.timesDrawn + tessellator.draws;
            part.func_78785_a(0.0625F);
            if (part.timesDrawn + tessellator.draws != before) drawn.add(part == arm ? "arm" : "sleeve");
        }
        // This stub adds a line naming which of arm and sleeve drew, with the bound texture, which
        // Minecraft's renderer does not record.
        tessellator.drawn.add(side + " arm in first person for " + player.func_70005_c_() + " by "
                + getClass().getSimpleName() + " with " + tessellator.texture + ": " + String.join(", ", drawn));
    }
}
