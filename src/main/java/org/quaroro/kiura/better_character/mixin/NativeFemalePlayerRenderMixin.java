/*
 * Intercepts the model.renderToBuffer call inside LivingEntityRenderer.render, so player bodies
 * can be drawn differently. Non-player models or entities, camera binding passes and morphed
 * players fall through to the original call. When a cosmetic player model is active, the body
 * renders inside a LimbVisibility.hide scope built from the requested appearance. Otherwise it
 * renders inside a NativeFemaleRendering scope that receives the composited data and whether the
 * chest slot is occupied. Each scope closes right after its single draw call.
 */
package org.quaroro.kiura.better_character.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.compat.RealCameraCompatibility;
import org.quaroro.kiura.better_character.client.render.LimbVisibility;
import org.quaroro.kiura.better_character.client.render.NativeFemaleRendering;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.compat.MorphCompatibility;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LivingEntityRenderer.class)
public abstract class NativeFemalePlayerRenderMixin {
    @Redirect(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"
            )
    )
    private void bc$skinMesh(
            EntityModel<?> model,
            PoseStack stack,
            VertexConsumer out,
            int light,
            int overlay,
            int color,
            LivingEntity entity,
            float yaw,
            float partial,
            PoseStack originalStack,
            MultiBufferSource buffers,
            int originalLight
    ) {
        // Besides filtering, the instanceof patterns bind playerModel and player, which every
        // later branch uses.
        if (!(model instanceof PlayerModel<?> playerModel)
                || !(entity instanceof AbstractClientPlayer player)
                || RealCameraCompatibility.isBindingPass()
                || MorphCompatibility.isMorphed(player)) {
            model.renderToBuffer(stack, out, light, overlay, color);
            return;
        }

        // The appearance is resolved once and used by both branches that follow.
        CustomizationData requested = ClientCustomizationEvents.resolveAppearance(player);
        if (CpmCosmeticCompatibility.isActive(playerModel)
                || CpmCosmeticCompatibility.isPlayerModelActive(player)) {
            // The hide scope applies the limb mask only around this one renderToBuffer call and
            // closes even if rendering throws.
            try (LimbVisibility.Scope ignored = LimbVisibility.hide(
                    playerModel,
                    LimbVisibility.mask(requested, true)
            )) {
                model.renderToBuffer(stack, out, light, overlay, color);
            }
            return;
        }

        // Same gating as for the hand: without a published texture for this UUID, open receives
        // null instead of rendered data.
        CustomizationData rendered = requested != null
                && TextureCompositor.publishedTexture(player.getUUID()) != null
                ? TextureCompositor.renderedData(player.getUUID(), requested)
                : null;

        try (NativeFemaleRendering.Scope ignored = NativeFemaleRendering.open(
                playerModel,
                rendered,
                player,
                !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
        )) {
            model.renderToBuffer(stack, out, light, overlay, color);
        }
    }
}
