/*
 * Exposes PlayerModel's slim field, which records whether the model uses slim arms.
 */
package org.quaroro.kiura.better_character.mixin;

import net.minecraft.client.model.PlayerModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerModel.class)
public interface PlayerModelWidthAccessor {
	@Accessor("slim")
	boolean betterCharacter$isSlim();
}
