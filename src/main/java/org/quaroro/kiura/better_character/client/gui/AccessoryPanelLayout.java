/*
 * Sizes the picker first, gives the catalogue what the fixed rows leave, then stacks the toolbar,
 * picker and hex offsets below it.
 */
package org.quaroro.kiura.better_character.client.gui;

/** Splits the available height between the accessory catalogue and its colour picker. */
public final class AccessoryPanelLayout {
    public final int catalogHeight;
    public final int pickerHeight;
    public final int toolbarY;
    public final int pickerY;
    public final int hexY;

    public AccessoryPanelLayout(int available) {
        // For 400 px: picker min(80, 100) = 80, fixed rows 144, catalogue 256, toolbar at 262,
        // picker at 290, hex at 376.
        pickerHeight = Math.max(24, Math.min(80, available / 4));
        int fixed = 22 + pickerHeight + 18 + 24;
        catalogHeight = Math.max(24, available - fixed);
        toolbarY = catalogHeight + 6;
        pickerY = toolbarY + 28;
        hexY = pickerY + pickerHeight + 6;
    }
}
