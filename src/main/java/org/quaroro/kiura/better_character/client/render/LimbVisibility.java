package org.quaroro.kiura.better_character.client.render;

import java.util.IdentityHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;

import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.BodyMobility;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/**
 * Hides body limbs according to the customization's mobility state. {@link #mask} is the
 * part-level decision renderers consult.
 */
public final class LimbVisibility {
    private LimbVisibility() {}

    /** The effective hidden-limb mask without a CPM model. */
    public static int mask(CustomizationData data) {
        return BodyMobility.visualMask(data, false);
    }

    /** The effective hidden-limb mask, taking a present CPM model into account. */
    public static int mask(CustomizationData data, boolean cpmPresent) {
        return BodyMobility.visualMask(data, cpmPresent);
    }

    /** Per-part decision against a precomputed mask, by part name prefix. */
    public static boolean hidden(int mask, String partName) {
        // Prefix match, so parts whose names extend these limb names follow the same limb. Any
        // other name is never hidden.
        if (partName.startsWith("left_arm")) return (mask & BodyLimb.LEFT_ARM.mask()) != 0;
        if (partName.startsWith("right_arm")) return (mask & BodyLimb.RIGHT_ARM.mask()) != 0;
        if (partName.startsWith("left_leg")) return (mask & BodyLimb.LEFT_LEG.mask()) != 0;
        if (partName.startsWith("right_leg")) return (mask & BodyLimb.RIGHT_LEG.mask()) != 0;
        return false;
    }

    /** Whether {@code arm} is hidden, without a CPM model. */
    public static boolean hiddenArm(CustomizationData data, HumanoidArm arm) {
        return hiddenArm(data, arm, false);
    }

    /** Whether {@code arm} is hidden, taking a present CPM model into account. */
    public static boolean hiddenArm(CustomizationData data, HumanoidArm arm, boolean cpmPresent) {
        return (mask(data, cpmPresent) & (arm == HumanoidArm.LEFT ? BodyLimb.LEFT_ARM : BodyLimb.RIGHT_ARM)
                        .mask())
                != 0;
    }

    /** Hides the masked limbs and their sleeve/pants overlays in place — no restore. */
    public static void apply(HumanoidModel<?> model, int mask) {
        // Only ever clears visibility. Parts already hidden stay hidden, and nothing is restored
        // here.
        if ((mask & BodyLimb.LEFT_ARM.mask()) != 0) model.leftArm.visible = false;
        if ((mask & BodyLimb.RIGHT_ARM.mask()) != 0) model.rightArm.visible = false;
        if ((mask & BodyLimb.LEFT_LEG.mask()) != 0) model.leftLeg.visible = false;
        if ((mask & BodyLimb.RIGHT_LEG.mask()) != 0) model.rightLeg.visible = false;
        if (model instanceof PlayerModel<?> player) {
            if ((mask & BodyLimb.LEFT_ARM.mask()) != 0) player.leftSleeve.visible = false;
            if ((mask & BodyLimb.RIGHT_ARM.mask()) != 0) player.rightSleeve.visible = false;
            if ((mask & BodyLimb.LEFT_LEG.mask()) != 0) player.leftPants.visible = false;
            if ((mask & BodyLimb.RIGHT_LEG.mask()) != 0) player.rightPants.visible = false;
        }
    }

    /**
     * Hides masked parts for one pass and restores visibilities on close. Nothing is changed or
     * recorded when the mask is empty.
     */
    public static Scope hide(HumanoidModel<?> model, CustomizationData data) {
        return new Scope(model, mask(data));
    }

    /** {@link #hide} with a precomputed mask. */
    public static Scope hide(HumanoidModel<?> model, int mask) {
        return new Scope(model, mask);
    }

    public static final class Scope implements AutoCloseable {
        private final IdentityHashMap<ModelPart, Boolean> before;
        private boolean closed;

        private Scope(HumanoidModel<?> model, int mask) {
            // A zero mask records nothing and leaves the model unchanged, so close has nothing to
            // restore.
            this.before = mask == 0 ? null : new IdentityHashMap<>();
            if (before == null) {
                return;
            }
            // Prior flags are captured before apply runs, so close restores what was there,
            // including parts already hidden.
            for (ModelPart part : new ModelPart[] {model.leftArm, model.rightArm, model.leftLeg, model.rightLeg}) {
                before.put(part, part.visible);
            }
            if (model instanceof PlayerModel<?> player) {
                for (ModelPart part : new ModelPart[] {player.leftSleeve, player.rightSleeve,
                        player.leftPants, player.rightPants}) {
                    before.put(part, part.visible);
                }
            }
            LimbVisibility.apply(model, mask);
        }

        @Override
        public void close() {
            // Closing twice restores only once, so a later pass's visibility is not overwritten.
            if (closed) return;
            closed = true;
            if (before != null) {
                before.forEach((part, visible) -> part.visible = visible);
            }
        }
    }
}
