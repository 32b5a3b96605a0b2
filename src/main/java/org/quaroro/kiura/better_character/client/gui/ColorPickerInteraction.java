package org.quaroro.kiura.better_character.client.gui;

/** Tracks an active colour-picker drag and whether it targets the hue bar. */
final class ColorPickerInteraction {
    private boolean active;
    private boolean hue;

    boolean begin(int button, boolean dragTarget, boolean hueTarget) {
        // Only a primary-button press on a drag target starts a drag.
        if (button != 0 || !dragTarget) return false;
        active = true;
        hue = hueTarget;
        return true;
    }

    boolean hue() {
        return hue;
    }

    boolean drag(int button) {
        return active && button == 0;
    }

    /** Ends a drag on primary-button release; true if one was active. */
    boolean finish(int button) {
        // A release of another button leaves the drag active.
        return button == 0 && finish();
    }

    /** Ends any drag, reporting whether one was active. */
    boolean finish() {
        boolean wasActive = active;
        active = false;
        return wasActive;
    }

    void cancel() {
        active = false;
    }
}
