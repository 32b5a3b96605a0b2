package org.quaroro.kiura.better_character.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.quaroro.kiura.better_character.client.render.NativeFemaleRendering;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets an open NativeFemaleRendering scope draw the female mesh in place of a player part, hide
 * limbs, and reshape the vanilla parts it leaves to the game.
 */
@Mixin(ModelPart.class)
public abstract class NativeFemaleModelPartMixin {
    /**
     * The children map is handed to the scope so it can reach or hide the child parts.
     */
    @Shadow
    @Final
    private Map<String, ModelPart> children;

    /** A part the scope handles is not drawn by the game; the color arrives packed as ARGB. */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
            at = @At("HEAD"), cancellable = true)
    private void betterCharacter$renderNative(PoseStack stack, VertexConsumer out, int light, int overlay, int color,
                                              CallbackInfo ci) {
        // The packed ARGB is split into 0 to 1 floats. Example: 0xFF808080 gives about 0.502 for
        // each channel and 1.0 alpha. Alpha uses >>> so the sign bit is not spread.
        if (NativeFemaleRendering.render((ModelPart) (Object) this, children, stack, out, light, overlay,
                (color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F,
                (color >>> 24) / 255.0F)) {
            // Cancelling at HEAD skips the game's drawing of this part and of its children.
            ci.cancel();
        }
    }

    /**
     * At TAIL this part's own transform is already on the stack, so the reshaping applies in the
     * part's space. It runs on every call to translateAndRotate.
     */
    @Inject(method = "translateAndRotate", at = @At("TAIL"))
    private void betterCharacter$shapeVanilla(PoseStack stack, CallbackInfo ci) {
        NativeFemaleRendering.shapeVanillaPart((ModelPart) (Object) this, stack);
    }
}
