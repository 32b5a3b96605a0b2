/*
 * Lays out three tabs across a row, leaving room at the right for a square tint button when one is
 * shown.
 */
package org.quaroro.kiura.better_character.client.gui;

record ClothingTintLayout(int width, boolean tintAvailable) {
    static final int TOOLBAR_HEIGHT = 20;
    static final int GAP = 4;
    static final int CONTENT_Y = 26;

    int tabsWidth() {
        return width - (tintAvailable ? TOOLBAR_HEIGHT + GAP : 0);
    }

    int nominalTabWidth() {
        return (tabsWidth() - GAP * 2) / 3;
    }

    int tabX(int index) {
        return index * (nominalTabWidth() + GAP);
    }

    /** The third tab takes the remainder so the tabs fill the row. */
    int tabWidth(int index) {
        // Width 201 with tint: tabs span 177, nominal width 56, third tab 177-120 = 57.
        return index == 2 ? tabsWidth() - tabX(index) : nominalTabWidth();
    }

    int tintX() {
        return width - TOOLBAR_HEIGHT;
    }
}
