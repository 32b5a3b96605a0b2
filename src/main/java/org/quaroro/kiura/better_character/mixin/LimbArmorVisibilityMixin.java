/*
 * Hides armor pieces on the limbs that a player's customization marks as hidden. At the head of
 * renderArmorPiece, a bitmask of hidden limbs is computed for the entity being drawn and stored in
 * an instance field. The setPartVisibility hook reads that field, so it relies on
 * setPartVisibility running between the head and the return of renderArmorPiece. At the return,
 * the mask is reset to 0 so it does not carry over to the next piece or entity.
 */
package org.quaroro.kiura.better_character.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.render.LimbVisibility;
import org.quaroro.kiura.better_character.compat.MorphCompatibility;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidArmorLayer.class)
public abstract class LimbArmorVisibilityMixin {
    /**
     * Bitmask from LimbVisibility.mask. 0 means nothing is hidden. There is one value per layer
     * instance, shared by every entity that layer draws.
     */
    @Unique private int bc$hiddenLimbs;

    @Inject(method = "renderArmorPiece", at = @At("HEAD"))
    private void bc$capture(PoseStack pose, MultiBufferSource buffers, LivingEntity entity, EquipmentSlot slot,
                            int light, HumanoidModel<?> armor, CallbackInfo ci) {
        // Non-player entities and morphed players get 0, so their armor renders normally. The
        // second argument tells mask whether CpmCosmeticCompatibility reports the player model as
        // active.
        bc$hiddenLimbs = entity instanceof AbstractClientPlayer player
                && !MorphCompatibility.isMorphed(player)
                ? LimbVisibility.mask(
                ClientCustomizationEvents.resolveAppearance(player),
                CpmCosmeticCompatibility.isPlayerModelActive(player))
                : 0;
    }

    /**
     * Injects at TAIL so the hidden limbs override whatever part visibility vanilla just set for
     * this slot.
     */
    @Inject(method = "setPartVisibility", at = @At("TAIL"))
    private void bc$hide(HumanoidModel<?> armor, EquipmentSlot slot, CallbackInfo ci) {
        LimbVisibility.apply(armor, bc$hiddenLimbs);
    }

    /**
     * Clears the mask after each piece so a stale value cannot hide limbs on the next call.
     */
    @Inject(method = "renderArmorPiece", at = @At("RETURN"))
    private void bc$reset(PoseStack pose, MultiBufferSource buffers, LivingEntity entity, EquipmentSlot slot,
                          int light, HumanoidModel<?> armor, CallbackInfo ci) {
        bc$hiddenLimbs = 0;
    }
}
