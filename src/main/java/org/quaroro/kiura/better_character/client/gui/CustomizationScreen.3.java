package org.quaroro.kiura.better_character.client.gui;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.quaroro.kiura.better_character.client.ClientCosmeticAccess;
import org.quaroro.kiura.better_character.customization.ClothingTintCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.customization.HairCatalog;
import org.quaroro.kiura.better_character.unlock.ColorChannel;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;

public class CustomizationScreen extends Screen {
    private static final List<String> HAIR_OPTIONS = CustomizationCatalog.HAIR;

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
    private BodyFormViewport bodyForm;
    private double bodyScrollTarget;
    private CosmeticCategory clothingCategory = CosmeticCategory.TOPS;
    private boolean clothingTintOpen;
    private String clothingExtraTarget = "none";
    private int hairGroup;
    private CatalogScrollPanel catalogScroll;
    private final Map<String, Double> catalogScrollOffsets = new HashMap<>();
    private final EnumMap<Tab, Integer> texturePages = new EnumMap<>(Tab.class);
    private EditBox clothingHexInput;
    private ColorPickerWidget bodyPicker;
    private ColorPickerWidget clothingPicker;
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    private final List<AbstractWidget> cpmSkinWidgets = new ArrayList<>();

    private final class BodyFormViewport {
        private final List<AbstractWidget> widgets;
        private final int[] originalY;
        private final CatalogLayout.Scroll scroll;
        private boolean draggingBar;
        private double grabOffset;

        BodyFormViewport(List<AbstractWidget> widgets) {
            this.widgets = List.copyOf(widgets);
            // Base Y positions are captured once so every later offset is applied to the layout
            // position, not to an already shifted one.
            originalY = widgets.stream().mapToInt(AbstractWidget::getY).toArray();
            int bottom = widgets.stream().mapToInt(w -> w.getY() + w.getHeight()).max()
                    .orElse(gridY);
            // The scroll range is content height minus viewport height; a negative or zero value
            // means everything fits. The restored target is read back because the Scroll may clamp
            // the saved offset into the new range.
            scroll = new CatalogLayout.Scroll(bottom - gridY - gridHeight, bodyScrollTarget);
            bodyScrollTarget = scroll.target;
            position();
        }

        boolean contains(double x, double y) {
            // The extra 8 pixels to the right include the scrollbar column in the hit area.
            return x >= gridX && x < gridX + gridWidth + 8 && y >= gridY && y < gridY + gridHeight;
        }

        void position() {
            int offset = (int) Math.round(scroll.current);
            for (int i = 0; i < widgets.size(); i++) {
                widgets.get(i).setY(originalY[i] - offset);
            }
        }

        void render(GuiGraphics graphics, int mouseX, int mouseY, float tick) {
            scroll.update(System.nanoTime());
            position();
            boolean inside = contains(mouseX, mouseY);
            graphics.enableScissor(gridX, gridY, gridX + gridWidth + 8, gridY + gridHeight);
            for (AbstractWidget widget : widgets) {
                // Widgets entirely above or below the viewport are skipped; partially visible ones
                // are drawn and clipped.
                if (widget.getY() + widget.getHeight() <= gridY
                        || widget.getY() >= gridY + gridHeight) {
                    continue;
                }
                // Outside the viewport the mouse is passed as -100 so widgets clipped by the
                // scissor never show hover state for a pointer that is not over them.
                widget.render(graphics, inside ? mouseX : -100, inside ? mouseY : -100, tick);
                // Widgets in cpmSkinWidgets are drawn with a translucent black overlay on top of
                // their normal rendering.
                if (cpmSkinWidgets.contains(widget)) {
                    graphics.fill(widget.getX(), widget.getY(), widget.getX() + widget.getWidth(),
                            widget.getY() + widget.getHeight(), 0x66000000);
                }
            }
            // Pending draws are flushed before the scissor is removed so buffered geometry is
            // still clipped to the grid.
            graphics.flush();
            graphics.disableScissor();
            if (scroll.maximum() > 0.0) {
                int x = gridX + gridWidth + 4;
                graphics.fill(x, gridY, x + 3, gridY + gridHeight, 0x553A3A3A);
                int top = gridY + scroll.thumbOffset(gridHeight);
                graphics.fill(x, top, x + 3, top + scroll.thumbSize(gridHeight),
                        currentAccentColor());
            }
        }

        void scrollBy(double amount) {
            // An in-progress colour pick is ended before scrolling, since the picker would
            // otherwise keep tracking a widget that is moving under the cursor.
            if (bodyPicker != null) {
                bodyPicker.finishPicking();
            }
            setDragging(false);
            // One wheel notch moves 32 pixels; positive wheel amounts scroll the content up, so
            // the sign is flipped.
            scroll.move(-amount * 32.0);
            bodyScrollTarget = scroll.target;
        }

        boolean beginBar(double x, double y, int button) {
            // Only a left click in the strip right of the grid starts a bar drag, and only when
            // there is something to scroll.
            if (button != 0 || !contains(x, y) || scroll.maximum() <= 0.0
                    || x < gridX + gridWidth + 1) {
                return false;
            }
            draggingBar = true;
            int top = gridY + scroll.thumbOffset(gridHeight);
            // Grabbing the thumb keeps the pointer's offset within it; clicking the track centres
            // the thumb on the pointer instead.
            grabOffset = y >= top && y < top + scroll.thumbSize(gridHeight)
                    ? y - top
                    : scroll.thumbSize(gridHeight) / 2.0;
            dragBar(y);
            return true;
        }

        void dragBar(double y) {
            scroll.drag(y - gridY, gridHeight, grabOffset);
            bodyScrollTarget = scroll.target;
            position();
        }

        void revealFocus() {
            // Only a focused widget that belongs to this form is scrolled into view.
            if (!(getFocused() instanceof AbstractWidget widget) || !widgets.contains(widget)) {
                return;
            }
            if (widget.getY() < gridY) {
                // The 2-pixel margin leaves a small gap between the revealed widget and the
                // viewport edge.
                scroll.jump(scroll.current + widget.getY() - gridY - 2);
            }
            else if (widget.getY() + widget.getHeight() > gridY + gridHeight) {
                scroll.jump(scroll.current + widget.getY() + widget.getHeight() - gridY
                        - gridHeight + 2);
            }
            bodyScrollTarget = scroll.target;
            position();
        }
    }

    private void renderInterfaceWidgets(GuiGraphics graphics, int mouseX, int mouseY,
            float tick) {
        for (Renderable renderable : renderables) {
            // Form widgets are skipped here and drawn by the viewport so they are clipped and
            // offset; drawing them twice would ignore the scissor.
            if (bodyForm != null && bodyForm.widgets.contains(renderable)) {
                continue;
            }
            renderable.render(graphics, mouseX, mouseY, tick);
        }
        if (bodyForm != null) {
            bodyForm.render(graphics, mouseX, mouseY, tick);
        }
    }

    private final class CatalogScrollPanel extends AbstractWidget {
        private final List<ThemedButton> options;
        private final int[] originalY;
        private final CatalogLayout.Scroll scroll;
        private final String key;
        private boolean draggingBar;
        private double grabOffset;

        CatalogScrollPanel(int y, int viewportHeight, List<ThemedButton> options) {
            super(gridX, y, gridWidth + 8, Math.max(24, viewportHeight), Component.empty());
            this.options = options;
            // Scroll offsets are remembered per tab, clothing category and hair group.
            this.key = currentTab.name() + ":" + clothingCategory.name()
                    + (currentTab == Tab.CABELO ? ":" + hairGroup : "");
            this.originalY = options.stream().mapToInt(AbstractWidget::getY).toArray();
            int contentBottom = options.stream().mapToInt(b -> b.getY() + b.getHeight()).max()
                    .orElse(y);
            // The saved offset for this key seeds the scroll, so reopening the same catalog
            // returns to where it was left.
            scroll = new CatalogLayout.Scroll(contentBottom - y - height,
                    catalogScrollOffsets.getOrDefault(key, 0.0));
        }

        void releasePreviews() {
            for (ThemedButton option : options) {
                option.releasePreview();
            }
        }

        void scrollBy(double amount) {
            scroll.move(-amount * 32.0);
            catalogScrollOffsets.put(key, scroll.target);
        }

        private void positionOptions() {
            int offset = (int) Math.round(scroll.current);
            for (int i = 0; i < options.size(); i++) {
                options.get(i).setY(originalY[i] - offset);
            }
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
                float partialTick) {
            scroll.update(System.nanoTime());
            positionOptions();
            graphics.enableScissor(getX(), getY(), getX() + width, getY() + height);
            boolean inside = isMouseOver(mouseX, mouseY);
            for (ThemedButton option : options) {
                if (option.getY() + option.getHeight() > getY() && option.getY() < getY() + height) {
                    option.render(graphics, inside ? mouseX : -100, inside ? mouseY : -100,
                            partialTick);
                }
            }
            graphics.flush();
            graphics.disableScissor();
            if (scroll.maximum() > 0.0) {
                int x = getX() + width - 4;
                graphics.fill(x, getY(), x + 3, getY() + height, 0x553A3A3A);
                int top = getY() + scroll.thumbOffset(height);
                graphics.fill(x, top, x + 3, top + scroll.thumbSize(height), currentAccentColor());
            }
        }

        @Override
        public boolean mouseClicked(double x, double y, int button) {
            if (!isMouseOver(x, y)) {
                return false;
            }
            // Options are repositioned before hit testing so clicks use the same offsets as the
            // last frame drew.
            positionOptions();
            // The rightmost 7 pixels act as the scrollbar hit zone, wider than the 3-pixel bar
            // drawn at width - 4.
            if (button == 0 && scroll.maximum() > 0.0 && x >= getX() + width - 7) {
                draggingBar = true;
                int top = getY() + scroll.thumbOffset(height);
                grabOffset = y >= top && y < top + scroll.thumbSize(height)
                        ? y - top
                        : scroll.thumbSize(height) / 2.0;
                dragBar(y);
                return true;
            }
            for (ThemedButton option : options) {
                if (option.mouseClicked(x, y, button)) {
                    return true;
                }
            }
            // A left click anywhere in the panel is consumed even when it hits no option, so it
            // does not fall through to widgets behind.
            return button == 0;
        }

        private void dragBar(double y) {
            scroll.drag(y - getY(), height, grabOffset);
            catalogScrollOffsets.put(key, scroll.target);
        }

        @Override
        public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
            if (draggingBar && button == 0) {
                dragBar(y);
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseReleased(double x, double y, int button) {
            // Releasing any button ends a bar drag and always reports the event as handled.
            draggingBar = false;
            return true;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    private void addScrollableCatalog(int y, List<ThemedButton> options) {
        // The default viewport runs from y down to the bottom of the grid.
        addScrollableCatalog(y, gridY + gridHeight - y, options);
    }

    private void addScrollableCatalog(int y, int viewportHeight, List<ThemedButton> options) {
        catalogScroll = new CatalogScrollPanel(y, viewportHeight, options);
        addTabWidget(catalogScroll);
    }

    private List<ThemedButton> clickableCatalogButtons(double x, double y) {
        List<ThemedButton> buttons = new ArrayList<>();
        for (GuiEventListener child : children()) {
            if (child instanceof ThemedButton button) {
                buttons.add(button);
            }
        }
        // Catalog options are not screen children, so they are added only while the pointer is
        // over the panel.
        if (catalogScroll != null && catalogScroll.isMouseOver(x, y)) {
            buttons.addAll(catalogScroll.options);
        }
        return buttons;
    }

    private int addHairGroupGrid(int y) {
        String[] keys = {"short", "medium", "long"};
        int tabWidth = (gridWidth - 12) / 3;
        for (int i = 0; i < 3; i++) {
            int group = i;
            addTabWidget(new ThemedButton(gridX + i * (tabWidth + 6), y, tabWidth, 20, Component
                    .translatable("better_character.hair_group." + keys[i]), button -> {
                        hairGroup = group;
                        // Changing hair group restarts paging at the first page.
                        texturePages.put(Tab.CABELO, 0);
                        rebuildTabContent();
                    }, () -> hairGroup == group));
        }
        List<String> filtered = HAIR_OPTIONS.stream()
                .filter(id -> id.equals("none") || HairCatalog.group(id) == hairGroup).toList();
        return addIdOptionGrid(y + 26, "hair", filtered, live.getHairId(), live::setHairId,
                colorItemsPerPage(true));
    }

    private int colorItemsPerPage(boolean hairGroups) {
        int cell = CatalogLayout.cellSize(gridWidth);
        // Swatches are 10% of the grid width but at least 20 pixels.
        int swatch = Math.max(20, Math.round(gridWidth * 0.10F));
        int swatchColumns = Math.max(1, (gridWidth + 6) / (swatch + 6));
        // This is ceiling division for six swatches; e.g. 4 columns gives 2 rows of swatch + 6
        // pixels.
        int swatchesHeight = (6 + swatchColumns - 1) / swatchColumns * (swatch + 6);
        // Reserved height sums the fixed rows around the grid: optional 26-pixel group tabs, a
        // 24-pixel row, the swatches, a hex row and spacing.
        int reserve = (hairGroups ? 26 : 0) + 24 + 8 + swatchesHeight + 8 + 24 + 6 + 18;
        // Between one and three rows of four cells fit, so at most 12 items per page.
        int rows = Math.max(1, Math.min(3, (gridHeight - reserve) / (cell + 6)));
        return rows * 4;
    }

    private int addClothingGrid(int y) {
        CosmeticCategory[] groups = {
                CosmeticCategory.TOPS,
                CosmeticCategory.BOTTOMS,
                CosmeticCategory.EXTRAS
        };
        CosmeticCategory activeGroup = clothingCategory;
        boolean canTint = canTintClothing(activeGroup);
        if (!canTint) {
            clothingTintOpen = false;
        }
        ClothingTintLayout layout = new ClothingTintLayout(gridWidth, canTint);
        for (int index = 0; index < groups.length; index++) {
            CosmeticCategory group = groups[index];
            addTabWidget(new ThemedButton(
                    gridX + layout.tabX(index), y, layout.tabWidth(index), 20,
                    Component.translatable("better_character.catalog." + group.commandName()),
                    button -> {
                        // Clicking the active group does nothing unless the tint editor is open,
                        // where it returns to the item list.
                        if (clothingCategory == group && !clothingTintOpen) {
                            return;
                        }
                        boolean changingGroup = clothingCategory != group;
                        clothingCategory = group;
                        clothingTintOpen = false;
                        if (changingGroup) {
                            // Switching group resets that group's saved scroll so the new list
                            // starts at the top.
                            catalogScrollOffsets.put(currentTab.name() + ":" + group.name(), 0.0);
                        }
                        rebuildTabContent();
                    }, () -> clothingCategory == group));
        }

        if (canTint) {
            addTabWidget(new ClothingColorButton(gridX + layout.tintX(), y, 20, clothingTintOpen,
                    () -> clothingTint(activeGroup),
                    clicked -> {
                        // The colour button toggles: when the editor closes it returns true,
                        // otherwise the editor opens.
                        if (!closeClothingTintEditor()) {
                            clothingTintOpen = true;
                            rebuildTabContent();
                        }
                    }));
        }

        if (clothingTintOpen) {
            addClothingTintEditor(y + 26, activeGroup);
            // The tint editor fills the rest of the grid, so no item list is added below it.
            return gridY + gridHeight;
        }

        List<String> ids = new ArrayList<>();
        // "none" is always first, so a slot can be cleared.
        ids.add("none");
        ids.addAll(localizedOptions(
                clothingCategory.editorIds(ClientCosmeticAccess::allows),
                clothingCategory.languageCategory()));
        int columns = 4;
        int gap = 6;
        int size = CatalogLayout.cellSize(gridWidth);
        int firstVisible = 0;
        int lastExclusive = ids.size();
        List<ThemedButton> choices = new ArrayList<>();
        for (int index = firstVisible; index < lastExclusive; index++) {
            String id = ids.get(index);
            CosmeticCategory group = clothingCategory;
            boolean selected = switch (group) {
                case TOPS -> live.getShirtId().equals(id);
                case BOTTOMS -> live.getPantsId().equals(id);
                // For extras "none" is selected only when no outerwear is worn; other extras are
                // selected by membership.
                default -> id.equals("none")
                        ? live.getOuterwearIds().isEmpty()
                        : live.getOuterwearIds().contains(id);
            };
            int local = index - firstVisible;
            ThemedButton button = new ThemedButton(gridX + (local % columns) * (size + gap),
                    y + 26 + (local / columns) * (size + gap), size, size,
                    Component.translatable(group.translationKey(id)), clicked -> {
                        switch (group) {
                            case TOPS -> live.setShirtId(id);
                            case BOTTOMS -> live.setPantsId(id);
                            default -> {
                                if (id.equals("none")) {
                                    live.clearOuterwear();
                                    clothingExtraTarget = "none";
                                }
                                else {
                                    live.toggleOuterwear(id);
                                    // Toggling may remove the item, so the tint target only
                                    // follows it when it ends up worn.
                                    if (live.getOuterwearIds().contains(id)) {
                                        clothingExtraTarget = id;
                                    }
                                }
                            }
                        }
                        // Choosing any clothing turns cosmetic equipment back on.
                        live.setCosmeticEquipmentEnabled(true);
                        rebuildTabContent();
                    }, () -> selected)
                    .withThumbnail(group.languageCategory(), id, live)
                    .withCosmeticAccess(group, id);
            // Extras that cannot be combined with the current outfit are disabled and lose their
            // tooltip.
            if (group == CosmeticCategory.EXTRAS && !live.canUseOuterwear(id)) {
                button.active = false;
                button.setTooltip(null);
            }
            choices.add(button);
        }
        addScrollableCatalog(y + 26, choices);
        return gridY + gridHeight;
    }

    private boolean canTintClothing(CosmeticCategory group) {
        if (!ClientCosmeticAccess.colorPickerAllowed(ColorChannel.CLOTHES)) {
            return false;
        }
        String id = clothingId(group);
        if (!ClientCosmeticAccess.allows(group, id)) {
            return false;
        }
        return switch (group) {
            case TOPS -> ClothingTintCatalog.supportsTop(id);
            case BOTTOMS -> ClothingTintCatalog.supportsBottom(id);
            case EXTRAS -> ClothingTintCatalog.supportsOuterwear(id);
            default -> false;
        };
    }

    private String clothingId(CosmeticCategory group) {
        if (group == CosmeticCategory.TOPS) {
            return live.getShirtId();
        }
        if (group == CosmeticCategory.BOTTOMS) {
            return live.getPantsId();
        }
        if (group == CosmeticCategory.EXTRAS) {
            // If the tint target is no longer worn, the first worn extra is used, or "none" when
            // none are.
            if (!live.getOuterwearIds().contains(clothingExtraTarget)) {
                clothingExtraTarget = live.getOuterwearIds().stream().findFirst().orElse("none");
            }
            return clothingExtraTarget;
        }
        return "none";
    }

    private int clothingReferenceColor(CosmeticCategory group) {
        return ClothingTintCatalog.referenceColor(
                group.languageCategory(), clothingId(group), live.isGenderFemale());
    }

    private boolean closeClothingTintEditor() {
        if (currentTab == Tab.ROUPAS && clothingTintOpen) {
            if (clothingPicker != null) {
                clothingPicker.finishPicking();
            }
            setFocused(null);
            setDragging(false);
            clothingTintOpen = false;
            rebuildTabContent();
            return true;
        }
        return false;
    }

    private int clothingTint(CosmeticCategory group) {
        return switch (group) {
            case TOPS -> live.getTopTint();
            case BOTTOMS -> live.getBottomTint();
            case EXTRAS -> live.getOuterwearTint(clothingId(group));
            // -1 means no custom tint; callers then use the reference colour.
            default -> -1;
        };
    }

    private void setClothingTint(CosmeticCategory group, int tint) {
        // Tint changes are ignored unless the editor is open for this same group and the item
        // still allows tinting.
        if (!clothingTintOpen || clothingCategory != group || !canTintClothing(group)) {
            return;
        }
        if (group == CosmeticCategory.TOPS) {
            live.setTopTint(tint);
        }
        else if (group == CosmeticCategory.BOTTOMS) {
            live.setBottomTint(tint);
        }
        else if (group == CosmeticCategory.EXTRAS) {
            live.setOuterwearTint(clothingId(group), tint);
        }
    }

    private void addClothingTintEditor(int y, CosmeticCategory group) {
        if (group == CosmeticCategory.EXTRAS && live.getOuterwearIds().size() > 1) {
            // Chip size fits all worn extras with 4-pixel gaps, capped at 28; e.g. width 100 with
            // 3 extras gives (100 - 8) / 3 = 30, capped to 28.
            int chip = Math.min(28, (gridWidth - 4 * (live.getOuterwearIds().size() - 1))
                    / live.getOuterwearIds().size());
            int x = gridX;
            for (String id : live.getOuterwearIds()) {
                addTabWidget(new ThemedButton(x, y, chip, chip,
                        Component.translatable(group.translationKey(id)), clicked -> {
                    clothingExtraTarget = id;
                    rebuildTabContent();
                }, () -> clothingId(group).equals(id)).withThumbnail(group.languageCategory(), id, live));
                x += chip + 4;
            }
            y += chip + 6;
        }
        int previewSize = 36;
        addTabWidget(new ClothingMiniature(gridX, y,
                previewSize, group.languageCategory(), clothingId(group), live));
        addTabWidget(new ThemedButton(gridX + previewSize + 6, y, gridWidth - previewSize - 6,
                previewSize,
                Component.translatable("better_character.clothes.color.original"), clicked -> {
                    // Resetting stores -1 and shows the reference colour in the picker and hex
                    // field.
                    setClothingTint(group, -1);
                    int original = clothingReferenceColor(group);
                    if (clothingPicker != null) {
                        clothingPicker.setColor(original);
                    }
                    if (clothingHexInput != null) {
                        clothingHexInput.setValue(clothingHex(original));
                    }
                }, () -> clothingTint(group) < 0));
        int tint = clothingTint(group);
        // With no custom tint the picker starts at the item's reference colour.
        int color = tint < 0 ? clothingReferenceColor(group) : tint;
        int pickerY = y + previewSize + 6;
        int pickerHeight = responsiveColorPickerHeight(pickerY);
        clothingPicker = addColorPicker(pickerY,
                pickerHeight, color, rgb -> {
                    setClothingTint(group, rgb);
                    if (clothingHexInput != null) {
                        clothingHexInput.setValue(clothingHex(rgb));
                    }
                });
        EditBox box = addHexRow(pickerY + pickerHeight + 6,
                clothingHex(color), () -> applyHexClothingColor(group));
        box.setHint(Component.literal("#RRGGBB"));
        // Any edit resets the text colour.
        box.setResponder(value -> box.setTextColor(0xFFE0E0E0));
        clothingHexInput = box;
    }

    private static String clothingHex(int color) {
        // The format is six uppercase hex digits; e.g. 0xFF8000 gives "#FF8000". Bits above the
        // low 24 are not masked and would add digits.
        return String.format(Locale.ROOT, "#%06X", color);
    }
}
