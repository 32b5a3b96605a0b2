/*
 * Turns body mobility settings into a limb bit mask and applies it to player model parts, either
 * permanently through apply or reversibly through a Scope. In apply and Scope, bits 1, 2, 4 and 8
 * select the same four limbs, each a biped part plus, for ModelPlayer, a second part. hidden and
 * hiddenArm test the mask through BodyLimb bits rather than raw numbers.
 */
package org.quaroro.kiura.better_character.legacy;

import java.util.IdentityHashMap;

import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.util.EnumHandSide;

import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.BodyMobility;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/** Hides the limbs that the body mobility settings remove from player models. */
final class LegacyLimbVisibility {
    private LegacyLimbVisibility() {}

    static int mask(CustomizationData data) {
        // Uses the mask for cpmSkin false.
        return mask(data, false);
    }

    static int mask(CustomizationData data, boolean cpmSkin) {
        return BodyMobility.visualMask(data, cpmSkin);
    }

    /**
     * Matches by prefix, so any box name beginning with a limb name counts as that limb; other
     * names are never hidden.
     */
    static boolean hidden(int mask, String boxName) {
        if (boxName.startsWith("left_arm")) return (mask & BodyLimb.LEFT_ARM.mask()) != 0;
        if (boxName.startsWith("right_arm")) return (mask & BodyLimb.RIGHT_ARM.mask()) != 0;
        if (boxName.startsWith("left_leg")) return (mask & BodyLimb.LEFT_LEG.mask()) != 0;
        if (boxName.startsWith("right_leg")) return (mask & BodyLimb.RIGHT_LEG.mask()) != 0;
        return false;
    }

    static boolean hiddenArm(CustomizationData data, EnumHandSide handSide) {
        return hiddenArm(data, handSide, false);
    }

    static boolean hiddenArm(CustomizationData data, EnumHandSide handSide, boolean cpmSkin) {
        // Only the arm on the given side is tested; other set bits do not matter.
        return (mask(data, cpmSkin)
                & (handSide == EnumHandSide.LEFT ? BodyLimb.LEFT_ARM : BodyLimb.RIGHT_ARM).mask()) != 0;
    }

    /**
     * Only ever sets parts invisible and never turns them back on, so callers must restore
     * visibility themselves or use hide instead.
     */
    static void apply(ModelBiped model, int mask) {
        if ((mask & 1) != 0) model.field_178724_i.field_78806_j = false;
        if ((mask & 2) != 0) model.field_178723_h.field_78806_j = false;
        if ((mask & 4) != 0) model.field_178722_k.field_78806_j = false;
        if ((mask & 8) != 0) model.field_178721_j.field_78806_j = false;
        if (model instanceof ModelPlayer) {
            ModelPlayer player = (ModelPlayer) model;
            if ((mask & 1) != 0) player.field_178734_a.field_78806_j = false;
            if ((mask & 2) != 0) player.field_178732_b.field_78806_j = false;
            if ((mask & 4) != 0) player.field_178733_c.field_78806_j = false;
            if ((mask & 8) != 0) player.field_178731_d.field_78806_j = false;
        }
    }

    /** Temporarily hides the masked limbs; closing the scope restores their previous visibility. */
    static Scope hide(ModelPlayer model, int mask) {
        return new Scope(model, mask);
    }

    static final class Scope implements AutoCloseable {
        private final IdentityHashMap<ModelRenderer, Boolean> saved = new IdentityHashMap<>();
        private boolean closed;

        Scope(ModelPlayer model, int mask) {
            // Row i pairs the two parts that apply hides for bit 1 << i; bits above the fourth are
            // ignored.
            ModelRenderer[][] parts = {
                    {model.field_178724_i, model.field_178734_a},
                    {model.field_178723_h, model.field_178732_b},
                    {model.field_178722_k, model.field_178733_c},
                    {model.field_178721_j, model.field_178731_d}
            };
            for (int limb = 0; limb < parts.length; limb++) {
                if ((mask & (1 << limb)) == 0) continue;
                for (ModelRenderer part : parts[limb]) {
                    // Visibility is saved per part by identity before hiding, so close restores
                    // exactly what it found.
                    saved.put(part, part.field_78806_j);
                    part.field_78806_j = false;
                }
            }
        }

        @Override public void close() {
            // Later closes do nothing, so the saved state is restored once only.
            if (closed) return;
            closed = true;
            saved.forEach((part, visible) -> part.field_78806_j = visible);
        }
    }
}
