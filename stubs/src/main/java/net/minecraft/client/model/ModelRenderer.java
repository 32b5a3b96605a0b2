// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

/** One part of a model: its boxes, pose, visibility and children. Drawing only counts the draws. */
public class ModelRenderer {
    public final List<Object> field_78804_l = new ArrayList<>();
    public List<ModelRenderer> field_78805_m;
    public float field_78800_c, field_78797_d, field_78798_e;
    public float field_78795_f, field_78796_g, field_78808_h;
    public float field_82906_o, field_82908_p, field_82907_q;
    public boolean field_78809_i;
    public boolean field_78806_j = true;
    public boolean field_78807_k;
    /** How many times the part was drawn. */
    public int timesDrawn;

    /**
     * Ignores the model; Minecraft adds the part to its box list.
     */
    public ModelRenderer(ModelBase model) {}

    /** Draws the part and its children unless it is hidden or not shown. */
    public void func_78785_a(float scale) {
        if (field_78807_k || !field_78806_j) return;
        timesDrawn++;
        if (field_78805_m != null) for (ModelRenderer child : field_78805_m) child.func_78785_a(scale);
    }

    /** Moves the drawing position to the part: plain. */
    public void func_78794_c(float scale) {}
}
