// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Records every vertex drawn, per render type, in the order the types were first asked for. */
    class BufferSource implements MultiBufferSource {
        /**
         * Minecraft's BufferSource sends and clears its buffers on endBatch, but this map is never
         * cleared. It keeps every vertex asked for since construction, and asking twice for one
         * type appends to the same list.
         */
        private final Map<RenderType, List<Vertex>> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            List<Vertex> vertices = drawn.computeIfAbsent(type, key -> new ArrayList<>());
            return new VertexConsumer() {
                private Vertex current;

                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    current = new Vertex(x, y, z);
                    vertices.add(current);
                    return this;
                }

                @Override
                public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                    current.color = new int[] {red, green, blue, alpha};
                    return this;
                }

                @Override
                public VertexConsumer setUv(float u, float v) {
                    current.u = u;
                    current.v = v;
                    return this;
                }

                @Override
                public VertexConsumer setUv1(int u, int v) {
                    current.overlay = u | v << 16;
                    return this;
                }

                @Override
                public VertexConsumer setUv2(int u, int v) {
                    current.light = u | v << 16;
                    return this;
                }

                @Override
                public VertexConsumer setNormal(float x, float y, float z) {
                    current.normal = new float[] {x, y, z};
                    return this;
                }
            };
        }

        /** Draws what was batched: nothing to send anywhere, the record stays. */
        public void endBatch() {
        }

        public Map<RenderType, List<Vertex>> drawn() {
            return drawn;
        }
    }

    final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public int[] color;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public float[] normal;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
