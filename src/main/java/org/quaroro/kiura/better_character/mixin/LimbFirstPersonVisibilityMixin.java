/*
 * Skips first-person drawing of an arm, together with its held item, when the player's
 * customization hides that arm. The hand is first translated to a physical arm side, then
 * LimbVisibility decides from the resolved appearance and the cosmetic-model state. Morphed
 * players always draw normally.
 */
package org.quaroro.kiura.better_character.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.render.LimbVisibility;
import org.quaroro.kiura.better_character.compat.MorphCompatibility;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class LimbFirstPersonVisibilityMixin {
    /**
     * Cancelling at HEAD skips the whole of renderArmWithItem for that hand, both the arm and the
     * item in it.
     */
    @Inject(
            method = "renderArmWithItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void bc$hide(
            AbstractClientPlayer player,
            float partial,
            float pitch,
            InteractionHand hand,
            float swing,
            ItemStack item,
            float equip,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            CallbackInfo ci
    ) {
        // Maps a hand to a body side. The main hand uses the player's main arm and the off hand
        // the other one. For example, a left-handed player's off hand maps to RIGHT.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                ? player.getMainArm()
                : player.getMainArm().getOpposite();

        // The third argument passes whether CpmCosmeticCompatibility reports the player model as
        // active, which LimbVisibility receives along with the appearance and arm.
        if (!MorphCompatibility.isMorphed(player)
                && LimbVisibility.hiddenArm(
                ClientCustomizationEvents.resolveAppearance(player),
                arm,
                CpmCosmeticCompatibility.isPlayerModelActive(player)
        )) {
            ci.cancel();
        }
    }
}
