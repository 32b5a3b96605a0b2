// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

/** Hands each entity to its renderer; players go to the renderer of their skin's arm width. */
public class EntityRenderDispatcher {
    private final Map<PlayerSkin.Model, PlayerRenderer> playerRenderers;
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;
    private boolean renderHitBoxes;

    public EntityRenderDispatcher(EntityModelSet models) {
        playerRenderers = Map.of(PlayerSkin.Model.WIDE, new PlayerRenderer(models, false),
                PlayerSkin.Model.SLIM, new PlayerRenderer(models, true));
    }

    public Map<PlayerSkin.Model, PlayerRenderer> getSkinMap() {
        return playerRenderers;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public void overrideCameraOrientation(Quaternionf orientation) {
        cameraOrientation = orientation;
    }

    public void setRenderShadow(boolean renderShadow) {
        shouldRenderShadow = renderShadow;
    }

    public boolean shouldRenderHitBoxes() {
        return renderHitBoxes;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffers, int light) {
        // This stub draws only client players and skips every other entity. It never draws
        // shadows, fire or hit boxes, whatever the flags say. Minecraft renders every entity
        // through its own renderer.
        if (entity instanceof AbstractClientPlayer player) {
            poseStack.pushPose();
            poseStack.translate(x, y, z);
            playerRenderers.get(player.getSkin().model()).render(player, yaw, partialTick, poseStack, buffers, light);
            poseStack.popPose();
        }
    }
}
