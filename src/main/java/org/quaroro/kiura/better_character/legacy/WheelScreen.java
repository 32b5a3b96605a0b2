/*
 * Shows six appearance presets in a ring around the screen centre and submits the one the player
 * picks. Opening loads the slot list and palette. Each frame, the draw method recomputes the
 * hovered slot from the mouse, and the tick, key and click handlers read that field. Releasing the
 * wheel key, pressing 1 to 6 or left-clicking closes the screen after at most one submission.
 * Escape closes it without submitting.
 */
package org.quaroro.kiura.better_character.legacy;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

import org.quaroro.kiura.better_character.client.gui.PresetWheelGeometry;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/** Radial preset wheel drawn as quad strips. Stays open while the wheel key is held;
 *  releasing it chooses the hovered slot. */
public class WheelScreen extends GuiScreen {

    private List<ClientProfiles.Slot> slots;
    private Palette palette;
    /**
     * -1 means no slot; only the draw method writes it, so a release before the first frame
     * submits nothing.
     */
    private int hovered = -1;
    /**
     * Once set, choose ignores every later call, so several closing inputs still submit at most
     * once.
     */
    private boolean chosen;

    @Override
    public void func_73866_w_() {
        slots = ClientProfiles.slots();
        palette = new Palette(ClientState.current().getBackgroundStyle());
    }

    /**
     * Outer radius is 35% of the smaller screen side, capped at 120; a 480x270 screen gives
     * min(120, 94.5) = 94.5.
     */
    private float radius() {
        return Math.min(120f, Math.min(field_146294_l, field_146295_m) * 0.35f);
    }

    @Override
    public void func_73876_c() {
        // The key state is polled each tick; once it reads up, the currently hovered slot is
        // chosen and the screen closes.
        if (!WheelInput.down(ClientProxy.WHEEL.func_151463_i())) {
            choose(hovered);
            field_146297_k.func_147108_a(null);
        }
    }

    private void choose(int i) {
        // A slot with null appearance leaves chosen unset, so the screen still closes but nothing
        // is sent.
        if (chosen || i < 0 || i >= 6) return;
        CustomizationData d = slots.get(i).appearance();
        if (d != null) {
            chosen = true;
            ClientState.submit(d);
        }
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) {
            // Setting chosen here blocks any later choose call, so Escape cancels.
            chosen = true;
            field_146297_k.func_147108_a(null);
        } else if (key >= Keyboard.KEY_1 && key <= Keyboard.KEY_6) {
            // The key codes for 1 to 6 are consecutive, so subtracting KEY_1 gives indices 0 to 5.
            choose(key - Keyboard.KEY_1);
            field_146297_k.func_147108_a(null);
        }
    }

    @Override
    protected void func_73864_a(int x, int y, int b) {
        // Only button 0 confirms; other buttons are ignored.
        if (b == 0) {
            choose(hovered);
            field_146297_k.func_147108_a(null);
        }
    }

    @Override
    public void func_73863_a(int x, int y, float partial) {
        // dim the whole screen behind the wheel
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0x75081018);

        float r = radius();
        // The inner hole is 30% of the radius; slotAt gets the same bounds and slot count as the
        // drawing loop.
        float inner = r * 0.30f;
        float cx = field_146294_l / 2f;
        float cy = field_146295_m / 2f;

        // hit-testing lives in PresetWheelGeometry
        hovered = PresetWheelGeometry.slotAt(x - cx, y - cy, inner, r, 6);

        // annulus fill, one quad strip per slot
        GlStateManager.func_179090_x();
        GlStateManager.func_179129_p();
        GlStateManager.func_179147_l();
        GlStateManager.func_179112_b(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Each slot is a 60-degree sector built from 18 steps of pi/54. Slot 0 runs from -120 to
        // -60 degrees, so it is centred straight up because screen y grows downward.
        for (int i = 0; i < 6; i++) {
            int color = (i == hovered) ? palette.hover : palette.panel;
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            b.func_181668_a(GL11.GL_QUAD_STRIP, DefaultVertexFormats.field_181706_f);
            for (int n = 0; n <= 18; n++) {
                double a = -2 * Math.PI / 3 + i * Math.PI / 3 + n * Math.PI / 54;
                // Each angle emits an inner and an outer vertex, which the quad strip joins into
                // 18 quads.
                for (float dist : new float[] {inner, r}) {
                    // The colour is unpacked as ARGB, with alpha taken from the top byte.
                    b.func_181662_b(cx + Math.cos(a) * dist, cy + Math.sin(a) * dist, 0)
                            .func_181669_b((color >> 16) & 0xff, (color >> 8) & 0xff,
                                    color & 0xff, color >>> 24).func_181675_d();
                }
            }
            Tessellator.func_178181_a().func_78381_a();
        }
        // Restores the GL state changed above before text and textured previews are drawn.
        GlStateManager.func_179098_w();
        GlStateManager.func_179089_o();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);

        for (int i = 0; i < 6; i++) {
            // These are the sector centre angles, -90 + 60i degrees, taken two thirds of the way
            // out; the number is drawn 24 pixels above that point.
            double angle = -Math.PI / 2 + i * Math.PI / 3;
            int px = (int) (cx + Math.cos(angle) * r * 0.67);
            int py = (int) (cy + Math.sin(angle) * r * 0.67);
            func_73732_a(field_146289_q, Integer.toString(i + 1), px, py - 24,
                    i == hovered ? palette.accent : 0xC8D6DC);

            // slot preview: face from the skin, hair layer drawn over it
            CustomizationData data = slots.get(i).appearance();
            // Empty slots get only their number.
            if (data != null) {
                LegacyTextures.Entry e = LegacyTextures.get("wheel" + i, data);
                if (e != null) {
                    net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
                    field_146297_k.func_110434_K().func_110577_a(e.skin);
                    func_152125_a(px - 18, py - 12, 256f, 256f, 256, 256, 36, 36, 2048f, 2048f);
                    // The hair texture is bound after the skin, so it is drawn over the same
                    // 36-pixel box.
                    if (e.hair != null) {
                        field_146297_k.func_110434_K().func_110577_a(e.hair);
                        func_152125_a(px - 18, py - 12, 256f, 256f, 256, 256, 36, 36, 2048f, 768f);
                        func_152125_a(px - 18, py - 14, 1280f, 256f, 256, 264, 36, 37, 2048f, 768f);
                    }
                }
            }
        }

        if (hovered >= 0) {
            ClientProfiles.Slot s = slots.get(hovered);
            // An empty slot shows Vazio; a preset with a blank name falls back to Preset plus its
            // one-based number.
            func_73732_a(field_146289_q, s.appearance() == null ? "Vazio"
                    : (s.name.isEmpty() ? "Preset " + (hovered + 1) : s.name), (int) cx, (int) (cy + r + 9), palette.accent);
        }
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game running while the wheel is open.
        return false;
    }
}
