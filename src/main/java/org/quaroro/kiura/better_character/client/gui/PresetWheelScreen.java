/*
 * Shows a six-sector radial menu that applies one stored preset to the player. The constructor
 * decodes and sanitizes each slot; init picks colours from the player's current background style
 * and precomputes, row by row, the pixel spans of each ring sector using PresetWheelGeometry. Each
 * frame, render sets the selection from the pointer and fills those spans. Releasing the wheel's
 * key or mouse button, a digit key, Enter or a left click all end in applySelected, which submits
 * at most once and closes the screen.
 */
package org.quaroro.kiura.better_character.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import org.quaroro.kiura.better_character.client.CharacterPresetStorage;
import org.quaroro.kiura.better_character.client.ClientCosmeticAccess;
import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.KeyMappings;
import org.quaroro.kiura.better_character.client.PendingCustomizationStorage;
import org.quaroro.kiura.better_character.client.render.HairExtensionRenderer;
import org.quaroro.kiura.better_character.client.render.PreviewRenderer;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/** Real-time radial selector. The inner circle selects nothing, so releasing there applies nothing. */
public final class PresetWheelScreen extends Screen {
    /**
     * Read in a field initializer, before the constructor body; at least six entries are required.
     */
    private final List<CharacterPresetStorage.Preset> presets = CharacterPresetStorage.load();
    private final CustomizationData[] data = new CustomizationData[6];
    private final Object[] keys = new Object[6];
    /**
     * -1 means nothing is selected: the pointer is in the inner circle or outside the ring.
     */
    private int selected = -1;
    /**
     * Guards against a second submission when several triggers arrive, such as a click followed by
     * a key release.
     */
    private boolean applied;
    private int radius;
    private int panel;
    private int hover;
    private int accent;

    /**
     * One horizontal span of pixels on row y, from x to end exclusive, relative to the wheel
     * centre, all in one slot.
     */
    private record SectorRun(int x, int y, int end, int slot) {
    }

    private final List<SectorRun> sectorRuns = new ArrayList<>();

    public PresetWheelScreen() {
        super(Component.translatable("better_character.presets.wheel"));
        for (int i = 0; i < data.length; i++) {
            keys[i] = "preset-wheel-" + UUID.randomUUID();
            if (presets.get(i).hasAppearance()) {
                data[i] = ShareCodeCodec.decode(presets.get(i).code());
                // Sanitized before it is ever shown as a preview.
                ClientCosmeticAccess.sanitize(data[i]);
            }
        }
    }

    @Override
    protected void init() {
        // Colours come from the player's resolved appearance, else the pending saved one, else the
        // "planicie" palette.
        CustomizationData current = minecraft.player == null
            ? null
            : ClientCustomizationEvents.resolveAppearance(minecraft.player);
        if (current == null) {
            current = PendingCustomizationStorage.load();
        }
        int[] palette = CustomizationScreen.paletteFor(current == null ? "planicie" : current.getBackgroundStyle());
        panel = palette[0];
        hover = palette[1];
        accent = palette[2];
        // Clamped to 50 to 112; a 480 by 300 window gives min(228, 120) = 120, then 112.
        radius = Math.max(50, Math.min(112, Math.min(width / 2 - 12, height / 2 - 30)));
        sectorRuns.clear();
        // Every pixel of the bounding square is classified with an inner radius of 30 percent,
        // 33.6 for radius 112.
        for (int y = -radius; y <= radius; y++) {
            int previous = -1;
            int start = -radius;
            for (int x = -radius; x <= radius + 1; x++) {
                // Column radius + 1 is forced to -1 so the last span in each row is always closed
                // and recorded.
                int sector = x > radius ? -1 : PresetWheelGeometry.slotAt(
                    x, y, radius * 0.30d, radius, data.length
                );
                if (sector != previous) {
                    if (previous >= 0) {
                        sectorRuns.add(new SectorRun(start, y, x, previous));
                    }
                    start = x;
                    previous = sector;
                }
            }
        }
    }

    @Override
    public void tick() {
        // The wheel closes itself once there is no player or the window loses focus.
        if (minecraft.player == null || !minecraft.isWindowActive()) {
            onClose();
        }
    }

    private Component label(int i) {
        return presets.get(i).name().isBlank()
            ? Component.translatable("better_character.presets.slot", i + 1)
            : Component.literal(presets.get(i).name());
    }

    private void selectAt(double x, double y) {
        selected = PresetWheelGeometry.slotAt(
            x - width / 2.0, y - height / 2.0, radius * 0.30d, radius, data.length
        );
    }

    /**
     * Spans only hold slots 0 to 5, so the branch for a negative slot is a guard only.
     */
    private int color(int slot) {
        if (slot < 0) {
            return 0;
        }
        int rgb = (slot == selected ? hover : panel) & 0x00FFFFFF;
        // Alpha depends on state: 0x99 for an empty slot, 0xEE when selected, 0xDD otherwise; the
        // RGB is the hover colour when selected, else the panel colour.
        return rgb | (data[slot] == null ? 0x99000000 : slot == selected ? 0xEE000000 : 0xDD000000);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // The selection follows the pointer on every frame.
        selectAt(mx, my);
        g.fill(0, 0, width, height, 0x70080D16);
        int cx = width / 2;
        int cy = height / 2;
        for (SectorRun run : sectorRuns) {
            // Each span is a fill one pixel tall.
            g.fill(cx + run.x(), cy + run.y(), cx + run.end(), cy + run.y() + 1, color(run.slot()));
        }
        for (int i = 0; i < data.length; i++) {
            // Starts straight up and advances clockwise on screen, matching slotAt's sector
            // numbering, so icon i sits over sector i.
            double angle = -Math.PI / 2.0 + i * Math.PI * 2.0 / data.length;
            int x = cx + (int) (Math.cos(angle) * radius * 0.68);
            int y = cy + (int) (Math.sin(angle) * radius * 0.68);
            // Icons sit at 68 percent of the radius; radius 112 gives 38-pixel heads, never below
            // 18.
            int size = Math.max(18, (int) (radius * 0.34));
            if (data[i] != null) {
                PreviewRenderer.renderHead(g, x - size / 2, y - size / 2, size, size, keys[i], data[i]);
            } else {
                g.drawCenteredString(font, "—", x, y - 4, 0xFF7B8798);
            }
            g.drawCenteredString(font, "" + (i + 1), x, y - size / 2 - 10,
                i == selected ? accent : 0xFFABB6C9);
        }
        if (selected >= 0) {
            Component text = data[selected] == null
                ? Component.translatable("better_character.presets.empty")
                : label(selected);
            // The name is cut to the wheel's diameter.
            g.drawCenteredString(font, font.plainSubstrByWidth(text.getString(), radius * 2),
                cx, cy + radius + 8, accent);
        }
    }

    /**
     * Sets applied before any checks, so a trigger that selects nothing still closes the screen
     * only once.
     */
    private void applySelected() {
        if (applied) {
            return;
        }
        applied = true;
        // Nothing is sent without a selected non-empty slot, a player and a server connection.
        if (selected >= 0 && data[selected] != null && minecraft.player != null && minecraft.getConnection() != null) {
            // A fresh copy is sanitized again, so the stored decoded data is not the object
            // submitted.
            CustomizationData chosen = data[selected].copy();
            ClientCosmeticAccess.sanitize(chosen);
            ClientCustomizationEvents.submitAppearance(chosen);
            minecraft.player.displayClientMessage(Component.translatable(
                "better_character.presets.applied", label(selected)
            ), true);
        }
        onClose();
    }

    @Override
    public boolean keyReleased(int key, int scan, int modifiers) {
        // Releasing the key that opened the wheel applies whatever is under the pointer.
        if (KeyMappings.OPEN_PRESET_WHEEL.matches(key, scan)) {
            applySelected();
            return true;
        }
        return super.keyReleased(key, scan, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // GLFW digit key codes are consecutive, so keys 1 to 6 map straight to slots 0 to 5 and
        // apply at once.
        if (key >= GLFW.GLFW_KEY_1 && key < GLFW.GLFW_KEY_1 + data.length) {
            selected = key - GLFW.GLFW_KEY_1;
            applySelected();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            applySelected();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // A left click in the inner circle selects nothing, so it closes without applying.
        if (button == 0) {
            selectAt(x, y);
            applySelected();
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Covers the wheel being bound to a mouse button instead of a key.
        if (KeyMappings.OPEN_PRESET_WHEEL.matchesMouse(button)) {
            selectAt(x, y);
            applySelected();
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Frees the cache entries the head previews created under this screen's keys.
        for (Object key : keys) {
            TextureCompositor.invalidate(key);
            HairExtensionRenderer.invalidate(key);
        }
        super.removed();
    }
}
