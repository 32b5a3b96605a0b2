// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.model;

/** The player body, with an outer layer over each arm, leg and the body. */
public class ModelPlayer extends ModelBiped {
    public ModelRenderer field_178734_a = new ModelRenderer(this);
    public ModelRenderer field_178732_b = new ModelRenderer(this);
    public ModelRenderer field_178733_c = new ModelRenderer(this);
    public ModelRenderer field_178731_d = new ModelRenderer(this);
    public ModelRenderer field_178730_v = new ModelRenderer(this);

    public ModelPlayer(float modelSize, boolean smallArms) {
        super(modelSize);
    }

    /** Shows or hides every part. */
    public void func_178719_a(boolean visible) {
        for (ModelRenderer part : new ModelRenderer[]{field_78116_c, field_178720_f, field_78115_e, field_178723_h,
                field_178724_i, field_178721_j, field_178722_k, field_178734_a, field_178732_b, field_178733_c,
                field_178731_d, field_178730_v})
            part.field_78806_j = visible;
    }
}
