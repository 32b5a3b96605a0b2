/*
 * Scales the player's hitbox by passing the player, the pose and the vanilla dimensions from
 * getDefaultDimensions to BetterCharacterHeightApi.scaleDimensions. The vanilla return value is
 * then replaced with the result.
 */
package org.quaroro.kiura.better_character.mixin;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.quaroro.kiura.better_character.api.BetterCharacterHeightApi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Escala a hitbox do jogador. */
@Mixin(value = Player.class, priority = 700)
public abstract class PlayerHeightMixin {
	/**
	 * Runs at RETURN for every pose with no condition of its own. Any pose-specific or per-player
	 * choice is left to scaleDimensions.
	 */
	@Inject(method = "getDefaultDimensions", at = @At("RETURN"), cancellable = true)
	private void betterCharacter$scaleDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
		cir.setReturnValue(BetterCharacterHeightApi.scaleDimensions((Player) (Object) this, pose, cir.getReturnValue()));
	}
}
