package org.quaroro.kiura.better_character.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Buffers for drawing the live player in a GUI slot. Every normal is turned toward the two lights
 * PreviewRenderer points along +Z, so each face gets the same full light, as a GUI preview is lit.
 */
final class UnlitPreviewBuffers {
    private UnlitPreviewBuffers() {
    }

    static MultiBufferSource wrap(MultiBufferSource.BufferSource buffers) {
        // Each buffer taken is wrapped, and everything except the normal passes through unchanged.
        return type -> new FlatVertices(buffers.getBuffer(type));
    }

    private record FlatVertices(VertexConsumer out) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            out.addVertex(x, y, z);
            // Returning the wrapper keeps chained calls going through it, so the normal call is
            // still flattened.
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            out.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            out.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            out.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            out.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            // The incoming normal is discarded. +Z faces both lights, so every face is lit the
            // same.
            out.setNormal(0.0F, 0.0F, 1.0F);
            return this;
        }
    }
}
