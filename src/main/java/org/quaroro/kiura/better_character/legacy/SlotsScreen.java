/*
 * Shows six preset slots in a three-by-two grid, each with an editable name, a load button and a
 * save button, plus a back button. Loading hands the slot's appearance to the parent editor and
 * starts a fade-out. Saving stores the draft, but saving over an occupied slot first arms a
 * confirmation overlay. While the overlay is up, its two buttons are the only ones drawn on top
 * and the only ones that take clicks. Button ids carry their role: 1 is back, 10–15 load, 20–25
 * save, and 40/41 replace/cancel, with id % 10 giving the slot index. When the fade-out reaches
 * full black, the screen switches to a LegacyRevealScreen for the parent.
 */
package org.quaroro.kiura.better_character.legacy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/** Player-saved characters: load a stored preset or store the current appearance in a slot. */
public final class SlotsScreen extends GuiScreen {
    private final EditorScreen parent;
    /**
     * Result of copy() on the editor's draft at construction. Every save stores this value, and
     * its background style picks the palette.
     */
    private final CustomizationData draft;
    /**
     * Fetched again from ClientProfiles on each rebuild and read at indices 0 to 5, so at least
     * six entries are expected.
     */
    private List<ClientProfiles.Slot> slots;
    private final List<GuiTextField> names = new ArrayList<>();
    private EditorUi.Layout layout;
    private Palette palette;
    /**
     * Index of the slot waiting for overwrite confirmation, or -1 when no overlay is shown. The
     * card sizes are computed in the rebuild and reused by the drawing loop.
     */
    private int armed = -1, cardW, cardH;
    private String message = "";
    /**
     * System.nanoTime stamps. closing is zero unless a fade-out is running, and a non-zero value
     * blocks all input. messageUntil is the deadline for the status line.
     */
    private long opened, closing, messageUntil;
    private final LegacyBlur background = new LegacyBlur();

    public SlotsScreen(EditorScreen parent, CustomizationData draft) {
        this.parent = parent;
        this.draft = draft.copy();
    }

    /**
     * Runs on first open, on resize, and again after arming, cancelling or saving. Each run
     * rebuilds every widget; only the first one restarts the fade-in.
     */
    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        layout = new EditorUi.Layout(field_146294_l, field_146295_m);
        palette = new Palette(draft.getBackgroundStyle());
        slots = ClientProfiles.slots();
        List<String> existing = new ArrayList<>();
        // Keeps text typed into the name fields across rebuilds, so resizing or saving one slot
        // keeps unsaved names in the others. On first open the list is empty.
        for (GuiTextField field : names) existing.add(field.func_146179_b());
        names.clear(); field_146292_n.clear();
        // Three columns with 12-pixel margins and gutters take 48 pixels. For example, a logical
        // width of 480 gives cardW (480-48)/3 = 144, and a height of 300 gives cardH (300-90)/2 =
        // 105.
        cardW = (layout.width - 48) / 3;
        cardH = (layout.height - 90) / 2;
        for (int i = 0; i < 6; i++) {
            // i % 3 picks the column and i / 3 the row. For example, i = 4 lands in column 1, row
            // 1, at x = 24 + cardW and y = 44 + cardH. The drawing loop repeats this formula and
            // must stay in step with it.
            int x = 12 + (i % 3) * (cardW + 12), y = 36 + (i / 3) * (cardH + 8);
            GuiTextField field = new GuiTextField(i, field_146289_q, x + 7,
                    y + cardH - 48, cardW - 14, 18);
            field.func_146203_f(32);
            // Preserved text wins, then the stored name, then a default "Preset n" numbered from
            // 1.
            field.func_146180_a(existing.size() > i ? existing.get(i)
                    : (slots.get(i).name.isEmpty() ? "Preset " + (i + 1) : slots.get(i).name));
            names.add(field);
            // Load is disabled for slots with no stored appearance.
            add(10 + i, x + 6, y + cardH - 25, (cardW - 18) / 2, "Carregar")
                    .field_146124_l = slots.get(i).appearance() != null;
            add(20 + i, x + cardW / 2 + 3, y + cardH - 25, (cardW - 18) / 2, "Salvar");
        }
        add(1, layout.width / 2 - 50, layout.height - 27, 100, "Voltar");
        // The overlay buttons exist only while a slot is armed, so they are recreated or dropped
        // by the same rebuild that changes armed.
        if (armed >= 0) {
            add(40, layout.width / 2 - 136, layout.height / 2 + 18, 130, "Substituir");
            add(41, layout.width / 2 + 6, layout.height / 2 + 18, 130, "Cancelar");
        }
        // Zero means the fade-in clock starts on the next drawn frame. A rebuild, which finds the
        // name fields already made, keeps the clock running so the screen does not flash black.
        if (existing.isEmpty()) opened = 0L;
    }

    private ThemedButton add(int id, int x, int y, int w, String text) {
        ThemedButton button = new ThemedButton(id, x, y, w, 20, text, () -> palette);
        field_146292_n.add(button);
        return button;
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // No clicks are handled once the fade-out has started.
        if (closing != 0L) return;
        // While armed, only replace (40) and cancel (41) act. Any other id is ignored.
        if (armed >= 0) {
            if (button.field_146127_k == 40) store(armed);
            else if (button.field_146127_k == 41) { armed = -1; func_73866_w_(); }
            return;
        }
        if (button.field_146127_k == 1) { closing = System.nanoTime(); return; }
        // Save ids 20–25 and load ids 10–15 both map to 0–5. For example, 23 and 13 both give slot
        // 3.
        int index = button.field_146127_k % 10;
        if (button.field_146127_k >= 20) {
            // An occupied slot arms the overlay and rebuilds to add its buttons. An empty slot is
            // written at once.
            if (slots.get(index).appearance() != null) { armed = index; func_73866_w_(); }
            else store(index);
        } else {
            CustomizationData data = slots.get(index).appearance();
            // A null appearance does nothing, which matches the disabled load button.
            if (data != null) { parent.load(data); closing = System.nanoTime(); }
        }
    }

    /**
     * Writes the slot's field text and the draft. On a RuntimeException, armed is left set, so the
     * overlay stays open and shows the failure message.
     */
    private void store(int index) {
        try {
            ClientProfiles.slot(index, names.get(index).func_146179_b(), draft);
            armed = -1;
            message = "Preset salvo.";
        } catch (RuntimeException e) {
            message = "Não foi possível salvar o preset.";
        }
        // Either outcome's message stays visible for four seconds.
        messageUntil = System.nanoTime() + 4_000_000_000L;
        // The rebuild refetches slots, so a newly filled slot's load button becomes enabled.
        func_73866_w_();
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // The fade-in clock starts on the first frame drawn after a fresh open.
        if (opened == 0L) opened = System.nanoTime();
        // The parent is drawn with the mouse at -100,-100 so none of its widgets show hover. If
        // the blur reports false, the stock background is drawn instead.
        if (!background.draw(() -> parent.func_73863_a(-100, -100, partialTicks),
                partialTicks)) func_146276_q_();
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0x99000000);
        // The mouse is mapped into the logical coordinates used under the layout scale.
        int mx = layout.logical(mouseX), my = layout.logical(mouseY);
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(layout.scale, layout.scale, 1F);
        func_73732_a(field_146289_q, "PERSONAGENS SALVOS", layout.width / 2, 15, palette.accent);
        for (int i = 0; i < 6; i++) {
            int x = 12 + (i % 3) * (cardW + 12), y = 36 + (i / 3) * (cardH + 8);
            func_73734_a(x, y, x + cardW, y + cardH, palette.panel);
            ThemedButton.border(x, y, cardW, cardH, 1, 0xFF3A3A3A);
            CustomizationData data = slots.get(i).appearance();
            if (data != null) {
                // The preview is keyed per slot. Its size shrinks with card height and is capped
                // at 40.
                LegacyRender.preview("slot" + i, data, x + cardW / 2,
                        y + cardH - 55, Math.min(40F, (cardH - 58) / 2.3F), 0F);
                // "Preparando..." shows until the slot's texture is available for an appearance
                // that uses the mod's model.
                if (data.isBetterCharacterEnabled()
                        && LegacyTextures.get("slot" + i, data) == null)
                    func_73732_a(field_146289_q, "Preparando...", x + cardW / 2,
                            y + (cardH - 50) / 2, 0xAAAAAA);
            } else
                func_73732_a(field_146289_q, "Vazio", x + cardW / 2, y + (cardH - 50) / 2, 0xAAAAAA);
            names.get(i).func_146194_f();
        }
        // Overlay buttons are held back and drawn after the dimming layer so they appear above it.
        for (GuiButton button : field_146292_n)
            if (button.field_146127_k < 40) button.func_191745_a(field_146297_k, mx, my, partialTicks);
        if (System.nanoTime() < messageUntil)
            func_73732_a(field_146289_q, message, layout.width / 2, layout.height - 40, palette.accent);
        if (armed >= 0) {
            func_73734_a(0, 0, layout.width, layout.height, 0xC0000000);
            int x = layout.width / 2 - 150, y = layout.height / 2 - 52;
            // The panel colour is forced opaque for the dialog.
            func_73734_a(x, y, x + 300, y + 102, 0xFF000000 | (palette.panel & 0x00FFFFFF));
            ThemedButton.border(x, y, 300, 102, 2, palette.accent);
            func_73732_a(field_146289_q, "Substituir preset " + (armed + 1) + "?", layout.width / 2, y + 13, 0xFFFFFF);
            field_146289_q.func_78279_b("A aparência atual será salva no lugar deste preset.", x + 14, y + 34, 272, 0xDDDDDD);
            for (GuiButton button : field_146292_n)
                if (button.field_146127_k >= 40) button.func_191745_a(field_146297_k, mx, my, partialTicks);
        }
        // Opening uses 1 minus eased progress over 240 ms, and closing uses eased progress over
        // 220 ms. For example, 120 ms after opening passes 0.5 to ease.
        float alpha = closing == 0L ? 1F - EditorUi.ease((System.nanoTime() - opened) / 240_000_000F)
                : EditorUi.ease((System.nanoTime() - closing) / 220_000_000F);
        // Alpha goes into the top byte of a black fill that covers the whole screen.
        func_73734_a(0, 0, layout.width, layout.height, Math.round(255F * alpha) << 24);
        GlStateManager.func_179121_F();
        // Switching happens only once the fade-out is fully opaque.
        if (closing != 0L && alpha >= 1F)
            field_146297_k.func_147108_a(new LegacyRevealScreen(parent));
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        if (closing != 0L || button != 0) return;
        mouseX = layout.logical(mouseX);
        mouseY = layout.logical(mouseY);
        // Name fields take focus only when no overlay is shown.
        if (armed < 0) for (GuiTextField field : names) field.func_146192_a(mouseX, mouseY, button);
        for (GuiButton candidate : field_146292_n) {
            // A button is skipped unless its layer matches the current state: overlay ids of 40
            // and up while armed, all others otherwise.
            if ((armed >= 0) != (candidate.field_146127_k >= 40)) continue;
            if (candidate.func_146116_c(field_146297_k, mouseX, mouseY)) {
                candidate.func_146113_a(field_146297_k.func_147118_V());
                func_146284_a(candidate);
                return;
            }
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (closing != 0L) return;
        if (keyCode == Keyboard.KEY_ESCAPE) {
            // Escape closes the overlay first. Only with no overlay does it start the fade-out.
            if (armed >= 0) { armed = -1; func_73866_w_(); }
            else closing = System.nanoTime();
            return;
        }
        // Stops at the first field that consumes the key.
        if (armed < 0) for (GuiTextField field : names)
            if (field.func_146201_a(typedChar, keyCode)) return;
    }

    @Override
    public void func_73876_c() { for (GuiTextField field : names) field.func_146178_a(); }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        background.close();
        // Clearing closing means input is not blocked if this instance is shown again.
        closing = 0L;
    }

    @Override
    public boolean func_73868_f() { return false; }
}
