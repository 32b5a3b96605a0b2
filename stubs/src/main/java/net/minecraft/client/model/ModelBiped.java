// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.entity.Entity;

/** A two-legged body: head, hat layer, body, two arms and two legs. */
public class ModelBiped extends ModelBase {
    public ModelRenderer field_78116_c = new ModelRenderer(this);
    public ModelRenderer field_178720_f = new ModelRenderer(this);
    public ModelRenderer field_78115_e = new ModelRenderer(this);
    public ModelRenderer field_178723_h = new ModelRenderer(this);
    public ModelRenderer field_178724_i = new ModelRenderer(this);
    public ModelRenderer field_178721_j = new ModelRenderer(this);
    public ModelRenderer field_178722_k = new ModelRenderer(this);
    public boolean field_78117_n;
    public boolean field_78093_q;
    public float field_78095_p;

    /**
     * modelSize is ignored and no boxes are built; Minecraft sizes each part's boxes by it.
     */
    public ModelBiped(float modelSize) {}

    /** The parts by name, in drawing order. */
    protected Map<String, ModelRenderer> parts() {
        Map<String, ModelRenderer> parts = new LinkedHashMap<>();
        parts.put("head", field_78116_c);
        parts.put("body", field_78115_e);
        parts.put("right arm", field_178723_h);
        parts.put("left arm", field_178724_i);
        parts.put("right leg", field_178721_j);
        parts.put("left leg", field_178722_k);
        parts.put("hat", field_178720_f);
        return parts;
    }

    /** Draws each part; the frame notes the model, the entity, the bound texture and the parts drawn. */
    @Override
    public void func_78088_a(Entity entity, float swing, float amount, float age, float yaw, float pitch, float scale) {
        Tessellator tessellator = Tessellator.func_178181_a();
        List<String> drawn = new ArrayList<>();
        parts().forEach((name, part) -> {
            int before = part.timesDrawn + tessellator.draws;
            part.func_78785_a(scale);
            if (part.timesDrawn + tessellator.draws != before) drawn.add(name);
        });
        tessellator.drawn.add("model " + getClass().getSimpleName() + " for " + entity.func_70005_c_() + " with "
                + tessellator.texture + ": " + String.join(", ", drawn));
    }

    /** Shows or hides every part. */
    public void func_178719_a(boolean visible) {
        for (ModelRenderer part : parts().values()) part.field_78806_j = visible;
    }
}
