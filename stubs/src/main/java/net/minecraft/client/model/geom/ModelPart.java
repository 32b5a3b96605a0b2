// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;

/** A part of an entity model: its boxes, its pose (in pixels, 16 to a block) and its child parts. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public void translateAndRotate(PoseStack stack) {
        stack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            stack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            stack.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack stack, VertexConsumer out, int light, int overlay) {
        render(stack, out, light, overlay, -1);
    }

    /** Draws the boxes of this part and its children; {@code color} is ARGB. */
    public void render(PoseStack stack, VertexConsumer out, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        stack.pushPose();
        translateAndRotate(stack);
        if (!skipDraw) {
            for (Cube cube : cubes) {
                cube.draw(stack.last(), out, light, overlay, color);
            }
        }
        for (ModelPart child : children.values()) {
            child.render(stack, out, light, overlay, color);
        }
        stack.popPose();
    }

    /** A box from its corner and size in pixels, grown on every side, textured in the skin's box layout. */
    public record Cube(float x, float y, float z, float width, float height, float depth, float grow,
                       int u, int v, float textureWidth, float textureHeight) {
        /**
         * Unlike the game's cubes, these cannot be mirrored or have faces left out: each draw
         * emits all six faces.
         */
        private static final int[][] FACES = {
            {5, 1, 0, 4}, {2, 6, 7, 3}, {0, 1, 3, 2}, {4, 0, 2, 6}, {1, 5, 7, 3}, {5, 4, 6, 7}};
        private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {-1, 0, 0}, {1, 0, 0}, {0, 0, 1}};

        void draw(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            float x0 = (x - grow) / 16.0F, y0 = (y - grow) / 16.0F, z0 = (z - grow) / 16.0F;
            float x1 = (x + width + grow) / 16.0F, y1 = (y + height + grow) / 16.0F, z1 = (z + depth + grow) / 16.0F;
            float[][] corners = new float[8][];
            for (int i = 0; i < 8; i++) {
                corners[i] = new float[] {(i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1};
            }
            float w = width, h = height, d = depth;
            float[][] uvs = {{u + d, v, u + d + w, v + d}, {u + d + w, v, u + d + w + w, v + d},
                {u + d, v + d, u + d + w, v + d + h}, {u, v + d, u + d, v + d + h},
                {u + d + w, v + d, u + d + w + d, v + d + h}, {u + d + w + d, v + d, u + d + w + d + w, v + d + h}};
            float alpha = (color >>> 24) / 255.0F, red = (color >> 16 & 255) / 255.0F;
            float green = (color >> 8 & 255) / 255.0F, blue = (color & 255) / 255.0F;
            for (int face = 0; face < 6; face++) {
                float[] uv = uvs[face];
                for (int corner = 0; corner < 4; corner++) {
                    float[] point = corners[FACES[face][corner]];
                    out.addVertex(pose.pose(), point[0], point[1], point[2])
                            .setColor(red, green, blue, alpha)
                            .setUv((corner == 1 || corner == 2 ? uv[0] : uv[2]) / textureWidth,
                                    (corner < 2 ? uv[1] : uv[3]) / textureHeight)
                            .setOverlay(overlay)
                            .setLight(light)
                            .setNormal(pose, NORMALS[face][0], NORMALS[face][1], NORMALS[face][2]);
                }
            }
        }
    }
}
