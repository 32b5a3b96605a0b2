/*
 * Builds a 14 by 16 one-bit body silhouette for a shape, with bit x of each row marking pixel x.
 * The shoulder inset is 3 for SLENDER, 1 for BROAD and 2 otherwise. Row 4 stays empty as a neck
 * gap.
 */
package org.quaroro.kiura.better_character.legacy;

import org.quaroro.kiura.better_character.customization.BodyShape;

/** Small silhouette bitmaps, one bit per pixel in each row. */
final class BodyIcons {
    static final int WIDTH = 14;
    static final int HEIGHT = 16;
    private BodyIcons() {}

    static int[] shape(BodyShape shape) {
        int[] rows = new int[HEIGHT];
        int shoulder = shape == BodyShape.SLENDER ? 3 : shape == BodyShape.BROAD ? 1 : 2;
        int torso = shoulder + 2;
        for (int y = 0; y < 4; y++) rows[y] = span(5, 9);
        for (int y = 5; y < 7; y++) rows[y] = span(shoulder, WIDTH - shoulder);
        for (int y = 7; y < 11; y++)
            rows[y] = span(torso, WIDTH - torso) | span(shoulder, shoulder + 2)
                    | span(WIDTH - shoulder - 2, WIDTH - shoulder);
        rows[11] = span(torso, WIDTH - torso);
        // The legs leave bits 6 and 7 clear, which makes the gap between them.
        for (int y = 12; y < HEIGHT; y++) rows[y] = span(torso, 6) | span(8, WIDTH - torso);
        return rows;
    }

    private static int span(int from, int to) {
        // Sets bits from through to-1, so span(5, 9) is 15 shifted left 5, which is bits 5 to 8; a
        // range with from >= to gives no bits.
        return from >= to ? 0 : ((1 << (to - from)) - 1) << from;
    }
}
