package org.quaroro.kiura.better_character.client.gui;

/** <p>Remembers which mouse button (left or right) started a preview drag, until that same button is released.</p> */
final class PreviewPointerCapture {
    private int button = -1;

    boolean begin(int pressedButton, boolean inside) {
        // Only the left (0) and right (1) buttons, pressed inside the preview, start a drag.
        if (!inside || pressedButton < 0 || pressedButton > 1) {
            return false;
        }
        button = pressedButton;
        return true;
    }

    boolean dragging(int pressedButton) {
        // The check on -1 keeps a stray -1 button from matching the idle state.
        return button == pressedButton && button >= 0;
    }

    boolean finish(int releasedButton) {
        if (!dragging(releasedButton)) {
            return false;
        }
        // A release ends the drag only for the button that began it; any other button's release is
        // ignored.
        cancel();
        return true;
    }

    void cancel() {
        button = -1;
    }
}
