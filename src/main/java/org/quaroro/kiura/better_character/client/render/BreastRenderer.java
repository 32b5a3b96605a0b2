/*
 * Draws two tilted boxes on the front of a body ModelPart as raw quads written straight to a
 * VertexConsumer, with texture coordinates taken from a 2048-pixel skin texture. Each public entry
 * point sets one thread-local flag in a RenderContext (overlay, cropped side texture or preview
 * lighting), calls down to sidePass or clothingOverrideSide, and restores the old value in a
 * finally block, so the entries can nest. Those passes set up the pose once per side and hand
 * corner lists to the q* quad helpers. The helpers emit four vertices each through v, vSide or vp,
 * which differ only in how they turn a texture coordinate into UV.
 */
package org.quaroro.kiura.better_character.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class BreastRenderer {
    /**
     * In this class it only feeds ROTATION_SIZE, which raises it to at least 0.7.
     */
    public static final float BUST_SIZE = 0.6f;
    /**
     * Added to Y in block units after the body transform and before the tilt.
     */
    public static final float CHEST_Y_OFFSET = 0.045f;

    /**
     * Converts the pixel-unit corners used by every quad into block units; e.g. a 5-pixel height
     * becomes 0.3125.
     */
    private static final float SCALE = 1.0f / 16.0f;
    /**
     * max(0.6, 0.7) gives 0.7, so TILT works out to -35 * 0.7 = -24.5 degrees about the X axis.
     */
    private static final float ROTATION_SIZE = Math.max(BUST_SIZE, 0.7f);
    private static final float TILT = -35.0f * ROTATION_SIZE;
    /**
     * Depth of each box along Z in pixel units; the side, top and bottom faces span z from 0 to 3.
     */
    private static final float BASE_DEPTH = 3.0f;
    /**
     * Z of the outer front layer, a quarter pixel out from the z = 0 front face on the side its
     * (0, 0, -1) normal points to.
     */
    private static final float FRONT_OVERLAY_Z = -0.25f;
    /**
     * Distance the clothing quads are pushed out from the skin box on each face, so the two layers
     * never share a plane.
     */
    private static final float CLOTHING_OVERRIDE_DELTA = 0.02f;

    /**
     * Each array is {u1, v1, u2, v2} in real pixels of the 2048 texture, read by qp. Sizes match
     * the box: this top face spans 128 x 96 real pixels, i.e. 4 x 3 layout pixels at 32 per pixel.
     */
    private static final int[] LEFT_TOP = {192, 128, 320, 224};
    private static final int[] LEFT_BOTTOM = {384, 128, 512, 224};
    /**
     * Side rectangles are 96 x 160 real pixels, the 3-deep by 5-high side of the box; the front is
     * 128 x 160, i.e. 4 x 5.
     */
    private static final int[] LEFT_OUTER = {64, 288, 160, 448};
    private static final int[] LEFT_FRONT = {192, 288, 320, 448};
    private static final int[] LEFT_INNER = {384, 288, 480, 448};
    /**
     * The right-hand rectangles are the left-hand ones moved 1024 pixels along U, with inner and
     * outer swapping places.
     */
    private static final int[] RIGHT_TOP = {1216, 128, 1344, 224};
    private static final int[] RIGHT_BOTTOM = {1408, 128, 1536, 224};
    private static final int[] RIGHT_INNER = {1088, 288, 1184, 448};
    private static final int[] RIGHT_FRONT = {1216, 288, 1344, 448};
    private static final int[] RIGHT_OUTER = {1408, 288, 1504, 448};
    /**
     * Grid that the integer u/v arguments of q, qFront and qSideOffset are written in.
     */
    private static final int LOGICAL_LAYOUT_SIZE = 64;

    private static final int TEXTURE_SIZE = 2048;
    /**
     * 2048 / 64 = 32 real pixels per layout pixel.
     */
    private static final float TEXEL_SCALE = (float) TEXTURE_SIZE / LOGICAL_LAYOUT_SIZE;
    /**
     * Both are 512: in cropped mode vSide treats the texture as a 512-pixel square whose corner is
     * real pixel (512, 512) of the full layout.
     */
    private static final int CHEST_SIDE_ORIGIN = TEXTURE_SIZE / 4;
    private static final int CHEST_SIDE_TEXTURE_SIZE = TEXTURE_SIZE / 4;
    /**
     * Real-pixel shifts added after scaling; only the front quads move, 10 real pixels toward
     * smaller V.
     */
    private static final int FRONT_U_OFFSET_REAL_PX = 0;
    private static final int FRONT_V_OFFSET_REAL_PX = -10;
    private static final int BOTTOM_V_OFFSET_REAL_PX = 0;
    /**
     * Blend factor for preview normals; at 1.0 the lerp in shadedNormal lands exactly on the front
     * direction.
     */
    private static final float PREVIEW_NORMAL_SOFTEN = 1.0f;

    /**
     * Per-thread mode flags and scratch vectors, so render calls on different threads do not see
     * each other's settings.
     */
    private static final ThreadLocal<RenderContext> RENDER_CONTEXT = ThreadLocal.withInitial(RenderContext::new);

    private BreastRenderer() {
    }

    /**
     * Sides with uncropped UVs first, then both front layers, each using whatever overlay the
     * context holds.
     */
    public static void render(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                              float red, float green, float blue, float alpha) {
        renderSides(poseStack, body, consumer, light, red, green, blue, alpha);
        renderFront(poseStack, body, consumer, light, red, green, blue, alpha);
    }

    /**
     * Sides mapped against the full 2048 texture.
     */
    public static void renderSides(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                   float red, float green, float blue, float alpha) {
        renderSides(poseStack, body, consumer, light, false, red, green, blue, alpha);
    }

    /**
     * The flag is saved and put back in finally, so a nested or throwing call leaves the outer
     * caller's value intact.
     */
    public static void renderSides(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                   boolean sideTextureCropped, float red, float green, float blue, float alpha) {
        RenderContext context = RENDER_CONTEXT.get();
        boolean previous = context.sideTextureCropped;
        context.sideTextureCropped = sideTextureCropped;
        try {
            // true selects the left box, so left is drawn before right.
            sidePass(poseStack, body, consumer, light, true, false, red, green, blue, alpha);
            sidePass(poseStack, body, consumer, light, false, false, red, green, blue, alpha);
        } finally {
            context.sideTextureCropped = previous;
        }
    }

    /**
     * Front layers go through v, so the cropped flag has no effect on them.
     */
    public static void renderFront(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                   float red, float green, float blue, float alpha) {
        sidePass(poseStack, body, consumer, light, true, true, red, green, blue, alpha);
        sidePass(poseStack, body, consumer, light, false, true, red, green, blue, alpha);
    }

    /**
     * Sets the overlay that every vertex writes through setOverlay, for the length of this call
     * only.
     */
    public static void renderSides(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                   int overlay, boolean sideTextureCropped, float red, float green, float blue, float alpha) {
        RenderContext context = RENDER_CONTEXT.get();
        int previous = context.activeOverlay;
        context.activeOverlay = overlay;
        try {
            renderSides(poseStack, body, consumer, light, sideTextureCropped, red, green, blue, alpha);
        } finally {
            context.activeOverlay = previous;
        }
    }

    public static void renderFront(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                   int overlay, float red, float green, float blue, float alpha) {
        RenderContext context = RENDER_CONTEXT.get();
        int previous = context.activeOverlay;
        context.activeOverlay = overlay;
        try {
            renderFront(poseStack, body, consumer, light, red, green, blue, alpha);
        } finally {
            context.activeOverlay = previous;
        }
    }

    /**
     * Preview mode bends every normal to the front direction (see shadedNormal), so all faces
     * shade as if they faced the viewer.
     */
    public static void renderPreview(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                     float red, float green, float blue, float alpha) {
        RenderContext context = RENDER_CONTEXT.get();
        boolean previous = context.previewSoftLighting;
        context.previewSoftLighting = true;
        try {
            render(poseStack, body, consumer, light, red, green, blue, alpha);
        } finally {
            context.previewSoftLighting = previous;
        }
    }

    public static void renderSidesPreview(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                          boolean sideTextureCropped, float red, float green, float blue, float alpha) {
        RenderContext context = RENDER_CONTEXT.get();
        boolean previous = context.previewSoftLighting;
        context.previewSoftLighting = true;
        try {
            renderSides(poseStack, body, consumer, light, sideTextureCropped, red, green, blue, alpha);
        } finally {
            context.previewSoftLighting = previous;
        }
    }

    public static void renderFrontPreview(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                          float red, float green, float blue, float alpha) {
        RenderContext context = RENDER_CONTEXT.get();
        boolean previous = context.previewSoftLighting;
        context.previewSoftLighting = true;
        try {
            renderFront(poseStack, body, consumer, light, red, green, blue, alpha);
        } finally {
            context.previewSoftLighting = previous;
        }
    }

    /**
     * Left then right shell, each slightly larger than the skin box and mapped with the fixed
     * real-pixel rectangles.
     */
    public static void renderClothingOverride(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                              float red, float green, float blue, float alpha) {
        clothingOverrideSide(poseStack, body, consumer, light, true, red, green, blue, alpha);
        clothingOverrideSide(poseStack, body, consumer, light, false, red, green, blue, alpha);
    }

    public static void renderClothingOverride(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                              int overlay, float red, float green, float blue, float alpha) {
        RenderContext context = RENDER_CONTEXT.get();
        int previous = context.activeOverlay;
        context.activeOverlay = overlay;
        try {
            renderClothingOverride(poseStack, body, consumer, light, red, green, blue, alpha);
        } finally {
            context.activeOverlay = previous;
        }
    }

    public static void renderClothingOverridePreview(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                                     float red, float green, float blue, float alpha) {
        RenderContext context = RENDER_CONTEXT.get();
        boolean previous = context.previewSoftLighting;
        context.previewSoftLighting = true;
        try {
            renderClothingOverride(poseStack, body, consumer, light, red, green, blue, alpha);
        } finally {
            context.previewSoftLighting = previous;
        }
    }

    /**
     * Same pose setup as sidePass, so the clothing shell lines up with the skin box it wraps.
     */
    private static void clothingOverrideSide(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                             boolean left, float red, float green, float blue, float alpha) {
        poseStack.pushPose();
        body.translateAndRotate(poseStack);
        float zOffset = 0.024999999f;
        // 0.024999999 - 0.125 gives about -0.1 blocks along Z, applied after
        // body.translateAndRotate has moved into the body's space.
        poseStack.translate(0.0f, CHEST_Y_OFFSET, zOffset - 0.125f);
        // Rotating after the translate makes the box pivot on its y = 0, z = 0 line.
        poseStack.mulPose(Axis.XP.rotationDegrees(TILT));
        // Narrows X by 0.05 percent around x = 0, where the two boxes meet.
        poseStack.scale(0.9995f, 1.0f, 1.0f);

        // The left box spans x from -4 to 0 pixels and the right from 0 to 4.
        clothingOverrideFaces(poseStack.last(), consumer, light, left ? -4.0f : 0.0f, left ? 0.0f : 4.0f, left, red, green, blue, alpha);
        poseStack.popPose();
    }

    /**
     * Emits five faces, each moved out by d: sides at x1 - d and x2 + d, top at y = -d, bottom at
     * 5 + d, front at FRONT_OVERLAY_Z - d = -0.27. Side, top and bottom keep their unpadded extent
     * on the other two axes.
     */
    private static void clothingOverrideFaces(PoseStack.Pose pose, VertexConsumer consumer, int light, float x1, float x2,
                                              boolean left, float red, float green, float blue, float alpha) {
        float d = CLOTHING_OVERRIDE_DELTA;
        // For the left box the +X face at x = 0 looks toward the body centre, hence the inner
        // rectangle; for the right box the +X face looks outward.
        int[] east = left ? LEFT_INNER : RIGHT_OUTER;
        int[] west = left ? LEFT_OUTER : RIGHT_INNER;
        int[] top = left ? LEFT_TOP : RIGHT_TOP;
        int[] bottom = left ? LEFT_BOTTOM : RIGHT_BOTTOM;
        int[] front = left ? LEFT_FRONT : RIGHT_FRONT;

        // +X side, pushed outward by d.
        qp(pose, consumer, light, x2 + d, 0, 0, x2 + d, 5, 0, x2 + d, 5, BASE_DEPTH, x2 + d, 0, BASE_DEPTH,
                east, 1, 0, 0, red, green, blue, alpha);
        // -X side.
        qp(pose, consumer, light, x1 - d, 0, BASE_DEPTH, x1 - d, 5, BASE_DEPTH, x1 - d, 5, 0, x1 - d, 0, 0,
                west, -1, 0, 0, red, green, blue, alpha);
        // Top.
        qp(pose, consumer, light, x2, -d, BASE_DEPTH, x1, -d, BASE_DEPTH, x1, -d, 0, x2, -d, 0,
                top, 0, -1, 0, red, green, blue, alpha);
        // Bottom.
        qp(pose, consumer, light, x2, 5 + d, 0, x1, 5 + d, 0, x1, 5 + d, BASE_DEPTH, x2, 5 + d, BASE_DEPTH,
                bottom, 0, 1, 0, red, green, blue, alpha);

        // A single front quad, placed beyond the skin's outer front layer rather than at z = 0.
        float frontZ = FRONT_OVERLAY_Z - d;
        qp(pose, consumer, light, x2, 0, frontZ, x1, 0, frontZ, x1, 5, frontZ, x2, 5, frontZ,
                front, 0, 0, -1, red, green, blue, alpha);
    }

    /**
     * The pose is pushed and popped inside the call, so the caller's PoseStack is left as it was.
     */
    private static void sidePass(PoseStack poseStack, ModelPart body, VertexConsumer consumer, int light,
                                 boolean left, boolean frontPass, float red, float green, float blue, float alpha) {
        poseStack.pushPose();
        body.translateAndRotate(poseStack);
        float zOffset = 0.024999999f;
        poseStack.translate(0.0f, CHEST_Y_OFFSET, zOffset - 0.125f);
        poseStack.mulPose(Axis.XP.rotationDegrees(TILT));
        poseStack.scale(0.9995f, 1.0f, 1.0f);

        // Both passes share the pose but use different UV mappers: the front goes through v, the
        // sides through vSide.
        if (frontPass) {
            frontFaces(poseStack.last(), consumer, light, left ? -4.0f : 0.0f, left ? 0.0f : 4.0f, left, red, green, blue, alpha);
        } else {
            sideFaces(poseStack.last(), consumer, light, left ? -4.0f : 0.0f, left ? 0.0f : 4.0f, left, red, green, blue, alpha);
        }
        poseStack.popPose();
    }

    /**
     * In the 64 grid the left box uses u 20..24 for top and bottom, 24..27 for +X and 16..20 for
     * -X; the right box uses 24..28, 28..32 and 21..24. Sides use v 21..26, top 17..21, bottom
     * 25..27.
     */
    private static void sideFaces(PoseStack.Pose pose, VertexConsumer sides, int light, float x1, float x2,
                                  boolean left, float red, float green, float blue, float alpha) {
        int base = left ? 20 : 24;
        int east1 = left ? 24 : 28;
        int east2 = left ? 27 : 32;
        int west1 = left ? 16 : 21;
        int west2 = left ? 20 : 24;

        // With qSideOffset's corner order, the +X face's corner (x2, 0, 0) gets (east2, 21) and
        // corner (x2, 5, 3) gets (east1, 26).
        q(pose, sides, light, x2, 0, 0, x2, 5, 0, x2, 5, BASE_DEPTH, x2, 0, BASE_DEPTH, east1, 21, east2, 26, 1, 0, 0, red, green, blue, alpha);
        q(pose, sides, light, x1, 0, BASE_DEPTH, x1, 5, BASE_DEPTH, x1, 5, 0, x1, 0, 0, west1, 21, west2, 26, -1, 0, 0, red, green, blue, alpha);
        q(pose, sides, light, x2, 0, BASE_DEPTH, x1, 0, BASE_DEPTH, x1, 0, 0, x2, 0, 0, base, 17, base + 4, 21, 0, -1, 0, red, green, blue, alpha);
        // Goes through qSideOffset so a V shift can be given; BOTTOM_V_OFFSET_REAL_PX is 0, so its
        // UVs equal those plain q would give.
        qSideOffset(pose, sides, light, x2, 5, 0, x1, 5, 0, x1, 5, BASE_DEPTH, x2, 5, BASE_DEPTH,
                base, 25, base + 4, 27, 0, BOTTOM_V_OFFSET_REAL_PX, 0, 1, 0, red, green, blue, alpha);
    }

    /**
     * Two quads over the same XY: the skin layer at z = 0 from rows 21..26 and an outer layer from
     * rows 37..42, both using u base..base+4 and the front offsets.
     */
    private static void frontFaces(PoseStack.Pose pose, VertexConsumer front, int light, float x1, float x2,
                                   boolean left, float red, float green, float blue, float alpha) {
        int base = left ? 20 : 24;
        qFront(pose, front, light, x2, 0, 0, x1, 0, 0, x1, 5, 0, x2, 5, 0, base, 21, base + 4, 26, 0, 0, -1, red, green, blue, alpha);
        qFront(pose, front, light, x2, 0, FRONT_OVERLAY_Z, x1, 0, FRONT_OVERLAY_Z, x1, 5, FRONT_OVERLAY_Z, x2, 5, FRONT_OVERLAY_Z, base, 37, base + 4, 42, 0, 0, -1, red, green, blue, alpha);
    }

    /**
     * Side quad with no real-pixel offset.
     */
    private static void q(PoseStack.Pose pose, VertexConsumer out, int light, float ax, float ay, float az,
                          float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
                          int u1, int v1, int u2, int v2, float nx, float ny, float nz, float r, float g, float b, float a) {
        qSideOffset(pose, out, light, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz,
                u1, v1, u2, v2, 0, 0, nx, ny, nz, r, g, b, a);
    }

    /**
     * The corner order fixes the UV mapping: a gets (u2, v1), b (u1, v1), c (u1, v2), d (u2, v2).
     * qOffset and qp follow the same pattern, so callers list corners to match.
     */
    private static void qSideOffset(PoseStack.Pose pose, VertexConsumer out, int light, float ax, float ay, float az,
                                    float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
                                    int u1, int v1, int u2, int v2, int realOffsetU, int realOffsetV,
                                    float nx, float ny, float nz, float r, float g, float b, float a) {
        vSide(pose, out, light, ax, ay, az, u2, v1, realOffsetU, realOffsetV, nx, ny, nz, r, g, b, a);
        vSide(pose, out, light, bx, by, bz, u1, v1, realOffsetU, realOffsetV, nx, ny, nz, r, g, b, a);
        vSide(pose, out, light, cx, cy, cz, u1, v2, realOffsetU, realOffsetV, nx, ny, nz, r, g, b, a);
        vSide(pose, out, light, dx, dy, dz, u2, v2, realOffsetU, realOffsetV, nx, ny, nz, r, g, b, a);
    }

    /**
     * Front quad shifted by FRONT_U_OFFSET_REAL_PX and FRONT_V_OFFSET_REAL_PX.
     */
    private static void qFront(PoseStack.Pose pose, VertexConsumer out, int light, float ax, float ay, float az,
                               float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
                               int u1, int v1, int u2, int v2, float nx, float ny, float nz, float r, float g, float b, float a) {
        qOffset(pose, out, light, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz,
                u1, v1, u2, v2, FRONT_U_OFFSET_REAL_PX, FRONT_V_OFFSET_REAL_PX, nx, ny, nz, r, g, b, a);
    }

    private static void qOffset(PoseStack.Pose pose, VertexConsumer out, int light, float ax, float ay, float az,
                                float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
                                int u1, int v1, int u2, int v2, int realOffsetU, int realOffsetV,
                                float nx, float ny, float nz, float r, float g, float b, float a) {
        v(pose, out, light, ax, ay, az, u2, v1, realOffsetU, realOffsetV, nx, ny, nz, r, g, b, a);
        v(pose, out, light, bx, by, bz, u1, v1, realOffsetU, realOffsetV, nx, ny, nz, r, g, b, a);
        v(pose, out, light, cx, cy, cz, u1, v2, realOffsetU, realOffsetV, nx, ny, nz, r, g, b, a);
        v(pose, out, light, dx, dy, dz, u2, v2, realOffsetU, realOffsetV, nx, ny, nz, r, g, b, a);
    }

    /**
     * uv holds {u1, v1, u2, v2} as real pixels, divided by TEXTURE_SIZE with no TEXEL_SCALE and no
     * crop.
     */
    private static void qp(PoseStack.Pose pose, VertexConsumer out, int light, float ax, float ay, float az,
                           float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy,
                           float dz, int[] uv, float nx, float ny, float nz, float r, float g, float b, float a) {
        vp(pose, out, light, ax, ay, az, uv[2], uv[1], nx, ny, nz, r, g, b, a);
        vp(pose, out, light, bx, by, bz, uv[0], uv[1], nx, ny, nz, r, g, b, a);
        vp(pose, out, light, cx, cy, cz, uv[0], uv[3], nx, ny, nz, r, g, b, a);
        vp(pose, out, light, dx, dy, dz, uv[2], uv[3], nx, ny, nz, r, g, b, a);
    }

    /**
     * Maps a layout coordinate to full-texture UV; e.g. u = 20, v = 21 with the front offset gives
     * realU 640 and realV 672 - 10 = 662, so UV (0.3125, about 0.3232).
     */
    private static void v(PoseStack.Pose pose, VertexConsumer out, int light, float x, float y, float z,
                          int u, int v, int realOffsetU, int realOffsetV, float nx, float ny, float nz, float r, float g, float b, float a) {
        Matrix4f matrix = pose.pose();
        RenderContext context = RENDER_CONTEXT.get();
        Vector3f normal = shadedNormal(pose, context, nx, ny, nz);
        float realU = u * TEXEL_SCALE + realOffsetU;
        float realV = v * TEXEL_SCALE + realOffsetV;
        float u0 = realU / TEXTURE_SIZE;
        float v0 = realV / TEXTURE_SIZE;
        float brightness = previewBrightness(context, nx, ny, nz);
        // Positions go from pixels to blocks before the pose matrix applies.
        out.addVertex(matrix, x * SCALE, y * SCALE, z * SCALE)
                .setColor(r * brightness, g * brightness, b * brightness, a)
                .setUv(u0, v0)
                .setOverlay(context.activeOverlay)
                .setLight(light)
                .setNormal(normal.x, normal.y, normal.z);
    }

    /**
     * Like v, but in cropped mode it subtracts 512 on both axes and divides by 512: u = 20 gives
     * 640 real pixels, so 0.3125 uncropped and (640 - 512) / 512 = 0.25 cropped.
     */
    private static void vSide(PoseStack.Pose pose, VertexConsumer out, int light, float x, float y, float z,
                              int u, int v, int realOffsetU, int realOffsetV, float nx, float ny, float nz,
                              float r, float g, float b, float a) {
        Matrix4f matrix = pose.pose();
        RenderContext context = RENDER_CONTEXT.get();
        Vector3f normal = shadedNormal(pose, context, nx, ny, nz);
        float origin = context.sideTextureCropped ? CHEST_SIDE_ORIGIN : 0.0f;
        float textureSize = context.sideTextureCropped ? CHEST_SIDE_TEXTURE_SIZE : TEXTURE_SIZE;
        float realU = u * TEXEL_SCALE + realOffsetU - origin;
        float realV = v * TEXEL_SCALE + realOffsetV - origin;
        float brightness = previewBrightness(context, nx, ny, nz);
        out.addVertex(matrix, x * SCALE, y * SCALE, z * SCALE)
                .setColor(r * brightness, g * brightness, b * brightness, a)
                .setUv(realU / textureSize, realV / textureSize)
                .setOverlay(context.activeOverlay)
                .setLight(light)
                .setNormal(normal.x, normal.y, normal.z);
    }

    /**
     * Takes real pixels directly; e.g. 192 / 2048 = 0.09375.
     */
    private static void vp(PoseStack.Pose pose, VertexConsumer out, int light, float x, float y, float z,
                           int realU, int realV, float nx, float ny, float nz, float r, float g, float b, float a) {
        Matrix4f matrix = pose.pose();
        RenderContext context = RENDER_CONTEXT.get();
        Vector3f normal = shadedNormal(pose, context, nx, ny, nz);
        float brightness = previewBrightness(context, nx, ny, nz);
        out.addVertex(matrix, x * SCALE, y * SCALE, z * SCALE)
                .setColor(r * brightness, g * brightness, b * brightness, a)
                .setUv(realU / (float) TEXTURE_SIZE, realV / (float) TEXTURE_SIZE)
                .setOverlay(context.activeOverlay)
                .setLight(light)
                .setNormal(normal.x, normal.y, normal.z);
    }

    /**
     * Returns context.normalScratch itself, so the result holds only until the next call on the
     * same thread; the vertex methods read it straight into setNormal.
     */
    private static Vector3f shadedNormal(PoseStack.Pose pose, RenderContext context, float nx, float ny, float nz) {
        // pose.normal() carries the body rotation and the tilt into the normal, and normalize
        // removes any length change from the 0.9995 scale.
        Vector3f normal = context.normalScratch.set(nx, ny, nz).mul(pose.normal()).normalize();
        if (!context.previewSoftLighting) {
            return normal;
        }

        // The box's -Z direction in the same space, the way the front faces point.
        Vector3f front = context.previewFrontScratch.set(0.0f, 0.0f, -1.0f).mul(pose.normal()).normalize();
        // With the factor at 1.0 the lerp returns the front vector, so every face gets the same
        // normal and the same lighting.
        return normal.lerp(front, PREVIEW_NORMAL_SOFTEN).normalize();
    }

    /**
     * Returns 1.0 for any input, so vertex colours are the given r, g, b unchanged.
     */
    private static float previewBrightness(RenderContext context, float nx, float ny, float nz) {
        return 1.0f;
    }

    /**
     * Mutable per-thread state; each public entry point changes one field and restores it in
     * finally.
     */
    private static final class RenderContext {
        private boolean previewSoftLighting;
        private boolean sideTextureCropped;
        /**
         * Overlay used by entries without an overlay argument, unless an outer overlay entry on
         * the same thread has set one.
         */
        private int activeOverlay = OverlayTexture.NO_OVERLAY;
        /**
         * Reused for every vertex so no Vector3f is allocated per call.
         */
        private final Vector3f normalScratch = new Vector3f();
        private final Vector3f previewFrontScratch = new Vector3f();
    }
}
