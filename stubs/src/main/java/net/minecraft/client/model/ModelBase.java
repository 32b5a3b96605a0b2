// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.model;

import net.minecraft.entity.Entity;

public class ModelBase {
    public boolean field_78091_s;

    /** Copies the rotation angles and point of one part onto another. */
    public static void func_178685_a(ModelRenderer source, ModelRenderer destination) {
        destination.field_78795_f = source.field_78795_f;
        destination.field_78796_g = source.field_78796_g;
        destination.field_78808_h = source.field_78808_h;
        destination.field_78800_c = source.field_78800_c;
        destination.field_78797_d = source.field_78797_d;
        destination.field_78798_e = source.field_78798_e;
    }

    /** Draws the model. */
    public void func_78088_a(Entity entity, float swing, float amount, float age, float yaw, float pitch, float scale) {}

    /** Poses the parts for the entity's movement: plain. */
    public void func_78087_a(float swing, float amount, float age, float yaw, float pitch, float scale, Entity entity) {}
}
