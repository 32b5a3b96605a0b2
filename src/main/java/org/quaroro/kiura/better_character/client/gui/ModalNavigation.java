/*
 * Maps dialog keys to actions while moving focus between two buttons; Escape cancels, and Enter,
 * keypad Enter or Space activate the focused one.
 */
package org.quaroro.kiura.better_character.client.gui;

import org.lwjgl.glfw.GLFW;

/** Keyboard focus cycling between a dialog's two buttons. */
final class ModalNavigation {
    enum Action { NONE, FOCUS, ACTIVATE, CANCEL }

    private int selected;

    void reset(int defaultChoice) {
        // floorMod keeps the choice at 0 or 1, so reset(-1) selects 1.
        selected = Math.floorMod(defaultChoice, 2);
    }

    int selected() {
        return selected;
    }

    Action key(int keyCode, boolean shift) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) return Action.CANCEL;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) {
            return Action.ACTIVATE;
        }
        int step = switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP -> -1;
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN -> 1;
            case GLFW.GLFW_KEY_TAB -> shift ? -1 : 1;
            default -> 0;
        };
        if (step == 0) return Action.NONE;
        // With two buttons every step wraps, so left from 0 and right from 0 both reach 1.
        selected = Math.floorMod(selected + step, 2);
        return Action.FOCUS;
    }
}
