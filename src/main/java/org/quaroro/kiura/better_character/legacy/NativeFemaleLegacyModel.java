/*
 * Replaces the player model's head, arm, body and leg renderers with wrappers that read a
 * per-thread render profile, so one shared model can draw unchanged parts, shape-scaled parts or a
 * fitted native female mesh, depending on the player being drawn. The entity render method builds
 * the profile from the player's appearance data and equipped armor and installs it with a Scope
 * only while the base render runs. The wrapped parts read that profile back through the
 * ThreadLocal. Each Scope restores the profile it found, so scopes must close in reverse order of
 * opening. With no profile installed, each wrapper renders like the part it copied.
 */
package org.quaroro.kiura.better_character.legacy;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.EntityEquipmentSlot;

import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.model.BendPose;
import org.quaroro.kiura.better_character.model.BodyShapeGeometry;
import org.quaroro.kiura.better_character.model.NativeFemaleMesh;

public class NativeFemaleLegacyModel extends ModelPlayer {
    /**
     * Immutable snapshot of one render request. For native female rendering, female is set and
     * male is null; otherwise female is null and male holds the armor-adjusted shape. world is the
     * inverse of the preview flag, hidden is the limb mask and head is the head scale factor.
     */
    private static final class State {
        final BodyShapeGeometry.FemaleFit female;
        final BodyShape male;
        final boolean world;
        final int hidden;
        final float head;
        State(BodyShapeGeometry.FemaleFit female, BodyShape male, boolean world, int hidden,
                float head) {
            this.female = female;
            this.male = male;
            this.world = world;
            this.hidden = hidden;
            this.head = head;
        }
    }

    /**
     * Holds the profile for the current thread only; an absent value makes every wrapper render as
     * the part it copied.
     */
    private static final ThreadLocal<State> PROFILE = new ThreadLocal<State>();
    /**
     * Returns 0, meaning no limb masked, whenever no profile is active on this thread.
     */
    static int hiddenMask() {
        State state = PROFILE.get();
        return state == null ? 0 : state.hidden;
    }

    /**
     * Installs a render profile for the current thread and restores the previous one on close.
     * Empty, classic or non-native requests install no override.
     */
    public static final class Scope implements AutoCloseable {
        /**
         * Field initializers run before the constructor body sets the new state, so this captures
         * the profile that was active before the scope, which close restores.
         */
        private final State old = PROFILE.get();
        private boolean closed;

        /**
         * A null next clears any outer profile for this scope's lifetime instead of inheriting it.
         */
        private Scope(State next) { PROFILE.set(next); }
        @Override public void close() {
            // Guarding makes close idempotent; a second close would otherwise reinstall the
            // captured state over whatever a later scope set.
            if (closed) return;
            closed = true;
            // Removing the entry, rather than storing null, leaves the thread with no entry when
            // nothing was active before.
            if (old == null) PROFILE.remove();
            else PROFILE.set(old);
        }
    }

    /**
     * True only for non-null data whose enabled and female flags the native mesh accepts.
     */
    public static boolean usesNative(CustomizationData data) {
        return data != null && NativeFemaleMesh.INSTANCE
                .appliesTo(data.isBetterCharacterEnabled(), data.isGenderFemale());
    }

    /**
     * A non-empty chest, legs or feet slot counts as body armor; the helmet slot is passed to open
     * separately.
     */
    public static boolean hasBodyArmor(EntityPlayer player) {
        return !player.func_184582_a(EntityEquipmentSlot.CHEST).func_190926_b()
                || !player.func_184582_a(EntityEquipmentSlot.LEGS).func_190926_b()
                || !player.func_184582_a(EntityEquipmentSlot.FEET).func_190926_b();
    }

    /** Rendered skin data owns texture/pose; fresh same-gender edits may replace only geometry. */
    public static CustomizationData geometry(CustomizationData rendered, CustomizationData requested) {
        // Example: rendered female with requested female returns requested; rendered female with
        // requested male returns rendered; if either is null the rendered value, possibly null, is
        // returned.
        return rendered != null && requested != null
                && rendered.isGenderFemale() == requested.isGenderFemale() ? requested : rendered;
    }

    public static Scope open(CustomizationData data, boolean chestArmor, boolean bodyArmor,
            boolean preview) {
        // bodyArmor is passed again as headArmor, so the head scale on this path follows body
        // armor alone.
        return open(data, chestArmor, bodyArmor, bodyArmor, preview);
    }

    /**
     * @param headArmor whether the rendered player wears something in the helmet slot
     */
    public static Scope open(CustomizationData data, boolean chestArmor, boolean bodyArmor,
            boolean headArmor, boolean preview) {
        // Missing or disabled data yields a clearing scope, so parts drawn inside it fall back to
        // their copied behaviour even within an outer scope.
        if (data == null || !data.isBetterCharacterEnabled())
            return new Scope(null);
        int hidden = LegacyLimbVisibility.mask(data);
        BodyShape shape = BodyShapeGeometry.withArmor(data.getBodyShape(), bodyArmor);
        // The head scale gets its own armor flag, so a helmet alone affects the head while the
        // body shape ignores it.
        float head = BodyShapeGeometry.headScale(
                BodyShapeGeometry.withArmor(data.getBodyShape(), bodyArmor || headArmor));
        if (data.isGenderFemale()) {
            // Female data that the native mesh rejects gets no override, even though a mask and
            // head scale were computed above.
            if (!usesNative(data))
                return new Scope(null);
            // The fit takes the raw body shape plus both armor flags, unlike the armor-adjusted
            // shape used on the male path.
            return new Scope(new State(new BodyShapeGeometry.FemaleFit(data.getBodyShape(),
                    data.getFemaleCurves(), data.getFemaleChestSize(), bodyArmor, chestArmor), null,
                    !preview, hidden, head));
        }
        // A classic shape with an empty mask installs no profile, so in that case the head scale
        // computed above is not applied either.
        return new Scope(shape == BodyShape.CLASSIC && hidden == 0 ? null
                : new State(null, shape, !preview, hidden, head));
    }

    /**
     * slim picks the base arm mesh names; the non-slim variant appends "_wide", for example
     * "right_arm_wide_overlay" for the right sleeve.
     */
    public NativeFemaleLegacyModel(boolean slim) {
        super(0.0F, slim);
        // The head and its overlay get the scaling wrapper; each limb, the body and their overlays
        // are replaced by a Part keyed by its mesh name.
        this.field_78116_c = wrapHead(this, this.field_78116_c);
        this.field_178720_f = wrapHead(this, this.field_178720_f);
        this.field_178724_i = wrap(this.field_178724_i, "left_arm" + (slim ? "" : "_wide"));
        this.field_178734_a = wrap(this.field_178734_a, "left_arm" + (slim ? "" : "_wide") + "_overlay");
        this.field_178723_h = wrap(this.field_178723_h, "right_arm" + (slim ? "" : "_wide"));
        this.field_178732_b = wrap(this.field_178732_b, "right_arm" + (slim ? "" : "_wide") + "_overlay");
        this.field_78115_e = wrap(this.field_78115_e, "body");
        this.field_178730_v = wrap(this.field_178730_v, "body_overlay");
        this.field_178722_k = wrap(this.field_178722_k, "left_leg");
        this.field_178733_c = wrap(this.field_178733_c, "left_leg_overlay");
        this.field_178721_j = wrap(this.field_178721_j, "right_leg");
        this.field_178731_d = wrap(this.field_178731_d, "right_leg_overlay");
    }

    private ModelRenderer wrap(ModelRenderer old, String name) {
        return new Part(this, old, name);
    }

    /** Replaces a head renderer with one that applies the profile's head scale. */
    static ModelRenderer wrapHead(ModelBase owner, ModelRenderer old) {
        return new Head(owner, old);
    }

    /**
     * Copies the state the wrapper needs from the part it replaces, so that with no profile the
     * wrapper draws the same thing. The first list is appended into the wrapper's own list, while
     * the child list reference is shared.
     */
    private static void copy(ModelRenderer old, ModelRenderer part) {
        part.field_78804_l.addAll(old.field_78804_l);
        part.field_78805_m = old.field_78805_m;
        ModelBase.func_178685_a(old, part);
        part.field_78809_i = old.field_78809_i;
        part.field_78806_j = old.field_78806_j;
        part.field_78807_k = old.field_78807_k;
        part.field_82906_o = old.field_82906_o;
        part.field_82908_p = old.field_82908_p;
        part.field_82907_q = old.field_82907_q;
    }

    private static final class Head extends ModelRenderer {
        Head(ModelBase owner, ModelRenderer old) {
            super(owner);
            copy(old, this);
        }
        /**
         * Anything that positions itself relative to the head through this method also gets the
         * profile's head scale after the base transform.
         */
        @Override public void func_78794_c(float scale) {
            super.func_78794_c(scale);
            State state = PROFILE.get();
            if (state != null) GlStateManager.func_179152_a(state.head, state.head, state.head);
        }

        @Override public void func_78785_a(float scale) {
            State state = PROFILE.get();
            // A scale of exactly 1 takes the plain base render and skips the extra transform
            // steps.
            if (state == null || state.head == 1.0F) {
                super.func_78785_a(scale);
                return;
            }
            // Repeats the base hidden and shown checks, because the scaled path does its own
            // transform work before the final base render.
            if (this.field_78807_k || !this.field_78806_j) return;
            GlStateManager.func_179094_E();
            try {
                // Applies the offset, the base transform and the head scale, then reverses the
                // rotation and the pivot-plus-offset translation. The final base render reapplies
                // its own offset and transform inside the scaled space, so the head ends up scaled
                // about its pivot.
                GlStateManager.func_179109_b(this.field_82906_o, this.field_82908_p, this.field_82907_q);
                super.func_78794_c(scale);
                GlStateManager.func_179152_a(state.head, state.head, state.head);
                undoRotation(this);
                GlStateManager.func_179109_b(-this.field_78800_c * scale - this.field_82906_o,
                        -this.field_78797_d * scale - this.field_82908_p,
                        -this.field_78798_e * scale - this.field_82907_q);
                super.func_78785_a(scale);
            } finally {
                GlStateManager.func_179121_F();
            }
        }
    }

    /**
     * Converts radians to degrees and applies the negated X, then Y, then Z angle; zero angles are
     * skipped.
     */
    private static void undoRotation(ModelRenderer part) {
        float degrees = 180.0F / (float) Math.PI;
        if (part.field_78795_f != 0.0F) GlStateManager.func_179114_b(-part.field_78795_f * degrees, 1, 0, 0);
        if (part.field_78796_g != 0.0F) GlStateManager.func_179114_b(-part.field_78796_g * degrees, 0, 1, 0);
        if (part.field_78808_h != 0.0F) GlStateManager.func_179114_b(-part.field_78808_h * degrees, 0, 0, 1);
    }

    @Override public void func_78088_a(Entity entity, float swing, float amount, float age,
                                       float yaw, float pitch, float scale) {
        // Non-player entities open no scope, so any outer profile stays in effect for them.
        if (!(entity instanceof EntityPlayer)) {
            super.func_78088_a(entity, swing, amount, age, yaw, pitch, scale);
            return;
        }
        EntityPlayer player = (EntityPlayer) entity;
        // The dynamic body mesh must use exactly the same geometry as bend-aware limbs.
        CustomizationData requested = ClientState.appearance(player);
        // The texture entry's data is the baseline. Until an entry is ready, geometry returns null
        // and open installs a clearing scope, so the player renders with unmodified parts.
        org.quaroro.kiura.better_character.legacy.LegacyTextures.Entry ready = requested == null ? null
                : org.quaroro.kiura.better_character.legacy.LegacyTextures.get(player.func_110124_au(), requested);
        // Preview is false here, so the profile's world flag is true; try-with-resources closes
        // the scope even if the base render throws.
        try (Scope ignored = open(geometry(ready == null ? null : ready.data, requested),
                !player.func_184582_a(EntityEquipmentSlot.CHEST).func_190926_b(),
                hasBodyArmor(player),
                !player.func_184582_a(EntityEquipmentSlot.HEAD).func_190926_b(), false)) {
            super.func_78088_a(entity, swing, amount, age, yaw, pitch, scale);
        }
    }

    /** Renders the fitted female body override attached to the model's body part. */
    public static void renderOverride(ModelPlayer model, CustomizationData data,
                                      boolean bodyArmor, boolean preview) {
        // data must be non-null. Nothing is drawn when the body part is hidden or not shown, or
        // when the chest size is 0.
        if (!model.field_78115_e.field_78806_j || model.field_78115_e.field_78807_k
                || data.getFemaleChestSize() == 0)
            return;
        GlStateManager.func_179094_E();
        try {
            // 0.0625 matches the usual part scale, for which Part's scale * 16 factor is 1, so
            // this override and Part emit mesh coordinates in the same units.
            model.field_78115_e.func_78794_c(0.0625F);
            Tessellator tess = Tessellator.func_178181_a();
            BufferBuilder out = tess.func_178180_c();
            beginNativeGeometry(out);
            // The chest-armor flag is always false in this fit, unlike the fit built in open.
            BodyShapeGeometry.FemaleFit fit = new BodyShapeGeometry.FemaleFit(
                    data.getBodyShape(), data.getFemaleCurves(), data.getFemaleChestSize(),
                    bodyArmor, false);
            org.quaroro.kiura.better_character.model.NativeFemaleMesh.INSTANCE.emitFitted(
                    "body_override", org.quaroro.kiura.better_character.model.BendPose.NONE, !preview, fit,
                    (x, y, z, u, v, nx, ny, nz, shade) -> emitNativeVertex(out, x, y, z, u, v, nx, ny, nz, shade));
            tess.func_78381_a();
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    static void beginNativeGeometry(BufferBuilder out) {
        // 7 = GL_QUADS
        out.func_181668_a(7, DefaultVertexFormats.field_181712_l);
    }

    /**
     * Element calls must follow the order of the vertex format chosen in beginNativeGeometry;
     * shade fills three components of one element, with 1.0 as the fourth.
     */
    static void emitNativeVertex(BufferBuilder out, float x, float y, float z, float u, float v,
            float nx, float ny, float nz, float shade) {
        out.func_181662_b(x, y, z).func_187315_a(u, v)
                .func_181666_a(shade, shade, shade, 1.0F).func_181663_c(nx, ny, nz).func_181675_d();
    }

    private static final class Part extends ModelRenderer {
        private final String name;
        private final BodyShapeGeometry.Part bone;
        Part(ModelBase owner, ModelRenderer old, String name) {
            super(owner);
            this.name = name;
            // The bone is resolved from the mesh name once, at construction, and is used only on
            // the shaped male path.
            this.bone = BodyShapeGeometry.Part.named(name);
            copy(old, this);
        }

        @Override public void func_78785_a(float scale) {
            State state = PROFILE.get();
            // The mask check comes first, so a masked limb is skipped together with its children.
            if (state != null && LegacyLimbVisibility.hidden(state.hidden, name)) return;
            if (state == null) { super.func_78785_a(scale); return; }
            if (this.field_78807_k || !this.field_78806_j) return;
            if (state.female == null) {
                // Non-female profile: a classic shape keeps the base render, and any other shape
                // takes the scaled path.
                if (state.male == BodyShape.CLASSIC) super.func_78785_a(scale);
                else renderShapedMale(scale, state.male);
                return;
            }
            GlStateManager.func_179094_E();
            try {
                GlStateManager.func_179109_b(this.field_82906_o, this.field_82908_p, this.field_82907_q);
                this.func_78794_c(scale);
                GlStateManager.func_179094_E();
                try {
                    // Scaling by scale * 16 turns mesh units into model units; with scale 0.0625
                    // the factor is 1.
                    GlStateManager.func_179152_a(scale * 16.0F, scale * 16.0F, scale * 16.0F);
                    Tessellator tess = Tessellator.func_178181_a();
                    BufferBuilder out = tess.func_178180_c();
                    beginNativeGeometry(out);
                    NativeFemaleMesh.INSTANCE.emitFitted(name, BendPose.NONE, state.world, state.female,
                            (x, y, z, u, v, nx, ny, nz, shade) ->
                            emitNativeVertex(out, x, y, z, u, v, nx, ny, nz, shade));
                    tess.func_78381_a();
                } finally {
                    GlStateManager.func_179121_F();
                }
                // Children are drawn after the inner mesh scale is undone, so they inherit the
                // part transform but not that scale.
                if (this.field_78805_m != null) {
                    for (ModelRenderer child : this.field_78805_m) child.func_78785_a(scale);
                }
            } finally {
                GlStateManager.func_179121_F();
            }
        }

        /** Classic fallback with Vanilla texture/UV semantics, scaled in model-pixel space. */
        private void renderShapedMale(float scale, BodyShape shape) {
            // fit supplies a horizontal shift in model pixels plus width and depth factors for
            // this bone.
            BodyShapeGeometry.MalePart fit = BodyShapeGeometry.male(shape, bone);
            GlStateManager.func_179094_E();
            try {
                GlStateManager.func_179109_b(this.field_82906_o, this.field_82908_p,
                        this.field_82907_q);
                this.func_78794_c(scale);
                // The shift is multiplied by scale to convert pixels; the following scale then
                // changes X and Z only, keeping height at 1.
                GlStateManager.func_179109_b(fit.shiftX * scale, 0.0F, 0.0F);
                GlStateManager.func_179152_a(fit.width, 1.0F, fit.depth);
                // As in the head path, the rotation and the pivot translation are reversed, so the
                // base render reapplies them inside the scaled space.
                float degrees = 180.0F / (float) Math.PI;
                if (this.field_78795_f != 0.0F) GlStateManager.func_179114_b(-this.field_78795_f * degrees, 1, 0, 0);
                if (this.field_78796_g != 0.0F) GlStateManager.func_179114_b(-this.field_78796_g * degrees, 0, 1, 0);
                if (this.field_78808_h != 0.0F) GlStateManager.func_179114_b(-this.field_78808_h * degrees, 0, 0, 1);
                GlStateManager.func_179109_b(-this.field_78800_c * scale - this.field_82906_o,
                        -this.field_78797_d * scale - this.field_82908_p,
                        -this.field_78798_e * scale - this.field_82907_q);
                super.func_78785_a(scale);
            } finally {
                GlStateManager.func_179121_F();
            }
        }
    }
}
