/*
 * Decodes a wheel binding into a keyboard key or mouse button and reports only the frame where it
 * goes from up to down while enabled.
 */
package org.quaroro.kiura.better_character.legacy;

import java.util.function.IntPredicate;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Makes a held key or mouse button open the wheel once rather than on every frame. */
final class WheelInput {
    private boolean held;

    boolean pressed(boolean down, boolean enabled) {
        boolean pressed = down && !held && enabled;
        held = down;
        return pressed;
    }

    static boolean down(int binding) {
        return down(binding, key -> Keyboard.isCreated() && key < 256
                && Keyboard.isKeyDown(key), button -> Mouse.isCreated()
                && button < Mouse.getButtonCount() && Mouse.isButtonDown(button));
    }

    static boolean down(int binding, IntPredicate keyboard, IntPredicate mouse) {
        // Negative bindings are mouse buttons offset by 100, so -100 is button 0 and -99 is button
        // 1. Zero and values below -100 count as never down.
        return binding < 0 ? binding >= -100 && mouse.test(binding + 100)
                : binding > 0 && keyboard.test(binding);
    }
}
