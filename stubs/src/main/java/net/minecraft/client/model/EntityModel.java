// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    public boolean riding;
    public boolean young;

    /** Draws the model; {@code color} is ARGB. */
    public abstract void renderToBuffer(PoseStack stack, VertexConsumer out, int light, int overlay, int color);
}
