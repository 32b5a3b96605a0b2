/*
 * Names the colour channels whose pickers can be restricted, and forces an appearance back within
 * bounds for a restricted channel. BODY, HAIR and EYES have fixed swatch palettes, and enforce
 * snaps their colour to the closest swatch. CLOTHES and ACCESSORIES have no swatches, so enforce
 * clears their tints instead. key() builds the "colors/<id>" string used in denied sets and
 * checked by validKey.
 */
package org.quaroro.kiura.better_character.unlock;

import org.quaroro.kiura.better_character.customization.CustomizationData;

public enum ColorChannel {
    BODY("body", 0xF7DED2, 0xF0CBB4, 0xE0B393, 0xC68F68, 0x9C6B45, 0x5E3B1E),
    HAIR("hair", 0xE8C275, 0x8B5A2B, 0x4A2C17, 0x1A1310, 0xB5502F, 0x9B9B9B),
    EYES("eyes", 0x4E342E, 0x3B6EA5, 0x4C7A4C, 0x8A6B3D, 0x8C8C8C, 0xB5762F),
    CLOTHES("clothes"),
    ACCESSORIES("accessories");

    public final String id;
    /**
     * CLOTHES and ACCESSORIES pass no varargs, so their array is empty and nearest returns -1 for
     * them.
     */
    private final int[] swatches;

    ColorChannel(String id, int... swatches) { this.id = id; this.swatches = swatches; }

    public String key() { return "colors/" + id; }
    /**
     * Returns a clone so callers cannot change the palette.
     */
    public int[] swatches() { return swatches.clone(); }
    /**
     * An unknown id throws instead of returning null.
     */
    public static ColorChannel byId(String id) {
        for (ColorChannel channel : values()) if (channel.id.equals(id)) return channel;
        throw new IllegalArgumentException("Unknown color channel: " + id);
    }

    public static boolean validKey(String key) {
        for (ColorChannel channel : values()) if (channel.key().equals(key)) return true;
        return false;
    }

    // Closest swatch by squared RGB distance; -1 when the channel has no swatches.
    public int nearest(int color) {
        if (swatches.length == 0) return -1;
        // For example, 0xF0CCB0 against BODY's 0xF0CBB4 gives differences 0, 1 and -4, so the
        // distance is 17; because the test below is strict, a tie keeps the earlier swatch.
        int nearest = swatches[0]; int best = Integer.MAX_VALUE;
        for (int candidate : swatches) {
            int r = ((color >> 16) & 255) - ((candidate >> 16) & 255);
            int g = ((color >> 8) & 255) - ((candidate >> 8) & 255);
            int b = (color & 255) - (candidate & 255);
            int distance = r * r + g * g + b * b;
            if (distance < best) { best = distance; nearest = candidate; }
        }
        return nearest;
    }

    /**
     * The swatchless channels are cleared rather than snapped, because nearest would return -1 for
     * them.
     */
    public void enforce(CustomizationData data) {
        switch (this) {
            case BODY -> data.setBodyColor(nearest(data.getBodyColor()));
            case HAIR -> data.setHairColor(nearest(data.getHairColor()));
            case EYES -> data.setEyeColor(nearest(data.getEyeColor()));
            case CLOTHES -> data.clearClothingTints();
            case ACCESSORIES -> data.clearAccessoryTints();
        }
    }
}
