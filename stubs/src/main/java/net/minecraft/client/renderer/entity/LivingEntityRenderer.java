// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity: its model in its texture, then every layer. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> implements RenderLayerParent<T, M> {
    protected final M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();
    private final List<RenderLayer<T, M>> drawnLayers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    public boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        // This stub always returns no overlay, while Minecraft gives the red tint while the entity
        // is hurt or dying and the white flash progress.
        return OverlayTexture.NO_OVERLAY;
    }

    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - entity.yBodyRot));
        // Model space points down and faces the other way; its feet sit 1.5 blocks under the origin.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        if (!entity.isInvisible()) {
            model.renderToBuffer(poseStack, buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(entity))),
                    light, getOverlayCoords(entity, 0.0F), -1);
        }
        // This stub alone counts the vertices before and after each layer to fill the list of
        // layers that drew, which Minecraft's renderer does not have.
        drawnLayers.clear();
        for (RenderLayer<T, M> layer : layers) {
            int before = vertices(buffers);
            // Limb swing, age and head angles are passed as zero here, where Minecraft computes
            // them from the entity.
            layer.render(poseStack, buffers, light, entity, 0.0F, 0.0F, partialTick, 0.0F, 0.0F, 0.0F);
            if (vertices(buffers) > before) drawnLayers.add(layer);
        }
        poseStack.popPose();
    }

    private static int vertices(MultiBufferSource buffers) {
        return buffers instanceof MultiBufferSource.BufferSource recorded
                ? recorded.drawn().values().stream().mapToInt(List::size).sum() : 0;
    }

    public List<RenderLayer<T, M>> layers() {
        return layers;
    }

    /** The layers that drew something in the last render. */
    public List<RenderLayer<T, M>> drawnLayers() {
        return drawnLayers;
    }
}
