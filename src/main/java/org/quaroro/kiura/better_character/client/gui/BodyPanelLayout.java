/*
 * Chooses one of three spacing presets by available height and chains each row's y offset from the
 * row above, adding a curves row only for female bodies; swatch geometry fits colour squares into
 * a width.
 */
package org.quaroro.kiura.better_character.client.gui;

/** Resolution-aware spacing and swatch geometry for the Body tab. */
record BodyPanelLayout(int gap, int genderHeight, int cardHeight, int rowHeight, int pickerHeight) {
    record Swatches(int columns, int size, int rows) {
        int height() {
            return rows == 0 ? 0 : rows * (size + 5) - 5;
        }
    }

    static Swatches swatches(int width, int colorCount) {
        if (colorCount <= 0) return new Swatches(0, 0, 0);
        // Assumes about 18 px swatches plus 5 px gaps, at most six columns and never more columns
        // than colours; width 120 with 12 colours gives 5 columns of 20 px, 3 rows, height 3*25-5
        // = 70.
        int columns = Math.min(colorCount, Math.min(6, Math.max(1, (width + 5) / 23)));
        int size = Math.max(1, Math.min(30, (width - 5 * (columns - 1)) / columns));
        return new Swatches(columns, size, (colorCount + columns - 1) / columns);
    }

    static BodyPanelLayout forHeight(int available) {
        // The rows above the preference picker take 209 px.
        if (available >= 330) return new BodyPanelLayout(4, 26, 38, 20, Math.min(124, available - 209));
        if (available >= 250) return new BodyPanelLayout(4, 24, 34, 19, 68);
        return new BodyPanelLayout(3, 22, 30, 18, 36);
    }

    int cardsY() {
        return genderHeight + gap;
    }

    int armsY() {
        return cardsY() + cardHeight + gap;
    }

    int curvesY() {
        return armsY() + rowHeight + gap;
    }

    int limbsY(boolean female) {
        // Without the curves row, the limbs row sits directly below the arms row.
        return (female ? curvesY() : armsY()) + rowHeight + gap;
    }

    int skinY(boolean female) {
        return limbsY(female) + rowHeight + gap + 3;
    }

    int halfWidth(int width) {
        return (width - gap) / 2;
    }

    int secondX(int width) {
        return halfWidth(width) + gap;
    }

    /** Height of the rows, plus the preference picker when it is shown. */
    int minimumContentHeight(boolean female, boolean hasPreferences) {
        return skinY(female) + 22 + (hasPreferences ? 8 + pickerHeight + 6 + 18 : 0);
    }
}
