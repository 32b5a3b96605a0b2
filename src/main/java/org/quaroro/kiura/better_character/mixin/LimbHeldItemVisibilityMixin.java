/*
 * Skips the third-person held item on an arm that the player's customization hides. The layer
 * passes the arm side directly, so no hand-to-arm mapping is needed. Entities that are not client
 * players, and morphed players, render their items normally.
 */
package org.quaroro.kiura.better_character.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.render.LimbVisibility;
import org.quaroro.kiura.better_character.compat.MorphCompatibility;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class LimbHeldItemVisibilityMixin {
    /**
     * Cancelling at HEAD drops the whole item render for that arm, for this one call only.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void bc$hide(LivingEntity entity, ItemStack item, ItemDisplayContext context, HumanoidArm arm,
                         PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // The instanceof pattern both filters out non-players and binds the player used by the
        // morph and visibility checks.
        if (entity instanceof AbstractClientPlayer player
                && (!MorphCompatibility.isMorphed(player) && LimbVisibility.hiddenArm(
                ClientCustomizationEvents.resolveAppearance(player),
                arm,
                CpmCosmeticCompatibility.isPlayerModelActive(player)
        ))) {
            ci.cancel();
        }
    }
}
