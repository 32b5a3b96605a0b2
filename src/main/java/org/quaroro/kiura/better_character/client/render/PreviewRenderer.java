/*
 * Draws a player character inside GUI screens, either as a full-body figure (render) or as a
 * clipped head portrait (renderHead). render chooses one of two paths. In the first, the live
 * local player goes through the normal entity renderer with its rotations and dispatcher settings
 * temporarily overridden. In the second, one of two lazily baked static PlayerModel instances is
 * drawn with a composited or vanilla skin, then equipment, hair and chest layers on top. Because
 * those two models are shared by every call, each draw first forces them back to a fixed idle
 * pose, and anything a draw changes on them is restored afterward.
 */
package org.quaroro.kiura.better_character.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.quaroro.kiura.better_character.client.BetterCharacterClientConfig;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.mixin.EntityRenderDispatcherAccessor;
import org.quaroro.kiura.better_character.mixin.PlayerModelWidthAccessor;
import org.quaroro.kiura.better_character.model.BendPose;

/**
 * Renders a character model in a GUI slot, in an idle pose regardless of the
 * player's current pose.
 */
public class PreviewRenderer {
	// Slim arms are widened slightly and shifted outward
	private static final float SLIM_ARM_X_SCALE = 1.0333333F;
	/**
	 * Worked example: the left arm pivot moves from x 5.0 to about 5.0333 and the right from -5.0
	 * to about -5.0333, while both arms grow about 3.3% along x.
	 */
	private static final float SLIM_ARM_OUTWARD_SHIFT = 0.0333333F;

	/**
	 * Built on first use and reused by every later call, so pose fields left by one draw persist
	 * into the next unless resetToIdlePose runs first.
	 */
	private static PlayerModel<?> defaultModel;
	private static PlayerModel<?> slimModel;

	/**
	 * Skin texture paired with whether that skin uses the slim arm model.
	 */
	private record VanillaAppearance(ResourceLocation texture, boolean slim) {
	}

	/**
	 * Bakes the matching layer from the client's entity model set only the first time each variant
	 * is requested; later calls return the same instance.
	 */
	private static PlayerModel<?> model(boolean slim) {
		if (slim) {
			if (slimModel == null) {
				slimModel = new PlayerModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true);
			}
			return slimModel;
		}
		if (defaultModel == null) {
			defaultModel = new PlayerModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
		}
		return defaultModel;
	}

	/**
	 * Overwrites every flag, rotation, overlay visibility, arm scale and pivot that any earlier
	 * draw could have changed on the shared model, so the preview never inherits crouching,
	 * held-item arm poses or animation angles.
	 */
	private static void resetToIdlePose(PlayerModel<?> playerModel, boolean slim) {
		playerModel.young = false;
		playerModel.crouching = false;
		playerModel.riding = false;
		playerModel.rightArmPose = HumanoidModel.ArmPose.EMPTY;
		playerModel.leftArmPose = HumanoidModel.ArmPose.EMPTY;

		resetRotation(playerModel.head);
		resetRotation(playerModel.hat);
		resetRotation(playerModel.body);
		resetRotation(playerModel.jacket);
		resetRotation(playerModel.leftArm);
		resetRotation(playerModel.rightArm);
		resetRotation(playerModel.leftSleeve);
		resetRotation(playerModel.rightSleeve);
		resetRotation(playerModel.leftLeg);
		resetRotation(playerModel.rightLeg);
		resetRotation(playerModel.leftPants);
		resetRotation(playerModel.rightPants);

		playerModel.hat.visible = true;
		playerModel.jacket.visible = true;
		playerModel.leftSleeve.visible = true;
		playerModel.rightSleeve.visible = true;
		playerModel.leftPants.visible = true;
		playerModel.rightPants.visible = true;

		playerModel.leftArm.xScale = 1.0f;
		playerModel.rightArm.xScale = 1.0f;
		playerModel.leftSleeve.xScale = 1.0f;
		playerModel.rightSleeve.xScale = 1.0f;

		// Fixed standing pivot heights: head and body at 0, arms at 2.
		playerModel.head.y = 0;
		playerModel.body.y = 0;
		playerModel.leftArm.y = 2;
		playerModel.rightArm.y = 2;

		// Overlay parts follow their base parts (updated in renderer setupAnim,
		// but this runs outside that, so do it explicitly).
		playerModel.hat.copyFrom(playerModel.head);
		playerModel.jacket.copyFrom(playerModel.body);
		playerModel.leftSleeve.copyFrom(playerModel.leftArm);
		playerModel.rightSleeve.copyFrom(playerModel.rightArm);
		playerModel.leftPants.copyFrom(playerModel.leftLeg);
		playerModel.rightPants.copyFrom(playerModel.rightLeg);

		// Arm pivots are reassigned after the overlay copy so both arms and sleeves get the same
		// x, and the slim adjustment below is then applied to both.
		playerModel.leftArm.x = 5.0f;
		playerModel.rightArm.x = -5.0f;
		playerModel.leftSleeve.x = 5.0f;
		playerModel.rightSleeve.x = -5.0f;
		if (slim) {
			playerModel.leftArm.xScale = SLIM_ARM_X_SCALE;
			playerModel.rightArm.xScale = SLIM_ARM_X_SCALE;
			playerModel.leftSleeve.xScale = SLIM_ARM_X_SCALE;
			playerModel.rightSleeve.xScale = SLIM_ARM_X_SCALE;
			playerModel.leftArm.x += SLIM_ARM_OUTWARD_SHIFT;
			playerModel.leftSleeve.x += SLIM_ARM_OUTWARD_SHIFT;
			playerModel.rightArm.x -= SLIM_ARM_OUTWARD_SHIFT;
			playerModel.rightSleeve.x -= SLIM_ARM_OUTWARD_SHIFT;
		}
	}

	private static void resetRotation(ModelPart part) {
		part.xRot = 0;
		part.yRot = 0;
		part.zRot = 0;
	}

	/**
	 * Draws the character in an inventory-style slot. A Better Character
	 * context renders the composited textures; any other context renders the
	 * vanilla skin. When the local player exists and either Better Character is
	 * disabled for the data or another model owns local rendering, the player
	 * is drawn through the normal entity renderer instead.
	 *
	 * @param centerX    slot-center X in GUI pixels
	 * @param bottomY    the character's feet level in GUI pixels
	 * @param scale      the model scale
	 * @param yawDegrees the character's rotation
	 * @param cacheKey   stable preview context key for editor + compositor caches
	 */
	public static void render(GuiGraphics graphics, float centerX, float bottomY, float scale, float yawDegrees, Object cacheKey, CustomizationData data) {
		// Convenience overload drawing at full opacity.
		render(graphics, centerX, bottomY, scale, yawDegrees, cacheKey, data, 1f);
	}

	public static void render(GuiGraphics graphics, float centerX, float bottomY, float scale, float yawDegrees, Object cacheKey, CustomizationData data, float alpha) {
		// A zero or negative alpha returns before any texture lookup or cache work.
		if (alpha <= 0f) {
			return;
		}
		boolean bettercharacterManaged = data != null && data.isBetterCharacterEnabled();
		// For example, data with Better Character disabled while in a world takes this branch. A
		// null data, or no local player as on a title screen, always falls through to the model
		// path.
		if (data != null && Minecraft.getInstance().player != null && (!bettercharacterManaged || CpmCosmeticCompatibility.isLocalModelActive())) {
			renderCurrentPlayer(graphics, centerX, bottomY, scale, yawDegrees, data);
			return;
		}
		// Stays null on the vanilla path; every later use is guarded by bettercharacterManaged.
		TextureCompositor.PreviewTextures previewTextures = null;
		CustomizationData renderedData = data;
		ResourceLocation texture;
		boolean slim;
		if (bettercharacterManaged) {
			// renderedData comes from the preview textures, so the arm shape and later layers
			// follow the data the texture was actually built from, which can differ from the
			// requested data.
			previewTextures = TextureCompositor.getPreviewTextures(cacheKey, data);
			texture = previewTextures.front();
			slim = previewTextures.renderedSlim();
			renderedData = previewTextures.renderedData();
			// No composite exists yet, so nothing is drawn and no pose has been pushed.
			if (texture == null) {
				return;
			}
		} else {
			// The texture is the current player's skin, but the arm shape follows the data when
			// present. Hair caches for this key are dropped because this path draws no hair.
			VanillaAppearance appearance = currentVanillaAppearance();
			texture = appearance.texture();
			slim = data != null ? data.isSlimModel() : appearance.slim();
			HairExtensionRenderer.invalidate(cacheKey);
		}
		PlayerModel<?> playerModel = model(slim);
		resetToIdlePose(playerModel, slim);

		PoseStack pose = graphics.pose();
		pose.pushPose();
		// Places the model origin at the slot's feet point, 50 units forward in depth, with z
		// negated so depth runs the right way for the GUI.
		pose.translate(centerX, bottomY, 50.0);
		pose.scale(scale, scale, -scale);
		pose.mulPose(Axis.ZP.rotationDegrees(180.0f));
		pose.mulPose(Axis.YP.rotationDegrees(-yawDegrees));
		// flip upright
		pose.scale(-1.0f, -1.0f, 1.0f);
		// The shift below comes after the height scale and is scaled with it, so a taller or
		// shorter character grows or shrinks from bottomY instead of drifting away from it.
		float heightScale = data != null ? data.getHeightScale() : 1.0f;
		pose.scale(heightScale, heightScale, heightScale);
		pose.translate(0.0, -1.501, 0.0);

		RenderSystem.enableDepthTest();
		MultiBufferSource.BufferSource bufferSource = graphics.bufferSource();
		RenderType renderType = RenderType.text(texture);
		VertexConsumer vertexConsumer = bufferSource.getBuffer(renderType);
		// The scope is closed right after the base model is drawn, so the female-model adjustments
		// it applies are limited to this draw.
		try (NativeFemaleRendering.Scope femaleScope = NativeFemaleRendering.open(playerModel, renderedData, null, false)) {
			// Alpha is packed into a white ARGB tint; for example 0.5 gives an alpha byte of 127
			// with full red, green and blue.
			playerModel.renderToBuffer(pose, vertexConsumer, 0xF000F0, OverlayTexture.NO_OVERLAY, FastColor.ARGB32.colorFromFloat(alpha, 1.0F, 1.0F, 1.0F));
		}
		// The equipment layer is drawn only on the vanilla-skin path.
		if (!bettercharacterManaged) {
			renderEquipmentPreview(pose, bufferSource, playerModel, data, cacheKey);
		}
		// While the composite is not current, keep the hair texture matching
		// the data that was actually rendered.
		ResourceLocation hairPreviewTexture = null;
		// Three cases: a stale composite reuses the last hair texture for the hair id that was
		// rendered. A current composite whose data wants hair gets a color-adapted texture.
		// Otherwise the hair cache for this key is dropped.
		if (bettercharacterManaged) {
			if (!previewTextures.current()) {
				hairPreviewTexture = HairExtensionRenderer.lastColorTexture(cacheKey, previewTextures.renderedHairId());
			} else if (HairExtensionRenderer.shouldRender(data)) {
				hairPreviewTexture = HairExtensionRenderer.colorAdaptiveTexture(cacheKey, data.getHairId(), data.getHairColor());
			} else {
				HairExtensionRenderer.invalidate(cacheKey);
			}
		}
		if (hairPreviewTexture != null) {
			VertexConsumer hairConsumer = bufferSource.getBuffer(HairExtensionRenderer.previewRenderType(hairPreviewTexture));
			// Hair is drawn inside a head scope so it lines up with any head adjustments applied
			// for renderedData.
			try (NativeFemaleRendering.Scope headScope = NativeFemaleRendering.openHead(playerModel, renderedData, null)) {
				HairExtensionRenderer.renderPreview(
						pose,
						playerModel.head,
						playerModel.body,
						hairConsumer,
						0xF000F0,
						OverlayTexture.NO_OVERLAY,
						alpha,
						HairExtensionRenderer.showLongOverlay(renderedData)
				);
			}
		}
		// Non-native chest path: sides use the side texture and the cropped flag, then the front
		// and each clothing override are drawn over the body. The front buffer is fetched again
		// rather than reusing the earlier consumer, since requesting another render type from a
		// buffer source can end the previous batch.
		if (bettercharacterManaged && renderedData.isGenderFemale() && renderedData.getFemaleChestSize() > 0 && BetterCharacterClientConfig.renderFemaleChest() && !NativeFemaleRendering.usesNative(playerModel, renderedData)) {
			VertexConsumer sideConsumer = bufferSource.getBuffer(RenderType.text(previewTextures.side()));
			BreastRenderer.renderSidesPreview(pose, playerModel.body, sideConsumer, 0xF000F0,
					previewTextures.sideCropped(), 1f, 1f, 1f, alpha);
			vertexConsumer = bufferSource.getBuffer(RenderType.text(texture));
			BreastRenderer.renderFrontPreview(pose, playerModel.body, vertexConsumer, 0xF000F0, 1f, 1f, 1f, alpha);
			for (ResourceLocation overrideLocation : TextureCompositor.getBreastOverrideTextures(renderedData)) {
				VertexConsumer overrideConsumer = bufferSource.getBuffer(RenderType.text(overrideLocation));
				BreastRenderer.renderClothingOverridePreview(pose, playerModel.body, overrideConsumer, 0xF000F0, 1f, 1f, 1f, alpha);
			}
		}
		// Native path: the chest itself is handled inside the female scope, so only the clothing
		// override textures are drawn here, with no bend.
		if (bettercharacterManaged && renderedData.getFemaleChestSize() > 0 && NativeFemaleRendering.usesNative(playerModel, renderedData) && BetterCharacterClientConfig.renderFemaleChest()) {
			for (ResourceLocation overrideLocation : TextureCompositor.getBreastOverrideTextures(renderedData)) {
				NativeFemaleRendering.renderOverridePreview(
						pose,
						playerModel.body,
						bufferSource.getBuffer(RenderType.text(overrideLocation)),
						BendPose.NONE,
						renderedData,
						0xF000F0,
						OverlayTexture.NO_OVERLAY,
						1f,
						1f,
						1f,
						alpha
				);
			}
		}
		// Flushes the batched geometry while depth testing is still on, then restores item
		// lighting and depth state and pops the pose pushed above.
		graphics.flush();
		Lighting.setupFor3DItems();
		RenderSystem.disableDepthTest();
		pose.popPose();
	}

	/**
	 * Draws just the character's head, clipped to the given rectangle.
	 */
	public static void renderHead(GuiGraphics graphics, int left, int top, int width, int height, Object cacheKey, CustomizationData data) {
		// Nothing is drawn for null data or an empty rectangle.
		if (data == null || width <= 0 || height <= 0) return;
		boolean bc = data.isBetterCharacterEnabled();
		if (bc) {
			// Requests a composite for this key. Until it is ready, a centered ellipsis is shown
			// in place of the head.
			TextureCompositor.getOrSchedule(cacheKey, data, null);
			if (!TextureCompositor.isReady(cacheKey, data)) {
				graphics.drawCenteredString(Minecraft.getInstance().font, "…", left + width / 2, top + height / 2 - 4, 0xFFABB6C9);
				return;
			}
		}
		TextureCompositor.PreviewTextures textures =
				bc ? TextureCompositor.getPreviewTextures(cacheKey, data) : null;
		ResourceLocation texture = bc ? textures.front() : currentVanillaAppearance().texture();
		// The same slim value selects the model and drives the pose reset, so arm scaling matches
		// the chosen model.
		PlayerModel<?> headModel = model(bc ? textures.renderedSlim() : data.isSlimModel());
		resetToIdlePose(headModel, bc ? textures.renderedSlim() : data.isSlimModel());

		PoseStack pose = graphics.pose();
		graphics.flush();
		// Flushing first keeps geometry queued before this call from being clipped by the scissor
		// rectangle.
		graphics.enableScissor(left, top, left + width, top + height);
		pose.pushPose();
		// The hair path hides the body on the shared model, so the prior visibility is saved and
		// restored in the finally block.
		boolean bodyWasVisible = headModel.body.visible;
		try (NativeFemaleRendering.Scope femaleScope = NativeFemaleRendering.openHead(headModel, bc ? textures.renderedData() : data, null)) {
			// Example: a 40 by 30 rectangle gives size 49.5, with the pivot placed horizontally
			// centered and at 91% of the height.
			float size = Math.min(width, height) * 1.65f;
			pose.translate(left + width / 2.0f, top + height * 0.91f, 80.0f);
			pose.scale(size, size, -size);
			pose.mulPose(Axis.ZP.rotationDegrees(180.0f));
			pose.mulPose(Axis.YP.rotationDegrees(-8.0f));
			pose.scale(-1.0f, -1.0f, 1.0f);

			RenderSystem.enableDepthTest();
			MultiBufferSource.BufferSource buffers = graphics.bufferSource();
			VertexConsumer consumer = buffers.getBuffer(RenderType.text(texture));
			// Only the head and hat are drawn; the body, limbs and their overlays are skipped.
			headModel.head.render(pose, consumer, 0xF000F0, OverlayTexture.NO_OVERLAY);
			headModel.hat.render(pose, consumer, 0xF000F0, OverlayTexture.NO_OVERLAY);
			// Same three-way choice as in render; the vanilla path draws no hair.
			ResourceLocation hairTexture = bc
					? !textures.current()
					? HairExtensionRenderer.lastColorTexture(cacheKey, textures.renderedHairId())
					: HairExtensionRenderer.shouldRender(data)
					? HairExtensionRenderer.colorAdaptiveTexture(cacheKey, data.getHairId(), data.getHairColor())
					: null
					: null;
			if (hairTexture != null) {
				// Hide the body so only the head part of the hair is drawn
				headModel.body.visible = false;
				HairExtensionRenderer.renderPreview(
						pose,
						headModel.head,
						headModel.body,
						buffers.getBuffer(HairExtensionRenderer.previewRenderType(hairTexture)),
						0xF000F0,
						OverlayTexture.NO_OVERLAY,
						1f,
						HairExtensionRenderer.showLongOverlay(bc ? textures.renderedData() : data)
				);
			}
			// Flushed inside the scissor so the head and hair are clipped before the scissor is
			// disabled.
			graphics.flush();
		} finally {
			headModel.body.visible = bodyWasVisible;
			pose.popPose();
			graphics.disableScissor();
			Lighting.setupFor3DItems();
			RenderSystem.disableDepthTest();
		}
	}

	/**
	 * Returns early when there is no data, cosmetic equipment is off, or the equipment texture
	 * isn't available yet.
	 */
	private static void renderEquipmentPreview(PoseStack pose, MultiBufferSource buffers, PlayerModel<?> playerModel, CustomizationData data, Object cacheKey) {
		if (data == null || !data.isCosmeticEquipmentEnabled()) {
			return;
		}
		// Prefers the slim flag the model itself reports through the mixin accessor, falling back
		// to the data's flag.
		boolean slim = playerModel instanceof PlayerModelWidthAccessor widthAccessor
				? widthAccessor.betterCharacter$isSlim()
				: data.isSlimModel();
		ResourceLocation equipmentTexture = TextureCompositor.getEquipmentOrSchedule(cacheKey, data, slim);
		if (equipmentTexture == null) {
			return;
		}
		pose.pushPose();
		try {
			// Slightly enlarged so the equipment layer lies just outside the skin instead of in
			// the same plane.
			pose.scale(1.001f, 1.001f, 1.001f);
			// Drawn with an opaque white tint, so it does not follow the alpha passed to render.
			playerModel.renderToBuffer(pose, buffers.getBuffer(RenderType.text(equipmentTexture)), 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
		} finally {
			pose.popPose();
		}
	}

	/**
	 * Saves the camera, shadow, hitbox and player rotation state, overrides it to face the
	 * requested yaw, renders through the entity dispatcher, then restores everything in the
	 * finally block even if rendering throws.
	 */
	private static void renderCurrentPlayer(GuiGraphics graphics, float centerX, float bottomY, float scale, float yawDegrees, CustomizationData data) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
		// Copied into a new quaternion so the restore uses the orientation as it was before the
		// override.
		Quaternionf oldCameraOrientation = new Quaternionf(dispatcher.cameraOrientation());
		boolean oldHitboxes = dispatcher.shouldRenderHitBoxes();
		// Assumes shadows were on when the dispatcher lacks the accessor.
		boolean oldShadows = dispatcher instanceof EntityRenderDispatcherAccessor accessor
				? accessor.betterCharacter$shouldRenderShadow()
				: true;
		float oldBodyRot = player.yBodyRot;
		float oldBodyRotO = player.yBodyRotO;
		float oldHeadRot = player.yHeadRot;
		float oldHeadRotO = player.yHeadRotO;
		float oldYRot = player.getYRot();
		float oldXRot = player.getXRot();
		float oldYRotO = player.yRotO;
		float oldXRotO = player.xRotO;
		PoseStack pose = graphics.pose();
		graphics.flush();
		pose.pushPose();
		// The appearance scope wraps the whole override, so the player renders with the given data
		// and the scope closes before the saved state is restored.
		try (PreviewAppearanceContext.Scope ignored = PreviewAppearanceContext.open(player, data)) {
			// Body, head and view yaw all become 180 plus the requested yaw; for example 30
			// degrees gives 210. Setting the previous-tick values too keeps the partial-tick blend
			// fixed.
			player.yBodyRot = player.yBodyRotO = 180.0f + yawDegrees;
			player.yHeadRot = player.yHeadRotO = 180.0f + yawDegrees;
			player.setYRot(180.0f + yawDegrees);
			player.yRotO = 180.0f + yawDegrees;
			player.setXRot(0.0f);
			player.xRotO = 0.0f;
			pose.translate(centerX, bottomY, 50.0);
			pose.scale(scale, scale, -scale);
			// The data's height scale is skipped while another local model is active.
			if (!CpmCosmeticCompatibility.isLocalModelActive()) {
				pose.scale(data.getHeightScale(), data.getHeightScale(), data.getHeightScale());
			}
			pose.mulPose(Axis.ZP.rotationDegrees(180.0f));
			RenderSystem.enableDepthTest();
			// Both shader lights point straight along +z toward the viewer.
			RenderSystem.setShaderLights(
					new Vector3f(0.0f, 0.0f, 1.0f),
					new Vector3f(0.0f, 0.0f, 1.0f)
			);
			dispatcher.overrideCameraOrientation(new Quaternionf());
			dispatcher.setRenderShadow(false);
			dispatcher.setRenderHitBoxes(false);
			// Renders at the pose origin with partial tick 1.0, through buffers wrapped for unlit
			// preview drawing.
			RenderSystem.runAsFancy(() -> dispatcher.render(
					player,
					0.0,
					0.0,
					0.0,
					0.0f,
					1.0f,
					pose,
					UnlitPreviewBuffers.wrap(graphics.bufferSource()),
					0xF000F0
			));
			graphics.flush();
		} finally {
			player.yBodyRot = oldBodyRot;
			player.yBodyRotO = oldBodyRotO;
			player.yHeadRot = oldHeadRot;
			player.yHeadRotO = oldHeadRotO;
			player.setYRot(oldYRot);
			player.setXRot(oldXRot);
			player.yRotO = oldYRotO;
			player.xRotO = oldXRotO;
			dispatcher.overrideCameraOrientation(oldCameraOrientation);
			dispatcher.setRenderShadow(oldShadows);
			dispatcher.setRenderHitBoxes(oldHitboxes);
			pose.popPose();
			Lighting.setupFor3DItems();
			RenderSystem.disableDepthTest();
		}
	}

	/**
	 * With a local player, the skin comes from the connection's player info for the player's UUID,
	 * falling back to the default skin for that UUID. Without one, the skin manager is asked for
	 * the session profile's skin, with the default skin for that profile used if it returns null.
	 */
	private static VanillaAppearance currentVanillaAppearance() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player != null) {
			PlayerInfo playerInfo =
					minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(minecraft.player.getUUID());
			PlayerSkin skin = playerInfo == null
					? DefaultPlayerSkin.get(minecraft.player.getUUID())
					: playerInfo.getSkin();
			return new VanillaAppearance(skin.texture(), skin.model() == PlayerSkin.Model.SLIM);
		}
		PlayerSkin skin = minecraft.getSkinManager().getInsecureSkin(minecraft.getGameProfile());
		if (skin == null) {
			skin = DefaultPlayerSkin.get(minecraft.getGameProfile());
		}
		return new VanillaAppearance(skin.texture(), skin.model() == PlayerSkin.Model.SLIM);
	}
}
