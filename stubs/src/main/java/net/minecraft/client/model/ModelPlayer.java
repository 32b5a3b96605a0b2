// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.model;

import java.util.Map;

/** The player body, with an outer layer over each arm, leg and the body. */
public class ModelPlayer extends ModelBiped {
    public ModelRenderer field_178734_a = new ModelRenderer(this);
    public ModelRenderer field_178732_b = new ModelRenderer(this);
    public ModelRenderer field_178733_c = new ModelRenderer(this);
    public ModelRenderer field_178731_d = new ModelRenderer(this);
    public ModelRenderer field_178730_v = new ModelRenderer(this);

    /**
     * smallArms is ignored; Minecraft builds 3-pixel-wide arms from it.
     */
    public ModelPlayer(float modelSize, boolean smallArms) {
        super(modelSize);
    }

    @Override
    protected Map<String, ModelRenderer> parts() {
        Map<String, ModelRenderer> parts = super.parts();
        parts.put("left pants", field_178733_c);
        parts.put("right pants", field_178731_d);
        parts.put("left sleeve", field_178734_a);
        parts.put("right sleeve", field_178732_b);
        parts.put("jacket", field_178730_v);
        return parts;
    }
}
