/*
 * Derives the visual limb mask, height factor and render drop from customization data. The legless
 * effects apply only while upright and with both leg bits hidden.
 */
package org.quaroro.kiura.better_character.customization;

/** Derivados puros do modelo de personalização. */
public final class BodyMobility {
    public static final float LEGLESS_HEIGHT_FACTOR = 0.5F;
    public static final float LEGLESS_RENDER_DROP = 0.75F;

    private BodyMobility() {
    }

    public static int visualMask(CustomizationData data, boolean cpm) {
        // Null data gives no hidden limbs, as does disabled customization unless the alternative
        // body model is active; the stored mask is returned unnormalized.
        return data == null || (!cpm && !data.isBetterCharacterEnabled()) ? 0 : data.getHiddenLimbs();
    }

    public static boolean bothLegsHidden(CustomizationData data) {
        return bothLegsHidden(data, false);
    }

    public static boolean bothLegsHidden(CustomizationData data, boolean cpm) {
        int legs = BodyLimb.LEFT_LEG.mask() | BodyLimb.RIGHT_LEG.mask();
        // Both leg bits, 4 and 8, must be set: mask 12 gives true and mask 4 gives false.
        return (visualMask(data, cpm) & legs) == legs;
    }

    public static float heightFactor(CustomizationData data, boolean upright, boolean cpm) {
        return upright && bothLegsHidden(data, cpm) ? LEGLESS_HEIGHT_FACTOR : 1.0F;
    }

    public static float renderDrop(CustomizationData data, boolean upright, boolean cpm) {
        return upright && bothLegsHidden(data, cpm) ? LEGLESS_RENDER_DROP : 0.0F;
    }
}
