package org.quaroro.kiura.better_character.client.gui;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.quaroro.kiura.better_character.client.CharacterPresetStorage;
import org.quaroro.kiura.better_character.client.ClientCosmeticAccess;
import org.quaroro.kiura.better_character.customization.ClothingTintCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.unlock.ColorChannel;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;
import org.slf4j.Logger;

/**
 * Character customization screen. Edits go to `live`; widgets for the current tab are rebuilt
 * after each change, so a button's selected state is captured when it is built.
 */
public class CustomizationScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();

    private record AccessoryOption(String id, AccessoryRegion region) {}
    /**
     * Each accessory is tagged FACE if its id is in FACE_ACCESSORY_IDS, otherwise BODY. This is
     * computed once when the class loads.
     */
    private static final List<AccessoryOption> ACCESSORY_OPTIONS = CustomizationCatalog.ACCESSORIES.stream()
            .map(id -> new AccessoryOption(id, CustomizationScreen.FACE_ACCESSORY_IDS.contains(id) ? AccessoryRegion.FACE : AccessoryRegion.BODY))
            .toList();

    private record MarkOption(String id, AccessoryRegion region) {}
    /**
     * Marks use the opposite default from accessories: BODY only when the id is in BODY_MARK_IDS,
     * otherwise FACE.
     */
    private static final List<MarkOption> MARK_OPTIONS = CustomizationCatalog.MARKS.stream()
            .map(id -> new MarkOption(id, CustomizationScreen.BODY_MARK_IDS.contains(id) ? AccessoryRegion.BODY : AccessoryRegion.FACE))
            .toList();

    private record ColorPreset(String key, int color) {}

    private enum Tab {
        CORPO("corpo"),
        CABELO("hair"),
        PELOS_FACIAIS("facial_hair"),
        OLHOS("eyes"),
        ROSTO("faces"),
        ROUPAS("clothes"),
        ACESSORIOS("accessories"),
        MARCAS("marks"),
        ALEATORIO("character");

        final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }

        Component label() {
            return Component.translatable("better_character.category." + labelKey);
        }
    }

    private final CustomizationData original = new CustomizationData();
    private CustomizationData live;
    private Tab currentTab = Tab.CORPO;
    private int bodyPickerHeight = 60;
    private String accessoryTintTarget = "none";
    private int clothingPage;
    private final EnumMap<Tab, Integer> texturePages = new EnumMap<>(Tab.class);
    private EditBox clothingHexInput;
    private EditBox accessoryHexInput;
    private EditBox shareCodeInput;
    private boolean shareCodeError;
    private List<CharacterPresetStorage.Preset> characterPresets = List.of();
    private boolean resetConfirmationVisible;
    private ThemedButton resetDialogConfirmButton;
    private ThemedButton resetDialogCancelButton;
    private int resetDialogX1;
    private int resetDialogY1;
    private int resetDialogX2;
    private int resetDialogY2;

    private ColorPickerWidget clothingPicker;
    private ColorPickerWidget accessoryPicker;
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    private final ModalNavigation modalNavigation = new ModalNavigation();

    private void applyHexClothingColor(CosmeticCategory group) {
        if (clothingHexInput != null && canTintClothing(group)) {
            String text = clothingHexInput.getValue().trim();
            if (!text.matches("#?[0-9a-fA-F]{6}")) {
                clothingHexInput.setTextColor(0xFFFF8080);
            } else {
                // The regex allows an optional leading '#', so strip it before parsing. Six hex
                // digits always fit in an int without going negative.
                int rgb = Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16);
                // An untinted item stays untinted when the entered color equals its reference color
                if (clothingTint(group) >= 0 || rgb != clothingReferenceColor(group)) {
                    setClothingTint(group, rgb);
                }
                if (clothingPicker != null) {
                    clothingPicker.setColor(rgb);
                }
                // Rewrite the box in canonical form, so "ff00aa" shows as whatever clothingHex
                // produces for 0xFF00AA.
                clothingHexInput.setValue(clothingHex(rgb));
            }
        }
    }

    private int addMultiIdGrid(int y, String category, List<String> options, List<String> selectedIds, Function<String, Boolean> toggleFn) {
        // Sort options first, so the grid index decides the cell position (4 columns, row = index
        // / 4).
        options = orderedOptions(options, category);
        int cols = 4;
        int gap = 6;
        int size = CatalogLayout.cellSize(gridWidth);
        List<ThemedButton> choices = new ArrayList<>();
        for (int index = 0; index < options.size(); index++) {
            String id = options.get(index);
            // selected is captured now; the toggle triggers rebuildTabContent, which rebuilds the
            // button with the new state.
            boolean selected = selectedIds.contains(id);
            choices.add(new ThemedButton(gridX + (index % cols) * (size + gap), y + (index / cols) * (size + gap), size, size,
                    Component.translatable("better_character." + category + "." + id),
                    b -> {
                        toggleFn.apply(id);
                        rebuildTabContent();
                    }, () -> selected).withThumbnail(category, id, live));
        }
        // The catalog fills the rest of the grid above a 28px bottom reserve, and is never shorter
        // than 24px.
        int height = Math.max(24, gridY + gridHeight - y - 28);
        addScrollableCatalog(y, height, choices);
        return y + height;
    }

    private void addAccessoryGrid(int y) {
        int cols = 4;
        int gap = 6;
        // Cells are square, between 24 and 54px wide, so four columns plus three 6px gaps fit in
        // gridWidth when there is room.
        int cellWidth = Math.max(24, Math.min(54, (gridWidth - gap * (cols - 1)) / cols));
        int cellHeight = cellWidth;
        String tintTarget = accessoryTintId();
        boolean paletteAllowed = ClientCosmeticAccess.colorPickerAllowed(ColorChannel.ACCESSORIES);
        // The tint editor appears only if the palette channel is allowed, there is a tint target,
        // access permits that accessory, and the catalog says it can be tinted.
        boolean tintable = paletteAllowed && !"none".equals(tintTarget) && ClientCosmeticAccess.allows(CosmeticCategory.ACCESSORIES, tintTarget) && ClothingTintCatalog.supportsAccessories(tintTarget);
        AccessoryPanelLayout accessoryLayout = new AccessoryPanelLayout(gridHeight);
        int pickerHeight = accessoryLayout.pickerHeight;
        // Without the tint editor, the catalog takes the whole grid height.
        int viewportHeight = tintable ? accessoryLayout.catalogHeight : gridHeight;
        // Only accessories that live can use are listed, sorted by localized label and then by id,
        // so equal labels still sort the same way every time.
        List<AccessoryOption> available = ACCESSORY_OPTIONS.stream()
                .filter(opt1 -> live.canUseAccessory(opt1.id()))
                .sorted(Comparator.comparing((AccessoryOption opt1) -> localizedSortKey("accessories", opt1.id())).thenComparing(AccessoryOption::id))
                .toList();
        int first = 0;
        int last = available.size();
        List<ThemedButton> choices = new ArrayList<>();
        int row = 0;
        int col = 0;
        for (int index = first; index < last; index++) {
            AccessoryOption opt = available.get(index);
            int x = gridX + col * (cellWidth + gap);
            int cy = y + row * (cellHeight + gap);
            boolean selected = live.getAccessoryIds().contains(opt.id());
            choices.add(new ThemedButton(x, cy, cellWidth, cellHeight,
                    Component.translatable("better_character.accessories." + opt.id()),
                    b -> {
                        live.toggleAccessory(opt.id());
                        // Toggling on makes that accessory the tint target; toggling off leaves
                        // the target for accessoryTintId to repair.
                        if (live.getAccessoryIds().contains(opt.id())) {
                            accessoryTintTarget = opt.id();
                        }
                        // Choosing any accessory turns cosmetic equipment on, so the change is
                        // visible right away.
                        live.setCosmeticEquipmentEnabled(true);
                        rebuildTabContent();
                    }, () -> selected)
                    .withThumbnail("accessories", opt.id(), live)
                    .withCosmeticAccess(CosmeticCategory.ACCESSORIES, opt.id()));
            if (++col >= cols) {
                col = 0;
                row++;
            }
        }
        addScrollableCatalog(y, viewportHeight, choices);
        if (tintable) {
            addAccessoryTintEditor(y + viewportHeight + 6, pickerHeight);
        }
    }

    /**
     * Returns the current tint target. If it is no longer equipped or cannot be tinted, it falls
     * back to the first tintable equipped accessory, or "none". This method writes
     * accessoryTintTarget as a side effect.
     */
    private String accessoryTintId() {
        if (!live.getAccessoryIds().contains(accessoryTintTarget) || !ClothingTintCatalog.supportsAccessories(accessoryTintTarget)) {
            accessoryTintTarget = live.getAccessoryIds().stream().filter(ClothingTintCatalog::supportsAccessories).findFirst().orElse("none");
        }
        return accessoryTintTarget;
    }

    /**
     * Tinting is allowed only while the accessories tab is open, so stale callbacks from other
     * tabs do nothing.
     */
    private boolean canTintAccessory() {
        String id = accessoryTintId();
        return currentTab == Tab.ACESSORIOS
                && ClientCosmeticAccess.colorPickerAllowed(ColorChannel.ACCESSORIES)
                && ClientCosmeticAccess.allows(CosmeticCategory.ACCESSORIES, id)
                && ClothingTintCatalog.supportsAccessories(id);
    }

    private int accessoryReferenceColor() {
        return ClothingTintCatalog.referenceColor("accessories", accessoryTintId());
    }

    private void setAccessoryColor(int color) {
        if (canTintAccessory()) {
            live.setAccessoryTint(accessoryTintId(), color);
        }
    }

    /**
     * Lays out a row of 22px selector buttons (26px pitch) for each tintable equipped accessory,
     * then an "original" button filling the rest of the width, then the picker and hex row.
     */
    private void addAccessoryTintEditor(int y, int pickerHeight) {
        int x = gridX;
        for (String id : live.getAccessoryIds()) {
            if (!ClothingTintCatalog.supportsAccessories(id)) {
                continue;
            }
            addTabWidget(new ThemedButton(x, y, 22, 22, Component.translatable(CosmeticCategory.ACCESSORIES.translationKey(id)),
                    b -> {
                        accessoryTintTarget = id;
                        rebuildTabContent();
                    }, () -> accessoryTintId().equals(id))
                    .withThumbnail("accessories", id, live));
            x += 26;
        }
        addTabWidget(new ThemedButton(x, y, gridX + gridWidth - x, 22, Component.translatable("better_character.clothes.color.original"),
                b -> {
                    // A tint of -1 means "no tint"; the picker and hex box then show the reference
                    // color instead.
                    setAccessoryColor(-1);
                    int original = accessoryReferenceColor();
                    if (accessoryPicker != null) {
                        accessoryPicker.setColor(original);
                    }
                    if (accessoryHexInput != null) {
                        accessoryHexInput.setValue(clothingHex(original));
                    }
                }, () -> live.getAccessoryTint(accessoryTintId()) < 0));
        int custom = live.getAccessoryTint(accessoryTintId());
        // A negative tint means untinted, so the editor starts from the catalog reference color.
        int color = custom < 0 ? accessoryReferenceColor() : custom;
        int pickerY = y + 28;
        accessoryPicker = addColorPicker(pickerY, pickerHeight, color, rgb -> {
            setAccessoryColor(rgb);
            if (accessoryHexInput != null) {
                accessoryHexInput.setValue(clothingHex(rgb));
            }
        });
        accessoryHexInput = addHexRow(pickerY + pickerHeight + 6, clothingHex(color), this::applyHexAccessoryColor);
        accessoryHexInput.setHint(Component.literal("#RRGGBB"));
    }

    private void applyHexAccessoryColor() {
        if (accessoryHexInput != null && canTintAccessory()) {
            String text = accessoryHexInput.getValue().trim();
            if (!text.matches("#?[0-9a-fA-F]{6}")) {
                accessoryHexInput.setTextColor(0xFFFF8080);
            } else {
                int rgb = Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16);
                // Entering the reference color on an untinted accessory keeps it untinted, instead
                // of storing an explicit tint equal to the default.
                if (live.getAccessoryTint(accessoryTintId()) >= 0 || rgb != accessoryReferenceColor()) {
                    setAccessoryColor(rgb);
                }
                if (accessoryPicker != null) {
                    accessoryPicker.setColor(rgb);
                }
                // Restore the normal text color after an earlier invalid entry turned it red.
                accessoryHexInput.setTextColor(0xFFE0E0E0);
                accessoryHexInput.setValue(clothingHex(rgb));
            }
        }
    }

    private void addMarkGrid(int y) {
        int cols = 4;
        int gap = 6;
        int cellWidth = Math.max(24, Math.min(54, (gridWidth - gap * (cols - 1)) / cols));
        int cellHeight = cellWidth;
        List<MarkOption> sortedMarks = MARK_OPTIONS.stream()
                .sorted(Comparator.comparing((MarkOption opt1) -> localizedSortKey("marks", opt1.id())).thenComparing(MarkOption::id))
                .toList();
        int first = 0;
        int last = sortedMarks.size();
        List<ThemedButton> choices = new ArrayList<>();
        int row = 0;
        int col = 0;
        for (int index = first; index < last; index++) {
            MarkOption opt = sortedMarks.get(index);
            int x = gridX + col * (cellWidth + gap);
            int cy = y + row * (cellHeight + gap);
            boolean selected = live.getMarkIds().contains(opt.id());
            choices.add(new ThemedButton(x, cy, cellWidth, cellHeight,
                    Component.translatable("better_character.marks." + opt.id()),
                    b -> {
                        live.toggleMark(opt.id());
                        rebuildTabContent();
                    }, () -> selected)
                    .withThumbnail("marks", opt.id(), live)
                    .withCosmeticAccess(CosmeticCategory.MARKS, opt.id()));
            if (++col >= cols) {
                col = 0;
                row++;
            }
        }
        addScrollableCatalog(y, choices);
    }

    /**
     * Picks the largest cell size, at most 54px and at least 16px, that fits 4 columns and the
     * given rows after reserving space for tabs and color controls.
     */
    private int catalogCellSize(int rows, boolean colorControls, boolean clothingTabs) {
        int gap = 6;
        int reserve = 24 + (clothingTabs ? 26 : 0);
        if (colorControls) {
            int swatch = Math.max(20, Math.round(gridWidth * 0.1f));
            int columns = Math.max(1, (gridWidth + gap) / (swatch + gap));
            // The color reserve covers swatch rows for 6 presets, plus 16 + 24 + 24 px of extra
            // rows. For example, gridWidth 200 gives swatch 20, columns 7, one row, so the reserve
            // grows by 26 + 64 = 90.
            reserve += (6 + columns - 1) / columns * (swatch + gap) + 16 + 24 + 24;
        }
        int widthLimit = Math.min(54, (gridWidth - gap * 3) / 4);
        int heightLimit = (gridHeight - reserve - rows * gap) / rows;
        return Math.max(16, Math.min(widthLimit, heightLimit));
    }

    private static List<String> orderedOptions(List<String> options, String category) {
        return options.stream()
                .sorted(Comparator.comparing((String id) -> "none".equals(id) ? "" : localizedSortKey(category, id))
                        .thenComparing(id -> id))
                .toList();
    }

    private static List<String> localizedOptions(List<String> options, String category) {
        return options.stream()
                .filter(id -> !"none".equals(id))
                .sorted(Comparator.comparing((String id) -> "clothes_outer".equals(category) ? CatalogOrder.extraType(id) : "")
                        .thenComparing(id -> localizedSortKey(category, id))
                        .thenComparing(id -> id))
                .toList();
    }

    private static String localizedSortKey(String category, String id) {
        String label = Component.translatable("better_character." + category + "." + id).getString();
        return CatalogOrder.key(label);
    }

    private int addColorPresetGrid(int y, List<ColorPreset> presets, IntSupplier current, IntConsumer setter) {
        // Swatches are 10% of the grid width with a 20px minimum. The columns count includes the
        // trailing gap, so the last swatch lands flush with the right edge.
        int size = Math.max(20, Math.round(gridWidth * 0.1f));
        int gap = 6;
        int cols = Math.max(1, (gridWidth + gap) / (size + gap));
        int row = 0;
        int col = 0;
        for (ColorPreset preset : presets) {
            int x = gridX + col * (size + gap);
            int cy = y + row * (size + gap);
            addTabWidget(new ColorSwatchButton(x, cy, size, preset.color(), () -> preset.color() == current.getAsInt(),
                    b -> {
                        setter.accept(preset.color());
                        rebuildTabContent();
                    }));
            if (++col >= cols) {
                col = 0;
                row++;
            }
        }
        // Returns the y below the last swatch row. Seven presets in 3 columns take 3 rows.
        int totalRows = (int) Math.ceil((double) presets.size() / cols);
        return y + totalRows * (size + gap);
    }

    private ColorPickerWidget addColorPicker(int y, int height, int initialColor, IntConsumer onChange) {
        // The picker scales its detail relative to a 480px-tall screen.
        float resolutionFactor = this.height / 480f;
        ColorPickerWidget picker = new ColorPickerWidget(gridX, y, gridWidth, height, initialColor, onChange, resolutionFactor);
        addTabWidget(picker);
        return picker;
    }

    /**
     * The body tab uses its fixed picker height. Other tabs prefer 55% of the width, at least
     * 56px, clamped to the space left above the 24px hex row and never below 24px.
     */
    private int responsiveColorPickerHeight(int pickerY) {
        if (currentTab == Tab.CORPO) {
            return bodyPickerHeight;
        }
        int preferred = Math.max(56, Math.round(gridWidth * 0.55f));
        int hexRowAndGap = 24;
        int available = gridY + gridHeight - pickerY - hexRowAndGap;
        return Math.max(24, Math.min(preferred, available));
    }

    private EditBox addHexRow(int y, String initialValue, Runnable onApply) {
        int hexWidth = Math.max(70, Math.round(gridWidth * 0.55f));
        int applyWidth = Math.max(50, gridWidth - hexWidth - 6);
        EditBox box = new EditBox(font, gridX, y, hexWidth, 18, Component.literal("hex"));
        // Seven characters fit "#RRGGBB".
        box.setMaxLength(7);
        box.setValue(initialValue);
        addTabWidget(box);
        addTabWidget(new ThemedButton(gridX + hexWidth + 6, y, applyWidth, 18, Component.translatable("better_character.action.apply"), b -> onApply.run()));
        return box;
    }

    private void buildRandomTools(int y) {
        // Rebuilding the tab clears any import error shown before.
        shareCodeError = false;
        addTabWidget(new ThemedButton(gridX, y, gridWidth, 20, Component.translatable("better_character.randomize"), b -> {
            resetConfirmationVisible = false;
            randomizeAppearance();
            rebuildTabContent();
        }));
        int resetY = y + 26;
        addTabWidget(new ThemedButton(gridX, resetY, gridWidth, 20, Component.translatable("better_character.reset"), b -> openResetConfirmDialog()));
        int fieldY = resetY + 30;
        shareCodeInput = new EditBox(font, gridX, fieldY, gridWidth, 18, Component.literal("BC3"));
        shareCodeInput.setMaxLength(8192);
        shareCodeInput.setTextColor(0xFFFFFFFF);
        shareCodeInput.setHint(Component.literal("BC3-..."));
        // Any edit after a failed import restores the normal text color and hint.
        shareCodeInput.setResponder(value -> {
            if (shareCodeError) {
                shareCodeError = false;
                shareCodeInput.setTextColor(0xFFFFFFFF);
                shareCodeInput.setHint(Component.literal("BC3-..."));
            }
        });
        addTabWidget(shareCodeInput);
        // The two code buttons split the width evenly around a 6px gap.
        int half = (gridWidth - 6) / 2;
        addTabWidget(new ThemedButton(gridX, fieldY + 24, half, 18, Component.translatable("better_character.code.generate"), b -> shareCodeInput.setValue(createShareCode(live))));
        addTabWidget(new ThemedButton(gridX + half + 6, fieldY + 24, half, 18, Component.translatable("better_character.code.import"), b -> importShareCode(shareCodeInput.getValue())));
        buildPresetSlots(fieldY + 48);
    }

    private void buildPresetSlots(int y) {
        addTabWidget(new ThemedButton(gridX, y, gridWidth, 26,
                Component.translatable("better_character.presets.manage"),
                button -> Minecraft.getInstance().setScreen(new PresetGalleryScreen(this, live, this::applyDecodedAppearance))));
    }

    private void savePreset(int slot, String name) {
        characterPresets = CharacterPresetStorage.save(slot, name, live);
        rebuildTabContent();
    }

    private void loadPreset(int slot) {
        // Out-of-range slots and presets without an appearance are ignored.
        if (slot >= 0 && slot < characterPresets.size()) {
            CharacterPresetStorage.Preset preset = characterPresets.get(slot);
            if (preset.hasAppearance()) {
                try {
                    applyDecodedAppearance(ShareCodeCodec.decode(preset.code()));
                } catch (IllegalArgumentException exception) {
                    // If a stored code fails to decode, reload presets from storage and log a
                    // warning; the live appearance is left unchanged.
                    characterPresets = CharacterPresetStorage.load();
                    LOGGER.warn("Preset {} cont\u00e9m um c\u00f3digo inv\u00e1lido", slot + 1, exception);
                }
            }
        }
    }

    private void copyPresetCode(int slot) {
        if (slot >= 0 && slot < characterPresets.size()) {
            String code = characterPresets.get(slot).code();
            // Null or blank codes are neither copied to the clipboard nor put in the input box.
            if (code != null && !code.isBlank()) {
                Minecraft.getInstance().keyboardHandler.setClipboard(code);
                if (shareCodeInput != null) {
                    shareCodeInput.setValue(code);
                }
            }
        }
    }

    /**
     * Resetting restores defaults for everything except the background style, and returns clothing
     * and texture paging to the first page.
     */
    private void resetAppearance() {
        String preservedBackground = live.getBackgroundStyle();
        live.copyFrom(new CustomizationData());
        live.setBackgroundStyle(preservedBackground);
        clothingPage = 0;
        texturePages.clear();
    }

    private void openResetConfirmDialog() {
        // End any drag in progress before the modal takes input.
        finishPointerInteraction();
        resetConfirmationVisible = true;
        int panelWidth = Math.min(width - 24, Math.max(250, Math.round(width * 0.34f)));
        int messageWidth = Math.max(80, panelWidth - 48);
        int messageLines = wrappedResetMessage(messageWidth).size();
        // Height is the fixed rows (title, padding, buttons) plus one line height + 1px per
        // wrapped message line. The panel is kept between 100px (or 20% of height) and the screen
        // height minus 24.
        int contentHeight = 67 + messageLines * (font.lineHeight + 1);
        int panelHeight = Math.min(height - 24, Math.max(contentHeight, Math.max(100, Math.round(height * 0.20f))));
        resetDialogX1 = (width - panelWidth) / 2;
        resetDialogY1 = (height - panelHeight) / 2;
        resetDialogX2 = resetDialogX1 + panelWidth;
        resetDialogY2 = resetDialogY1 + panelHeight;
        int buttonGap = 10;
        // Two buttons share the width left after 10px side margins and a 10px gap between them.
        int buttonWidth = (panelWidth - 30) / 2;
        int buttonY = resetDialogY2 - 30;
        resetDialogConfirmButton = new ThemedButton(resetDialogX1 + 10, buttonY, buttonWidth, 20,
                Component.translatable("better_character.reset.confirm"),
                b -> {
                    resetAppearance();
                    resetConfirmationVisible = false;
                    setFocused(null);
                    rebuildTabContent();
                }, () -> false, false, true);
        resetDialogCancelButton = new ThemedButton(resetDialogX1 + 10 + buttonWidth + buttonGap, buttonY, buttonWidth, 20,
                Component.translatable("better_character.reset.cancel"), b -> dismissModal());
        // Keyboard focus starts on index 1 of the modal buttons.
        modalNavigation.reset(1);
        focusModalButton();
    }

    private void renderResetConfirmOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Flush pending draws and disable depth testing so the overlay, raised to z 1000, covers
        // everything drawn earlier.
        graphics.flush();
        RenderSystem.disableDepthTest();
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 1000);
        graphics.fill(0, 0, width, height, 0xA8000000);
        graphics.fill(resetDialogX1, resetDialogY1, resetDialogX2, resetDialogY2, opaque(currentPanelColor()));
        drawBorder(graphics, resetDialogX1, resetDialogY1, resetDialogX2 - resetDialogX1, resetDialogY2 - resetDialogY1, 2, currentAccentColor());
        graphics.drawCenteredString(font, Component.translatable("better_character.reset.title"), (resetDialogX1 + resetDialogX2) / 2, resetDialogY1 + 12, 0xFFFFFFFF);
        // This must match the wrap width used when sizing the panel, so the line count agrees with
        // the panel height.
        int messageWidth = Math.max(80, resetDialogX2 - resetDialogX1 - 48);
        int messageY = resetDialogY1 + 30;
        for (FormattedCharSequence line : wrappedResetMessage(messageWidth)) {
            graphics.drawCenteredString(font, line, (resetDialogX1 + resetDialogX2) / 2, messageY, 0xFFDDDDDD);
            messageY += font.lineHeight + 1;
        }
        resetDialogConfirmButton.render(graphics, mouseX, mouseY, partialTick);
        resetDialogCancelButton.render(graphics, mouseX, mouseY, partialTick);
        // Flush before popping the pose so the raised z translation still applies to the buffered
        // overlay draws.
        graphics.flush();
        graphics.pose().popPose();
    }

    private List<FormattedCharSequence> wrappedResetMessage(int maxWidth) {
        return wrappedModalMessage("better_character.reset.message", maxWidth);
    }

}
