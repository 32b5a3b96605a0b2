/*
 * Checks the wheel binding. A press that is already held when input becomes enabled does not open
 * the wheel; only a fresh press while enabled does, and only once while held. Positive codes read
 * the keyboard and codes above -100 read the mouse.
 */
package org.quaroro.kiura.better_character.legacy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

class WheelInputTest {
    @Test
    void aHeldBindingOpensOnceAndOnlyWhenEnabled() {
        WheelInput input = new WheelInput();
        assertFalse(input.pressed(true, false), "held while a screen is open");
        assertFalse(input.pressed(true, true), "still the same press once enabled");
        assertFalse(input.pressed(false, true));
        assertTrue(input.pressed(true, true));
        assertFalse(input.pressed(true, true));
    }

    @Test
    void bindingsReadTheKeyboardOrTheMouse() {
        Keyboard.addEvent(34, 'g', true);
        Mouse.addEvent(0, 0, 1, true, 0);
        assertTrue(WheelInput.down(34));
        // -99 is -100 plus button 1, the button pressed by the mouse event above.
        assertTrue(WheelInput.down(-99), "-100 + button");
        assertFalse(WheelInput.down(-100));
        assertFalse(WheelInput.down(0), "unbound");
        assertFalse(WheelInput.down(-101));
        Keyboard.addEvent(34, 'g', false);
        Mouse.addEvent(0, 0, 1, false, 0);
        assertFalse(WheelInput.down(34));
        while (Keyboard.next() | Mouse.next()) ;
    }
}
