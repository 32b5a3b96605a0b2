/*
 * Limbs that can be hidden, each with its own bit, so a set of hidden limbs fits in one int mask.
 */
package org.quaroro.kiura.better_character.customization;

/** Partes do corpo principal que podem ser omitidas. */
public enum BodyLimb {
    LEFT_ARM("left_arm", 1),
    RIGHT_ARM("right_arm", 2),
    LEFT_LEG("left_leg", 4),
    RIGHT_LEG("right_leg", 8);

    public static final int ALL_MASK = 0b1111;

    private final String id;
    private final int mask;

    BodyLimb(String id, int mask) {
        this.id = id;
        this.mask = mask;
    }

    public String id() {
        return id;
    }

    public int mask() {
        return mask;
    }

    /**
     * Drops bits above the four limbs and maps any negative value to no limbs: 19 becomes 3 (both
     * arms), and -1 becomes 0 rather than 15.
     */
    public static int normalizeMask(int mask) {
        return mask < 0 ? 0 : mask & ALL_MASK;
    }
}
