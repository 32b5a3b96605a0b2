/*
 * Draws cosmetic equipment as a second, slightly inflated player model laid over the vanilla one.
 * Textures come from TextureCompositor, which returns null while it is still building them, and
 * then nothing is drawn that frame. Drawing applies each vanilla part's transform before rendering
 * the matching garment part, which is why the garment parts are reset to the origin at
 * construction. The layer draws either for a CPM cosmetic set, or when cosmetic equipment is on
 * while Better Character itself is off. Limb pairs can be hidden through a LimbVisibility mask.
 */
package org.quaroro.kiura.better_character.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.compat.PlayerAnimatorCompatibility;
import org.quaroro.kiura.better_character.client.compat.RealCameraCompatibility;
import org.quaroro.kiura.better_character.compat.MorphCompatibility;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.mixin.PlayerModelWidthAccessor;
import org.quaroro.kiura.better_character.model.BendPose;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;

public final class CosmeticEquipmentLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Built once at class load from every id in every cosmetic category; textureFor returns null
     * for keys it does not contain.
     */
    private static final Map<String, ResourceLocation> TEXTURES = textures();

    /**
     * Separate model with a 0.02 cube inflation, so its surfaces sit just outside the skin.
     */
    private final PlayerModel<AbstractClientPlayer> garment;

    public CosmeticEquipmentLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, boolean slim) {
        super(parent);
        garment = new PlayerModel<>(LayerDefinition.create(PlayerModel.createMesh(
                new CubeDeformation(0.02f), slim), 64, 64).bakeRoot(), slim);
        PlayerAnimatorCompatibility.mixedBodyLayer(this);
        PlayerAnimatorCompatibility.initializeGarment(garment);
        // Positions and rotations are zeroed because drawPart applies the vanilla part's transform
        // first; keeping the garment's own offsets would apply them twice.
        for (ModelPart part : parts(garment)) {
            part.setPos(0, 0, 0);
            part.zRot = 0;
            part.yRot = 0;
            part.xRot = 0;
        }
    }

    private static Map<String, ResourceLocation> textures() {
        Map<String, ResourceLocation> result = new HashMap<>();
        for (CosmeticCategory category : CosmeticCategory.values()) {
            for (String id : category.ids()) {
                // Keys use category.key(id), the same call textureFor uses for lookup, while the
                // path uses languageCategory as the folder.
                result.put(category.key(id), ResourceLocation.fromNamespaceAndPath("better_character",
                        "textures/customization/" + category.languageCategory() + "/" + id + ".png"));
            }
        }
        return Map.copyOf(result);
    }

    static ResourceLocation textureFor(CosmeticCategory category, String id) {
        return TEXTURES.get(category.key(id));
    }

    private static ModelPart[] parts(PlayerModel<?> model) {
        return new ModelPart[]{model.head, model.hat, model.body, model.jacket, model.rightArm,
                model.rightSleeve, model.leftArm, model.leftSleeve, model.rightLeg, model.rightPants,
                model.leftLeg, model.leftPants};
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible or spectating players, camera binding passes and morphed players get no
        // equipment.
        if (player.isInvisible() || player.isSpectator() || RealCameraCompatibility.isBindingPass()
                || MorphCompatibility.isMorphed(player)) return;
        CustomizationData data = ClientCustomizationEvents.resolveAppearance(player);
        boolean cpmCosmeticSet = CpmCosmeticCompatibility.isActive(getParentModel())
                || CpmCosmeticCompatibility.isPlayerModelActive(player);
        // Without a CPM set, the data must enable cosmetic equipment; with one, that flag is not
        // consulted.
        if (data == null || (!cpmCosmeticSet && !data.isCosmeticEquipmentEnabled())) return;
        // Cases: CPM set active means draw; no CPM set, equipment on and Better Character off
        // means draw; no CPM set with Better Character on means skip.
        if (data.isBetterCharacterEnabled() && !cpmCosmeticSet) return;
        BendPose pose = PlayerAnimatorCompatibility.capture(player);
        PlayerAnimatorCompatibility.applyGarment(garment, pose);
        // Prefers the parent model's own width when it exposes one, so the texture matches the
        // arms actually drawn, and falls back to the stored appearance otherwise.
        boolean slim = getParentModel() instanceof PlayerModelWidthAccessor width ? width.betterCharacter$isSlim()
                : data.isSlimModel();
        // The cache key comes from PreviewAppearanceContext rather than from the UUID alone.
        Object cacheKey = PreviewAppearanceContext.cacheKeyFor(player, player.getUUID());
        // The CPM and normal paths request different compositions; either may return null until it
        // is ready.
        ResourceLocation equipment = cpmCosmeticSet
                ? TextureCompositor.getCpmEquipmentOrSchedule(cacheKey, data, slim)
                : TextureCompositor.getEquipmentOrSchedule(cacheKey, data, slim);
        if (equipment != null) {
            // A scale of 1.001 enlarges each garment part slightly beyond the vanilla part it
            // follows.
            draw(poseStack, bufferSource, packedLight, equipment, cpmCosmeticSet, 1.001f, pose,
                    LimbVisibility.mask(data, cpmCosmeticSet));
        }
    }

    private void draw(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            ResourceLocation texture, boolean fixedCpm, float scale, BendPose pose, int hiddenLimbs) {
        // Inside a preview context, the text render type is used instead of the entity cutout
        // type.
        VertexConsumer consumer = bufferSource.getBuffer(PreviewAppearanceContext.isActive()
                ? RenderType.text(texture) : RenderType.entityCutoutNoCull(texture));
        PlayerModel<AbstractClientPlayer> vanilla = getParentModel();
        // Head and body parts are always submitted, while each limb pair depends on the
        // hidden-limb mask.
        drawPart(poseStack, consumer, packedLight, vanilla.head, garment.head, fixedCpm, scale, pose, true);
        drawPart(poseStack, consumer, packedLight, vanilla.head, garment.hat, fixedCpm, scale, pose, true);
        drawPart(poseStack, consumer, packedLight, vanilla.body, garment.body, fixedCpm, scale, pose, false);
        drawPart(poseStack, consumer, packedLight, vanilla.body, garment.jacket, fixedCpm, scale, pose, false);
        if (!LimbVisibility.hidden(hiddenLimbs, "right_arm")) {
            drawPart(poseStack, consumer, packedLight, vanilla.rightArm, garment.rightArm, fixedCpm, scale, pose, true);
            drawPart(poseStack, consumer, packedLight, vanilla.rightArm, garment.rightSleeve, fixedCpm, scale, pose, true);
        }
        if (!LimbVisibility.hidden(hiddenLimbs, "left_arm")) {
            drawPart(poseStack, consumer, packedLight, vanilla.leftArm, garment.leftArm, fixedCpm, scale, pose, true);
            drawPart(poseStack, consumer, packedLight, vanilla.leftArm, garment.leftSleeve, fixedCpm, scale, pose, true);
        }
        if (!LimbVisibility.hidden(hiddenLimbs, "right_leg")) {
            drawPart(poseStack, consumer, packedLight, vanilla.rightLeg, garment.rightLeg, fixedCpm, scale, pose, false);
            drawPart(poseStack, consumer, packedLight, vanilla.rightLeg, garment.rightPants, fixedCpm, scale, pose, false);
        }
        if (!LimbVisibility.hidden(hiddenLimbs, "left_leg")) {
            drawPart(poseStack, consumer, packedLight, vanilla.leftLeg, garment.leftLeg, fixedCpm, scale, pose, false);
            drawPart(poseStack, consumer, packedLight, vanilla.leftLeg, garment.leftPants, fixedCpm, scale, pose, false);
        }
    }

    private static void drawPart(PoseStack poseStack, VertexConsumer consumer, int packedLight,
            ModelPart source, ModelPart target, boolean fixedCpm, float scale, BendPose pose, boolean upperPart) {
        // In normal mode a hidden vanilla part hides its garment part; a fixed CPM set draws every
        // part regardless.
        if (!fixedCpm && !source.visible) return;
        poseStack.pushPose();
        try {
            // The animator's upper transform comes before the vanilla part transform, and only for
            // head and arm parts outside fixed CPM mode.
            if (upperPart && !fixedCpm) PlayerAnimatorCompatibility.upperTransform(poseStack, pose);
            source.translateAndRotate(poseStack);
            // Scaling after translateAndRotate grows the garment around the part's pivot.
            poseStack.scale(scale, scale, scale);
            // No overlay and colour -1, which is opaque white, so the texture is drawn untinted
            // and without hurt flash.
            target.render(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY, -1);
        } finally {
            poseStack.popPose();
        }
    }
}
