/*
 * Shows the six stored presets as cards in a three-column grid over the dimmed parent screen, with
 * a name box and save, load and copy-code buttons for the selected card. The constructor snapshots
 * the draft and calls reload, which decodes each stored share code into appearances; the cards,
 * the enabled state of load and copy, and the overwrite check all read that array. Selecting a
 * card or saving calls rebuildWidgets, which runs init again to rebuild every widget for the
 * current selection. Each card has its own random cache key for its preview, and removed
 * invalidates those keys.
 */
package org.quaroro.kiura.better_character.client.gui;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.quaroro.kiura.better_character.client.CharacterPresetStorage;
import org.quaroro.kiura.better_character.client.render.HairExtensionRenderer;
import org.quaroro.kiura.better_character.client.render.PreviewRenderer;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/** The six stored looks. The current draft can be saved into a slot, a stored look loaded, or its share code copied. */
public final class PresetGalleryScreen extends Screen {
    private final Screen parent;
    private final PresetBackdrop backdrop = new PresetBackdrop();
    /**
     * A snapshot from draft.copy() taken once in the constructor; save always writes this
     * snapshot.
     */
    private final CustomizationData draft;
    private final Consumer<CustomizationData> onLoad;
    /**
     * Indexed 0 to 5 everywhere, so storage must return at least six entries or get(i) throws.
     */
    private List<CharacterPresetStorage.Preset> presets;
    /**
     * Null for a slot with no appearance; non-null enables the preview, load and copy, and makes
     * save ask for confirmation.
     */
    private final CustomizationData[] appearances = new CustomizationData[6];
    /**
     * One random key per slot, so this screen's preview cache entries are separate from those of
     * other screens.
     */
    private final Object[] keys = new Object[6];
    private int selected;
    private int left;
    private int top;
    private int cardWidth;
    private int cardHeight;
    private int gap;
    private int columns;
    private EditBox name;
    /**
     * Armed by the first save press on an occupied slot; cleared by select, by a failed save and
     * by a successful save.
     */
    private boolean confirmOverwrite;
    private Component status = Component.empty();

    public PresetGalleryScreen(
            Screen parent, CustomizationData draft, Consumer<CustomizationData> onLoad
    ) {
        super(Component.translatable("better_character.presets.title"));
        this.parent = parent;
        this.draft = draft.copy();
        this.onLoad = onLoad;
        for (int i = 0; i < keys.length; i++) {
            keys[i] = "preset-gallery-" + UUID.randomUUID();
        }
        // Runs before init, because init and label read presets and appearances.
        reload();
    }

    /** The screen beneath, returned to on close. */
    public Screen parent() {
        return parent;
    }

    /**
     * Re-reads storage and re-decodes every slot, so a slot emptied in storage becomes null here
     * too.
     */
    private void reload() {
        presets = CharacterPresetStorage.load();
        for (int i = 0; i < appearances.length; i++) {
            appearances[i] = presets.get(i).hasAppearance()
                ? ShareCodeCodec.decode(presets.get(i).code())
                : null;
        }
    }

    @Override
    protected void init() {
        // The parent is drawn underneath in render, so it is resized to match this screen first.
        if (parent.width != width || parent.height != height) {
            parent.resize(minecraft, width, height);
        }
        gap = 6;
        columns = 3;
        // Ceiling division: six cards in three columns gives two rows.
        int rows = (6 + columns - 1) / columns;
        int totalWidth = Math.min(width - 28, 660);
        cardWidth = (totalWidth - gap * (columns - 1)) / columns;
        // Example for a 480 by 300 window: totalWidth = min(452, 660) = 452, cardWidth = (452 -
        // 12) / 3 = 146, cardHeight = (300 - 74 - 42 - 6) / 2 = 89, which lies inside the 32 to
        // 175 clamp, and left = (480 - 450) / 2 = 15.
        cardHeight = Math.max(32, Math.min(175, (height - 74 - 42 - gap * (rows - 1)) / rows));
        left = (width - ((columns * cardWidth) + (gap * (columns - 1)))) / 2;
        top = 30;
        for (int i = 0; i < 6; i++) {
            // Copied into a local so the click lambda and card renderer capture this card's index,
            // not the loop variable.
            int slot = i;
            int x = left + (i % columns) * (cardWidth + gap);
            // Row-major order: i = 4 lands in column 1 of row 1.
            int y = top + (i / columns) * (cardHeight + gap);
            addRenderableWidget(new CustomizationScreen.ThemedButton(
                x, y, cardWidth, cardHeight, label(i), b -> select(slot)
            ) {
                // Replaces the button's own drawing with renderCard, which draws the card's label
                // itself.
                @Override
                public void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                    renderCard(g, slot, getX(), getY(), isHoveredOrFocused());
                }
            });
        }
        int controlsY = top + rows * (cardHeight + gap);
        int controlsWidth = Math.min(width - 28, 400);
        int controlsX = (width - controlsWidth) / 2;
        name = new EditBox(font, controlsX, controlsY, controlsWidth, 18,
            Component.translatable("better_character.presets.name"));
        name.setMaxLength(32);
        // Reset to the selected slot's stored name on every init, so text typed but not saved is
        // lost on select, save or resize.
        name.setValue(presets.get(selected).name());
        name.setHint(Component.translatable("better_character.presets.slot", selected + 1));
        addRenderableWidget(name);
        // Three buttons share the width with two 6-pixel gaps; a 400-pixel row gives 129 pixels
        // each.
        int bw = (controlsWidth - 12) / 3;
        addRenderableWidget(new CustomizationScreen.ThemedButton(
            controlsX, controlsY + 24, bw, 20,
            Component.translatable("better_character.presets.save"), b -> save()
        ));
        Button load = addRenderableWidget(new CustomizationScreen.ThemedButton(
            controlsX + bw + 6, controlsY + 24, bw, 20,
            Component.translatable("better_character.presets.load"), b -> {
                // Checked again here as well as through the active flag.
                if (appearances[selected] != null) {
                    // Hands out a copy of the decoded appearance, then returns to the parent.
                    onLoad.accept(appearances[selected].copy());
                    onClose();
                }
            }
        ));
        load.active = appearances[selected] != null;
        Button copy = addRenderableWidget(new CustomizationScreen.ThemedButton(
            controlsX + 2 * (bw + 6), controlsY + 24, bw, 20,
            Component.translatable("better_character.presets.code"), b -> {
                // Copies the stored code text itself, not a re-encoding of the decoded appearance.
                minecraft.keyboardHandler.setClipboard(presets.get(selected).code());
                status = Component.translatable("better_character.presets.copied");
            }
        ));
        copy.active = appearances[selected] != null;
        addRenderableWidget(new CustomizationScreen.ThemedButton(width / 2 - 45, height - 24, 90, 20,
            Component.translatable("gui.back"), b -> onClose()
        ));
    }

    /**
     * A blank stored name falls back to the numbered slot text.
     */
    private Component label(int i) {
        String savedName = presets.get(i).name();
        return savedName.isBlank()
            ? Component.translatable("better_character.presets.slot", i + 1)
            : Component.literal(savedName);
    }

    private void select(int slot) {
        selected = slot;
        // Disarmed so a confirmation given for one slot does not carry over to another.
        confirmOverwrite = false;
        status = Component.empty();
        rebuildWidgets();
    }

    /**
     * On an occupied slot the first press only shows the overwrite warning and the second press
     * saves; an empty slot saves on the first press.
     */
    private void save() {
        if (appearances[selected] != null && !confirmOverwrite) {
            confirmOverwrite = true;
            status = Component.translatable("better_character.presets.overwrite");
            return;
        }
        try {
            CharacterPresetStorage.save(selected, name.getValue(), draft);
        } catch (IllegalStateException exception) {
            status = Component.translatable("better_character.presets.save_failed");
            confirmOverwrite = false;
            return;
        }
        // Reloaded so the card shows the new code, then rebuilt so load, copy and the name box
        // match the saved slot.
        reload();
        confirmOverwrite = false;
        status = Component.translatable("better_character.presets.saved");
        rebuildWidgets();
    }

    private void renderCard(GuiGraphics g, int slot, int x, int y, boolean hovered) {
        boolean chosen = selected == slot;
        g.fill(x, y, x + cardWidth, y + cardHeight, hovered
            ? CustomizationScreen.currentPanelHoverColor()
            : CustomizationScreen.currentPanelColor());
        g.renderOutline(x, y, cardWidth, cardHeight,
            chosen ? CustomizationScreen.currentAccentColor() : 0xFF3A3A3A);
        // Gives "01" to "06".
        g.drawString(font, "0" + (slot + 1), x + 7, y + 6,
            chosen ? CustomizationScreen.currentAccentColor() : 0xFFFFFFFF);
        // The preview is skipped when fewer than 9 pixels remain, that is when cardHeight is below
        // 35.
        int previewHeight = cardHeight - 26;
        if (appearances[slot] != null && previewHeight > 8) {
            boolean ready = true;
            // Only appearances with the mod's look enabled need a composited texture; the
            // compositor is asked to build it, and an ellipsis shows until it reports ready.
            if (appearances[slot].isBetterCharacterEnabled()) {
                TextureCompositor.getOrSchedule(keys[slot], appearances[slot], null);
                ready = TextureCompositor.isReady(keys[slot], appearances[slot]);
            }
            if (ready) {
                // Clips the model to the card, leaving the top number row and the bottom label
                // strip clear.
                g.enableScissor(x + 2, y + 12, x + cardWidth - 2, y + cardHeight - 13);
                // With a 146 by 89 card, previewHeight is 63, so scale = min(122 / 1.5, 63 / 2.1)
                // = 30, divided by the height scale so taller characters are drawn smaller to fit.
                float scale = Math.min((cardWidth - 24) / 1.5f, previewHeight / 2.1f)
                    / appearances[slot].getHeightScale();
                PreviewRenderer.render(
                    g, x + cardWidth / 2f, y + cardHeight - 15, scale,
                    12, keys[slot], appearances[slot]
                );
                g.disableScissor();
            } else {
                g.drawCenteredString(font, "…", x + cardWidth / 2, y + cardHeight / 2, 0xFFABB6C9);
            }
        } else {
            g.drawCenteredString(font, Component.translatable("better_character.presets.empty"),
                x + cardWidth / 2, y + cardHeight / 2, 0xFF8994A8);
        }
        // Long names are cut to the card width less 12 pixels.
        String text = font.plainSubstrByWidth(label(slot).getString(), cardWidth - 12);
        g.drawCenteredString(font, text, x + cardWidth / 2, y + cardHeight - 12, 0xFFE3EAF3);
    }

    /** The parent is drawn underneath with the pointer moved off-screen, then the backdrop and a dim overlay. */
    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        parent.render(g, -1000, -1000, partial);
        backdrop.render(g, partial);
        g.fill(0, 0, width, height, 0x66000000);
        // Widgets are drawn here, after the overlay, so they sit above it.
        for (Renderable renderable : renderables) {
            renderable.render(g, mx, my, partial);
        }
        // Drawn 34 pixels from the bottom, just above the back button.
        g.drawCenteredString(font, status, width / 2, height - 34,
            CustomizationScreen.currentAccentColor());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        backdrop.close();
        parent.removed();
        // Frees the cache entries that this screen's card previews created under their keys.
        for (Object key : keys) {
            TextureCompositor.invalidate(key);
            HairExtensionRenderer.invalidate(key);
        }
        super.removed();
    }
}
