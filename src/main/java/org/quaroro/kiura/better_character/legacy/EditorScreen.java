/*
 * Runs a full-screen appearance editor. It keeps an untouched baseline copy and a draft that every
 * button, slider, colour picker, share-code import and preset load edits; the draft is either
 * submitted or dropped when the screen closes. rebuild() recreates the whole button list from the
 * current category, panels and flags, so most handlers change state and then call it, and the draw
 * method paints that layout plus the live picker, preview and overlays. The tick method rebuilds
 * when CPM, tint or denied-item state changes, and it also drives the hold-to-withdraw timer and
 * the background music. Closing is a timed fade that ends by opening the stored destination.
 */
package org.quaroro.kiura.better_character.legacy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.I18n;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.gui.BodyInputMath;
import org.quaroro.kiura.better_character.client.gui.CatalogLayout;
import org.quaroro.kiura.better_character.client.gui.ShareCodeCodec;
import org.quaroro.kiura.better_character.customization.AppearanceGenerator;
import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.ClothingTintCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.customization.HairCatalog;
import org.quaroro.kiura.better_character.unlock.ColorChannel;
import org.quaroro.kiura.better_character.unlock.CosmeticAccessRules;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;

public final class EditorScreen extends GuiScreen {
    /**
     * Sidebar labels. Index i opens category TAB_CATEGORY[i]. Each label is also the lookup key in
     * translate(), so renaming one needs the matching case there.
     */
    private static final String[] TABS = {"Corpo","Cabelo","Pelos faciais","Olhos","Rosto","Roupas","Acessórios","Marcas","Personagem"};
    /**
     * Category codes used throughout: 0 body, 1 hair, 2 eyes, 3 faces, 4 facial hair, 5 marks, 6
     * accessories, 7 tops, 8 bottoms, 9 outerwear extras, 10 character tools. The clothes tab
     * opens 7, and 8 and 9 are reached only through its sub-tabs.
     */
    private static final int[] TAB_CATEGORY = {0,1,4,2,3,7,6,5,10};
    /**
     * STYLES holds the ids stored as the background style and used in texture and music names.
     * STYLE_NAMES holds the button text at the same index, and buildSettings replaces it with a
     * translation.
     */
    private static final String[] STYLES = {"planicie","ceu","espaco","chamas"}, STYLE_NAMES = {"Planície","Céu","Espaço","Chamas"};
    /**
     * Six preset colours per row: row 0 for skin, row 1 for hair, row 2 for eyes. Both buildColor
     * and the swatch handler read exactly six entries, as button ids 200 to 205.
     */
    private static final int[][] SWATCHES = {
        {0xF7DED2,0xF0CBB4,0xE0B393,0xC68F68,0x9C6B45,0x5E3B1E},
        {0xE8C275,0x8B5A2B,0x4A2C17,0x1A1310,0xB5502F,0x9B9B9B},
        {0x4E342E,0x3B6EA5,0x4C7A4C,0x8A6B3D,0x8C8C8C,0xB5762F}
    };

    private final GuiScreen parent;
    /**
     * Baseline for the unsaved-changes check in requestClose. After construction its only change
     * is the server-rule sanitizing in tick.
     */
    private final CustomizationData original;
    /**
     * Working copy that every control edits. Reset, paste and load replace it wholesale.
     */
    private CustomizationData draft;
    /**
     * hairGroup filters the hair catalog through HairCatalog.group and is part of scrollKey, so
     * each hair length keeps its own scroll position.
     */
    private int category = 0, page, hairGroup, browGroup;
    private EditorUi.Layout layout;
    private EditorUi.BodyLayout bodyLayout;
    /**
     * Each observed flag is the value its condition had at the last rebuild. Tick compares these
     * against live state and rebuilds only when one flips.
     */
    private boolean clothingColorPanel, observedClothingTint, observedCpmBody, observedAccessoryTint;
    /**
     * The equipped outerwear and accessory ids the colour picker edits. clothingTarget and
     * accessoryTarget replace either one when it is no longer equipped.
     */
    private String outerTintTarget, accessoryTintTarget;
    /**
     * draggingBodySlider is set only while the mouse holds a slider. focusedBodySlider drives the
     * highlight and the keyboard nudges.
     */
    private EditorUi.BodySlider draggingBodySlider, focusedBodySlider;
    private final EditorUi.Camera camera = new EditorUi.Camera();
    private Palette palette, previousPalette;
    private String previousStyle;
    /**
     * nanoTime stamps. opened == 0 means the screen has not been drawn yet, and closing == 0 means
     * no close fade is running.
     */
    private long styleStart, opened, closing, noticeUntil;
    private GuiScreen destination;
    private GuiTextField hex;
    /**
     * Picker position in 0..1 HSV, kept apart from the draft colour. Drags therefore keep the
     * chosen hue even where the resulting RGB alone would not determine it, such as at zero value.
     */
    private float hue, saturation, value;
    /**
     * Which colour mode and RGB value the HSV fields were last derived from. buildColor recomputes
     * HSV only when either differs, and setting lastColorMode to -1 forces a recompute.
     */
    private int lastColorMode = -1, lastColor = -1;
    /**
     * Copy of the server's denied set as last applied. Tick compares it with the live set to know
     * when to sanitize.
     */
    private Set<String> observedDenied = new HashSet<>();
    /**
     * Vertical anchors computed during rebuild and reused by drawing and hit-testing.
     */
    private int pickerY, pickerHeight, gridTop, gridBottom, gridRows, eyebrowY;
    private CatalogLayout.Scroll scroll;
    /**
     * Scroll target per scrollKey, so leaving a catalog and coming back restores its position.
     */
    private final Map<String, Double> scrollPositions = new HashMap<>();
    /**
     * Catalog cells mapped to their unscrolled y. positionGrid subtracts the scroll offset from
     * these values. Membership also marks a button as clipped to the grid band for drawing, clicks
     * and tooltips.
     */
    private final Map<GuiButton, Integer> gridPositions = new HashMap<>();
    private double scrollGrab;
    /**
     * drag codes: -1 none, 1 hue strip, 2 saturation/value square, 3 body slider, 4 left-button
     * preview drag, 5 right-button preview drag, 6 eyebrow slider, 7 scrollbar. modal: 0 none, 1
     * unsaved-changes dialog, 2 reset dialog.
     */
    private int drag = -1, lastMouseX = -1, lastMouseY = -1, modal;
    private boolean settings;
    private String notice = "";
    private boolean errorNotice;
    private ISound music;
    private String musicStyle;
    private final Random random = new Random();
    /**
     * Access key of the item in a pending shift-hold withdrawal, or null when none is pending.
     * holdStart marks when the hold began.
     */
    private String withdrawing;
    private long holdStart;

    /**
     * Copies the data twice, so the draft and the baseline share nothing with the caller or with
     * each other.
     */
    public EditorScreen(final GuiScreen parent, final CustomizationData data) {
        this.parent = parent;
        this.draft = data.copy();
        this.original = data.copy();
    }

    /**
     * Ids for the current catalog. Each id's list index plus 100 is its cell's button id. Hair
     * builds a new list that starts with none and holds only ids in the selected length group. The
     * other catalogs return shared lists, and body and character tools get an empty list.
     */
    private List<String> options() {
        switch (this.category) {
            case 1:
                final List<String> result = new ArrayList<>();
                result.add("none");
                for (final String id : CustomizationCatalog.HAIR) if (HairCatalog.group(id) == this.hairGroup) result.add(id);
                return result;
            case 2: return CustomizationCatalog.EYES;
            case 3: return CustomizationCatalog.FACES;
            case 4: return CustomizationCatalog.FACIAL_HAIR;
            case 5: return CustomizationCatalog.MARKS;
            case 6: return CustomizationCatalog.ACCESSORIES;
            case 7: return CustomizationCatalog.SHIRTS;
            case 8: return CosmeticCategory.BOTTOMS.visibleIds();
            case 9: return CustomizationCatalog.OUTERWEAR;
            default: return Collections.emptyList();
        }
    }

    /**
     * Indexed by category. Math.min keeps category 10 inside the ten-entry array. The result feeds
     * thumbnail lookups, translation keys and reference colours.
     */
    private String artCategory() {
        return new String[]{"body","hair","eyes","faces","facial_hair","marks","accessories","clothes_top","clothes_bottom","clothes_outer"}[Math.min(this.category, 9)];
    }

    /**
     * Only marks, accessories, tops, bottoms and outerwear fall under server access rules. Null
     * means nothing in the current category can be blocked or withdrawn.
     */
    private CosmeticCategory access() {
        switch (this.category) {
            case 5: return CosmeticCategory.MARKS;
            case 6: return CosmeticCategory.ACCESSORIES;
            case 7: return CosmeticCategory.TOPS;
            case 8: return CosmeticCategory.BOTTOMS;
            case 9: return CosmeticCategory.EXTRAS;
            default: return null;
        }
    }

    /**
     * An item counts as blocked only when its category has access rules and the server's denied
     * set contains its key.
     */
    private boolean blocked(final String id) {
        return access() != null && ClientState.denied.contains(access().key(id));
    }

    /**
     * Single-slot categories compare with the equipped id. Layered ones (facial hair, marks,
     * accessories, outerwear) check list membership.
     */
    private boolean selected(final String id) {
        switch (this.category) {
            case 1: return this.draft.getHairId().equals(id);
            case 2: return this.draft.getEyesId().equals(id);
            case 3: return this.draft.getFacesId().equals(id);
            case 4: return this.draft.getFacialHairIds().contains(id);
            case 5: return this.draft.getMarkIds().contains(id);
            case 6: return this.draft.getAccessoryIds().contains(id);
            case 7: return this.draft.getShirtId().equals(id);
            case 8: return this.draft.getPantsId().equals(id);
            case 9: return this.draft.getOuterwearIds().contains(id);
            default: return false;
        }
    }

    /**
     * Single-slot categories overwrite the slot. Layered ones toggle, and a false return means the
     * draft refused the change. The method always rebuilds, so highlights, colour targets and
     * panel availability follow the new selection.
     */
    private void select(final String id) {
        if (blocked(id)) { this.notify("Cosmético bloqueado pelo servidor.", true); return; }
        // Choosing none in outerwear clears every layer instead of toggling an id.
        if ("none".equals(id) && this.category == 9) {
            this.draft.clearOuterwear();
            this.rebuild();
            return;
        }
        boolean changed = true;
        switch (this.category) {
            case 1: this.draft.setHairId(id); break;
            case 2: this.draft.setEyesId(id); break;
            case 3: this.draft.setFacesId(id); break;
            case 4: changed = this.draft.toggleFacialHair(id); break;
            case 5: changed = this.draft.toggleMark(id); break;
            case 6:
                changed = this.draft.toggleAccessory(id);
                // A newly added accessory becomes the colour target. On removal the stale id stays
                // stored until accessoryTarget replaces it.
                if (this.draft.getAccessoryIds().contains(id)) this.accessoryTintTarget = id;
                break;
            case 7: this.draft.setShirtId(id); break;
            case 8: this.draft.setPantsId(id); break;
            case 9: changed = this.draft.toggleOuterwear(id);
                if (this.draft.getOuterwearIds().contains(id)) this.outerTintTarget = id;
                if (!changed) this.notify(this.draft.canUseOuterwear() ? "Limite de extras atingido ou combinação incompatível." : "Este extra precisa de uma roupa compatível.", true);
                break;
        }
        if (!changed && this.category != 9) this.notify("Limite de camadas atingido. Remova uma seleção primeiro.", true);
        this.rebuild();
    }

    /**
     * Body, hair and eyes always show colour controls. Clothing shows them only while its colour
     * panel is open, and accessories only while a tintable target exists. Facial hair shows none.
     */
    private boolean hasColor() {
        return this.category == 0 || this.category == 1 || this.category == 2 || this.clothingColorPanel || this.canTintAccessory();
    }

    /**
     * While a CPM local model is active on the body tab, skin colour stays untouched. Colour
     * writes are ignored, and the swatches, hex field and apply button are disabled.
     */
    private boolean cpmOwnsBodySkin() {
        return this.category == 0 && CpmCosmeticCompatibility.isLocalModelActive();
    }

    /**
     * Keeps the stored target while it is equipped and tintable. Otherwise it scans the equipped
     * accessories and keeps the last tintable one, or none. Example: equipped [a, b, c], only a
     * and c tintable, target removed → c. The method writes the field, so reads can change state.
     */
    private String accessoryTarget() {
        if (!this.draft.getAccessoryIds().contains(this.accessoryTintTarget) || !ClothingTintCatalog.supportsAccessories(this.accessoryTintTarget)) {
            this.accessoryTintTarget = "none";
            for (final String id : this.draft.getAccessoryIds()) if (ClothingTintCatalog.supportsAccessories(id)) this.accessoryTintTarget = id;
        }
        return this.accessoryTintTarget;
    }

    /**
     * Requires the accessories tab, server permission for the accessory channel, and a resolved
     * target that is tintable and not blocked.
     */
    private boolean canTintAccessory() {
        return this.category == 6 && ClientState.colorPickerAllowed(ColorChannel.ACCESSORIES)
                && ClothingTintCatalog.supportsAccessories(this.accessoryTarget()) && !this.blocked(this.accessoryTarget());
    }

    /**
     * Requires a clothing category (7 to 9), server permission for the clothes channel, and a
     * current target that is unblocked and tintable in its own slot type.
     */
    private boolean canTintClothing() {
        if (this.category < 7 || this.category > 9 || !ClientState.colorPickerAllowed(ColorChannel.CLOTHES)) return false;
        final String id = this.clothingTarget();
        return !this.blocked(id) && (this.category == 7 ? ClothingTintCatalog.supportsTop(id)
                : this.category == 8 ? ClothingTintCatalog.supportsBottom(id) : ClothingTintCatalog.supportsOuterwear(id));
    }

    /**
     * Tops and bottoms each have one slot. Outerwear falls back to the last equipped layer when
     * the stored target is gone, or to none when nothing is worn.
     */
    private String clothingTarget() {
        if (this.category == 7) return this.draft.getShirtId();
        if (this.category == 8) return this.draft.getPantsId();
        final List<String> equipped = this.draft.getOuterwearIds();
        if (!equipped.contains(this.outerTintTarget)) {
            this.outerTintTarget = equipped.isEmpty() ? "none" : equipped.get(equipped.size() - 1);
        }
        return this.outerTintTarget;
    }

    /**
     * Negative means untinted. color() then shows the catalog reference colour instead.
     */
    private int clothingTint() {
        return this.category == 7 ? this.draft.getTopTint() : this.category == 8 ? this.draft.getBottomTint() : this.draft.getOuterwearTint(this.clothingTarget());
    }

    /**
     * Rechecks permission, so a write can never tint an item that stopped being tintable since the
     * last rebuild.
     */
    private void clothingTint(final int rgb) {
        if (!this.canTintClothing()) return;
        if (this.category == 7) this.draft.setTopTint(rgb);
        else if (this.category == 8) this.draft.setBottomTint(rgb);
        else this.draft.setOuterwearTint(this.clothingTarget(), rgb);
    }

    /**
     * The colour the picker should show. Untinted accessories and clothing (tint < 0) show their
     * catalog reference colour, so the picker starts from what the item looks like. Hair and
     * facial hair share the hair colour.
     */
    private int color() {
        if (this.category == 6) {
            final int tint = this.draft.getAccessoryTint(this.accessoryTarget());
            return tint < 0 ? ClothingTintCatalog.referenceColor("accessories", this.accessoryTarget()) : tint;
        }
        if (this.clothingColorPanel) return this.clothingTint() < 0 ? ClothingTintCatalog.referenceColor(this.artCategory(), this.clothingTarget(), this.draft.isGenderFemale()) : this.clothingTint();
        return this.category == 1 || this.category == 4 ? this.draft.getHairColor()
                : this.category == 2 ? this.draft.getEyeColor() : this.draft.getBodyColor();
    }

    /**
     * Number that identifies which colour is being edited. buildColor compares it to decide when
     * to reset HSV. Examples: second equipped accessory → 21, bottoms → 4, first outerwear layer →
     * 5, hair → 1, eyes → 2, body → 0.
     */
    private int colorMode() {
        if (this.category == 6) return 20 + this.draft.getAccessoryIds().indexOf(this.accessoryTarget());
        if (this.clothingColorPanel) return this.category == 7 ? 3 : this.category == 8 ? 4 : 5 + this.draft.getOuterwearIds().indexOf(this.clothingTarget());
        return this.category == 1 || this.category == 4 ? 1 : this.category == 2 ? 2 : 0;
    }

    /**
     * Writes rgb into the slot the current mode owns. Each branch rechecks its permission and
     * silently does nothing when it fails.
     */
    private void color(final int rgb, final boolean updateHsv) {
        if (this.cpmOwnsBodySkin()) return;
        if (this.category == 6) { if (!this.canTintAccessory()) return; this.draft.setAccessoryTint(this.accessoryTarget(), rgb); }
        else if (this.clothingColorPanel) { if (!this.canTintClothing()) return; this.clothingTint(rgb); }
        else if (this.category == 1 || this.category == 4) this.draft.setHairColor(rgb);
        else if (this.category == 2) this.draft.setEyeColor(rgb);
        else this.draft.setBodyColor(rgb);
        // Recording the value and mode just written stops buildColor from recomputing HSV from a
        // colour the picker itself produced.
        this.lastColor = rgb;
        this.lastColorMode = this.colorMode();
        // Picker drags pass false because the HSV fields are the source there. Swatches and hex
        // entry pass true, so the markers move to the new colour.
        if (updateHsv) {
            final float[] hsv = EditorUi.hsv(rgb);
            this.hue = hsv[0];
            this.saturation = hsv[1];
            this.value = hsv[2];
        }
        // Refreshes the hex text and resets it to white, which clears the red shade that applyHex
        // sets after a parse error.
        if (this.hex != null) {
            this.hex.func_146180_a(String.format("#%06X", rgb));
            this.hex.func_146193_g(0xFFFFFF);
        }
    }

    /**
     * Runs on open and again on each resize. It recreates the layout for the current size and
     * clears transient drag and focus state. The palette is created only once, so a resize does
     * not interrupt a running theme fade. Zeroing opened replays the fade-in and its short input
     * block.
     */
    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        this.layout = new EditorUi.Layout(this.field_146294_l, this.field_146295_m);
        this.bodyLayout = new EditorUi.BodyLayout(this.layout, this.draft.isGenderFemale());
        if (this.palette == null) this.palette = new Palette(this.draft.getBackgroundStyle());
        this.opened = this.closing = 0L;
        this.drag = -1;
        this.focusedBodySlider = this.draggingBodySlider = null;
        this.rebuild();
    }

    /**
     * The button reads its palette through a supplier, so it follows the animated palette without
     * a rebuild.
     */
    private ThemedButton add(final int id, final int x, final int y, final int w, final int h, final String label) {
        final ThemedButton b = new ThemedButton(id, x, y, w, h, this.translate(label), () -> this.palette); b.uiScale = this.layout.scale; this.field_146292_n.add(b); return b;
    }

    /**
     * Every catalog category scrolls, so the page term in the cell-index math is zero wherever
     * catalog cells exist.
     */
    private boolean scrollingCatalog() { return this.category > 0 && this.category < 10; }
    /**
     * Example: hair in group 2 gives "1:2", eyes gives "2".
     */
    private String scrollKey() { return this.category + (this.category == 1 ? ":" + this.hairGroup : ""); }

    /**
     * Maps known labels to better_character.* translation keys. Any other label, such as item
     * names or "Top", passes through unchanged.
     */
    private String translate(final String label) {
        final String key;
        switch (label) {
            case "Corpo": key = "category.corpo"; break;
            case "Cabelo": key = "category.hair"; break;
            case "Pelos faciais": key = "category.facial_hair"; break;
            case "Olhos": key = "category.eyes"; break;
            case "Rosto": key = "category.faces"; break;
            case "Roupas": key = "category.clothes"; break;
            case "Acessórios": key = "category.accessories"; break;
            case "Marcas": key = "category.marks"; break;
            case "Personagem": key = "category.character"; break;
            case "Confirmar": key = "action.confirm"; break;
            case "Cancelar": key = "action.cancel"; break;
            case "Aplicar": key = "action.apply"; break;
            case "Masculino": key = "gender.male"; break;
            case "Feminino": key = "gender.female"; break;
            case "Curto": key = "hair_group.short"; break;
            case "Médio": key = "hair_group.medium"; break;
            case "Longo": key = "hair_group.long"; break;
            case "Aleatorizar personagem": key = "randomize"; break;
            case "Restaurar aparência": key = "reset"; break;
            case "Meus 6 personagens": key = "presets.manage"; break;
            case "Salvar e sair": key = "unsaved.save_and_exit"; break;
            case "Descartar": key = "unsaved.discard_and_exit"; break;
            case "Better Character: ON": key = "enabled.on"; break;
            case "Better Character: OFF": key = "enabled.off"; break;
            case "Música: ON": key = "music.on"; break;
            case "Música: OFF": key = "music.off"; break;
            default: return label;
        }
        return I18n.func_135052_a("better_character." + key);
    }

    /**
     * Converts a design size through the layout. Every position in this class is in these logical
     * units, and layout.scale converts them to native pixels.
     */
    private int u(final float value) { return this.layout.unit(value); }

    private int gearX() { return this.layout.width - this.layout.margin - this.u(22); }
    private int settingsBottom() { return this.layout.top + this.u(190); }

    /**
     * Discards all buttons and recreates them from current state. It cancels any pending
     * withdrawal and refreshes the observed flags that tick compares. It also closes the clothing
     * colour panel when tinting became impossible, and drops any picker drag that would otherwise
     * keep writing.
     */
    private void rebuild() {
        if (this.layout == null) return;
        this.cancelWithdrawal();
        this.field_146292_n.clear();
        this.gridPositions.clear();
        this.scroll = null;
        this.hex = null;
        this.bodyLayout = new EditorUi.BodyLayout(this.layout, this.draft.isGenderFemale());
        this.observedClothingTint = this.canTintClothing();
        this.observedAccessoryTint = this.canTintAccessory();
        this.observedCpmBody = CpmCosmeticCompatibility.isLocalModelActive();
        if (this.clothingColorPanel && !this.observedClothingTint) {
            this.clothingColorPanel = false;
            if (this.drag == 1 || this.drag == 2) this.drag = -1;
        }
        // Tabs split the sidebar height evenly. Example: a 270-unit column gives 30 per tab, each
        // drawn 2 units shorter to leave a gap.
        final int x = this.layout.gridX, w = this.layout.gridWidth, tabHeight = (this.layout.bottom - this.layout.top) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            final int tab = i;
            final ThemedButton b = this.add(10 + i, this.layout.margin, this.layout.top + i * tabHeight, this.layout.sidebar, tabHeight - this.u(2), TABS[i]);
            // The clothes tab (index 5) stays highlighted for tops, bottoms and extras.
            b.selected = () -> TAB_CATEGORY[tab] == this.category || tab == 5 && this.category >= 7 && this.category <= 9;
        }
        this.add(51, this.layout.margin, this.layout.bottom + this.u(12), this.layout.sidebar, this.u(20), "Confirmar");
        this.add(50, x, this.layout.bottom + this.u(12), this.u(80), this.u(20), "Cancelar");
        final ThemedButton gear = this.add(53, this.gearX(), this.layout.top, this.u(22), this.u(22), "");
        gear.icon = gui("gear_icon");
        gear.tip = "Configurações";
        if (this.category == 0) this.buildBody();
        else if (this.category == 10) {
            this.add(40, x, this.layout.top, w, this.u(20), "Aleatorizar personagem");
            this.add(41, x, this.layout.top + this.u(26), w, this.u(20), "Restaurar aparência");
            this.add(82, x, this.layout.top + this.u(60), (w - this.u(6)) / 2, this.u(20), "Copiar código");
            this.add(83, x + (w + this.u(6)) / 2, this.layout.top + this.u(60), (w - this.u(6)) / 2, this.u(20), "Colar código");
            this.add(52, x, this.layout.top + this.u(92), w, this.u(22), "Meus 6 personagens");
        } else {
            this.gridTop = this.layout.top;
            // Hair gets three length sub-tabs and clothing gets three slot sub-tabs. When clothing
            // can be tinted, the row narrows by 42 units to fit the colour toggle (id 93).
            if (this.category == 1 || this.category >= 7) {
                final String[] labels = this.category == 1 ? new String[]{"Curto","Médio","Longo"} : new String[]{"Top","Bottom","Extras"};
                final int tabsWidth = w - (this.observedClothingTint ? this.u(42) : 0);
                for (int i = 0; i < 3; i++) {
                    final int index = i;
                    // Example with tabsWidth 150 and u equal to identity: x offsets 0, 52, 104,
                    // each tab 46 wide. Sub-tab ids 90 to 92 select a hair group or categories 7
                    // to 9.
                    this.add(90 + i, x + i * (tabsWidth + this.u(6)) / 3, this.layout.top, (tabsWidth - this.u(12)) / 3, this.u(20), labels[i]).selected = () -> this.category == 1 ? this.hairGroup == index : this.category == index + 7;
                }
                if (this.observedClothingTint) this.add(93, x + w - this.u(36), this.layout.top, this.u(36), this.u(20),
                        I18n.func_135052_a(this.clothingColorPanel ? "better_character.clothes.color.back" : "better_character.clothes.color")).selected = () -> this.clothingColorPanel;
                this.gridTop += this.u(26);
            }
            // An open colour panel replaces the catalog grid. With two or more outerwear layers,
            // one chip per layer (ids from 96) picks the tint target. The original-colour button
            // (94) comes next, and the picker sits below it.
            if (this.clothingColorPanel) {
                int originalY = this.gridTop;
                if (this.category == 9 && this.draft.getOuterwearIds().size() > 1) {
                    final List<String> equipped = this.draft.getOuterwearIds();
                    final int gap = this.u(3);
                    // Chips share the width minus the gaps. Example: width 150, gap 3, two layers
                    // → (150-3)/2 = 73 each.
                    final int chip = (w - gap * (equipped.size() - 1)) / equipped.size();
                    for (int i = 0; i < equipped.size(); i++) {
                        final String id = equipped.get(i);
                        this.add(96 + i, x + i * (chip + gap), this.gridTop, chip, this.u(20), this.name(id)).selected = () -> id.equals(this.clothingTarget());
                    }
                    originalY += this.u(24);
                }
                this.add(94, x, originalY, w, this.u(20), I18n.func_135052_a("better_character.clothes.color.original")).selected = () -> this.clothingTint() < 0;
                this.pickerY = this.layout.clothingPickerY(originalY);
            } else this.buildCatalog(x);
        }
        // The accessory chip row goes under the grid, and buildCatalog has already shortened
        // gridBottom to make room for it.
        if (this.category == 6 && this.canTintAccessory()) this.buildAccessoryColors();
        // Settings and modal buttons are added last. clickButton scans the list backwards, so
        // these overlays take clicks before anything underneath.
        if (this.hasColor()) this.buildColor();
        if (this.settings) this.buildSettings();
        if (this.modal != 0) this.buildModal();
    }

    /**
     * Lays out every option in four columns at full height and records each cell's unscrolled y.
     * It then builds a Scroll whose range is content height minus the visible band, starting from
     * the saved position for this scrollKey.
     */
    private void buildCatalog(final int x) {
        final int cell = this.layout.cell(), step = cell + this.layout.gap();
        this.gridRows = this.layout.gridRows(this.gridTop, this.hasColor());
        final List<String> ids = this.options();
        final int count = ids.size();
        this.page = 0;
        for (int i = 0; i < count; i++) {
            final String id = ids.get(i);
            final ThemedButton b = this.add(100 + i, x + i % 4 * step, this.gridTop + i / 4 * step, cell, cell, "");
            b.tip = this.name(id);
            b.empty = "none".equals(id);
            b.locked = this.blocked(id);
            // In outerwear, the none cell also shows as selected when no layer is worn.
            b.selected = () -> this.selected(id) || this.category == 9 && id.equals("none") && this.draft.getOuterwearIds().isEmpty();
            if (!b.empty) b.icon = LegacyThumbnails.get(this.artCategory(), id, this.draft);
            // Accessory cells get a live icon supplier, so the thumbnail can follow draft changes
            // such as tints between rebuilds.
            if (this.category == 6 && !b.empty) b.liveIcon = () -> LegacyThumbnails.get("accessories", id, this.draft);
            this.gridPositions.put(b, b.field_146129_i);
        }
        this.gridBottom = this.layout.bottom;
        // With the accessory chip row, the grid gives up 122 units at the bottom but keeps at
        // least 24 units of height.
        if (this.category == 6 && this.canTintAccessory()) this.gridBottom = Math.max(this.gridTop + this.u(24), this.layout.bottom - this.u(122));
        else if (this.hasColor()) {
            // With a colour picker, the band ends at its rows plus 24 units (capped at the layout
            // bottom), and the picker starts 32 units below that.
            this.gridBottom = Math.min(this.layout.bottom, this.gridTop + this.gridRows * step + this.u(24));
            this.pickerY = this.gridBottom + this.u(32);
        } else if (this.category == 4) {
            this.gridBottom = this.layout.bottom - this.u(28);
            this.eyebrowY = this.gridBottom + this.u(6);
            this.add(84, x, this.eyebrowY, this.layout.gridWidth, this.u(20), this.eyebrowLabel()).tip = "Arraste · positivo sobe, negativo desce · botão direito restaura +0";
        }
        // Content height is ceil(n/4) rows of one step each, minus the trailing gap. Example: 10
        // ids, cell 30, gap 4 → 3 rows → 3·34−4 = 98. An 80-unit band then leaves a maximum scroll
        // of 18.
        final int content = ids.isEmpty() ? 0 : (ids.size() + 3) / 4 * step - this.layout.gap();
        this.scroll = new CatalogLayout.Scroll(content - (this.gridBottom - this.gridTop),
                this.scrollPositions.getOrDefault(this.scrollKey(), 0.0));
        this.positionGrid();
    }

    private static String bodyText(final String key, final Object... arguments) {
        return I18n.func_135052_a("better_character.body." + key, arguments);
    }

    /**
     * Body tab: gender pair, three shape cards, arms toggle, visible body sliders and four limb
     * toggles, all placed by BodyLayout. The last card and the last limb take whatever width is
     * left, so integer division does not leave a ragged right edge.
     */
    private void buildBody() {
        final int x = this.layout.gridX, w = this.layout.gridWidth, gap = this.bodyLayout.gap,
                half = this.bodyLayout.halfWidth, genderHeight = this.bodyLayout.genderHeight;
        this.pickerY = this.bodyLayout.skinPickerY;
        final ThemedButton male = this.add(60, x, this.bodyLayout.genderY, half, genderHeight, "Masculino");
        male.icon = gui("gender_male"); male.selected = () -> !this.draft.isGenderFemale();
        final ThemedButton female = this.add(66, x + half + gap, this.bodyLayout.genderY, w - half - gap, genderHeight, "Feminino");
        female.icon = gui("gender_female"); female.selected = this.draft::isGenderFemale;
        final int third = (w - gap * 2) / 3, cardH = this.bodyLayout.cardHeight;
        final BodyShape[] shapes = BodyShape.values();
        for (int i = 0; i < shapes.length; i++) {
            final BodyShape shape = shapes[i];
            final String key = "shape." + shape.name().toLowerCase(Locale.ROOT);
            final int left = x + (third + gap) * i;
            // Example: w 150, gap 4 → third 47. The third card starts at x+102 and is 48 wide.
            final ThemedButton card = this.add(75 + i, left, this.bodyLayout.shapeY, i == 2 ? x + w - left : third, cardH, bodyText(key));
            // Shape labels use a .female variant key while the draft is female.
            card.field_146126_j = bodyText(key + (this.draft.isGenderFemale() ? ".female" : ""));
            card.silhouette = shape; card.tip = ""; card.selected = () -> this.draft.getBodyShape() == shape;
        }
        final int controlH = this.bodyLayout.controlHeight;
        this.add(61, x, this.bodyLayout.armsY, half, controlH,
                bodyText("arms", bodyText(this.draft.isSlimModel() ? "arms.slim" : "arms.default")));
        // Sliders that visible() rejects for this draft get no button, so their ids are absent
        // from the list.
        for (final EditorUi.BodySlider slider : EditorUi.BodySlider.values()) {
            if (!slider.visible(this.draft)) continue;
            final ThemedButton sliderButton = this.add(slider.id, this.bodySliderX(slider), this.bodySliderY(slider),
                    this.bodySliderWidth(slider), controlH, this.bodySliderLabel(slider));
            sliderButton.progress = () -> slider.progress(this.draft);
            sliderButton.selected = () -> this.focusedBodySlider == slider;
            sliderButton.tip = bodyText("slider.reset");
        }
        final BodyLimb[] limbs = BodyLimb.values();
        final int limbWidth = (w - gap * 3) / 4;
        for (int i = 0; i < limbs.length; i++) {
            final BodyLimb limb = limbs[i];
            final ThemedButton limbButton = this.add(85 + i, x + i * (limbWidth + gap), this.bodyLayout.limbsY,
                    i == 3 ? x + w - (x + i * (limbWidth + gap)) : limbWidth, this.bodyLayout.limbHeight, "");
            limbButton.limb = limb;
            // Limb toggles are disabled when the server forbids limb removal, and their tooltip
            // gains a restriction line.
            limbButton.field_146124_l = ClientState.limbRemovalAllowed();
            limbButton.selected = () -> this.draft.isLimbHidden(limb);
            limbButton.tip = bodyText("limb." + limb.name().toLowerCase(Locale.ROOT)) + " · "
                    + bodyText(this.draft.isLimbHidden(limb) ? "limb.hidden" : "limb.visible")
                    + (limbButton.field_146124_l ? "" : "\n" + bodyText("limb.restricted"));
        }
        // With a CPM model active, the arms toggle (61), ids 64, 65 and 68, and shape cards 75 to
        // 77 are disabled and explained. func_146284_a also refuses these ids while the model is
        // active, which covers a change between rebuilds.
        if (this.observedCpmBody) {
            for (final GuiButton button : this.field_146292_n) {
                if (button.field_146127_k != 61 && button.field_146127_k != 64
                        && button.field_146127_k != 65 && button.field_146127_k != 68
                        && (button.field_146127_k < 75 || button.field_146127_k > 77)) continue;
                button.field_146124_l = false;
                ((ThemedButton) button).tip = bodyText("cpm_unavailable");
            }
        }
    }

    /**
     * Adds one 20-unit icon chip per equipped accessory, each 24 units apart, then a
     * reset-to-original button that fills the rest of the row. The picker goes 26 units below.
     * Chip ids start at 96, and the handler acts only on 96 to 98.
     */
    private void buildAccessoryColors() {
        int x = this.layout.gridX;
        final int y = this.gridBottom + this.u(6), size = this.u(20);
        final List<String> equipped = this.draft.getAccessoryIds();
        for (int i = 0; i < equipped.size(); i++) {
            final String id = equipped.get(i);
            final ThemedButton chip = this.add(96 + i, x, y, size, size, "");
            chip.icon = LegacyThumbnails.get("accessories", id, this.draft);
            chip.tip = this.name(id);
            chip.liveIcon = () -> LegacyThumbnails.get("accessories", id, this.draft);
            chip.selected = () -> id.equals(this.accessoryTarget());
            x += this.u(24);
        }
        this.add(95, x, y, this.layout.gridX + this.layout.gridWidth - x, size, I18n.func_135052_a("better_character.clothes.color.original"))
                .selected = () -> this.draft.getAccessoryTint(this.accessoryTarget()) < 0;
        this.pickerY = y + this.u(26);
    }

    /**
     * Curves sits in the left half, and every other slider starts after the left half plus the
     * gap.
     */
    private int bodySliderX(final EditorUi.BodySlider slider) {
        return this.layout.gridX + (slider == EditorUi.BodySlider.CURVES ? 0
                : this.bodyLayout.halfWidth + this.bodyLayout.gap);
    }

    /**
     * The left-half slider width is halfWidth. The right-side width is what remains after
     * halfWidth and the gap.
     */
    private int bodySliderWidth(final EditorUi.BodySlider slider) {
        return slider == EditorUi.BodySlider.CURVES ? this.bodyLayout.halfWidth
                : this.layout.gridWidth - this.bodyLayout.halfWidth - this.bodyLayout.gap;
    }

    /**
     * CHEST and CURVES have their own rows, and every other slider uses the height row.
     */
    private int bodySliderY(final EditorUi.BodySlider slider) {
        switch (slider) {
            case CURVES: return this.bodyLayout.curvesY;
            case CHEST:  return this.bodyLayout.chestY;
            default:     return this.bodyLayout.heightY;
        }
    }

    /**
     * Curves shows a sign only when positive (15 → "+15%", 0 → "0%", -10 → "-10%"). Height uses
     * Locale.ROOT and three decimals, so it always shows a dot separator.
     */
    private String bodySliderLabel(final EditorUi.BodySlider slider) {
        switch (slider) {
            case CURVES: final int curves = this.draft.getFemaleCurves();
                return bodyText("curves", (curves > 0 ? "+" : "") + curves + "%");
            case CHEST:  return bodyText("chest", this.draft.getFemaleChestSize() + "%");
            default:     return I18n.func_135052_a("better_character.height",
                    String.format(Locale.ROOT, "%.3f", this.draft.getHeightScale()));
        }
    }

    /**
     * %+d always shows a sign: 0 → "+0", 3 → "+3", -5 → "-5".
     */
    private String eyebrowLabel() {
        return I18n.func_135052_a("better_character.eyebrow_offset", String.format("%+d", this.draft.getEyebrowOffsetY()));
    }

    /**
     * Moves each cell to its recorded y minus the rounded animated offset, so cells never drift
     * from repeated subtraction.
     */
    private void positionGrid() {
        if (this.scroll == null) return;
        final int offset = (int) Math.round(this.scroll.current);
        for (final Map.Entry<GuiButton, Integer> entry : this.gridPositions.entrySet()) {
            entry.getKey().field_146129_i = entry.getValue() - offset;
        }
    }

    /**
     * The hit area extends 8 units past the grid width to include the scrollbar gutter.
     */
    private boolean insideGrid(final int x, final int y) {
        return this.scroll != null && x >= this.layout.gridX
                && x < this.layout.gridX + this.layout.gridWidth + this.u(8)
                && y >= this.gridTop && y < this.gridBottom;
    }

    /**
     * Advances the scroll animation and repositions the cells. It clips them with a GL scissor to
     * the band and draws only rows that overlap it. Hover is suppressed outside the band, or under
     * settings or a modal, by passing an off-screen mouse position.
     */
    private void drawGrid(final int mx, final int my, final float partial) {
        if (this.scroll == null) return;
        this.scroll.update(System.nanoTime());
        this.positionGrid();
        // Factors from logical units to window pixels. glScissor counts y from the bottom of the
        // window, so the box starts at window height minus the scaled gridBottom.
        final float sx = this.field_146297_k.field_71443_c / (float) this.field_146294_l * this.layout.scale;
        final float sy = this.field_146297_k.field_71440_d / (float) this.field_146295_m * this.layout.scale;
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(Math.round(this.layout.gridX * sx), Math.round(this.field_146297_k.field_71440_d - this.gridBottom * sy),
                Math.round((this.layout.gridWidth + this.u(8)) * sx), Math.round((this.gridBottom - this.gridTop) * sy));
        final boolean hover = this.insideGrid(mx, my) && !this.settings && this.modal == 0;
        for (final GuiButton b : this.gridPositions.keySet()) if (b.field_146129_i + b.field_146121_g > this.gridTop && b.field_146129_i < this.gridBottom) {
            b.func_191745_a(this.field_146297_k, hover ? mx : -100, hover ? my : -100, partial);
        }
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // The scrollbar is drawn only when content overflows. The thumb position and size come
        // from the Scroll for the band height.
        if (this.scroll.maximum() <= 0) return;
        final int x = this.layout.gridX + this.layout.gridWidth + this.u(3);
        final int h = this.gridBottom - this.gridTop;
        this.func_73734_a(x, this.gridTop, x + this.u(3), this.gridBottom, 0x553A3A3A);
        final int top = this.gridTop + this.scroll.thumbOffset(h);
        this.func_73734_a(x, top, x + this.u(3), top + this.scroll.thumbSize(h), this.palette.accent);
    }

    /**
     * Uses the translation when the key exists and falls back to the raw id.
     */
    private String name(final String id) {
        final String key = "better_character." + this.artCategory() + "." + id;
        return I18n.func_188566_a(key) ? I18n.func_135052_a(key) : id;
    }

    /**
     * Builds six swatches except for clothing and accessories. It stops without a hex field when
     * the server disallows the picker for this channel, unless CPM owns the skin, in which case
     * the picker is built but disabled.
     */
    private void buildColor() {
        final int x = this.layout.gridX, w = this.layout.gridWidth;
        if (!this.clothingColorPanel && this.category != 6) {
            final int[] colors = SWATCHES[this.category == 1 ? 1 : this.category == 2 ? 2 : 0];
            final int size = this.category == 0 ? this.bodyLayout.swatchSize : this.u(20);
            final int swatchY = this.category == 0 ? this.bodyLayout.skinSwatchY : this.pickerY - this.u(28);
            for (int i = 0; i < 6; i++) {
                final int c = colors[i];
                // Spreads six swatches edge to edge. Example: w 150, size 20 → x steps of 26, last
                // at 130.
                final ThemedButton b = this.add(200 + i, x + i * (w - size) / 5, swatchY, size, size, "");
                b.swatch = c; b.tip = String.format("#%06X", c); b.selected = () -> c == this.color();
                if (this.cpmOwnsBodySkin()) { b.field_146124_l = false; b.tip = bodyText("cpm_skin_unavailable"); }
            }
        }
        if (!ClientState.colorPickerAllowed(this.category == 6 ? ColorChannel.ACCESSORIES
                : this.clothingColorPanel ? ColorChannel.CLOTHES
                : this.category == 1 ? ColorChannel.HAIR : this.category == 2 ? ColorChannel.EYES : ColorChannel.BODY)
                && !this.cpmOwnsBodySkin()) { this.hex = null; return; }
        // The body tab uses its layout height. Elsewhere the height is the room left, clamped to
        // 24..82 units. Example: 60 units left → 60, 120 → 82, 10 → 24.
        this.pickerHeight = this.category == 0 ? this.bodyLayout.pickerHeight
                : Math.max(this.u(24), Math.min(this.u(82), this.layout.bottom - this.pickerY - this.u(36)));
        // HSV is re-derived only when the colour identity changed. After a drag the user's exact
        // hue and saturation survive the rebuild.
        if (this.lastColorMode != this.colorMode() || this.lastColor != this.color()) {
            final float[] hsv = EditorUi.hsv(this.color());
            this.hue = hsv[0]; this.saturation = hsv[1]; this.value = hsv[2];
            this.lastColorMode = this.colorMode(); this.lastColor = this.color();
        }
        final int hexY = this.pickerY + this.u(18) + this.pickerHeight;
        // The text field works in native pixels, so logical coordinates are multiplied by scale
        // while its height stays 12.
        this.hex = new GuiTextField(80, this.field_146289_q, Math.round((x + this.u(4)) * this.layout.scale),
                Math.round((hexY + this.u(5)) * this.layout.scale), Math.round((w - this.u(76)) * this.layout.scale), 12);
        // The 7 passed here matches the length of "#RRGGBB".
        this.hex.func_146185_a(false); this.hex.func_146203_f(7);
        this.hex.func_146180_a(EditorUi.hexDisplay(this.color()));
        this.hex.func_146184_c(!this.cpmOwnsBodySkin());
        final ThemedButton apply = this.add(81, x + w - this.u(66), hexY, this.u(66), this.u(18), "Aplicar");
        if (this.cpmOwnsBodySkin()) { apply.field_146124_l = false; apply.tip = bodyText("cpm_skin_unavailable"); }
    }

    /**
     * The settings panel is 110 units wide, right-aligned under the gear.
     */
    private int settingsX() { return this.layout.width - this.layout.margin - this.u(110); }

    /**
     * The enabled toggle is hidden when the server forces the mod on. Style buttons are built
     * directly rather than through add, so each one's palette supplier shows that style's own
     * colours, and their text is then replaced by a translation.
     */
    private void buildSettings() {
        final int x = this.settingsX(), y = this.layout.top + this.u(26), w = this.u(110);
        if (!ClientState.forceEnabled()) this.add(62, x, y, w, this.u(20), this.draft.isBetterCharacterEnabled() ? "Better Character: ON" : "Better Character: OFF");
        this.add(54, x, y + this.u(24), w, this.u(20), ClientProfiles.music() ? "Música: ON" : "Música: OFF");
        for (int i = 0; i < STYLES.length; i++) {
            final int n = i;
            final ThemedButton b = new ThemedButton(300 + i, x, y + this.u(54 + i * 24), w, this.u(20), STYLE_NAMES[i], () -> new Palette(STYLES[n]));
            b.field_146126_j = I18n.func_135052_a("better_character.style." + STYLES[n]);
            b.uiScale = this.layout.scale;
            b.selected = () -> this.draft.getBackgroundStyle().equals(STYLES[n]); this.field_146292_n.add(b);
        }
    }

    /**
     * Centres a 308×128-unit dialog.
     */
    private int modalX() { return (this.layout.width - this.u(308)) / 2; }
    private int modalY() { return (this.layout.height - this.u(128)) / 2; }

    /**
     * Modal buttons use ids 400 to 402. Dialog 1 offers save or discard, dialog 2 offers restore
     * or cancel, and the corner x returns to editing.
     */
    private void buildModal() {
        final int x = this.modalX(), y = this.modalY();
        this.add(400, x + this.u(12), y + this.u(92), this.u(136), this.u(22), this.modal == 1 ? "Salvar e sair" : "Restaurar");
        this.add(401, x + this.u(160), y + this.u(92), this.u(136), this.u(22), this.modal == 1 ? "Descartar" : "Cancelar");
        this.add(402, x + this.u(280), y + this.u(8), this.u(20), this.u(18), "x").tip = "Continuar editando";
    }

    /**
     * Starts a 480 ms crossfade by keeping the outgoing style and palette. It does nothing when
     * the style is unchanged, so an equal style never restarts the fade.
     */
    private void theme(final String style) {
        if (this.draft.getBackgroundStyle().equals(style)) return;
        this.previousStyle = this.draft.getBackgroundStyle(); this.previousPalette = this.palette;
        this.draft.setBackgroundStyle(style); this.styleStart = System.nanoTime();
    }

    /**
     * Central button dispatch. Handlers that change state fall through to the final rebuild, while
     * early returns leave the layout as it is. While a modal is open, only its buttons are
     * handled.
     */
    @Override
    protected void func_146284_a(final GuiButton button) throws IOException {
        if (CpmCosmeticCompatibility.isLocalModelActive()
                && (button.field_146127_k == 61 || button.field_146127_k == 64
                || button.field_146127_k == 65 || button.field_146127_k == 68
                || button.field_146127_k >= 75 && button.field_146127_k <= 77)) return;
        // Ignores every button once the close fade has started.
        if (this.closing != 0) return;
        final int id = button.field_146127_k;
        if (this.modal != 0) {
            // 402 always dismisses, as does 401 in the reset dialog. In the unsaved dialog, 400
            // saves and 401 leaves without submitting. In the reset dialog, 400 replaces the draft
            // with defaults but keeps the background style, so no theme fade starts.
            if (id == 402 || id == 401 && this.modal == 2) { this.modal = 0; this.rebuild(); }
            else if (id == 400 && this.modal == 1) this.save();
            else if (id == 401) this.beginClose(this.parent);
            else if (id == 400) {
                final String style = this.draft.getBackgroundStyle();
                this.draft = new CustomizationData(); this.draft.setBackgroundStyle(style); this.modal = 0; this.rebuild();
                this.notify("Aparência restaurada. Confirme para salvar.", false);
            }
            return;
        }
        // Style buttons apply the theme and also close the settings panel.
        if (id >= 300 && id < 304) { this.theme(STYLES[id - 300]); this.settings = false; this.rebuild(); return; }
        // Swatch ids 200 to 205 index the same SWATCHES row buildColor chose. Passing true moves
        // the picker markers to the swatch.
        if (id >= 200 && id < 206) { this.color(SWATCHES[this.category == 1 || this.category == 4 ? 1 : this.category == 2 ? 2 : 0][id - 200], true); this.rebuild(); return; }
        if (id >= 100 && id < 200) {
            // The cell id minus 100 is the option index, because the page term is zero in every
            // scrolling category.
            final int index = (this.scrollingCatalog() ? 0 : this.page * this.gridRows * 4) + id - 100;
            if (index < this.options().size()) {
                final String chosen = this.options().get(index);
                // Shift-click on an owned, lockable, not-denied item, with a player present,
                // starts a hold-to-withdraw instead of selecting. Tick sends the next step after
                // the hold, and releasing cancels it.
                if (this.func_146272_n() && this.access() != null && this.field_146297_k.field_71439_g != null
                        && this.access().lockable() && ClientState.enabled
                        && ClientState.owned.contains(this.access().key(chosen)) && !ClientState.denied.contains(this.access().key(chosen))) {
                    this.withdrawing = this.access().key(chosen); this.holdStart = System.nanoTime();
                    ClientState.withdraw(this.withdrawing, 0);
                } else this.select(chosen);
            }
            return;
        }
        // Switching tabs closes the colour panel, drops slider focus and reframes the camera, with
        // a close framing for categories 1 to 4.
        if (id >= 10 && id < 19) { this.category = TAB_CATEGORY[id - 10]; this.clothingColorPanel = false; this.focusedBodySlider = null; this.page = 0; this.camera.frame(this.category >= 1 && this.category <= 4); this.rebuild(); return; }
        // Hair sub-tabs set the length group. Clothing sub-tabs map ids 90 to 92 onto categories 7
        // to 9.
        if (id >= 90 && id <= 92) {
            this.clothingColorPanel = false;
            if (this.category == 1) this.hairGroup = id - 90;
            else if (this.category == 4) this.browGroup = id - 90;
            else this.category = id - 90 + 7;
            this.page = 0; this.rebuild(); return;
        }
        switch (id) {
            case 40: this.randomize(); this.notify("Personagem gerado. Confirme para salvar.", false); break;
            case 41: this.modal = 2; break;
            case 50: this.requestClose(); return;
            case 51: this.save(); return;
            case 52: this.beginClose(new SlotsScreen(this, this.draft)); return;
            case 53: this.settings = !this.settings; break;
            case 54: ClientProfiles.music(!ClientProfiles.music()); break;
            case 60:
                // Returns early, without a rebuild, when the gender is already male. A real switch
                // also moves to the matching arm model unless a CPM model is active.
                if (!this.draft.isGenderFemale()) return;
                this.draft.setGenderFemale(false);
                if (!CpmCosmeticCompatibility.isLocalModelActive()) this.draft.setSlimModel(false);
                this.focusedBodySlider = null; break;
            case 61: this.draft.setSlimModel(!this.draft.isSlimModel()); break;
            case 62:
                if (ClientState.forceEnabled()) return;
                this.draft.setBetterCharacterEnabled(!this.draft.isBetterCharacterEnabled());
                // Turning the mod off also re-enables cosmetic equipment.
                if (!this.draft.isBetterCharacterEnabled()) this.draft.setCosmeticEquipmentEnabled(true);
                break;
            case 64: case 65: case 68: return;
            case 66:
                if (this.draft.isGenderFemale()) return;
                this.draft.setGenderFemale(true);
                if (!CpmCosmeticCompatibility.isLocalModelActive()) this.draft.setSlimModel(true);
                break;
            case 70: this.page--; break;
            case 71: this.page++; break;
            case 75: case 76: case 77: this.draft.setBodyShape(BodyShape.values()[id - 75]); break;
            case 81: this.applyHex(); return;
            // Copies the encoded draft to the clipboard and returns, since the layout does not
            // change.
            case 82: this.func_146275_d(ShareCodeCodec.encode(this.draft)); this.notify("Código copiado.", false); return;
            case 83:
                try {
                    // A bad code throws IllegalArgumentException and leaves the draft untouched. A
                    // decoded appearance has server-denied items stripped before it replaces the
                    // draft, and its style goes through theme so the crossfade plays.
                    final CustomizationData imported = ShareCodeCodec.decode(this.func_146277_j());
                    CosmeticAccessRules.sanitize(imported, ClientState.denied);
                    this.theme(imported.getBackgroundStyle());
                    this.draft = imported;
                    this.notify("Aparência importada. Confirme para salvar.", false);
                } catch (final IllegalArgumentException e) {
                    this.notify("Código de aparência inválido.", true);
                }
                break;
            case 84: return;
            // Ids 85 to 88 map to BodyLimb ordinals 0 to 3. The server permission is rechecked in
            // case it changed since the rebuild.
            case 85: case 86: case 87: case 88: {
                if (!ClientState.limbRemovalAllowed()) return;
                final BodyLimb limb = BodyLimb.values()[id - 85];
                this.draft.setLimbHidden(limb, !this.draft.isLimbHidden(limb)); break;
            }
            case 93:
                if (!this.canTintClothing()) return;
                this.clothingColorPanel = !this.clothingColorPanel; break;
            case 94:
                if (!this.clothingColorPanel || !this.canTintClothing()) return;
                // A tint of -1 restores the item's own colour. Setting lastColorMode to -1 makes
                // buildColor reload HSV from the reference colour.
                this.clothingTint(-1); this.lastColorMode = -1; break;
            case 95:
                if (!this.canTintAccessory()) return;
                this.draft.setAccessoryTint(this.accessoryTarget(), -1); this.lastColorMode = -1; break;
            // Chips retarget the picker. Accessories check the index against the equipped list,
            // and outerwear chips only act while its colour panel is open.
            case 96: case 97: case 98:
                if (this.category == 6) {
                    if (id - 96 >= this.draft.getAccessoryIds().size()) return;
                    this.accessoryTintTarget = this.draft.getAccessoryIds().get(id - 96); this.lastColorMode = -1;
                } else if (this.category == 9 && this.clothingColorPanel && id - 96 < this.draft.getOuterwearIds().size()) {
                    this.outerTintTarget = this.draft.getOuterwearIds().get(id - 96); this.lastColorMode = -1;
                } else return;
                break;
        }
        this.rebuild();
    }

    /**
     * Parses the hex field. A parse error turns the text red and shows the message. Applying
     * exactly the reference colour to an untinted item writes nothing, so the item stays untinted
     * instead of being set to a copy of that colour.
     */
    private void applyHex() {
        if (this.hex == null || this.cpmOwnsBodySkin()) return;
        try {
            final int rgb = EditorUi.parseHex(this.hex.func_146179_b());
            final boolean untouchedOriginal = this.category == 6 && this.draft.getAccessoryTint(this.accessoryTarget()) < 0 && rgb == this.color()
                    || this.clothingColorPanel && this.clothingTint() < 0 && rgb == this.color();
            if (!untouchedOriginal) this.color(rgb, true);
            this.noticeUntil = 0L; this.errorNotice = false; this.rebuild();
        } catch (final IllegalArgumentException e) {
            this.hex.func_146193_g(0xFF8888); this.notify(e.getMessage(), true);
        }
    }

    /**
     * Leaves at once when the draft looks the same as the baseline. Otherwise it opens the
     * unsaved-changes dialog.
     */
    private void requestClose() {
        this.settings = false;
        if (this.draft.hasSameAppearance(this.original)) this.beginClose(this.parent);
        else { this.modal = 1; this.rebuild(); }
    }

    /**
     * On a runtime error from submit, the screen stays open with the dialog closed and an error
     * notice shown.
     */
    private void save() {
        try {
            ClientState.submit(this.draft);
            this.beginClose(this.parent);
        } catch (final RuntimeException e) {
            this.modal = 0;
            this.rebuild();
            this.notify("Não foi possível salvar. Tente novamente.", true);
        }
    }
    /**
     * Does not switch screens itself. It clears drag state and records the destination, and the
     * draw loop switches after the 220 ms fade.
     */
    private void beginClose(final GuiScreen next) {
        this.cancelWithdrawal(); this.drag = -1;
        this.focusedBodySlider = this.draggingBodySlider = null;
        this.destination = next; this.closing = System.nanoTime();
    }
    /**
     * Notices stay visible for 4.5 seconds.
     */
    private void notify(final String text, final boolean error) {
        this.notice = text; this.errorNotice = error; this.noticeUntil = System.nanoTime() + 4_500_000_000L;
    }
    /**
     * The predicate lets the generator use only items whose key the server has not denied.
     */
    private void randomize() {
        AppearanceGenerator.randomize(this.draft, this.random,
                (group, id) -> !ClientState.denied.contains(group.key(id)));
    }

    /**
     * Rebuilds when CPM activity or accessory tint availability flips. The draw loop reads those
     * flags from the button layout, so the layout must be refreshed.
     */
    @Override public void func_73876_c() {
        if (this.observedCpmBody != CpmCosmeticCompatibility.isLocalModelActive()
                || this.observedAccessoryTint != this.canTintAccessory()) this.rebuild();
        // When the denied set changes, both the draft and the baseline are sanitized, so items
        // removed by the server never count as unsaved edits. The notice appears only if the draft
        // actually lost something.
        if (!this.observedDenied.equals(ClientState.denied)) {
            this.cancelWithdrawal(); this.observedDenied = new HashSet<>(ClientState.denied);
            final CustomizationData before = this.draft.copy();
            CosmeticAccessRules.sanitize(this.draft, ClientState.denied); CosmeticAccessRules.sanitize(this.original, ClientState.denied);
            if (!before.hasSameAppearance(this.draft)) this.notify("As regras do servidor mudaram. Seleções bloqueadas foram removidas.", true);
            this.rebuild();
        }
        // A change in clothing tint availability ends any picker drag before the rebuild.
        if (this.observedClothingTint != this.canTintClothing()) { if (this.drag == 1 || this.drag == 2) this.drag = -1; this.rebuild(); }
        // Advances the hex text field once per tick.
        if (this.hex != null) this.hex.func_146178_a();
        // The withdrawal stays pending only while the left button and Shift stay down. After 5.2 s
        // it sends step 1, clears the pending key and reports success. Any earlier release sends
        // step 2 through cancelWithdrawal.
        if (this.withdrawing != null) if (Mouse.isButtonDown(0) && this.func_146272_n()) {
            if (System.nanoTime() - this.holdStart >= 5_200_000_000L) { ClientState.withdraw(this.withdrawing, 1); this.withdrawing = null; this.notify("Solicitação de retirada enviada.", false); }
        } else this.cancelWithdrawal();
        // When music is off, any playing track stops. A style change stops the track and records
        // the new style.
        if (!ClientProfiles.music()) { this.stopMusic(); return; }
        if (!this.draft.getBackgroundStyle().equals(this.musicStyle)) { this.stopMusic(); this.musicStyle = this.draft.getBackgroundStyle(); }
        // Starts a track when none exists or the sound handler reports the last one stopped. One
        // of three variants per style is chosen at random.
        if (this.music == null || !this.field_146297_k.func_147118_V().func_147692_c(this.music)) {
            this.music = PositionedSoundRecord.func_184370_a(new SoundEvent(new ResourceLocation("better_character", "theme_" + this.musicStyle + "_" + (this.random.nextInt(3) + 1))));
            this.field_146297_k.func_147118_V().func_147682_a(this.music);
        }
    }
    /**
     * Sends step 2 only when a withdrawal is pending, then clears it.
     */
    private void cancelWithdrawal() { if (this.withdrawing != null) ClientState.withdraw(this.withdrawing, 2); this.withdrawing = null; }
    private void stopMusic() { if (this.music != null) this.field_146297_k.func_147118_V().func_147683_b(this.music); this.music = null; }

    static ResourceLocation gui(final String name) { return new ResourceLocation("better_character", "textures/gui/" + name + ".png"); }
    /**
     * Draws a style's background over the whole logical area at the given alpha, then restores
     * opaque white tint.
     */
    private void background(final Palette p, final float alpha) {
        GlStateManager.func_179147_l(); GlStateManager.func_179131_c(1, 1, 1, alpha);
        this.field_146297_k.func_110434_K().func_110577_a(gui("background_" + p.background));
        func_146110_a(0, 0, 0, 0, this.layout.width, this.layout.height, this.layout.width, this.layout.height);
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /**
     * Draw order: backgrounds, then shifted content (preview, clipped grid, other buttons, eyebrow
     * fill, picker, settings, toast, then modal or tooltips), then a black fade overlay. All of it
     * is inside a scale by layout.scale, so coordinates are logical.
     */
    @Override public void func_73863_a(final int mouseX, final int mouseY, final float partial) {
        if (this.layout == null) return;
        final long now = System.nanoTime();
        if (this.opened == 0) this.opened = now;
        // Fade-in progress eases from 0 to 1 over 320 ms, and the exit over 220 ms once closing is
        // set.
        final float opening = EditorUi.ease((now - this.opened) / 320_000_000f);
        final float exit = this.closing == 0 ? 0 : EditorUi.ease((now - this.closing) / 220_000_000f);
        final int mx = this.layout.logical(mouseX), my = this.layout.logical(mouseY);
        this.camera.update(now); GlStateManager.func_179140_f(); GlStateManager.func_179097_i(); GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(this.layout.scale, this.layout.scale, 1);
        final Palette target = new Palette(this.draft.getBackgroundStyle());
        final float themeProgress = EditorUi.ease((now - this.styleStart) / 480_000_000f);
        // During a theme fade, the old background is drawn opaque and the new one at the eased
        // progress. Panel, hover and accent colours are mixed the same way.
        if (this.previousPalette != null && themeProgress < 1) {
            this.background(new Palette(this.previousStyle), 1); this.background(target, themeProgress);
            this.palette = new Palette(EditorUi.mix(this.previousPalette.panel, target.panel, themeProgress),
                    EditorUi.mix(this.previousPalette.hover, target.hover, themeProgress),
                    EditorUi.mix(this.previousPalette.accent, target.accent, themeProgress), target.background);
        } else { this.palette = target; this.background(this.palette, 1); }
        GlStateManager.func_179094_E();
        // Content starts 10 units low while opening and rises up to 8 units while closing.
        GlStateManager.func_179109_b(0, Math.round((1 - opening) * 10 - exit * 8), 0);
        this.drawPreview(); this.drawGrid(mx, my, partial);
        // Settings buttons, modal buttons and scrolled catalog cells are skipped here because
        // their own passes draw them in a fixed order.
        for (final GuiButton b : this.field_146292_n) if (!settingsButton(b.field_146127_k) && b.field_146127_k < 400 && (this.scroll == null || !this.gridPositions.containsKey(b)))
            b.func_191745_a(this.field_146297_k, mx, my, partial);
        // Maps the offset -20..20 to 0..1: -20 → 0, 0 → 0.5, +20 → 1.
        if (this.category == 4) this.sliderFill(this.layout.gridX, this.eyebrowY, this.layout.gridWidth, this.u(20), (this.draft.getEyebrowOffsetY() + 20) / 40f);
        if (this.hasColor()) this.drawColor();
        if (this.settings) for (final GuiButton b : this.field_146292_n) if (settingsButton(b.field_146127_k))
            b.func_191745_a(this.field_146297_k, mx, my, partial);
        if (this.withdrawing != null) {
            final float progress = Math.min(1, (now - this.holdStart) / 5_000_000_000f);
            this.toast("Segure Shift + clique para retirar o item", false);
            this.func_73734_a(this.layout.width / 2 - 130, 25, this.layout.width / 2 - 130 + Math.round(260 * progress), 28, this.palette.accent);
        } else if (now < this.noticeUntil) this.toast(this.notice, this.errorNotice);
        if (this.modal != 0) this.drawModal(mx, my, partial);
        else if (this.drag == -1 && opening >= 1 && this.closing == 0) this.drawTips(mx, my);
        // Overlay alpha is 255 times the larger of the remaining fade-in and the exit progress.
        // Halfway through opening this gives 127 in the top byte.
        GlStateManager.func_179121_F(); this.func_73734_a(0, 0, this.layout.width, this.layout.height, Math.round(255 * Math.max(1 - opening, exit)) << 24);
        GlStateManager.func_179121_F(); GlStateManager.func_179131_c(1, 1, 1, 1);
        // After the exit fade completes, the screen opens a reveal screen that wraps the recorded
        // destination.
        if (this.closing != 0 && exit >= 1) this.field_146297_k.func_147108_a(new LegacyRevealScreen(this.destination));
    }

    private static boolean settingsButton(final int id) { return id == 62 || id == 54 || id >= 300 && id < 304; }

    /**
     * Centres the preview in the right panel and applies camera pan and yaw. Height scale is
     * ignored while a CPM model is active. A placeholder line shows while the editor texture is
     * not ready.
     */
    private void drawPreview() {
        final int left = this.layout.previewX, right = this.layout.width - this.layout.margin,
                top = this.layout.top + this.u(25), bottom = this.layout.bottom;
        final float bodyScale = CpmCosmeticCompatibility.isLocalModelActive() ? 1 : this.draft.getHeightScale();
        final float size = this.camera.size(bottom - top, right - left);
        final float feet = this.camera.feet(bottom, size, bodyScale) + this.camera.panY / this.layout.scale;
        LegacyRender.preview("editor", this.draft,
                Math.round((left + right) / 2f + this.camera.panX / this.layout.scale), Math.round(feet), size, this.camera.yaw);
        GlStateManager.func_179097_i();
        if (this.draft.isBetterCharacterEnabled() && !CpmCosmeticCompatibility.isLocalModelActive()
                && LegacyTextures.get("editor", this.draft) == null) this.centered("Preparando prévia...", (left + right) / 2,
                (top + bottom) / 2, 0xFFFFFF);
    }

    /**
     * Draws a translucent accent fill up to progress and a 2-unit white marker clamped inside the
     * bar, with the current label fitted on top.
     */
    private void sliderFill(final int x, final int y, final int w, final int h, final float progress) {
        final int fill = Math.round(w * progress); this.func_73734_a(x, y, x + fill, y + h, (this.palette.accent & 0xFFFFFF) | 0x50000000);
        this.func_73734_a(x + Math.max(0, fill - this.u(1)), y, x + Math.min(w, fill + this.u(1)), y + h, 0xFFFFFFFF);
        final String label = this.eyebrowLabel();
        this.fittedCentered(label, x + w / 2, y + (h - this.u(8)) / 2, w - this.u(12), 0xFFFFFF);
    }

    /**
     * Paints the hue strip one column per unit and the saturation/value square as 64 vertical
     * gradients, then the two markers and the hex box. When CPM owns the skin, it darkens the
     * whole picker.
     */
    private void drawColor() {
        if (this.hex == null) return;
        final int x = this.layout.gridX, w = this.layout.gridWidth, hueHeight = this.u(8), svY = this.pickerY + this.u(12);
        // Hue is i/(w-1), so the first column is 0 and the last is 1, which matches pickColor's
        // mapping.
        for (int i = 0; i < w; i++) this.func_73734_a(x + i, this.pickerY, x + i + 1, this.pickerY + hueHeight, 0xFF000000 | EditorUi.hsv(i / (float) (w - 1), 1, 1));
        // Each column has saturation i/63 at full value at the top and fades to black at the
        // bottom, so y encodes value.
        for (int i = 0; i < 64; i++) this.func_73733_a(x + i * w / 64, svY, x + (i + 1) * w / 64, svY + this.pickerHeight,
                0xFF000000 | EditorUi.hsv(this.hue, i / 63f, 1), 0xFF000000);
        final int hx = x + Math.round(this.hue * (w - 1));
        ThemedButton.border(hx - this.u(1), this.pickerY - this.u(1), this.u(3), hueHeight + this.u(2), this.u(1), 0xFFFFFFFF);
        // Marker positions invert pickColor: x from saturation, and y from 1 - value over the
        // square height.
        final int px = x + Math.round(this.saturation * (w - 1)), py = svY + Math.round((1 - this.value) * (this.pickerHeight - 1));
        ThemedButton.border(px - this.u(3), py - this.u(3), this.u(7), this.u(7), this.u(1), 0xFF000000); ThemedButton.border(px - this.u(2), py - this.u(2), this.u(5), this.u(5), this.u(1), 0xFFFFFFFF);
        final int hexY = this.pickerY + this.u(18) + this.pickerHeight;
        this.func_73734_a(x, hexY, x + w - this.u(72), hexY + this.u(18), 0xDF000000);
        ThemedButton.border(x, hexY, w - this.u(72), this.u(18), this.u(1), this.hex.func_146206_l() ? this.palette.accent : 0xFF777777);
        // The text field is in native pixels, so the layout scale is undone before drawing it.
        GlStateManager.func_179094_E(); GlStateManager.func_179152_a(1 / this.layout.scale, 1 / this.layout.scale, 1);
        // Shows a grey #RRGGBB hint while the field is empty and unfocused.
        this.hex.func_146194_f(); if (this.hex.func_146179_b().isEmpty() && !this.hex.func_146206_l()) this.field_146289_q.func_78276_b("#RRGGBB", this.hex.field_146209_f, this.hex.field_146210_g, 0x888888);
        GlStateManager.func_179121_F();
        if (this.cpmOwnsBodySkin()) {
            this.func_73734_a(x, this.pickerY, x + w, svY + this.pickerHeight, 0x990F1113);
            this.func_73734_a(x, hexY, x + w - this.u(72), hexY + this.u(18), 0x660F1113);
        }
    }

    /**
     * Dims the whole screen, draws the dialog panel, title and wrapped body text in native pixels,
     * then draws only buttons with ids 400 and up.
     */
    private void drawModal(final int mx, final int my, final float partial) {
        this.func_73734_a(0, 0, this.layout.width, this.layout.height, 0xC0000000);
        final int x = this.modalX(), y = this.modalY();
        this.func_73734_a(x, y, x + this.u(308), y + this.u(128), 0xFF000000 | (this.palette.panel & 0xFFFFFF));
        ThemedButton.border(x, y, this.u(308), this.u(128), this.u(2), this.palette.accent);
        this.centered(this.modal == 1 ? "Salvar alterações?" : "Restaurar aparência?", x + this.u(146), y + this.u(14), 0xFFFFFF);
        final String text = this.modal == 1 ? "Sua aparência foi alterada. Salve para aplicar ou descarte para sair sem mudar seu personagem."
                : "Isso limpa as seleções em edição. Presets salvos não serão apagados. Confirme depois para aplicar.";
        GlStateManager.func_179094_E(); GlStateManager.func_179152_a(1 / this.layout.scale, 1 / this.layout.scale, 1);
        this.field_146289_q.func_78279_b(text, Math.round((x + this.u(16)) * this.layout.scale), Math.round((y + this.u(40)) * this.layout.scale), 276, 0xDDDDDD);
        GlStateManager.func_179121_F();
        for (final GuiButton b : this.field_146292_n) if (b.field_146127_k >= 400) b.func_191745_a(this.field_146297_k, mx, my, partial);
    }

    /**
     * Width is the text width plus 26 units, capped at the screen width minus 24. Errors get a red
     * edge and pink text, otherwise the accent edge.
     */
    private void toast(final String text, final boolean error) {
        final int w = Math.min(this.layout.width - this.u(24), this.u(this.field_146289_q.func_78256_a(text) + 26)), x = (this.layout.width - w) / 2;
        this.func_73734_a(x, this.u(3), x + w, this.u(24), 0xEE181818); this.func_73734_a(x, this.u(3), x + this.u(3), this.u(24), error ? 0xFFF08080 : this.palette.accent);
        this.fittedText(text, x + this.u(10), this.u(10), w - this.u(18), error ? 0xFFB0B0 : 0xFFFFFF);
    }

    private void centered(final String text, final int x, final int y, final int color) {
        GlStateManager.func_179094_E(); GlStateManager.func_179152_a(1 / this.layout.scale, 1 / this.layout.scale, 1);
        func_73732_a(this.field_146289_q, text, Math.round(x * this.layout.scale), Math.round(y * this.layout.scale), color);
        GlStateManager.func_179121_F();
    }

    /**
     * Shrinks text uniformly to fit maxWidth and never enlarges it. Example: text 200 px, maxWidth
     * 100 units at scale 1.5 → fit 0.75.
     */
    private void fittedCentered(final String text, final int x, final int y, final int maxWidth, final int color) {
        final int nativeWidth = this.field_146289_q.func_78256_a(text);
        final float fit = Math.min(1, maxWidth * this.layout.scale / Math.max(1, nativeWidth));
        GlStateManager.func_179094_E(); GlStateManager.func_179152_a(1 / this.layout.scale, 1 / this.layout.scale, 1);
        GlStateManager.func_179109_b(Math.round(x * this.layout.scale), Math.round(y * this.layout.scale), 0);
        GlStateManager.func_179152_a(fit, fit, 1);
        this.field_146289_q.func_175065_a(text, -nativeWidth / 2, 0, color, true); GlStateManager.func_179121_F();
    }

    /**
     * Same fitting as fittedCentered, but left-aligned at x.
     */
    private void fittedText(final String text, final int x, final int y, final int maxWidth, final int color) {
        final float fit = Math.min(1, maxWidth * this.layout.scale / Math.max(1, this.field_146289_q.func_78256_a(text)));
        GlStateManager.func_179094_E(); GlStateManager.func_179152_a(1 / this.layout.scale, 1 / this.layout.scale, 1);
        GlStateManager.func_179109_b(Math.round(x * this.layout.scale), Math.round(y * this.layout.scale), 0);
        GlStateManager.func_179152_a(fit, fit, 1);
        this.field_146289_q.func_175065_a(text, 0, 0, color, true); GlStateManager.func_179121_F();
    }
    /**
     * Shows at most one tooltip. Over the disabled picker while CPM owns the skin, it shows the
     * skin notice. Otherwise it takes the first hovered themed button with a tip worth showing,
     * which is capped at the settings set while settings are open and clipped to the grid band for
     * catalog cells.
     */
    private void drawTips(final int mx, final int my) {
        if (this.hex != null && this.cpmOwnsBodySkin() && mx >= this.layout.gridX
                && mx < this.layout.gridX + this.layout.gridWidth && my >= this.pickerY
                && my < this.pickerY + this.u(36) + this.pickerHeight) {
            this.drawBodySkinUnavailableTip(mx, my);
            return;
        }
        for (final GuiButton o : this.field_146292_n) if (o instanceof ThemedButton && o.func_146115_a()
                && mx >= o.field_146128_h && mx < o.field_146128_h + o.field_146120_f && my >= o.field_146129_i && my < o.field_146129_i + o.field_146121_g
                && (!this.settings || settingsButton(o.field_146127_k) || o.field_146127_k == 53)
                && (this.scroll == null || !this.gridPositions.containsKey(o) || this.insideGrid(mx, my))) {
            final ThemedButton b = (ThemedButton) o;
            // Only certain buttons show tips: ids 100 and up, the gear, sliders, shape cards, limb
            // toggles, the eyebrow slider, and any disabled button.
            if (b.field_146127_k >= 100 || b.field_146127_k == 53 || b.progress != null || b.silhouette != null || b.limb != null || b.field_146127_k == 84 || !b.field_146124_l) {
                String text = b.tip;
                // Catalog cells add a line saying the item is blocked, or, for owned items, how to
                // withdraw it.
                if (b.field_146127_k >= 100 && b.field_146127_k < 200) {
                    final int index = (this.scrollingCatalog() ? 0 : this.page * this.gridRows * 4) + b.field_146127_k - 100;
                    if (index < this.options().size()) {
                        final String id = this.options().get(index);
                        if (this.blocked(id)) text += "\nBloqueado pelo servidor";
                        else if (this.access() != null && ClientState.owned.contains(this.access().key(id))) text += "\nShift + clique por 5 s para retirar item";
                    }
                }
                if (text == null || text.isEmpty()) return;
                final int nativeX = Math.round(mx * this.layout.scale), nativeY = Math.round(my * this.layout.scale);
                final List<String> lines = this.field_146289_q.func_78271_c(text, 210);
                int w = 0; for (final String line : lines) w = Math.max(w, this.field_146289_q.func_78256_a(line));
                // Keeps the box on screen. Example: window 427 wide, box 120 wide, cursor at 400 →
                // x = min(409, 295) = 295.
                int tx = Math.min(nativeX + 9, this.field_146294_l - w - 12), ty = Math.min(nativeY + 14, this.field_146295_m - lines.size() * 11 - 12);
                GlStateManager.func_179094_E(); GlStateManager.func_179152_a(1 / this.layout.scale, 1 / this.layout.scale, 1);
                this.func_73734_a(tx - 5, ty - 4, tx + w + 5, ty + lines.size() * 11 + 3, 0xF0181818);
                for (final String line : lines) { this.field_146289_q.func_175063_a(line, tx, ty, 0xFFFFFF); ty += 11; }
                GlStateManager.func_179121_F();
                return;
            }
        }
    }

    /**
     * Same box placement as drawTips, with the fixed CPM skin notice.
     */
    private void drawBodySkinUnavailableTip(final int mx, final int my) {
        final List<String> lines = this.field_146289_q.func_78271_c(bodyText("cpm_skin_unavailable"), 210);
        int w = 0;
        for (final String line : lines) w = Math.max(w, this.field_146289_q.func_78256_a(line));
        int tx = Math.min(Math.round(mx * this.layout.scale) + 9, this.field_146294_l - w - 12);
        int ty = Math.min(Math.round(my * this.layout.scale) + 14, this.field_146295_m - lines.size() * 11 - 12);
        GlStateManager.func_179094_E(); GlStateManager.func_179152_a(1 / this.layout.scale, 1 / this.layout.scale, 1);
        this.func_73734_a(tx - 5, ty - 4, tx + w + 5, ty + lines.size() * 11 + 3, 0xF0181818);
        for (final String line : lines) { this.field_146289_q.func_175063_a(line, tx, ty, 0xFFFFFF); ty += 11; }
        GlStateManager.func_179121_F();
    }

    private boolean insidePreview(final int x, final int y) { return x >= this.layout.previewX && x < this.layout.width - this.layout.margin && y >= this.layout.top && y < this.layout.bottom; }
    /**
     * Blocks input during the close fade, before the first draw and for 180 ms after it.
     */
    private boolean inputBlocked() { return this.closing != 0 || this.opened == 0 || System.nanoTime() - this.opened < 180_000_000L; }

    /**
     * Routes a press by priority: modal, settings panel (a click outside closes it), hex field,
     * body sliders, eyebrow slider, scrollbar gutter, colour picker, gear, preview drag, then
     * ordinary buttons. Each branch that takes the click returns.
     */
    @Override protected void func_73864_a(int x, int y, final int button) throws IOException {
        if (this.inputBlocked()) return;
        x = this.layout.logical(x); y = this.layout.logical(y); this.lastMouseX = x; this.lastMouseY = y;
        if (this.modal != 0) { this.clickButton(x, y, button, true); return; }
        if (this.settings) {
            // Clicks inside the settings column, from its top down to settingsBottom, reach
            // buttons. Any other click closes the panel.
            if (x >= this.settingsX() && y >= this.layout.top + this.u(26) && y <= this.settingsBottom()) this.clickButton(x, y, button, false);
            else { this.settings = false; this.rebuild(); }
            return;
        }
        // The hex field sees every click first so it can gain or drop focus, even when a later
        // branch also handles the click.
        if (this.hex != null && !this.cpmOwnsBodySkin())
            this.hex.func_146192_a(Math.round(x * this.layout.scale), Math.round(y * this.layout.scale), button);
        if (this.category == 0 && !CpmCosmeticCompatibility.isLocalModelActive()) for (final EditorUi.BodySlider slider : EditorUi.BodySlider.values()) {
            if (!slider.visible(this.draft)) continue;
            final int sliderY = this.bodySliderY(slider), left = this.bodySliderX(slider), width = this.bodySliderWidth(slider);
            if (x >= left && x < left + width && y >= sliderY && y < sliderY + this.bodyLayout.controlHeight) {
                this.focusedBodySlider = slider;
                // A right click resets the slider to its middle, and a left click starts a drag
                // and applies the position at once.
                if (button == 1) this.setBodySlider(slider, .5f);
                else if (button == 0) {
                    this.draggingBodySlider = slider; this.drag = 3; this.bodySlider(slider, x);
                }
                return;
            }
        }
        this.focusedBodySlider = null;
        if (this.category == 4 && x >= this.layout.gridX && x < this.layout.gridX + this.layout.gridWidth && y >= this.eyebrowY && y < this.eyebrowY + this.u(20)) {
            // A right click resets the eyebrow offset to 0. A left click starts a drag at the
            // clicked value.
            if (button == 1) { this.draft.setEyebrowOffsetY(0); this.rebuild(); }
            else if (button == 0) { this.drag = 6; this.eyebrowSlider(x); }
            return;
        }
        // The scrollbar is the gutter past the grid width. Clicking on the thumb keeps the grab
        // offset, and clicking the track centres the thumb on the cursor.
        if (button == 0 && this.insideGrid(x, y) && this.scroll.maximum() > 0 && x >= this.layout.gridX + this.layout.gridWidth) {
            this.drag = 7; final int h = this.gridBottom - this.gridTop, top = this.gridTop + this.scroll.thumbOffset(h);
            this.scrollGrab = y >= top && y < top + this.scroll.thumbSize(h) ? y - top : this.scroll.thumbSize(h) / 2.0;
            this.scroll.drag(y - this.gridTop, h, this.scrollGrab); this.scrollPositions.put(this.scrollKey(), this.scroll.target); return;
        }
        if (button == 0 && this.hasColor() && this.hex != null && !this.cpmOwnsBodySkin() && x >= this.layout.gridX
                && x < this.layout.gridX + this.layout.gridWidth) {
            // The hue strip is 8 units tall, and the square starts 12 units below the picker top.
            if (y >= this.pickerY && y < this.pickerY + this.u(8)) this.drag = 1;
            else if (y >= this.pickerY + this.u(12) && y < this.pickerY + this.u(12) + this.pickerHeight) this.drag = 2;
            if (this.drag == 1 || this.drag == 2) { this.pickColor(x, y); return; }
        }
        if (x >= this.gearX() && y >= this.layout.top && y < this.layout.top + this.u(22)) { this.clickButton(x, y, button, false); return; }
        // Over the preview, a left button starts drag 4 and a right button starts drag 5, which
        // the camera treats differently.
        if (this.insidePreview(x, y) && (button == 0 || button == 1)) { this.drag = button == 0 ? 4 : 5; return; }
        this.clickButton(x, y, button, false);
    }

    /**
     * Handles left clicks only and scans from the last-added button back, so overlays win. A
     * button qualifies when it is outside the grid or the click is inside the band, when its modal
     * membership matches the modal flag, and when settings are closed or it is a settings button
     * or the gear. The press sound plays before dispatch.
     */
    private void clickButton(final int x, final int y, final int button, final boolean modal) throws IOException {
        if (button != 0) return;
        for (int i = this.field_146292_n.size() - 1; i >= 0; i--) {
            final GuiButton b = this.field_146292_n.get(i);
            if ((this.scroll == null || !this.gridPositions.containsKey(b) || this.insideGrid(x, y))
                    && modal == b.field_146127_k >= 400 && (!this.settings || settingsButton(b.field_146127_k) || b.field_146127_k == 53)
                    && b.func_146116_c(this.field_146297_k, x, y)) {
                b.func_146113_a(this.field_146297_k.func_147118_V());
                this.func_146284_a(b); return;
            }
        }
    }
    /**
     * Maps x across the slider minus 4-unit insets on each side. Example: left 100, width 108 →
     * inner span 104..204, so x 154 → 0.5.
     */
    private void bodySlider(final EditorUi.BodySlider slider, final int x) {
        final int left = this.bodySliderX(slider) + this.u(4);
        final int width = this.bodySliderWidth(slider) - this.u(4) * 2;
        this.setBodySlider(slider, (float) (x - left) / width);
    }

    /**
     * Updates the slider's label in place rather than rebuilding, so dragging does not recreate
     * buttons. It does nothing while a CPM model is active.
     */
    private void setBodySlider(final EditorUi.BodySlider slider, final float progress) {
        if (CpmCosmeticCompatibility.isLocalModelActive()) return;
        slider.apply(this.draft, progress);
        for (final GuiButton b : this.field_146292_n)
            if (b.field_146127_k == slider.id) b.field_146126_j = this.bodySliderLabel(slider);
    }
    /**
     * Clamped position to offset: t 0 → -20, 0.5 → 0, 1 → +20. The label of button 84 is refreshed
     * in place.
     */
    private void eyebrowSlider(final int x) {
        final float t = EditorUi.clamp((float) (x - this.layout.gridX) / (this.layout.gridWidth - 1), 0, 1);
        this.draft.setEyebrowOffsetY(-20 + Math.round(t * 40));
        for (final GuiButton b : this.field_146292_n) if (b.field_146127_k == 84) b.field_146126_j = this.eyebrowLabel();
    }

    /**
     * The hue drag sets hue from x. The square sets saturation from x and value from y, inverted
     * so the top is brightest. The result is written without re-deriving HSV.
     */
    private void pickColor(final int x, final int y) {
        if (this.hex == null || this.cpmOwnsBodySkin() || this.clothingColorPanel && !this.canTintClothing()) return;
        if (this.drag == 1) this.hue = EditorUi.clamp((float) (x - this.layout.gridX) / (this.layout.gridWidth - 1), 0, 1);
        else {
            this.saturation = EditorUi.clamp((float) (x - this.layout.gridX) / (this.layout.gridWidth - 1), 0, 1);
            // Example: pickerHeight 60, cursor on the square's first row → value 1, on row 59 → 0.
            this.value = 1 - EditorUi.clamp((float) (y - this.pickerY - this.u(12)) / (this.pickerHeight - 1), 0, 1);
        }
        this.color(EditorUi.hsv(this.hue, this.saturation, this.value), false);
    }

    /**
     * Continues the active drag with logical coordinates. Camera drags receive deltas in native
     * pixels. The last mouse position is stored after every move, so each delta is relative to the
     * previous event.
     */
    @Override protected void func_146273_a(final int x, final int y, final int button, final long elapsed) {
        if (this.modal != 0 || this.closing != 0 || this.settings) return;
        final int mx = this.layout.logical(x), my = this.layout.logical(y);
        if (this.drag == 1 || this.drag == 2) this.pickColor(mx, my);
        else if (this.drag == 3 && this.draggingBodySlider != null) this.bodySlider(this.draggingBodySlider, mx);
        else if (this.drag == 6) this.eyebrowSlider(mx);
        else if (this.drag == 7 && this.scroll != null) {
            this.scroll.drag(my - this.gridTop, this.gridBottom - this.gridTop, this.scrollGrab);
            this.scrollPositions.put(this.scrollKey(), this.scroll.target);
        } else if ((this.drag == 4 || this.drag == 5) && this.lastMouseX >= 0)
            this.camera.drag((mx - this.lastMouseX) * this.layout.scale, (my - this.lastMouseY) * this.layout.scale, this.drag == 5);
        this.lastMouseX = mx; this.lastMouseY = my;
    }

    /**
     * Ending a picker drag rebuilds once. Every release clears drag state and cancels any pending
     * withdrawal.
     */
    @Override protected void func_146286_b(final int x, final int y, final int button) {
        if (this.drag == 1 || this.drag == 2) this.rebuild();
        this.drag = -1; this.draggingBodySlider = null; this.cancelWithdrawal();
    }

    /**
     * Wheel input goes to a visible body slider under the cursor (via BodyInputMath, with the
     * shift state), else scrolls the grid 32 units against the wheel sign, else zooms the preview.
     * It is ignored during input blocks, modals and settings.
     */
    @Override public void func_146274_d() throws IOException {
        super.func_146274_d();
        final int x = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
        // LWJGL counts mouse y from the bottom of the window, so y is flipped when converting to
        // screen coordinates.
        final int y = this.field_146295_m - Mouse.getEventY() * this.field_146295_m / this.field_146297_k.field_71440_d - 1;
        this.lastMouseX = this.layout.logical(x); this.lastMouseY = this.layout.logical(y);
        final int wheel = Mouse.getEventDWheel();
        if (wheel == 0 || this.inputBlocked() || this.modal != 0 || this.settings) return;
        if (this.category == 0 && !CpmCosmeticCompatibility.isLocalModelActive()) for (final EditorUi.BodySlider slider : EditorUi.BodySlider.values()) {
            final int sx = this.bodySliderX(slider), sy = this.bodySliderY(slider);
            if (!slider.visible(this.draft) || this.lastMouseX < sx || this.lastMouseX >= sx + this.bodySliderWidth(slider)
                    || this.lastMouseY < sy || this.lastMouseY >= sy + this.bodyLayout.controlHeight) continue;
            this.setBodySlider(slider, (float) BodyInputMath.wheel(slider.progress(this.draft), wheel, this.func_146272_n()));
            return;
        }
        if (this.insideGrid(this.lastMouseX, this.lastMouseY)) {
            this.scroll.move(-Math.signum(wheel) * this.u(32)); this.scrollPositions.put(this.scrollKey(), this.scroll.target);
        } else if (this.insidePreview(this.lastMouseX, this.lastMouseY)) this.camera.zoom(wheel);
    }

    @Override protected void func_73869_a(final char c, final int key) throws IOException {
        if (this.inputBlocked()) return;
        // Escape closes one layer at a time: modal, then settings, hex focus and the clothing
        // colour panel, and only then asks to close the editor.
        if (key == Keyboard.KEY_ESCAPE) {
            if (this.modal != 0) { this.modal = 0; this.rebuild(); }
            else if (this.settings) { this.settings = false; this.rebuild(); }
            else if (this.hex != null && this.hex.func_146206_l()) this.hex.func_146195_b(false);
            else if (this.clothingColorPanel) {
                this.clothingColorPanel = false;
                if (this.drag == 1 || this.drag == 2) this.drag = -1;
                this.rebuild();
            } else this.requestClose();
            return;
        }
        if (this.modal != 0) return;
        // A focused hex field takes all keys. Enter (28) or numpad Enter (156) applies the value,
        // and while CPM owns the skin the field just loses focus.
        if (this.hex != null && this.hex.func_146206_l()) {
            if (this.cpmOwnsBodySkin()) this.hex.func_146195_b(false);
            else if (key == 28 || key == 156) this.applyHex();
            else this.hex.func_146201_a(c, key);
            return;
        }
        if (this.category == 0 && !this.settings && !CpmCosmeticCompatibility.isLocalModelActive()) {
            // Tab cycles slider focus, and Shift+Tab goes backwards. A male draft uses n = 1, so
            // focus stays on ordinal 0. For a female draft with nothing focused, Tab gives 0 and
            // Shift+Tab gives floorMod(-1, n) = n-1.
            if (key == 15) {
                final int n = this.draft.isGenderFemale() ? EditorUi.BodySlider.values().length : 1;
                final int current = this.focusedBodySlider == null ? (this.func_146272_n() ? 0 : -1) : this.focusedBodySlider.ordinal();
                this.focusedBodySlider = EditorUi.BodySlider.values()[Math.floorMod(current + (this.func_146272_n() ? -1 : 1), n)];
                return;
            }
            // The left and right arrows nudge the focused slider by 0.025 of its range.
            if (this.focusedBodySlider != null && (key == 203 || key == 205)) {
                final float direction = key == 203 ? -1 : 1;
                this.setBodySlider(this.focusedBodySlider, this.focusedBodySlider.progress(this.draft) + direction * .025f);
                return;
            }
        }
        // Home resets the camera.
        if (key == 199) this.camera.reset();
    }

    /**
     * Releases the preview, stops key repeat and music, cancels any withdrawal and clears drag and
     * fade state.
     */
    @Override public void func_146281_b() { LegacyRender.releasePreview("editor"); Keyboard.enableRepeatEvents(false); this.stopMusic(); this.cancelWithdrawal(); this.drag = -1; this.focusedBodySlider = this.draggingBodySlider = null; this.closing = 0; }
    /**
     * The editor never pauses the game.
     */
    @Override public boolean func_73868_f() { return false; }
    /**
     * Takes data handed back from elsewhere. It plays the theme fade, copies and sanitizes the
     * data against denied items, resets the page and rebuilds.
     */
    void load(final CustomizationData data) { this.theme(data.getBackgroundStyle()); this.draft = data.copy(); CosmeticAccessRules.sanitize(this.draft, ClientState.denied); this.page = 0; this.rebuild(); }
}
