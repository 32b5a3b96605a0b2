/*
 * Draws the destination screen beneath a black overlay whose opacity eases from full to zero over
 * 220 ms, then switches to the destination.
 */
package org.quaroro.kiura.better_character.legacy;

import net.minecraft.client.gui.GuiScreen;

/** Fades in from black over the destination screen, then switches to it. */
final class LegacyRevealScreen extends GuiScreen {
    private final GuiScreen destination;
    private long start;

    LegacyRevealScreen(GuiScreen destination) {
        this.destination = destination;
    }

    @Override public void func_73866_w_() {
        if (destination != null) {
            destination.func_146280_a(field_146297_k, field_146294_l, field_146295_m);
        }
        start = System.nanoTime();
    }

    @Override public void func_73863_a(int ux, int uy, float partial) {
        if (destination != null) {
            // Pointer coordinates of -100 lie off the visible area.
            destination.func_73863_a(-100, -100, partial);
        }
        // E.g. after 110 ms t = ease(0.5) = 0.5, giving alpha round(127.5) = 128 over black.
        float t = EditorUi.ease((System.nanoTime() - start) / 220_000_000F);
        func_73734_a(0, 0, field_146294_l, field_146295_m,
                Math.round(255.0F * (1 - t)) << 24);
        // ease clamps, so t reaches 1 once 220 ms have passed.
        if (t >= 1.0F) {
            field_146297_k.func_147108_a(destination);
        }
    }

    /**
     * Key presses are ignored during the fade.
     */
    @Override protected void func_73869_a(char c, int key) {}
    @Override public boolean func_73868_f() { return false; }
}
