/*
 * Checks two fallbacks. A blur that cannot get its shader returns false on every draw and never
 * calls the background callback, so dimming is left to the caller. Menu button art falls back to
 * the plain texture for an unknown or null style name.
 */
package org.quaroro.kiura.better_character.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LegacyBlurTest {
    @Test
    void withoutItsShaderTheBlurFallsBackToDimmingForGood() {
        LegacyBlur blur = new LegacyBlur();
        AtomicInteger backgrounds = new AtomicInteger();
        assertFalse(blur.draw(backgrounds::incrementAndGet, 0));
        // The second call shows the fallback holds rather than being retried.
        assertFalse(blur.draw(backgrounds::incrementAndGet, 0));
        assertEquals(0, backgrounds.get(), "the caller draws the dimmed background itself");
        blur.close();
    }

    @Test
    void menuButtonArtFallsBackToThePlainStyle() {
        assertEquals("better_character:textures/gui/menu_button_ceu_hover.png", MenuShortcutButton.texture("ceu", true).toString());
        assertEquals("better_character:textures/gui/menu_button_planicie.png", MenuShortcutButton.texture("unknown", false).toString());
        assertEquals("better_character:textures/gui/menu_button_planicie.png", MenuShortcutButton.texture(null, false).toString());
    }
}
