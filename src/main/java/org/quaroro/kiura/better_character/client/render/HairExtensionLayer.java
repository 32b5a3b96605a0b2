/*
 * Draws the extended hair as a player render layer, after a series of early exits for CPM models,
 * config switches, the RealCamera binding pass, morphs, invisibility, a hidden head part and,
 * optionally, a worn helmet. It resolves the player's appearance and picks a hair texture by
 * whether TextureCompositor is ready for it. Once a texture is chosen, it gets a vertex buffer for
 * that texture and renders the hair against the model's head and body parts. That render runs
 * inside a head scope from NativeFemaleRendering, which try-with-resources closes afterwards.
 */
package org.quaroro.kiura.better_character.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import org.quaroro.kiura.better_character.client.BetterCharacterClientConfig;
import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.compat.RealCameraCompatibility;
import org.quaroro.kiura.better_character.compat.MorphCompatibility;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/** Renders the extended hair on the player model's head. */
public final class HairExtensionLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public HairExtensionLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            AbstractClientPlayer entity,
            float limbAngle,
            float limbDistance,
            float partialTick,
            float animationTick,
            float headYaw,
            float headPitch) {
        if (CpmCosmeticCompatibility.isActive(getParentModel())
                || CpmCosmeticCompatibility.isPlayerModelActive(entity)) {
            // Nothing is drawn while a CPM model is active.
            return;
        }
        if (!BetterCharacterClientConfig.overridePlayerSkin()
                || !BetterCharacterClientConfig.renderExtendedHair() || RealCameraCompatibility.isBindingPass()
                || MorphCompatibility.isMorphed(entity) || entity.isInvisible() || !getParentModel().head.visible) {
            return;
        }
        // Any non-empty head-slot item counts as a helmet here, but only while the
        // hide-under-helmet option is on.
        if (BetterCharacterClientConfig.hideHairUnderHelmet()
                && !entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            return;
        }

        CustomizationData appearance = ClientCustomizationEvents.resolveAppearance(entity);
        if (appearance == null || !appearance.isBetterCharacterEnabled()) {
            return;
        }

        // Readiness is checked per player UUID against the current appearance, so a changed
        // appearance can make this false until compositing catches up.
        boolean readyThisFrame = TextureCompositor.isReady(entity.getUUID(), appearance);
        ResourceLocation texture;
        // While not ready, the last colour texture built for the cached hair id is reused; it may
        // be null, which skips the frame.
        if (!readyThisFrame) {
            texture = HairExtensionRenderer.lastColorTexture(
                    entity.getUUID(),
                    TextureCompositor.cachedHairId(entity.getUUID()));
        } else if (HairExtensionRenderer.shouldRender(appearance)) {
            texture = HairExtensionRenderer.colorAdaptiveTexture(
                    entity.getUUID(), appearance.getHairId(), appearance.getHairColor());
        } else {
            // Clears this player's stored hair state, so nothing is drawn this frame.
            HairExtensionRenderer.invalidate(entity.getUUID());
            texture = null;
        }
        if (texture == null) {
            return;
        }

        VertexConsumer consumer = bufferSource.getBuffer(HairExtensionRenderer.worldRenderType(texture));
        // The compositor's rendered data, not the freshly resolved appearance, drives the head
        // scope and the long-overlay choice.
        CustomizationData rendered = TextureCompositor.renderedData(entity.getUUID(), appearance);
        // The head scope is closed even if renderWorld throws.
        try (var ignored = NativeFemaleRendering.openHead(getParentModel(), rendered, entity)) {
            // Overlay coordinates use zero white-flash progress, so only the hurt tint comes from
            // the entity.
            HairExtensionRenderer.renderWorld(
                    poseStack,
                    getParentModel().head,
                    getParentModel().body,
                    consumer,
                    packedLight,
                    LivingEntityRenderer.getOverlayCoords(entity, 0f),
                    1f,
                    HairExtensionRenderer.showLongOverlay(rendered));
        }
    }
}
