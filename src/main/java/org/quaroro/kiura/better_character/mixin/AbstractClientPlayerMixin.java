/*
 * Replaces the skin that getSkin returns with one whose texture and arm model come from the
 * player's customization data. The cape, elytra, texture URL and secure flag are kept from the
 * vanilla result. Two client config flags decide whether the texture, the model or both are
 * overridden. Players for whom MorphCompatibility.isMorphed or BodyModelCompatibility.usesCpm
 * holds keep the vanilla skin. A RuntimeException while building the skin leaves the vanilla
 * result in place. The warning for it is logged once per player until a later success clears that
 * player's entry.
 */
package org.quaroro.kiura.better_character.mixin;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.quaroro.kiura.better_character.client.BetterCharacterClientConfig;
import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.ComposedSkinMixinMarker;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.compat.BodyModelCompatibility;
import org.quaroro.kiura.better_character.compat.MorphCompatibility;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractClientPlayer.class, priority = 700)
public abstract class AbstractClientPlayerMixin implements ComposedSkinMixinMarker {
	@Unique
	private static final Logger BETTER_CHARACTER_LOGGER = LogUtils.getLogger();
	@Unique
	private static final Set<UUID> BETTER_CHARACTER_WARNED_PLAYERS = ConcurrentHashMap.newKeySet();

	/**
	 * Runs after vanilla getSkin has computed its result and may swap in a rebuilt PlayerSkin
	 * through cir. require = 1 makes Mixin fail if this injection point cannot be found.
	 */
	@Inject(method = "getSkin", at = @At("RETURN"), cancellable = true, require = 1)
	private void betterCharacter$useComposedSkin(CallbackInfoReturnable<PlayerSkin> cir) {
		boolean overrideTexture = BetterCharacterClientConfig.overridePlayerSkin();
		boolean overrideModel = BetterCharacterClientConfig.overridePlayerModel();
		// With both overrides off, the vanilla skin is returned untouched and no customization
		// lookup happens.
		if (!overrideTexture && !overrideModel) return;
		AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
		// Morphed players and players on the usesCpm path are left alone so those integrations
		// keep the vanilla skin.
		if (MorphCompatibility.isMorphed(self) || BodyModelCompatibility.usesCpm(self)) return;
		PlayerSkin vanilla = cir.getReturnValue();
		CustomizationData data = ClientCustomizationEvents.resolveAppearance(self);
		// No resolved appearance means nothing to apply, so the vanilla skin stands.
		if (data == null) return;
		// Both values start from vanilla, so whichever override is off or unavailable keeps its
		// vanilla value in the rebuilt skin.
		ResourceLocation texture = vanilla.texture();
		PlayerSkin.Model model = vanilla.model();
		try {
			if (overrideTexture && data.isBetterCharacterEnabled()) {
				// A null composed texture keeps the vanilla one. The model override below still
				// applies, so a player can get a custom arm width over the vanilla texture.
				ResourceLocation composed = TextureCompositor.getOrSchedule(self.getUUID(), data, texture);
				if (composed != null) texture = composed;
			}
			if (overrideModel) {
				// When the Better Character appearance is enabled, the width comes from what the
				// compositor rendered for this UUID, even if only the model override is on.
				// Otherwise it comes from the stored isSlimModel flag. For example, with the
				// appearance enabled and a compositor result of true, the model becomes SLIM.
				boolean slim = data.isBetterCharacterEnabled() ? TextureCompositor.renderedSlimModel(self.getUUID(), data) : data.isSlimModel();
				model = slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
			}
			// PlayerSkin is an immutable record, so a new instance carries the chosen texture and
			// model alongside the untouched vanilla fields.
			cir.setReturnValue(new PlayerSkin(texture, vanilla.textureUrl(), vanilla.capeTexture(), vanilla.elytraTexture(), model, vanilla.secure()));
			// Success clears any earlier warning mark, so a future failure for this player is
			// logged again.
			BETTER_CHARACTER_WARNED_PLAYERS.remove(self.getUUID());
		} catch (RuntimeException exception) {
			if (BETTER_CHARACTER_WARNED_PLAYERS.add(self.getUUID())) {
				BETTER_CHARACTER_LOGGER.warn("[better_character] Falha ao preparar skin composta para {}", self.getUUID(), exception);
			}
		}
	}
}
