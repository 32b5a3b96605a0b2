/*
 * Intercepts each ModelPart.render call inside PlayerRenderer.renderHand, so the first-person arm
 * parts can be drawn differently. During a camera binding pass, or for morphed players, the part
 * is drawn unchanged. When a cosmetic player model is active, the part is drawn only if the arm is
 * not hidden. Otherwise the part is drawn inside a NativeFemaleRendering hand scope opened with
 * the rendered customization data. That scope closes right after the draw.
 */
package org.quaroro.kiura.better_character.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;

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

@Mixin(PlayerRenderer.class)
public abstract class NativeFemaleHandRenderMixin {
    @Redirect(
            method = "renderHand",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/model/geom/ModelPart;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V"
            )
    )
    private void bc$handMesh(
            ModelPart part,
            PoseStack stack,
            VertexConsumer out,
            int light,
            int overlay,
            PoseStack originalStack,
            MultiBufferSource buffers,
            int originalLight,
            AbstractClientPlayer player,
            ModelPart arm,
            ModelPart sleeve
    ) {
        // While RealCameraCore.computeCamera is running, the part renders exactly as vanilla
        // would.
        if (RealCameraCompatibility.isBindingPass() || MorphCompatibility.isMorphed(player)) {
            part.render(stack, out, light, overlay);
            return;
        }

        PlayerModel<AbstractClientPlayer> model =
                ((PlayerRenderer) (Object) this).getModel();

        if (CpmCosmeticCompatibility.isActive(model)
                || CpmCosmeticCompatibility.isPlayerModelActive(player)) {
            // The side is found by identity against model.leftArm, and any other arm counts as
            // RIGHT. The sleeve's render call gets the same decision as its arm because both come
            // with the same arm argument.
            HumanoidArm side = arm == model.leftArm ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            // Passes true because this branch runs only when a cosmetic player model is active.
            if (!LimbVisibility.hiddenArm(
                    ClientCustomizationEvents.resolveAppearance(player),
                    side,
                    true
            )) {
                part.render(stack, out, light, overlay);
            }
            return;
        }

        CustomizationData requested = ClientCustomizationEvents.resolveAppearance(player);
        // Rendered data is used only when a requested appearance exists and the compositor has
        // published a texture for this UUID. Otherwise openHand receives null.
        CustomizationData rendered = requested != null
                && TextureCompositor.publishedTexture(player.getUUID()) != null
                ? TextureCompositor.renderedData(player.getUUID(), requested)
                : null;

        // try-with-resources closes the scope even if part.render throws, so whatever openHand set
        // up lasts only for this one part.
        try (NativeFemaleRendering.Scope ignored = NativeFemaleRendering.openHand(
                model,
                rendered,
                player
        )) {
            part.render(stack, out, light, overlay);
        }
    }
}
