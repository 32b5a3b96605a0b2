/*
 * Draws an extra chest shape over the player body for female customization, as a layer attached to
 * the player renderer. render first runs a chain of early exits: compatibility modes, config
 * flags, missing or disabled appearance, invisibility, a hidden body, armour, and a male or
 * zero-size chest. It then takes one of two paths. The native path hands only clothing override
 * textures to NativeFemaleRendering. The composited path waits for TextureCompositor to publish
 * the chest and breast textures, then draws sides, front and overrides through BreastRenderer.
 * Both paths use one captured bend pose, so the shape follows animated body bending.
 */
package org.quaroro.kiura.better_character.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import org.quaroro.kiura.better_character.client.BetterCharacterClientConfig;
import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.compat.PlayerAnimatorCompatibility;
import org.quaroro.kiura.better_character.client.compat.RealCameraCompatibility;
import org.quaroro.kiura.better_character.compat.MorphCompatibility;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.model.BendPose;

public class ChestBumpLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public ChestBumpLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
        // Hands this layer to the animator compatibility code as soon as it is constructed, before
        // any render call can happen.
        PlayerAnimatorCompatibility.mixedBodyLayer(this);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Any one of these conditions skips the layer: both config flags must be on, and no CPM
        // model, camera binding pass or morph may be in effect.
        if (CpmCosmeticCompatibility.isActive(getParentModel())
                || CpmCosmeticCompatibility.isPlayerModelActive(player)
                || !BetterCharacterClientConfig.overridePlayerSkin() || !BetterCharacterClientConfig.renderFemaleChest()
                || RealCameraCompatibility.isBindingPass() || MorphCompatibility.isMorphed(player)) {
            return;
        }
        CustomizationData data = ClientCustomizationEvents.resolveAppearance(player);
        // A hidden parent body part also hides the chest, keeping it in step with the vanilla
        // body's visibility.
        if (data == null || !data.isBetterCharacterEnabled() || player.isInvisible() || !getParentModel().body.visible) {
            return;
        }
        // With the armour option on, any item in the chest slot hides the chest; an empty slot
        // still lets it draw.
        if (BetterCharacterClientConfig.hideChestUnderArmor() && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) {
            return;
        }
        // Gender and size are read from the data the compositor actually rendered for this player,
        // not the raw resolved appearance, so the shape matches the published textures.
        CustomizationData renderData = TextureCompositor.renderedData(player.getUUID(), data);
        if (!renderData.isGenderFemale() || renderData.getFemaleChestSize() == 0) {
            return;
        }
            // The bend pose is captured once and shared by both drawing paths below.
            BendPose bends = PlayerAnimatorCompatibility.capture(player);
            // The native path also needs a published breast texture. When it runs, it draws one
            // pass per override texture and skips the composited drawing, so zero overrides means
            // nothing is drawn.
            if (NativeFemaleRendering.usesNative(getParentModel(), renderData)
                    && TextureCompositor.publishedTexture(player.getUUID()) != null) {
                for (var overrideTexture : TextureCompositor.getBreastOverrideTextures(renderData)) {
                    NativeFemaleRendering.renderOverride(poseStack, getParentModel().body,
                            bufferSource.getBuffer(RenderType.entityCutoutNoCull(overrideTexture)), bends, renderData,
                            NativeFemaleRendering.hasBodyArmor(player), packedLight,
                            LivingEntityRenderer.getOverlayCoords(player, 0.0F), 1f, 1f, 1f, 1f);
                }
                return;
            }
            // Readiness is checked against the resolved appearance; until the compositor is ready,
            // this frame draws nothing.
            if (!TextureCompositor.isReady(player.getUUID(), data)) return;
            poseStack.pushPose();
            // The try/finally keeps the pushed pose balanced even when a texture is missing and
            // the block returns early.
            try {
                PlayerAnimatorCompatibility.upperTransform(poseStack, bends);
                var chestTexture = TextureCompositor.publishedChestTexture(player.getUUID());
                var breastTexture = TextureCompositor.publishedTexture(player.getUUID());
                if (chestTexture == null || breastTexture == null) {
                    return;
                }
                boolean chestCropped = TextureCompositor.publishedChestTextureIsCropped(player.getUUID());
                // The overlay uses zero white-flash progress, so only the hurt tint from the
                // player's own state can apply.
                int overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0F);
                var sideBuffer = bufferSource.getBuffer(
                        RenderType.entityCutoutNoCull(chestTexture));
                // Sides use the chest texture with its cropped flag, and the front uses the breast
                // texture. Overrides are submitted last, each override texture in its own buffer.
                BreastRenderer.renderSides(poseStack, getParentModel().body,
                        sideBuffer, packedLight, overlay, chestCropped, 1f, 1f, 1f, 1f);
                var frontBuffer = bufferSource.getBuffer(
                        RenderType.entityCutoutNoCull(breastTexture));
                BreastRenderer.renderFront(poseStack, getParentModel().body, frontBuffer, packedLight, overlay, 1f, 1f, 1f, 1f);
                for (var overrideTexture : TextureCompositor.getBreastOverrideTextures(renderData)) {
                    var overrideBuffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(overrideTexture));
                    BreastRenderer.renderClothingOverride(poseStack, getParentModel().body, overrideBuffer,
                            packedLight, overlay, 1f, 1f, 1f, 1f);
                }
            } finally {
                poseStack.popPose();
            }
    }
}
