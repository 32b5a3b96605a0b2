/*
 * Character editor that edits a working CustomizationData (live) against a snapshot taken at open
 * (original). It rebuilds the current tab's widgets after most choices and draws a rotating,
 * zoomable model preview through PreviewRenderer beside them. Each frame it advances the style
 * cross-fade, camera zoom, yaw, pan, close fade and theme music, then draws the background,
 * preview, widgets, any modal dialog and finally the fade overlay. Catalog and body controls sit
 * in scrolling viewports that shift their widgets every frame. Leaving goes through applyAndClose
 * or cancelAndClose; Escape with unsaved edits, found by comparing serialized NBT, first raises a
 * save-or-discard dialog.
 */
package org.quaroro.kiura.better_character.client.gui;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;
import org.quaroro.kiura.better_character.api.BetterCharacterHeightApi;
import org.quaroro.kiura.better_character.client.CharacterPresetStorage;
import org.quaroro.kiura.better_character.client.ClientCosmeticAccess;
import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.ClientPreferenceStorage;
import org.quaroro.kiura.better_character.client.PendingCustomizationStorage;
import org.quaroro.kiura.better_character.client.ScreenTransition;
import org.quaroro.kiura.better_character.client.ThemeMusicPlayer;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.render.HairExtensionRenderer;
import org.quaroro.kiura.better_character.client.render.PreviewRenderer;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.customization.AppearanceGenerator;
import org.quaroro.kiura.better_character.customization.AppearanceSaveTransaction;
import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.ClothingTintCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.customization.HairCatalog;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.quaroro.kiura.better_character.network.packet.CosmeticWithdrawalPacket;
import org.quaroro.kiura.better_character.sound.ModSounds;
import org.quaroro.kiura.better_character.unlock.ColorChannel;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;
import org.slf4j.Logger;

/**
 * Palette and transition fields are static, so the chosen theme and an unfinished cross-fade carry
 * over from one instance of the screen to the next and are also read by the static
 * drawMenuBackground. Per-instance state covers the edited data, the layout computed by init, the
 * camera, the dialogs and the open and close fades.
 */
public class CustomizationScreen extends Screen {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Catalog id lists used by the tabs. The grids do not show them in this order: they re-sort
     * every list by its translated label before building buttons, and the hair list is further
     * filtered per length group in addHairGroupGrid.
     */
    private static final List<String> HAIR_OPTIONS = CustomizationCatalog.HAIR;
    private static final List<String> FACIAL_HAIR_OPTIONS = CustomizationCatalog.FACIAL_HAIR;
    private static final List<String> EYES_OPTIONS = CustomizationCatalog.EYES;
    private static final List<String> FACES_OPTIONS = CustomizationCatalog.FACES;
    private static final List<String> SHIRT_OPTIONS = CustomizationCatalog.SHIRTS;
    /**
     * Bottom ids removed from PANTS_OPTIONS. The filter runs once when the class loads, so the
     * remaining ids keep the order of CustomizationCatalog.PANTS.
     */
    private static final java.util.Set<String> HIDDEN_PANTS_OPTIONS = java.util.Set.of(
            "bottom_09", "bottom_12", "bottom_19");
    private static final List<String> PANTS_OPTIONS = CustomizationCatalog.PANTS.stream()
            .filter(id -> !HIDDEN_PANTS_OPTIONS.contains(id))
            .toList();

    private static final List<String> OUTERWEAR_OPTIONS = CustomizationCatalog.OUTERWEAR;

    /**
     * Two-way region tag attached to each accessory and mark option when the option lists are
     * built at class load.
     */
    private enum AccessoryRegion { BODY, FACE }
    private record AccessoryOption(String id, AccessoryRegion region) {}
    /**
     * Accessory ids listed here are tagged FACE; any other id in CustomizationCatalog.ACCESSORIES
     * falls through to BODY.
     */
    private static final java.util.Set<String> FACE_ACCESSORY_IDS = java.util.Set.of(
            "earring_01", "earring_02", "earring_03", "glasses_01", "glasses_02",
            "eye_bandage_01", "mask_01", "mask_02", "mask_03", "eyepatch_01", "eyepatch_02",
            "headband_01", "cigarette_01");
    /**
     * Built once at class load, in catalog order; addAccessoryGrid filters it by what live may use
     * and re-sorts it on every rebuild.
     */
    private static final List<AccessoryOption> ACCESSORY_OPTIONS = CustomizationCatalog.ACCESSORIES.stream()
            .map(id -> new AccessoryOption(id,
                    FACE_ACCESSORY_IDS.contains(id) ? AccessoryRegion.FACE : AccessoryRegion.BODY))
            .toList();

    private record MarkOption(String id, AccessoryRegion region) {}
    /**
     * Marks use the opposite default from accessories: ids listed here become BODY and any other
     * mark id becomes FACE.
     */
    private static final java.util.Set<String> BODY_MARK_IDS = java.util.Set.of(
            "tattoo_dragon_01", "tattoo_02", "tattoo_chrollo_03", "tattoo_gaara_04",
            "tattoo_ban_05", "chest_mark_01");
    private static final List<MarkOption> MARK_OPTIONS = CustomizationCatalog.MARKS.stream()
            .map(id -> new MarkOption(id, BODY_MARK_IDS.contains(id) ? AccessoryRegion.BODY : AccessoryRegion.FACE))
            .toList();

    /**
     * Skin swatches for the CORPO tab, written as 0xRRGGBB with no alpha byte; ColorSwatchButton
     * forces full alpha when drawing them, and selection compares them directly with
     * live.getBodyColor().
     */
    private static final List<Integer> BODY_COLOR_OPTIONS = List.of(
            0xF7DED2,
            0xF0CBB4,
            0xE0B393,
            0xC68F68,
            0x9C6B45,
            0x5E3B1E
    );

    /**
     * A swatch entry: the key travels with the color, but the swatch button built from it shows
     * only the color and has no label.
     */
    private record ColorPreset(String key, int color) {}

    /**
     * Hair swatches for addColorPresetGrid. A click writes the color to live, mirrors it into the
     * hair hex field and picker if they exist, and then the grid rebuilds the tab.
     */
    private static final List<ColorPreset> HAIR_COLOR_PRESETS = List.of(
            new ColorPreset("loiro", 0xE8C275),
            new ColorPreset("castanho_claro", 0x8B5A2B),
            new ColorPreset("castanho_escuro", 0x4A2C17),
            new ColorPreset("preto", 0x1A1310),
            new ColorPreset("ruivo", 0xB5502F),
            new ColorPreset("grisalho", 0x9B9B9B)
    );

    /**
     * Eye swatches, handled exactly like the hair presets but written through live.setEyeColor.
     */
    private static final List<ColorPreset> EYE_COLOR_PRESETS = List.of(
            new ColorPreset("castanho", 0x4E342E),
            new ColorPreset("azul", 0x3B6EA5),
            new ColorPreset("verde", 0x4C7A4C),
            new ColorPreset("avela", 0x8A6B3D),
            new ColorPreset("cinza", 0x8C8C8C),
            new ColorPreset("ambar", 0xB5762F)
    );

    /**
     * Sidebar tabs, in button order from top to bottom. Each constant maps to a camera tier in
     * cameraTierFor and to a builder branch in rebuildTabContent's switch, and labelKey completes
     * the better_character.category translation key.
     */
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

    /**
     * Camera framing per group of tabs. scale is the zoom a tab transition animates to, minScale
     * and maxScale bound wheel zoom, and feetFraction places the model's feet relative to the
     * preview box: renderPreview puts them at y2 - boxHeight * feetFraction, so negative values
     * push the feet below the box and show only the upper part of the model.
     */
    private enum CameraTier {
        /**
         * With a 384-pixel preview box, -0.10 puts the feet 38.4 pixels under the box bottom;
         * ROSTO's -1.00 puts them a whole box height below, so only the head region stays inside
         * the box.
         */
        CORPO_INTEIRO(220f, -0.10f, 230f, 200f),
        ROSTO(350f, -1.00f, 400f, 320f),
        ACESSORIOS_MARCAS(220f, -0.35f, 420f, 200f);

        final float scale;
        final float feetFraction;
        final float maxScale;
        final float minScale;
        CameraTier(float scale, float feetFraction, float maxScale, float minScale) {
            this.scale = scale;
            this.feetFraction = feetFraction;
            this.maxScale = maxScale;
            this.minScale = minScale;
        }
    }

    // For the accessories/marks tier, zooming in lowers the framing so the body stays in view.
    private static float dynamicFeetFraction(CameraTier tier, float scale) {
        // Worked example for the accessories tier: at scale 310, t = (310 - 200) / (420 - 200) =
        // 0.5, so the result lies halfway between -0.35 and -0.90, that is -0.625. Because t is
        // clamped, scales outside 200..420 pin to either end, and every other tier returns its
        // fixed feetFraction.
        if (tier != CameraTier.ACESSORIOS_MARCAS) return tier.feetFraction;
        float t = Math.max(0f, Math.min(1f,
                (scale - tier.minScale) / (tier.maxScale - tier.minScale)));
        float loweredTarget = tier.feetFraction - 0.55f;
        return lerp(tier.feetFraction, loweredTarget, t);
    }

    /**
     * Every Tab constant appears in a case, so the switch expression is exhaustive; a new Tab
     * without a case here fails to compile instead of silently picking a tier.
     */
    private static CameraTier cameraTierFor(Tab tab) {
        return switch (tab) {
            case CORPO, ROUPAS, ALEATORIO -> CameraTier.CORPO_INTEIRO;
            case CABELO, PELOS_FACIAIS, OLHOS, ROSTO -> CameraTier.ROSTO;
            case ACESSORIOS, MARCAS -> CameraTier.ACESSORIOS_MARCAS;
        };
    }

    /**
     * Background themes. The integer selects textures/gui/background_N.png, and the three ints are
     * ARGB panel fill, hover fill and accent. Declaration order is also the order of the entries
     * in the gear menu, because rebuildStyleMenu iterates values().
     */
    private enum GuiStyle {
        PLANICIE(1, "better_character.style.planicie", 0xCC2C4A1E, 0xCC3E6B2C, 0xFF8FD65A),
        CEU(2, "better_character.style.ceu",           0xCC0F2A45, 0xCC1C4568, 0xFF6BC7F2),
        ESPACO(3, "better_character.style.espaco",     0xCC241236, 0xCC382056, 0xFFC9A0F5),
        CHAMAS(6, "better_character.style.chamas",     0xCC591D24, 0xCC923023, 0xFFFFAE46);

        final net.minecraft.resources.ResourceLocation background;
        final String labelKey;
        final int panelColor;
        final int panelHoverColor;
        final int accentColor;

        GuiStyle(int backgroundIndex, String labelKey, int panelColor, int panelHoverColor, int accentColor) {
            this.background = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "better_character", "textures/gui/background_" + backgroundIndex + ".png");
            this.labelKey = labelKey;
            this.panelColor = panelColor;
            this.panelHoverColor = panelHoverColor;
            this.accentColor = accentColor;
        }

        Component label() {
            return Component.translatable(labelKey);
        }

        /**
         * The persisted id is the lower-cased constant name, for example PLANICIE becomes
         * planicie; Locale.ROOT keeps the result independent of the user's language settings.
         */
        String savedId() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * Matches case-insensitively against every constant. A null or unknown id matches nothing,
         * because equalsIgnoreCase returns false for null, so it falls back to PLANICIE.
         */
        static GuiStyle fromSavedId(String id) {
            for (GuiStyle s : values()) {
                if (s.savedId().equalsIgnoreCase(id)) return s;
            }
            return PLANICIE;
        }
    }

    /**
     * previousStyle is the palette a cross-fade starts from; it equals currentStyle whenever no
     * fade has been started since the data was loaded.
     */
    private static GuiStyle currentStyle = GuiStyle.PLANICIE;
    private static GuiStyle previousStyle = GuiStyle.PLANICIE;

    /**
     * Fade state: styleTransitioning stays true from a style change until STYLE_FADE_MS have
     * passed.
     */
    private static boolean styleTransitioning = false;
    private static long    styleTransitionStartMillis = 0L;
    private static final long STYLE_FADE_MS = 480L;
    /**
     * Eased fade progress, computed once per update so the panel colors and the background image
     * agree within one frame; 1 means the current style is fully shown.
     */
    private static float cachedStyleT = 1f;

    private static void updateStyleTransition() {
        // Outside a fade t stays at 1, so every blend returns the current style's colors exactly.
        if (!styleTransitioning) { cachedStyleT = 1f; return; }
        long elapsed = net.minecraft.Util.getMillis() - styleTransitionStartMillis;
        // Example: 240 ms into the 480 ms fade t = 0.5 and smootherstep gives 0.5; at 120 ms t =
        // 0.25 gives about 0.104, so the colors start changing slowly and speed up mid-fade.
        float t = Math.min(1f, (float) elapsed / (float) STYLE_FADE_MS);
        cachedStyleT = smootherstep(t);
        if (t >= 1f) styleTransitioning = false;
    }

    /**
     * Interpolates each 8-bit ARGB channel separately and rounds; >>> keeps the alpha byte from
     * sign-extending when it is 0x80 or higher. Example: alpha 0xCC to 0xCC stays 0xCC, while red
     * 0x2C (44) to 0x0F (15) at t = 0.5 gives 29.5, rounded to 30.
     */
    private static int blendColor(int fromArgb, int toArgb, float t) {
        int fa = (fromArgb >>> 24) & 0xFF;
        int fr = (fromArgb >>> 16) & 0xFF;
        int fg = (fromArgb >>>  8) & 0xFF;
        int fb =  fromArgb         & 0xFF;
        int ta = (toArgb   >>> 24) & 0xFF;
        int tr = (toArgb   >>> 16) & 0xFF;
        int tg = (toArgb   >>>  8) & 0xFF;
        int tb =  toArgb           & 0xFF;
        int a = Math.round(lerp(fa, ta, t));
        int r = Math.round(lerp(fr, tr, t));
        int g = Math.round(lerp(fg, tg, t));
        int b = Math.round(lerp(fb, tb, t));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * These getters read cachedStyleT, so their output only moves after updateStyleTransition has
     * run for the frame; every themed widget draws through them.
     */
    static int currentPanelColor() {
        return blendColor(previousStyle.panelColor, currentStyle.panelColor, cachedStyleT);
    }

    static int currentPanelHoverColor() {
        return blendColor(previousStyle.panelHoverColor, currentStyle.panelHoverColor, cachedStyleT);
    }

    static int currentAccentColor() {
        return blendColor(previousStyle.accentColor, currentStyle.accentColor, cachedStyleT);
    }

    /**
     * Fixed, unblended colors of a saved style id, returned as panel, hover and accent in that
     * order; unknown ids give PLANICIE's palette.
     */
    static int[] paletteFor(String savedId) {
        GuiStyle s = GuiStyle.fromSavedId(savedId);
        return new int[] { s.panelColor, s.panelHoverColor, s.accentColor };
    }

    /**
     * Forces full alpha. The dialogs use it so their panel is solid even though the theme panel
     * colors carry 0xCC alpha.
     */
    private static int opaque(int argb) {
        return argb | 0xFF000000;
    }

    /**
     * Icon textures for the gear and the gender buttons, each drawn from a 24 by 26 source image.
     */
    private static final net.minecraft.resources.ResourceLocation GEAR_ICON =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "better_character", "textures/gui/gear_icon.png");
    private static final net.minecraft.resources.ResourceLocation GENDER_MALE_ICON =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "better_character", "textures/gui/gender_male.png");
    private static final net.minecraft.resources.ResourceLocation GENDER_FEMALE_ICON =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "better_character", "textures/gui/gender_female.png");
    /**
     * Static music preference: it is read from ClientPreferenceStorage only on the first init of
     * the game session, and later instances reuse the in-memory value.
     */
    private static boolean musicEnabled = true;
    private static boolean musicPreferenceLoaded = false;
    /**
     * The gear button is a 16-pixel icon area plus this padding on each side, giving 22 by 22.
     */
    private static final int ICON_PADDING = 3;
    /**
     * Vertical space between the toggles and the style entries of the gear menu; the divider line
     * sits in the middle of it.
     */
    private static final int STYLE_MENU_DIVIDER_GAP = 6;

    /**
     * The gear's top edge sits at 4 percent of the window height, 19 pixels for a 480-pixel
     * window.
     */
    private static final float GEAR_Y_FRACTION = 0.04f;

    private boolean styleMenuOpen = false;
    /**
     * Widgets of the open gear menu, tracked apart from tab widgets so rebuildStyleMenu removes
     * exactly these.
     */
    private final List<net.minecraft.client.gui.components.AbstractWidget> styleMenuWidgets = new ArrayList<>();
    private GearButton gearButton;
    private int gearX, gearY, gearWidth, gearHeight;
    private int dividerX, dividerY, dividerWidth;
    /**
     * Snapshot compared against live by isDirty; live is the copy every control edits and stays
     * null until the first init.
     */
    private final CustomizationData original = new CustomizationData();
    private CustomizationData live;
    /**
     * Music setting at open time, which cancelAndClose restores so a toggle followed by Cancel is
     * undone.
     */
    private boolean originalMusicEnabled = true;

    private Tab currentTab = Tab.CORPO;
    private BodyFormViewport bodyForm;
    /**
     * Local-model state from CpmCosmeticCompatibility as seen at the last rebuild; tick rebuilds
     * the CORPO tab when the current state differs.
     */
    private boolean observedCpmBody;
    /**
     * Body panel scroll target kept across rebuilds, because BodyFormViewport is recreated every
     * time the tab content is rebuilt.
     */
    private double bodyScrollTarget;
    /**
     * Picker height chosen by BodyPanelLayout for the current grid height;
     * responsiveColorPickerHeight returns it on the CORPO tab.
     */
    private int bodyPickerHeight = 60;
    /**
     * Clothing group shown on the ROUPAS tab; it also forms part of every catalog scroll key.
     */
    private CosmeticCategory clothingCategory = CosmeticCategory.TOPS;
    private boolean clothingTintOpen;
    /**
     * Which worn extra, or accessory, the tint editor targets; clothingId and accessoryTintId
     * repair these to the first suitable worn item, or none, when the stored one no longer
     * qualifies.
     */
    private String clothingExtraTarget = "none";
    private String accessoryTintTarget = "none";

    /**
     * Item counts passed to addIdOptionGrid; only the hair and eye grids hand them on to
     * CatalogLayout.colorViewportHeight.
     */
    private static final int TEXTURE_ITEMS_PER_PAGE = 12;
    private static final int COLOR_TEXTURE_ITEMS_PER_PAGE = 12;
    private static final int CLOTHING_ITEMS_PER_PAGE = 16;
    private int clothingPage;
    private int hairGroup;
    private CatalogScrollPanel catalogScroll;
    /**
     * Saved catalog scroll targets, keyed like CatalogScrollPanel.key, for example ROUPAS:BOTTOMS
     * or CABELO:TOPS:2, so each list reopens where it was left after a rebuild.
     */
    private final java.util.Map<String, Double> catalogScrollOffsets = new java.util.HashMap<>();
    private final java.util.EnumMap<Tab, Integer> texturePages = new java.util.EnumMap<>(Tab.class);
    private EditBox hairHexInput;
    private EditBox eyeHexInput;
    private EditBox bodyHexInput;
    private EditBox clothingHexInput;
    private EditBox accessoryHexInput;
    private EditBox shareCodeInput;
    private boolean shareCodeError;
    /**
     * Keyboard selection inside the reset and close dialogs; index 0 is the left button and 1 the
     * right, as modalButton maps them.
     */
    private final ModalNavigation modalNavigation = new ModalNavigation();
    private List<CharacterPresetStorage.Preset> characterPresets = List.of();
    /**
     * Dialog flags and bounds survive init, so a resize reopens a visible dialog at the new size.
     */
    private boolean resetConfirmationVisible;
    private ThemedButton resetDialogConfirmButton;
    private ThemedButton resetDialogCancelButton;
    private int resetDialogX1, resetDialogY1, resetDialogX2, resetDialogY2;

    /**
     * Pickers and hex fields of the current tab. rebuildTabContent nulls all of them before
     * building, so callbacks from a tab without one see null and skip syncing it.
     */
    private ColorPickerWidget hairPicker;
    private ColorPickerWidget eyePicker;
    private ColorPickerWidget bodyPicker;
    private ColorPickerWidget clothingPicker;
    private ColorPickerWidget accessoryPicker;

    /**
     * previewScale and previewFeetFraction are what renderPreview draws with; the anim fields
     * drive the 600 ms tab transition, and the Target fields are what wheel-zoom smoothing
     * converges to.
     */
    private float previewScale;
    private float previewFeetFraction;
    private float animScaleFrom, animFeetFrom;
    private float animScaleTarget, animFeetTarget;
    private long animStartMillis;
    private static final long ANIM_DURATION_MS = 600L;
    private boolean animating;
    private float previewScaleTarget;
    private float previewFeetFractionTarget;

    /**
     * Timestamp of the last smoothing step; zero means the first frame has not run yet.
     */
    private long lastZoomSmoothingNanos;
    /**
     * Lazily built key shared with TextureCompositor and HairExtensionRenderer for preview caching
     * and invalidation.
     */
    private Object cachedPreviewCacheKey;

    /**
     * Rate constant of the exponential zoom smoothing; updateScrollZoomSmoothing shows the
     * per-frame blend it yields.
     */
    private static final float SCROLL_ZOOM_RESPONSE = 14f;
    /**
     * Left drags add horizontal pixels to pendingYawDrag, which updateYawMomentum turns into a
     * velocity that decays by YAW_DAMPING per frame. Right drags move targetPanX and targetPanY,
     * and the displayed pan eases toward them.
     */
    private float previewYawOffset = 0f;
    private float previewPanX, previewPanY;
    private float targetPanX, targetPanY;
    private long lastPanNanos;
    private float yawVelocity = 0f;
    private float pendingYawDrag = 0f;
    /**
     * Drag-to-velocity factor, blend weight toward a new drag velocity, and per-frame decay once
     * the drag stops.
     */
    private static final float YAW_DRAG_SENSITIVITY = 2.3f;
    private static final float YAW_SMOOTHING = 0.35f;
    private static final float YAW_DAMPING = 0.85f;

    /**
     * Layout values computed by init from the window size: the sidebar on the left, the tab grid
     * beside it, and buttonY for the confirm and cancel row.
     */
    private int sidebarX;
    private int sidebarWidth;
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    private int buttonY;
    private int buttonWidth;

    /**
     * Widgets owned by the current tab, released and removed on every rebuild; cpmSkinWidgets is
     * the subset of skin controls dimmed while CpmCosmeticCompatibility reports a local model.
     */
    private final List<net.minecraft.client.gui.components.AbstractWidget> tabWidgets = new ArrayList<>();
    private final List<net.minecraft.client.gui.components.AbstractWidget> cpmSkinWidgets = new ArrayList<>();

    /**
     * Tracks a press that started inside the preview, so later drags keep rotating or panning even
     * after the cursor leaves the box.
     */
    private final PreviewPointerCapture previewPointer = new PreviewPointerCapture();
    /**
     * closing starts the fade, and the withdrawal fields track a right-click hold on one catalog
     * piece.
     */
    private boolean closing;
    private ThemedButton withdrawalButton;
    private long withdrawalEpoch;
    private long nextWithdrawalRequest;
    private boolean closeCommitted;
    private long closeStartMillis;
    /**
     * Closing fades to black over CLOSE_ANIM_MS, then holds for CLOSE_HOLD_MS, so onClose runs 196
     * ms after the close starts.
     */
    private static final long CLOSE_ANIM_MS = 180L;
    private static final long CLOSE_HOLD_MS = 16L;
    /**
     * Opening waits until the preview textures are ready, or OPEN_READY_TIMEOUT_MS have passed,
     * before the black overlay lifts over OPEN_ANIM_MS.
     */
    private long openStartMillis;
    private static final long OPEN_ANIM_MS = 180L;
    private static final long OPEN_READY_TIMEOUT_MS = 2_000L;
    private boolean openTimerArmed = false;
    private long openingWaitStartMillis;
    private boolean openingContentReady;
    private boolean confirmingClose;
    /**
     * Close-dialog buttons and bounds, rebuilt by openCloseConfirmDialog, including after a
     * resize.
     */
    private ThemedButton dialogSaveButton;
    private ThemedButton dialogDiscardButton;
    private int dialogX1, dialogY1, dialogX2, dialogY2;

    public CustomizationScreen() {
        super(Component.translatable("screen.better_character.customization"));
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the shared hue texture is released here and rebuilt
        // on the next picker draw.
        ColorPickerWidget.invalidateSharedHueTexture();
        // live is only null before the first init; later calls, such as after a resize, keep the
        // edits in progress and only redo the layout and widgets.
        boolean firstInit = (live == null);
        if (firstInit) {
            // The stored preference is read once per game session because musicPreferenceLoaded is
            // static.
            if (!musicPreferenceLoaded) {
                musicEnabled = ClientPreferenceStorage.loadMusicEnabled();
                musicPreferenceLoaded = true;
            }
            originalMusicEnabled = musicEnabled;
            live = new CustomizationData();
            // Prefer the server-synced attachment; fall back to the locally pending copy.
            LocalPlayer player = Minecraft.getInstance().player;
            CustomizationData source = null;
            if (player != null && ClientCustomizationEvents.hasServerState(player.getUUID())) {
                source = player.getData(CustomizationAttachments.CUSTOMIZATION);
            }
            if (source == null) {
                source = PendingCustomizationStorage.load();
            }
            // When neither source exists, live keeps CustomizationData defaults; in both cases
            // sanitize strips what the client may not use.
            if (source != null) {
                live.copyFrom(source);
                ClientCosmeticAccess.sanitize(live);
            }
            // The saved style is applied with no fade, since previousStyle is set equal to
            // currentStyle.
            currentStyle = GuiStyle.fromSavedId(live.getBackgroundStyle());
            previousStyle = currentStyle;
            // original is copied after sanitizing, so changes made by the sanitizer alone do not
            // count as unsaved edits.
            original.copyFrom(live);
            characterPresets = CharacterPresetStorage.load();
            LOGGER.info("[better_character] Tela aberta - carregado: hair={}, hairColor=#{}, eyeColor=#{} (fonte: {})",
                    live.getHairId(), Integer.toHexString(live.getHairColor()),
                    Integer.toHexString(live.getEyeColor()),
                    source != null ? "capability/disco" : "default (nada encontrado)");
        }
        // Camera values are set only on the first init; a resize keeps the current zoom and any
        // animation already running.
        CameraTier initialTier = cameraTierFor(currentTab);
        if (firstInit) {
            previewScale = initialTier.scale;
            previewScaleTarget = initialTier.scale;
            previewFeetFraction = initialTier.feetFraction;
            previewFeetFractionTarget = initialTier.feetFraction;
            currentCameraTier = initialTier;
        }

        // Worked example for an 854 by 480 scaled window: margin 13, topMargin 19, bottomMargin
        // 43, so buttonY is 437 and contentBottom 425; sidebarWidth 120, gridX 146, gridWidth 239,
        // gridHeight 406 and buttonWidth 108.
        int margin = Math.max(8, Math.round(width * 0.015f));
        int topMargin = Math.round(height * 0.04f);
        int bottomMargin = Math.max(30, Math.round(height * 0.09f));
        buttonY = height - bottomMargin;
        int contentBottom = buttonY - 12;

        sidebarX = margin;
        sidebarWidth = Math.max(80, Math.round(width * 0.14f));
        gridX = sidebarX + sidebarWidth + margin;
        gridWidth = Math.max(160, Math.round(width * 0.28f));
        gridY = topMargin;
        gridHeight = Math.max(60, contentBottom - topMargin);
        buttonWidth = Math.max(70, Math.round(sidebarWidth * 0.9f));

        // Renderables draw in the order added, so tab widgets added later by rebuildTabContent
        // draw after the sidebar, gear menu and bottom buttons.
        buildSidebarTabs();
        buildStyleGear();
        // Confirm plays the confirmation click and never shows as selected; if applyAndClose
        // cannot save, the screen stays open.
        addRenderableWidget(new ThemedButton(
                sidebarX, buttonY, buttonWidth, 20,
                Component.translatable("better_character.action.confirm"),
                b -> applyAndClose(), () -> false, false, true));
        addRenderableWidget(new ThemedButton(
                sidebarX + buttonWidth + 5, buttonY, buttonWidth, 20,
                Component.translatable("better_character.action.cancel"),
                b -> cancelAndClose()));

        rebuildTabContent();

        // Dialogs that were open before a resize are rebuilt at the new window size.
        if (resetConfirmationVisible) openResetConfirmDialog();
        if (confirmingClose) openCloseConfirmDialog();
    }

    private void buildSidebarTabs() {
        int tabCount = Tab.values().length;
        // Tabs share the grid height, minus a 2-pixel gap each, with a 16-pixel floor; gridHeight
        // 406 and nine tabs give 43-pixel tabs.
        int tabHeight = Math.max(16, gridHeight / tabCount - 2);
        int y = gridY;
        for (Tab tab : Tab.values()) {
            addRenderableWidget(new ThemedButton(sidebarX, y, sidebarWidth,
                    tabHeight, tab.label(), b -> selectTab(tab),
                    () -> tab == currentTab));
            y += tabHeight + 2;
        }
    }

    private void buildStyleGear() {
        int margin = Math.max(8, Math.round(width * 0.015f));
        gearWidth = 16 + 2 * ICON_PADDING;
        gearHeight = 16 + 2 * ICON_PADDING;
        gearX = width - margin - gearWidth;
        // Example: at 854 by 480 the gear sits at x 819, y 19, right-aligned with the screen
        // margin.
        gearY = Math.round(height * GEAR_Y_FRACTION);
        gearButton = new GearButton(gearX, gearY, gearWidth, gearHeight, b -> toggleStyleMenu());
        addRenderableWidget(gearButton);
        rebuildStyleMenu();
    }

    private void toggleStyleMenu() {
        // Each toggle rebuilds the menu; when it closes, rebuildStyleMenu only removes the
        // previous entries.
        styleMenuOpen = !styleMenuOpen;
        rebuildStyleMenu();
    }

    private void rebuildStyleMenu() {
        // Old entries leave the screen first, so reopening never duplicates buttons.
        for (var w : styleMenuWidgets) this.removeWidget(w);
        styleMenuWidgets.clear();
        if (!styleMenuOpen) return;

        // Entries hang below the gear, right-aligned with it; at width 854 each is 102 wide and 20
        // tall, spaced 24 apart.
        int itemWidth = Math.max(90, Math.round(width * 0.12f));
        int itemHeight = 20;
        int x = gearX + gearWidth - itemWidth;
        int y = gearY + gearHeight + 4;

        // The on/off toggle is left out while ClientCosmeticAccess.forceEnabled() is true, which
        // moves the music toggle to the top.
        if (!ClientCosmeticAccess.forceEnabled()) {
            ThemedButton betterCharToggle = new ThemedButton(
                    x, y, itemWidth, itemHeight,
                    Component.translatable(live != null && live.isBetterCharacterEnabled()
                            ? "better_character.enabled.on"
                            : "better_character.enabled.off"),
                    b -> {
                        if (live != null) {
                            live.setBetterCharacterEnabled(!live.isBetterCharacterEnabled());
                            // Turning the feature off also switches cosmetic equipment on in the
                            // data.
                            if (!live.isBetterCharacterEnabled()) live.setCosmeticEquipmentEnabled(true);
                        }
                        // Preview caches are dropped so the next frame recomposes the model with
                        // the new setting, and the menu is rebuilt to refresh the label.
                        TextureCompositor.invalidate(previewCacheKey());
                        HairExtensionRenderer.invalidate(previewCacheKey());
                        rebuildStyleMenu();
                    });
            styleMenuWidgets.add(betterCharToggle);
            addRenderableWidget(betterCharToggle);
            y += itemHeight + 4;
        }

        ThemedButton musicToggle = new ThemedButton(
                x, y, itemWidth, itemHeight,
                Component.translatable(musicEnabled
                        ? "better_character.music.on" : "better_character.music.off"),
                b -> {
                    // Only the in-memory flag changes here; applyAndClose persists it, and
                    // cancelAndClose restores the value from open time.
                    musicEnabled = !musicEnabled;
                    if (!musicEnabled) ThemeMusicPlayer.stop();
                    rebuildStyleMenu();
                });
        styleMenuWidgets.add(musicToggle);
        addRenderableWidget(musicToggle);
        y += itemHeight + 4;

        // The divider sits halfway into the gap; render draws it again over the tab widgets while
        // the menu is open.
        dividerX = x;
        dividerWidth = itemWidth;
        dividerY = y + STYLE_MENU_DIVIDER_GAP / 2;
        y += STYLE_MENU_DIVIDER_GAP;

        for (GuiStyle style : GuiStyle.values()) {
            ThemedButton item = new ThemedButton(
                    x, y, itemWidth, itemHeight, style.label(), b -> {
                        // Picking the current style only closes the menu. A different one records
                        // the style in live, so it is saved with the appearance and counts as an
                        // edit, and starts the 480 ms cross-fade from the old palette.
                        if (style != currentStyle) {
                            previousStyle = currentStyle;
                            currentStyle = style;
                            live.setBackgroundStyle(style.savedId());
                            styleTransitionStartMillis = net.minecraft.Util.getMillis();
                            styleTransitioning = true;
                        }
                        styleMenuOpen = false;
                        rebuildStyleMenu();
                    }, () -> style == currentStyle).withTheme(style);
            styleMenuWidgets.add(item);
            addRenderableWidget(item);
            y += itemHeight + 4;
        }
    }

    private void selectTab(Tab tab) {
        // The reset confirmation belongs to ALEATORIO and the tint editor to ROUPAS, so leaving
        // those tabs closes them.
        if (tab != Tab.ALEATORIO) resetConfirmationVisible = false;
        if (tab != Tab.ROUPAS) clothingTintOpen = false;
        currentTab = tab;
        // The camera transition starts before the rebuild, so the new tab's widgets appear while
        // the zoom animates.
        startZoomTransition(cameraTierFor(tab));
        rebuildTabContent();
    }

    /**
     * Tier whose limits bound wheel zoom; set by startZoomTransition and on the first init.
     */
    private CameraTier currentCameraTier = CameraTier.CORPO_INTEIRO;

    /** Anima o zoom da câmara para o tier da aba e reinicia o desvio do preview. */
    private void startZoomTransition(CameraTier tier) {
        currentCameraTier = tier;
        // Pan targets are cleared so the model drifts back to the centre; updatePreviewPan moves
        // the displayed pan gradually.
        targetPanY = 0f;
        targetPanX = 0f;
        LOGGER.debug("[better_character] startZoomTransition: from(scale={}, feet={}) -> tier(scale={}, feet={}) [aba={}]",
                previewScale, previewFeetFraction, tier.scale, tier.feetFraction, currentTab);

        // The animation starts from the current, possibly mid-animation, values, so switching tabs
        // quickly does not snap the camera.
        animScaleFrom = previewScale;
        animFeetFrom = previewFeetFraction;
        animScaleTarget = tier.scale;
        // For the accessories tier the feet target is computed at the base scale 220: t = 20 /
        // 220, about 0.09, giving a target near -0.40.
        animFeetTarget = dynamicFeetFraction(tier, tier.scale);
        animStartMillis = Util.getMillis();
        animating = true;

        // Wheel targets are set to the animation's end values, so smoothing has nothing left to
        // catch up when the animation finishes.
        previewScaleTarget = tier.scale;
        previewFeetFractionTarget = animFeetTarget;
    }

    private void updateZoomAnimation() {
        if (!animating) {
            return;
        }
        // Example: 300 ms into the 600 ms transition t = 0.5 and the eased value is 0.5, so scale
        // sits midway between the start and target.
        long elapsed = Util.getMillis() - animStartMillis;
        float t = Math.min(1f, elapsed / (float) ANIM_DURATION_MS);
        float eased = smootherstep(t);
        previewScale = lerp(animScaleFrom, animScaleTarget, eased);
        previewFeetFraction = lerp(animFeetFrom, animFeetTarget, eased);
        // At t = 1 the eased value is exactly 1, so the final values equal the targets.
        if (t >= 1f) {
            animating = false;
        }
    }

    /**
     * Segue o alvo do zoom por scroll a cada quadro, com suavização exponencial e Δt limitado,
     * quando a animação de aba não está ativa; perto do alvo, fixa nele para parar limpo.
     */
    private void updateScrollZoomSmoothing() {
        long now = System.nanoTime();
        if (lastZoomSmoothingNanos == 0L) {
            lastZoomSmoothingNanos = now;
            return; // primeiro quadro: ainda sem Δt
        }
        // Δt is capped at 50 ms, so after a long stall one step moves about 50 percent toward the
        // target instead of jumping there.
        float deltaSeconds = Math.min(0.05f, (now - lastZoomSmoothingNanos) / 1_000_000_000f);
        lastZoomSmoothingNanos = now;

        // The timestamp still advances during the tab animation, so the first smoothing step
        // afterwards uses a normal frame Δt.
        if (animating) {
            return;
        }

        // Frame-rate independent blend: at 60 frames per second Δt is about 0.0167 s and blend = 1
        // - e^(-0.233), about 0.21, so roughly a fifth of the remaining distance is covered per
        // frame.
        float blend = 1f - (float) Math.exp(-SCROLL_ZOOM_RESPONSE * deltaSeconds);
        previewScale = lerp(previewScale, previewScaleTarget, blend);
        previewFeetFraction = lerp(previewFeetFraction, previewFeetFractionTarget, blend);

        if (Math.abs(previewScaleTarget - previewScale) < 0.001f) {
            previewScale = previewScaleTarget;
        }
        if (Math.abs(previewFeetFractionTarget - previewFeetFraction) < 0.0001f) {
            previewFeetFraction = previewFeetFractionTarget;
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float smoothstep(float t) {
        return t * t * (3f - 2f * t);
    }

    /**
     * Quintic ease with zero first and second derivatives at both ends; it shapes the zoom
     * transition, the style fade and both black fades.
     */
    private static float smootherstep(float t) {
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    /**
     * Public hook that re-checks cosmetic permissions: it cancels any withdrawal hold,
     * re-sanitizes both live and original so isDirty keeps comparing like with like, and rebuilds
     * the menu and the tab.
     */
    public void refreshCosmeticAccess() {
        cancelWithdrawal();
        if (live == null) {
            return;
        }
        ClientCosmeticAccess.sanitize(live);
        ClientCosmeticAccess.sanitize(original);
        rebuildStyleMenu();
        rebuildTabContent();
    }

    private void rebuildTabContent() {
        // Records the local-model state this build is based on; tick compares against it.
        observedCpmBody = CpmCosmeticCompatibility.isLocalModelActive();
        cancelWithdrawal();
        previewPointer.cancel();
        // Focus is cleared only when it belongs to a widget about to be removed, so sidebar focus
        // survives the rebuild.
        if (tabWidgets.contains(getFocused())) {
            setFocused(null);
            setDragging(false);
        }
        // Sanitizing before building keeps each grid's selection consistent with what the client
        // may use.
        ClientCosmeticAccess.sanitize(live);
        for (AbstractWidget widget : tabWidgets) {
            // Textures and previews are released before the widgets are removed; a picker's SV
            // texture is registered per widget and is released only through releaseTextures.
            if (widget instanceof ColorPickerWidget picker) {
                picker.releaseTextures();
            }
            if (widget instanceof ThemedButton themed) {
                themed.releasePreview();
            }
            if (widget instanceof CatalogScrollPanel panel) {
                panel.releasePreviews();
            }
            removeWidget(widget);
        }
        tabWidgets.clear();
        cpmSkinWidgets.clear();
        // Viewports are dropped so event handlers ignore them until the new tab builds its own.
        catalogScroll = null;
        bodyForm = null;

        hairHexInput = null;
        eyeHexInput = null;
        bodyHexInput = null;
        clothingHexInput = null;
        accessoryHexInput = null;
        shareCodeInput = null;
        hairPicker = null;
        eyePicker = null;
        bodyPicker = null;
        clothingPicker = null;
        accessoryPicker = null;

        // Most branches build top to bottom, feeding the y returned by one section into the next
        // with an 8-pixel gap.
        switch (currentTab) {
            case CORPO -> buildBodyPanel(ClientCosmeticAccess.colorPickerAllowed(ColorChannel.BODY));
            case CABELO -> {
                int afterIds = addHairGroupGrid(gridY);
                // The preset callback writes the color and mirrors it into the hex field and
                // picker while they still exist; addColorPresetGrid then rebuilds the tab.
                int afterColors = addColorPresetGrid(afterIds + 8, HAIR_COLOR_PRESETS,
                        live::getHairColor, c -> {
                            live.setHairColor(c);
                            if (hairHexInput != null) {
                                hairHexInput.setValue(String.format("#%06X", c));
                            }
                            if (hairPicker != null) {
                                hairPicker.setColor(c);
                            }
                        });
                // Picker and hex row appear only when the HAIR color channel is allowed; without
                // them the presets are the only way to change the color.
                if (ClientCosmeticAccess.colorPickerAllowed(ColorChannel.HAIR)) {
                    int pickerY = afterColors + 8;
                    int pickerHeight = responsiveColorPickerHeight(pickerY);
                    // Picker changes update the hex text but not the picker, since the picker is
                    // where the value came from.
                    hairPicker = addColorPicker(pickerY, pickerHeight, live.getHairColor(), c -> {
                        live.setHairColor(c);
                        if (hairHexInput != null) {
                            hairHexInput.setValue(String.format("#%06X", c));
                        }
                    });
                    hairHexInput = addHexRow(pickerY + pickerHeight + 6,
                            String.format("#%06X", live.getHairColor()), this::applyHexHairColor);
                }
            }
            case PELOS_FACIAIS -> {
                // Facial hair is multi-select; the slider below edits the eyebrow offset in whole
                // units.
                int afterIds = addMultiIdGrid(gridY, "facial_hair", FACIAL_HAIR_OPTIONS,
                        live.getFacialHairIds(), live::toggleFacialHair);
                addTabWidget(new EyebrowOffsetSlider(gridX, afterIds + 4, gridWidth, 20,
                        live.getEyebrowOffsetY(), live::setEyebrowOffsetY));
            }
            case OLHOS -> {
                // Eyes size their page for the presets, picker and hex row below; false means no
                // hair group tabs need space.
                int afterIds = addIdOptionGrid(gridY, "eyes", EYES_OPTIONS,
                        live.getEyesId(), live::setEyesId, colorItemsPerPage(false));
                int afterColors = addColorPresetGrid(afterIds + 8, EYE_COLOR_PRESETS,
                        live::getEyeColor, c -> {
                            live.setEyeColor(c);
                            if (eyeHexInput != null) {
                                eyeHexInput.setValue(String.format("#%06X", c));
                            }
                            if (eyePicker != null) {
                                eyePicker.setColor(c);
                            }
                        });
                if (ClientCosmeticAccess.colorPickerAllowed(ColorChannel.EYES)) {
                    int pickerY = afterColors + 8;
                    int pickerHeight = responsiveColorPickerHeight(pickerY);
                    eyePicker = addColorPicker(pickerY, pickerHeight, live.getEyeColor(), c -> {
                        live.setEyeColor(c);
                        if (eyeHexInput != null) {
                            eyeHexInput.setValue(String.format("#%06X", c));
                        }
                    });
                    eyeHexInput = addHexRow(pickerY + pickerHeight + 6,
                            String.format("#%06X", live.getEyeColor()), this::applyHexEyeColor);
                }
            }
            // Faces have no color controls, so their catalog fills the rest of the panel height.
            case ROSTO -> addIdOptionGrid(gridY, "faces", FACES_OPTIONS,
                    live.getFacesId(), live::setFacesId);
            case ROUPAS -> {
                addClothingGrid(gridY);
            }
            case ACESSORIOS -> {
                addAccessoryGrid(gridY);
            }
            case MARCAS -> addMarkGrid(gridY);
            case ALEATORIO -> buildRandomTools(gridY);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Only the CORPO tab builds different widgets depending on the local-model state, so only
        // it is rebuilt when that state flips.
        if (currentTab == Tab.CORPO
                && observedCpmBody != CpmCosmeticCompatibility.isLocalModelActive()) {
            rebuildTabContent();
        }
    }

    private void buildBodyPanel(boolean bodyColorPickerAllowed) {
        // BodyPanelLayout supplies every row offset from the grid height and the gender flag, so
        // the rows below only add gridY.
        BodyPanelLayout layout = BodyPanelLayout.forHeight(gridHeight);
        bodyPickerHeight = layout.pickerHeight();
        int gap = layout.gap();
        addGenderToggleRow(gridY, layout.genderHeight(), gap);
        int y = gridY + layout.cardsY();

        BodyShape[] shapes = BodyShape.values();
        // Cards split the width evenly and the last takes the rounding remainder: with three
        // shapes, a 5-pixel gap and width 239, the first two are 76 wide and the last 77.
        int optionWidth = (gridWidth - gap * (shapes.length - 1)) / shapes.length;
        int x = gridX;
        for (int i = 0; i < shapes.length; i++) {
            int cardWidth = i == shapes.length - 1 ? gridX + gridWidth - x : optionWidth;
            addTabWidget(new BodyShapeButton(x, y, cardWidth, layout.cardHeight(), shapes[i], live));
            x += cardWidth + gap;
        }

        int half = layout.halfWidth(gridWidth);
        int secondX = gridX + layout.secondX(gridWidth);

        // Braços à esquerda, na largura da coluna esquerda; o rótulo atualiza ao clicar.
        addModelToggleRow(gridY + layout.armsY(), layout.rowHeight(), half);

        // Altura: slider na coluna direita, na mesma linha dos braços.
        final float minHeight = CustomizationData.MIN_HEIGHT_SCALE;
        final float maxHeight = CustomizationData.MAX_HEIGHT_SCALE;
        // Progress maps linearly onto MIN_HEIGHT_SCALE..MAX_HEIGHT_SCALE; the default mark sits
        // where the scale equals 1, and the label shows three decimals.
        float heightSpan = maxHeight - minHeight;
        addTabWidget(new BodySlider(
                secondX,
                gridY + layout.armsY(),
                gridX + gridWidth - secondX,
                layout.rowHeight(),
                (live.getHeightScale() - minHeight) / heightSpan,
                (1f - minHeight) / heightSpan,
                progress -> Component.translatable("better_character.height",
                        String.format(Locale.ROOT, "%.3f", minHeight + progress * heightSpan)),
                progress -> live.setHeightScale(minHeight + (float) progress * heightSpan),
                null));

        // Curves and chest sliders exist only for the female body, which is why the limb and skin
        // rows take the gender flag for their offsets.
        if (live.isGenderFemale()) {
            // Curvas à esquerda, peito à direita (mesma linha).
            addTabWidget(new BodySlider(gridX, gridY + layout.curvesY(), half, layout.rowHeight(),
                    (live.getFemaleCurves() + 100) / 200.0, 0.5,
                    progress -> {
                        int curves = curvesValue(progress);
                        return Component.translatable("better_character.body.curves",
                                (curves > 0 ? "+" : "") + curves + "%");
                    },
                    progress -> live.setFemaleCurves(curvesValue(progress)),
                    null));
            // Chest size is stored as 0..100 and shown as a percent, with 0.5 (50) as the
            // right-click default.
            addTabWidget(new BodySlider(secondX, gridY + layout.curvesY(),
                    gridX + gridWidth - secondX,
                    layout.rowHeight(), live.getFemaleChestSize() / 100.0, 0.5,
                    progress -> Component.translatable("better_character.body.chest",
                            Math.round(progress * 100.0) + "%"),
                    progress -> live.setFemaleChestSize((int) Math.round(progress * 100.0)),
                    null));
        }

        BodyLimb[] limbs = BodyLimb.values();
        // Limb buttons share the width like the shape cards, the last one taking the remainder.
        int limbWidth = (gridWidth - gap * (limbs.length - 1)) / limbs.length;
        for (int i = 0; i < limbs.length; i++) {
            int lx = gridX + i * (limbWidth + gap);
            addTabWidget(new LimbButton(lx, gridY + layout.limbsY(live.isGenderFemale()),
                    i == limbs.length - 1 ? gridX + gridWidth - lx : limbWidth,
                    layout.rowHeight(), limbs[i], live));
        }

        // Widgets added by buildSkinPanel form the tail of tabWidgets from this index, which is
        // how they are picked out for dimming.
        int skinStart = tabWidgets.size();
        buildSkinPanel(gridY + layout.skinY(live.isGenderFemale()), bodyColorPickerAllowed);
        // While a local model is active at build time, the skin controls, shape cards and every
        // body slider, height included, are disabled with an explanatory tooltip; text fields also
        // become read-only and lose focus.
        if (observedCpmBody) {
            cpmSkinWidgets.addAll(tabWidgets.subList(skinStart, tabWidgets.size()));
            for (AbstractWidget widget : cpmSkinWidgets) {
                widget.active = false;
                widget.setTooltip(Tooltip.create(
                        Component.translatable("better_character.body.cpm_skin_unavailable")));
                if (widget instanceof EditBox input) {
                    input.setEditable(false);
                    input.setFocused(false);
                }
            }
            for (AbstractWidget widget : tabWidgets) {
                if (!(widget instanceof BodyShapeButton) && !(widget instanceof BodySlider)) {
                    continue;
                }
                widget.active = false;
                widget.setTooltip(Tooltip.create(
                        Component.translatable("better_character.body.cpm_unavailable")));
            }
        }
        // The viewport copies the tab widget list, so it must be created after every body control
        // has been added.
        bodyForm = new BodyFormViewport(tabWidgets);
    }

    /**
     * Maps progress 0..1 to -100..100: 0.5 gives 0, 0.75 gives 50 and 0 gives -100;
     * buildBodyPanel's inverse is (curves + 100) / 200.
     */
    private static int curvesValue(double progress) {
        return (int) Math.round(progress * 200.0) - 100;
    }

    private void buildSkinPanel(int y, boolean bodyColorPickerAllowed) {
        // Swatch clicks check the local model again at click time, because that state can change
        // after the tab was built.
        int afterSwatches = addColorSwatchGrid(y, BODY_COLOR_OPTIONS,
                live.getBodyColor(), c -> {
                    if (!CpmCosmeticCompatibility.isLocalModelActive()) {
                        live.setBodyColor(c);
                    }
                });
        int pickerY = afterSwatches + 8;
        // Without the BODY color permission only the swatches are shown.
        if (!bodyColorPickerAllowed) {
            return;
        }

        int pickerHeight = responsiveColorPickerHeight(pickerY);
        bodyPicker = addColorPicker(pickerY, pickerHeight, live.getBodyColor(), c -> {
            if (CpmCosmeticCompatibility.isLocalModelActive()) {
                return;
            }
            live.setBodyColor(c);
            if (bodyHexInput != null) {
                bodyHexInput.setValue(String.format("#%06X", c));
            }
        });
        bodyHexInput = addHexRow(pickerY + pickerHeight + 6,
                String.format("#%06X", live.getBodyColor()), this::applyHexBodyColor);
    }

    private int addColorSwatchGrid(int y, List<Integer> colors, int current, IntConsumer setter) {
        // An empty list adds nothing and leaves y unchanged.
        if (colors.isEmpty()) {
            return y;
        }
        int gap = 5;
        BodyPanelLayout.Swatches layout = BodyPanelLayout.swatches(gridWidth, colors.size());
        int size = layout.size();
        // Centres the block: total width is columns times size plus the gaps between them, and the
        // leftover is split on both sides.
        int startX = gridX + (gridWidth - size * layout.columns() - gap * (layout.columns() - 1)) / 2;
        for (int i = 0; i < colors.size(); i++) {
            int color = colors.get(i);
            int x = startX + (i % layout.columns()) * (size + gap);
            int rowY = y + (i / layout.columns()) * (size + gap);
            final ColorSwatchButton swatch = new ColorSwatchButton(
                    x, rowY, size, color, () -> live.getBodyColor() == color,
                    button -> {
                        setter.accept(color);
                        // The rebuild refreshes selection borders; selection reads
                        // live.getBodyColor(), so this grid is tied to the body color.
                        rebuildTabContent();
                    });
            // Swatches have no text, so this numbered message serves as tooltip and narration.
            swatch.setMessage(Component.translatable("better_character.body.skin_swatch", i + 1));
            swatch.setTooltip(Tooltip.create(swatch.getMessage()));
            addTabWidget(swatch);
        }
        return y + layout.height();
    }

    /**
     * Alternância Masculino/Feminino no topo do separador Corpo: dois botões com ícone de
     * género e rótulo, com a mesma escala de texto. Trocar de género alinha o modelo de braços (só sem CPM).
     */
    private void addGenderToggleRow(int y, int height, int gap) {
        // Example: height 20 gives a 14-pixel icon and text from x offset 23; with half 117 the
        // text may use 88 pixels, so a 110-pixel label draws at 0.8 on both buttons, floored at
        // 0.5.
        int half = (gridWidth - gap) / 2;
        Component maleLabel = Component.translatable("better_character.gender.male");
        Component femaleLabel = Component.translatable("better_character.gender.female");
        int iconSize = height - 6;
        int textX = 3 + iconSize + 6;
        int maxTextWidth = half - 6 - textX;
        Font font = Minecraft.getInstance().font;
        int widerTextWidth = Math.max(font.width(maleLabel), font.width(femaleLabel));
        float sharedTextScale = widerTextWidth > maxTextWidth && widerTextWidth > 0
                ? Math.max(0.5f, (float) maxTextWidth / widerTextWidth) : 1f;
        addTabWidget(new GenderButton(gridX, y, half, height, GENDER_MALE_ICON,
                maleLabel, b -> selectGender(false), () -> !live.isGenderFemale(),
                sharedTextScale));
        addTabWidget(new GenderButton(gridX + half + gap, y, gridWidth - half - gap, height, GENDER_FEMALE_ICON,
                femaleLabel, b -> selectGender(true), () -> live.isGenderFemale(),
                sharedTextScale));
    }

    private void selectGender(boolean female) {
        // Re-selecting the current gender returns early and skips the rebuild.
        if (live.isGenderFemale() == female) {
            return;
        }
        live.setGenderFemale(female);
        // Arm model follows gender only when no local model is active; the rebuild then adds or
        // removes the female-only sliders.
        if (!CpmCosmeticCompatibility.isLocalModelActive()) {
            live.setSlimModel(female);
        }
        rebuildTabContent();
    }

    private void addModelToggleRow(int y, int rowHeight, int rowWidth) {
        // The label is refreshed in place instead of rebuilding the tab.
        ThemedButton arms = new ThemedButton(gridX, y, rowWidth, rowHeight, armsLabel(), button -> {
            if (CpmCosmeticCompatibility.isLocalModelActive()) {
                return;
            }
            live.setSlimModel(!live.isSlimModel());
            button.setMessage(armsLabel());
        });
        if (observedCpmBody) {
            arms.active = false;
            arms.setTooltip(Tooltip.create(
                    Component.translatable("better_character.body.cpm_unavailable")));
        }
        addTabWidget(arms);
    }

    private Component armsLabel() {
        return Component.translatable("better_character.body.arms",
                Component.translatable(live.isSlimModel()
                        ? "better_character.body.arms.slim"
                        : "better_character.body.arms.default"));
    }

    private int addIdOptionGrid(int y, String category, List<String> options,
                                 String current, Consumer<String> setter) {
        return addIdOptionGrid(y, category, options, current, setter, TEXTURE_ITEMS_PER_PAGE);
    }

    private int addIdOptionGrid(int y, String category, List<String> options,
                                 String current, Consumer<String> setter, int itemsPerPage) {
        // Options are re-sorted by translated label with none first; selection is captured per
        // button at build time, which is why every click rebuilds the tab.
        options = orderedOptions(options, category);
        int cols = 4;
        int gap = 6;
        int size = CatalogLayout.cellSize(gridWidth);
        boolean colorControls = "hair".equals(category) || "eyes".equals(category);
        // Hair and eyes cap the catalog height so their color controls fit below; other categories
        // scroll through all the remaining height.
        int viewportHeight = colorControls
                ? CatalogLayout.colorViewportHeight(itemsPerPage, size, gridY + gridHeight - y)
                : gridY + gridHeight - y;

        List<ThemedButton> choices = new ArrayList<>();
        for (int index = 0; index < options.size(); index++) {
            String id = options.get(index);
            boolean selected = id.equals(current);
            // Row-major layout with four columns: index 5 lands in row 1, column 1.
            choices.add(new ThemedButton(gridX + (index % cols) * (size + gap),
                    y + (index / cols) * (size + gap),
                    size, size, Component.translatable("better_character." + category + "." + id), b -> {
                setter.accept(id);
                rebuildTabContent();
            }, () -> selected).withThumbnail(category, id, live));
        }
        // Buttons go into a scroll panel instead of the screen, so only the panel receives events
        // and forwards them.
        addScrollableCatalog(y, viewportHeight, choices);
        return y + viewportHeight;
    }

    /**
     * Scrolls the body panel by moving its widgets, which stay regular screen children; originalY
     * holds their unscrolled positions and each frame sets y = originalY - offset.
     */
    private final class BodyFormViewport {
        private final List<AbstractWidget> widgets;
        private final int[] originalY;
        private final CatalogLayout.Scroll scroll;
        private boolean draggingBar;
        private double grabOffset;

        BodyFormViewport(List<AbstractWidget> widgets) {
            this.widgets = List.copyOf(widgets);
            originalY = widgets.stream().mapToInt(AbstractWidget::getY).toArray();
            // Overflow is content bottom minus viewport bottom: widgets ending at 500 with gridY
            // 19 and gridHeight 406 leave 75 pixels to scroll.
            int bottom = widgets.stream().mapToInt(w -> w.getY() + w.getHeight()).max()
                    .orElse(gridY);
            scroll = new CatalogLayout.Scroll(bottom - gridY - gridHeight, bodyScrollTarget);
            // Stores the target the Scroll accepted, so the next rebuild restores the same
            // position.
            bodyScrollTarget = scroll.target;
            position();
        }

        boolean contains(double x, double y) {
            // The extra 8 pixels take in the scrollbar column drawn at gridX + gridWidth + 4.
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
            // Outside the viewport the mouse is passed as -100, so clipped widgets show no hover.
            boolean inside = contains(mouseX, mouseY);
            graphics.enableScissor(gridX, gridY, gridX + gridWidth + 8, gridY + gridHeight);
            for (AbstractWidget widget : widgets) {
                // Widgets entirely outside the viewport are skipped; partly visible ones are
                // trimmed by the scissor.
                if (widget.getY() + widget.getHeight() <= gridY
                        || widget.getY() >= gridY + gridHeight) {
                    continue;
                }
                widget.render(graphics, inside ? mouseX : -100, inside ? mouseY : -100, tick);
                // Disabled skin controls get a translucent black overlay on top.
                if (cpmSkinWidgets.contains(widget)) {
                    graphics.fill(widget.getX(), widget.getY(), widget.getX() + widget.getWidth(),
                            widget.getY() + widget.getHeight(), 0x66000000);
                }
            }
            // Queued draws are flushed before the scissor is disabled so they are still clipped.
            graphics.flush();
            graphics.disableScissor();
            // The scrollbar appears only when content overflows; its thumb uses the blended accent
            // color.
            if (scroll.maximum() > 0.0) {
                int x = gridX + gridWidth + 4;
                graphics.fill(x, gridY, x + 3, gridY + gridHeight, 0x553A3A3A);
                int top = gridY + scroll.thumbOffset(gridHeight);
                graphics.fill(x, top, x + 3, top + scroll.thumbSize(gridHeight),
                        currentAccentColor());
            }
        }

        void scrollBy(double amount) {
            // An active body-color drag is committed first, because scrolling moves the picker
            // under the cursor.
            if (bodyPicker != null) {
                bodyPicker.finishPicking();
            }
            setDragging(false);
            // Each wheel notch moves 32 pixels; a positive wheel amount scrolls toward the top.
            scroll.move(-amount * 32.0);
            bodyScrollTarget = scroll.target;
        }

        boolean beginBar(double x, double y, int button) {
            // A bar drag starts only on a left press in the scrollbar column, right of gridX +
            // gridWidth, and only when content overflows.
            if (button != 0 || !contains(x, y) || scroll.maximum() <= 0.0
                    || x < gridX + gridWidth + 1) {
                return false;
            }
            draggingBar = true;
            int top = gridY + scroll.thumbOffset(gridHeight);
            // Pressing on the thumb keeps the grab point; pressing on the track centres the thumb
            // under the cursor, which then jumps there.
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
            // keyPressed calls this after normal key handling; when focus lands on a clipped body
            // widget, the view jumps to show it with a 2-pixel margin.
            if (!(getFocused() instanceof AbstractWidget widget) || !widgets.contains(widget)) {
                return;
            }
            if (widget.getY() < gridY) {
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
        // Body-form widgets are skipped in this pass and drawn by the viewport afterwards, so its
        // scissor clipping applies only to them.
        for (Renderable renderable : renderables) {
            if (bodyForm != null && bodyForm.widgets.contains(renderable)) {
                continue;
            }
            renderable.render(graphics, mouseX, mouseY, tick);
        }
        if (bodyForm != null) {
            bodyForm.render(graphics, mouseX, mouseY, tick);
        }
    }

    /**
     * Panel widget holding catalog buttons that are not screen children: it positions, clips and
     * draws them, forwards clicks to them, and saves its scroll target in catalogScrollOffsets.
     */
    private final class CatalogScrollPanel extends AbstractWidget {
        private final List<ThemedButton> options;
        private final int[] originalY;
        private final CatalogLayout.Scroll scroll;
        private final String key;
        private boolean draggingBar;
        private double grabOffset;

        CatalogScrollPanel(int y, int viewportHeight, List<ThemedButton> options) {
            // Width adds 8 pixels for the scrollbar; height has a 24-pixel floor.
            super(gridX, y, gridWidth + 8, Math.max(24, viewportHeight), Component.empty());
            this.options = options;
            // Scroll offsets are remembered per tab, clothing category and hair group.
            this.key = currentTab.name() + ":" + clothingCategory.name()
                    + (currentTab == Tab.CABELO ? ":" + hairGroup : "");
            this.originalY = options.stream().mapToInt(AbstractWidget::getY).toArray();
            int contentBottom = options.stream().mapToInt(b -> b.getY() + b.getHeight()).max()
                    .orElse(y);
            // Overflow is content bottom minus panel bottom; the saved target for this key, or 0,
            // restores the last position.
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
            // Saved on every move so a rebuild reopens at the same scroll.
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
                // Only buttons overlapping the panel are drawn; the scissor trims partial rows.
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
            // Positions are refreshed before hit tests, since the scroll may have moved since the
            // last draw.
            positionOptions();
            // The rightmost 7 pixels act as the scrollbar when content overflows.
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
            // Left clicks on empty panel space are consumed so they reach nothing beneath.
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
            // Consumes the release and ends any bar drag, whatever the button.
            draggingBar = false;
            return true;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    private void addScrollableCatalog(int y, List<ThemedButton> options) {
        addScrollableCatalog(y, gridY + gridHeight - y, options);
    }

    private void addScrollableCatalog(int y, int viewportHeight, List<ThemedButton> options) {
        catalogScroll = new CatalogScrollPanel(y, viewportHeight, options);
        addTabWidget(catalogScroll);
    }

    /**
     * Candidates for hold-to-withdraw: themed buttons that are screen children plus the panel's
     * hidden buttons when the cursor is over the panel.
     */
    private List<ThemedButton> clickableCatalogButtons(double x, double y) {
        List<ThemedButton> buttons = new ArrayList<>();
        for (GuiEventListener child : children()) {
            if (child instanceof ThemedButton button) {
                buttons.add(button);
            }
        }
        if (catalogScroll != null && catalogScroll.isMouseOver(x, y)) {
            buttons.addAll(catalogScroll.options);
        }
        return buttons;
    }

    private int addHairGroupGrid(int y) {
        // Three length tabs; the index is compared with HairCatalog.group(id) to filter the
        // catalog.
        String[] keys = {"short", "medium", "long"};
        int tabWidth = (gridWidth - 12) / 3;
        for (int i = 0; i < 3; i++) {
            int group = i;
            addTabWidget(new ThemedButton(gridX + i * (tabWidth + 6), y, tabWidth, 20, Component
                    .translatable("better_character.hair_group." + keys[i]), button -> {
                        hairGroup = group;
                        // Group changes reset the hair page, and since the panel key includes the
                        // group, each group keeps its own scroll.
                        texturePages.put(Tab.CABELO, 0);
                        rebuildTabContent();
                    }, () -> hairGroup == group));
        }
        // none stays in every group, so hair can be removed from any length tab.
        List<String> filtered = HAIR_OPTIONS.stream()
                .filter(id -> id.equals("none") || HairCatalog.group(id) == hairGroup).toList();
        return addIdOptionGrid(y + 26, "hair", filtered, live.getHairId(), live::setHairId,
                colorItemsPerPage(true));
    }

    private int colorItemsPerPage(boolean hairGroups) {
        // Rows fitting above the color controls, clamped to 1..3. Example: width 239 gives
        // 24-pixel swatches, 8 per row, one 30-pixel row; with hair tabs the reserve is
        // 26+24+8+30+8+24+6+18 = 144, and with gridHeight 406 and a 50-pixel cell (406 - 144) / 56
        // = 4, clamped to 3 rows, 12 items.
        int cell = CatalogLayout.cellSize(gridWidth);
        int swatch = Math.max(20, Math.round(gridWidth * 0.10F));
        int swatchColumns = Math.max(1, (gridWidth + 6) / (swatch + 6));
        int swatchesHeight = (6 + swatchColumns - 1) / swatchColumns * (swatch + 6);
        int reserve = (hairGroups ? 26 : 0) + 24 + 8 + swatchesHeight + 8 + 24 + 6 + 18;
        int rows = Math.max(1, Math.min(3, (gridHeight - reserve) / (cell + 6)));
        return rows * 4;
    }

    private int addClothingGrid(int y) {
        CosmeticCategory[] groups = {
                CosmeticCategory.TOPS,
                CosmeticCategory.BOTTOMS,
                CosmeticCategory.EXTRAS
        };
        // Tint availability is judged from the active group's current item; the editor closes when
        // it can no longer tint.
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
                        // in which case it closes the editor.
                        if (clothingCategory == group && !clothingTintOpen) {
                            return;
                        }
                        boolean changingGroup = clothingCategory != group;
                        clothingCategory = group;
                        clothingTintOpen = false;
                        if (changingGroup) {
                            // A newly chosen group starts at the top of its list by clearing its
                            // saved offset.
                            catalogScrollOffsets.put(currentTab.name() + ":" + group.name(), 0.0);
                        }
                        rebuildTabContent();
                    }, () -> clothingCategory == group));
        }

        if (canTint) {
            // The color button shows the current tint and opens the editor; when the editor is
            // already open, closeClothingTintEditor closes it instead.
            addTabWidget(new ClothingColorButton(gridX + layout.tintX(), y, 20, clothingTintOpen,
                    () -> clothingTint(activeGroup),
                    clicked -> {
                        if (!closeClothingTintEditor()) {
                            clothingTintOpen = true;
                            rebuildTabContent();
                        }
                    }));
        }

        // With the editor open the catalog is not built; the editor uses the rest of the panel.
        if (clothingTintOpen) {
            addClothingTintEditor(y + 26, activeGroup);
            return gridY + gridHeight;
        }

        List<String> ids = new ArrayList<>();
        ids.add("none");
        // Allowed ids for the group, sorted by label, follow a leading none entry.
        ids.addAll(localizedOptions(
                clothingCategory.editorIds(ClientCosmeticAccess::allows),
                clothingCategory.languageCategory()));
        int columns = 4;
        int gap = 6;
        int size = CatalogLayout.cellSize(gridWidth);
        List<ThemedButton> choices = new ArrayList<>();
        for (int index = 0; index < ids.size(); index++) {
            String id = ids.get(index);
            CosmeticCategory group = clothingCategory;
            // Tops and bottoms are single choice; extras are multi-select, with none selected only
            // when no extras are worn.
            boolean selected = switch (group) {
                case TOPS -> live.getShirtId().equals(id);
                case BOTTOMS -> live.getPantsId().equals(id);
                default -> id.equals("none")
                        ? live.getOuterwearIds().isEmpty()
                        : live.getOuterwearIds().contains(id);
            };
            ThemedButton button = new ThemedButton(gridX + (index % columns) * (size + gap),
                    y + 26 + (index / columns) * (size + gap), size, size,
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
                                    // Toggling an extra on makes it the tint target; toggling it
                                    // off leaves the stale target for clothingId to repair.
                                    live.toggleOuterwear(id);
                                    if (live.getOuterwearIds().contains(id)) {
                                        clothingExtraTarget = id;
                                    }
                                }
                            }
                        }
                        // Any clothing pick switches cosmetic equipment on.
                        live.setCosmeticEquipmentEnabled(true);
                        rebuildTabContent();
                    }, () -> selected)
                    .withThumbnail(group.languageCategory(), id, live)
                    .withCosmeticAccess(group, id);
            // Extras rejected by live.canUseOuterwear stay listed but disabled, with the tooltip
            // removed.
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
        // Tinting needs the CLOTHES color permission, access to the worn item, and
        // ClothingTintCatalog support for it.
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
            // Repairs a stale target to the first worn extra, or none when no extras are worn;
            // this writes clothingExtraTarget.
            if (!live.getOuterwearIds().contains(clothingExtraTarget)) {
                clothingExtraTarget = live.getOuterwearIds().stream().findFirst().orElse("none");
            }
            return clothingExtraTarget;
        }
        return "none";
    }

    private int clothingReferenceColor(CosmeticCategory group) {
        // Untinted color of the worn item, used as the picker's start color and as what Original
        // restores into the picker and hex field.
        return ClothingTintCatalog.referenceColor(
                group.languageCategory(), clothingId(group), live.isGenderFemale());
    }

    private boolean closeClothingTintEditor() {
        // Returns whether the editor was closed; Escape and the color button use that to decide
        // whether to go further.
        if (currentTab == Tab.ROUPAS && clothingTintOpen) {
            // A drag in progress is committed before the picker is destroyed.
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
        // -1 means untinted; the other cases return the stored tint.
        return switch (group) {
            case TOPS -> live.getTopTint();
            case BOTTOMS -> live.getBottomTint();
            case EXTRAS -> live.getOuterwearTint(clothingId(group));
            default -> -1;
        };
    }

    private void setClothingTint(CosmeticCategory group, int tint) {
        // Writes are ignored unless the editor is open on this same group and tinting is still
        // allowed, so a late picker callback cannot tint another group.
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
        // With two or more extras, a row of chips picks the one to tint. Example: width 239 and
        // three extras give (239 - 8) / 3 = 77, capped to 28-pixel chips.
        if (group == CosmeticCategory.EXTRAS && live.getOuterwearIds().size() > 1) {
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
        // Original sets the tint back to -1 and shows the reference color without storing it as a
        // tint.
        addTabWidget(new ThemedButton(gridX + previewSize + 6, y, gridWidth - previewSize - 6,
                previewSize,
                Component.translatable("better_character.clothes.color.original"), clicked -> {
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
        // Untinted items start the picker at their reference color.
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
        // Any edit clears the error color applyHexClothingColor sets on bad input.
        box.setResponder(value -> box.setTextColor(0xFFE0E0E0));
        clothingHexInput = box;
    }

    private static String clothingHex(int color) {
        return String.format(Locale.ROOT, "#%06X", color);
    }

    private void applyHexClothingColor(CosmeticCategory group) {
        if (clothingHexInput != null && canTintClothing(group)) {
            String text = clothingHexInput.getValue().trim();
            // Accepts six hex digits with or without a leading #, for example #3b6ea5 or 3B6EA5;
            // other text only turns the field to the error color.
            if (!text.matches("#?[0-9a-fA-F]{6}")) {
                clothingHexInput.setTextColor(0xFFFF8080);
            } else {
                int rgb = Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16);
                // An untinted item stays untinted when the entered color equals its reference color
                if (clothingTint(group) >= 0 || rgb != clothingReferenceColor(group)) {
                    setClothingTint(group, rgb);
                }
                if (clothingPicker != null) {
                    clothingPicker.setColor(rgb);
                }
                // Rewrites the field in canonical upper-case #RRGGBB form.
                clothingHexInput.setValue(clothingHex(rgb));
            }
        }
    }

    private int addMultiIdGrid(int y, String category, List<String> options, List<String> selectedIds, Function<String, Boolean> toggleFn) {
        options = orderedOptions(options, category);
        int cols = 4;
        int gap = 6;
        int size = CatalogLayout.cellSize(gridWidth);
        List<ThemedButton> choices = new ArrayList<>();
        for (int index = 0; index < options.size(); index++) {
            String id = options.get(index);
            boolean selected = selectedIds.contains(id);
            choices.add(new ThemedButton(gridX + (index % cols) * (size + gap), y + (index / cols) * (size + gap), size, size,
                    Component.translatable("better_character." + category + "." + id),
                    b -> {
                        toggleFn.apply(id);
                        rebuildTabContent();
                    }, () -> selected).withThumbnail(category, id, live));
        }
        // Leaves 28 pixels under the catalog for the eyebrow slider added after it, with a
        // 24-pixel floor.
        int height = Math.max(24, gridY + gridHeight - y - 28);
        addScrollableCatalog(y, height, choices);
        return y + height;
    }

    private void addAccessoryGrid(int y) {
        int cols = 4;
        int gap = 6;
        // Square cells of 24..54 pixels: width 239 gives (239 - 18) / 4 = 55, capped to 54.
        int cellWidth = Math.max(24, Math.min(54, (gridWidth - gap * (cols - 1)) / cols));
        int cellHeight = cellWidth;
        String tintTarget = accessoryTintId();
        boolean paletteAllowed = ClientCosmeticAccess.colorPickerAllowed(ColorChannel.ACCESSORIES);
        // The tint editor appears only when the ACCESSORIES permission is granted and a worn,
        // allowed accessory supports tinting.
        boolean tintable = paletteAllowed && !"none".equals(tintTarget) && ClientCosmeticAccess.allows(CosmeticCategory.ACCESSORIES, tintTarget) && ClothingTintCatalog.supportsAccessories(tintTarget);
        AccessoryPanelLayout accessoryLayout = new AccessoryPanelLayout(gridHeight);
        int pickerHeight = accessoryLayout.pickerHeight;
        int viewportHeight = tintable ? accessoryLayout.catalogHeight : gridHeight;
        // Options live cannot use are filtered out, then sorted by translated label with the id
        // breaking ties.
        List<AccessoryOption> available = ACCESSORY_OPTIONS.stream()
                .filter(option -> live.canUseAccessory(option.id()))
                .sorted(Comparator.comparing((AccessoryOption option) -> localizedSortKey("accessories", option.id())).thenComparing(AccessoryOption::id))
                .toList();
        List<ThemedButton> choices = new ArrayList<>();
        int row = 0;
        int col = 0;
        for (int index = 0; index < available.size(); index++) {
            AccessoryOption opt = available.get(index);
            int x = gridX + col * (cellWidth + gap);
            int cy = y + row * (cellHeight + gap);
            boolean selected = live.getAccessoryIds().contains(opt.id());
            choices.add(new ThemedButton(x, cy, cellWidth, cellHeight,
                    Component.translatable("better_character.accessories." + opt.id()),
                    b -> {
                        live.toggleAccessory(opt.id());
                        // Turning an accessory on makes it the tint target.
                        if (live.getAccessoryIds().contains(opt.id())) {
                            accessoryTintTarget = opt.id();
                        }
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

    private String accessoryTintId() {
        // Repairs the target when it is no longer worn or not tintable, choosing the first worn
        // tintable accessory or none.
        if (!live.getAccessoryIds().contains(accessoryTintTarget) || !ClothingTintCatalog.supportsAccessories(accessoryTintTarget)) {
            accessoryTintTarget = live.getAccessoryIds().stream().filter(ClothingTintCatalog::supportsAccessories).findFirst().orElse("none");
        }
        return accessoryTintTarget;
    }

    private boolean canTintAccessory() {
        String id = accessoryTintId();
        // Also requires the ACESSORIOS tab, so picker callbacks after leaving the tab write
        // nothing.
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

    private void addAccessoryTintEditor(int y, int pickerHeight) {
        int x = gridX;
        // One 22-pixel chip per tintable worn accessory, every 26 pixels; the Original button then
        // fills the remaining width.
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
                // Same rule as clothing: entering the reference color for an untinted accessory
                // keeps it untinted.
                if (live.getAccessoryTint(accessoryTintId()) >= 0 || rgb != accessoryReferenceColor()) {
                    setAccessoryColor(rgb);
                }
                if (accessoryPicker != null) {
                    accessoryPicker.setColor(rgb);
                }
                // No responder resets the error color on this field, so a valid apply restores the
                // normal color here.
                accessoryHexInput.setTextColor(0xFFE0E0E0);
                accessoryHexInput.setValue(clothingHex(rgb));
            }
        }
    }

    private void addMarkGrid(int y) {
        int cols = 4;
        int gap = 6;
        // Marks are not filtered by usability; withCosmeticAccess disables locked ones while
        // keeping them listed.
        int cellWidth = Math.max(24, Math.min(54, (gridWidth - gap * (cols - 1)) / cols));
        int cellHeight = cellWidth;
        List<MarkOption> sortedMarks = MARK_OPTIONS.stream()
                .sorted(Comparator.comparing((MarkOption option) -> localizedSortKey("marks", option.id())).thenComparing(MarkOption::id))
                .toList();
        List<ThemedButton> choices = new ArrayList<>();
        int row = 0;
        int col = 0;
        for (int index = 0; index < sortedMarks.size(); index++) {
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
     * Largest square cell fitting the requested rows: capped at 54 pixels and a quarter of the
     * width, limited by the height left after tabs and color controls, with a 16-pixel floor.
     */
    private int catalogCellSize(int rows, boolean colorControls, boolean clothingTabs) {
        int gap = 6;
        int reserve = 24 + (clothingTabs ? 26 : 0);
        if (colorControls) {
            int swatch = Math.max(20, Math.round(gridWidth * 0.1f));
            int columns = Math.max(1, (gridWidth + gap) / (swatch + gap));
            reserve += (6 + columns - 1) / columns * (swatch + gap) + 16 + 24 + 24;
        }
        int widthLimit = Math.min(54, (gridWidth - gap * 3) / 4);
        int heightLimit = (gridHeight - reserve - rows * gap) / rows;
        return Math.max(16, Math.min(widthLimit, heightLimit));
    }

    private static List<String> orderedOptions(List<String> options, String category) {
        // none sorts first because its key is the empty string; equal labels fall back to the id.
        return options.stream()
                .sorted(Comparator.comparing((String id) -> "none".equals(id) ? "" : localizedSortKey(category, id))
                        .thenComparing(id -> id))
                .toList();
    }

    private static List<String> localizedOptions(List<String> options, String category) {
        // Drops none, since the clothing grid adds its own; outerwear ids are first grouped by
        // CatalogOrder.extraType before the label sort.
        return options.stream()
                .filter(id -> !"none".equals(id))
                .sorted(Comparator.comparing((String id) -> "clothes_outer".equals(category) ? CatalogOrder.extraType(id) : "")
                        .thenComparing(id -> localizedSortKey(category, id))
                        .thenComparing(id -> id))
                .toList();
    }

    private static String localizedSortKey(String category, String id) {
        // Uses the translated label, so the order follows the active language; CatalogOrder.key
        // turns it into the comparison key.
        String label = Component.translatable("better_character." + category + "." + id).getString();
        return CatalogOrder.key(label);
    }

    private int addColorPresetGrid(int y, List<ColorPreset> presets, IntSupplier current, IntConsumer setter) {
        // Example: width 239 gives 24-pixel swatches in (239 + 6) / 30 = 8 columns, so six presets
        // take one row and the method returns y + 30.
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
        // Rows are rounded up; an empty preset list returns y.
        int totalRows = (int) Math.ceil((double) presets.size() / cols);
        return y + totalRows * (size + gap);
    }

    private ColorPickerWidget addColorPicker(int y, int height, int initialColor, IntConsumer onChange) {
        // Marker size follows window height relative to 480; the widget clamps the factor to
        // 0.6..2.5.
        float resolutionFactor = this.height / 480f;
        ColorPickerWidget picker = new ColorPickerWidget(gridX, y, gridWidth, height, initialColor, onChange, resolutionFactor);
        addTabWidget(picker);
        return picker;
    }

    private int responsiveColorPickerHeight(int pickerY) {
        // The body tab uses the height BodyPanelLayout chose, so the form layout stays fixed.
        if (currentTab == Tab.CORPO) {
            return bodyPickerHeight;
        }
        // Example: width 239 prefers 131; at pickerY 250 with the grid ending at 425, 151 remain
        // after the hex row, so 131 is used. The floor is 24.
        int preferred = Math.max(56, Math.round(gridWidth * 0.55f));
        int hexRowAndGap = 24;
        int available = gridY + gridHeight - pickerY - hexRowAndGap;
        return Math.max(24, Math.min(preferred, available));
    }

    private EditBox addHexRow(int y, String initialValue, Runnable onApply) {
        // Example: width 239 gives a 131-pixel field and a 102-pixel Apply button.
        int hexWidth = Math.max(70, Math.round(gridWidth * 0.55f));
        int applyWidth = Math.max(50, gridWidth - hexWidth - 6);
        EditBox box = new EditBox(font, gridX, y, hexWidth, 18, Component.literal("hex"));
        // Seven characters fit #RRGGBB.
        box.setMaxLength(7);
        box.setValue(initialValue);
        addTabWidget(box);
        addTabWidget(new ThemedButton(gridX + hexWidth + 6, y, applyWidth, 18, Component.translatable("better_character.action.apply"), b -> onApply.run()));
        return box;
    }

    private void buildRandomTools(int y) {
        // Rebuilding the tab clears any share code error.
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
        // Share codes can be long, so the limit is raised far above the field's default.
        shareCodeInput.setMaxLength(8192);
        shareCodeInput.setTextColor(0xFFFFFFFF);
        shareCodeInput.setHint(Component.literal("BC3-..."));
        // Any edit after an error clears the error overlay and restores the hint.
        shareCodeInput.setResponder(value -> {
            if (shareCodeError) {
                shareCodeError = false;
                shareCodeInput.setTextColor(0xFFFFFFFF);
                shareCodeInput.setHint(Component.literal("BC3-..."));
            }
        });
        addTabWidget(shareCodeInput);
        int half = (gridWidth - 6) / 2;
        addTabWidget(new ThemedButton(gridX, fieldY + 24, half, 18, Component.translatable("better_character.code.generate"), b -> shareCodeInput.setValue(createShareCode(live))));
        addTabWidget(new ThemedButton(gridX + half + 6, fieldY + 24, half, 18, Component.translatable("better_character.code.import"), b -> importShareCode(shareCodeInput.getValue())));
        buildPresetSlots(fieldY + 48);
    }

    private void buildPresetSlots(int y) {
        // Presets are managed in a separate gallery screen that receives this screen as parent,
        // the live data and applyDecodedAppearance for loading a chosen preset.
        addTabWidget(new ThemedButton(gridX, y, gridWidth, 26,
                Component.translatable("better_character.presets.manage"),
                button -> Minecraft.getInstance().setScreen(new PresetGalleryScreen(this, live, this::applyDecodedAppearance))));
    }

    private void savePreset(int slot, String name) {
        // Storage returns the updated list, which replaces the cached presets.
        characterPresets = CharacterPresetStorage.save(slot, name, live);
        rebuildTabContent();
    }

    private void loadPreset(int slot) {
        // Out-of-range slots and empty presets are ignored; a code that fails to decode reloads
        // the list from storage and logs a warning.
        if (slot >= 0 && slot < characterPresets.size()) {
            CharacterPresetStorage.Preset preset = characterPresets.get(slot);
            if (preset.hasAppearance()) {
                try {
                    applyDecodedAppearance(ShareCodeCodec.decode(preset.code()));
                } catch (IllegalArgumentException exception) {
                    characterPresets = CharacterPresetStorage.load();
                    LOGGER.warn("Preset {} cont\u00e9m um c\u00f3digo inv\u00e1lido", slot + 1, exception);
                }
            }
        }
    }

    private void copyPresetCode(int slot) {
        if (slot >= 0 && slot < characterPresets.size()) {
            String code = characterPresets.get(slot).code();
            // Copies a non-blank code to the clipboard and mirrors it into the share field when
            // that field exists.
            if (code != null && !code.isBlank()) {
                Minecraft.getInstance().keyboardHandler.setClipboard(code);
                if (shareCodeInput != null) {
                    shareCodeInput.setValue(code);
                }
            }
        }
    }

    private void resetAppearance() {
        // Defaults replace every field except the background style, so a reset does not change the
        // theme.
        String preservedBackground = live.getBackgroundStyle();
        live.copyFrom(new CustomizationData());
        live.setBackgroundStyle(preservedBackground);
        clothingPage = 0;
        texturePages.clear();
    }

    private void openResetConfirmDialog() {
        // Pointer state is finished first so a picker drag is committed before the dialog takes
        // input.
        finishPointerInteraction();
        resetConfirmationVisible = true;
        // Example at 854 by 480: panelWidth 290, messageWidth 242; three message lines at a
        // 9-pixel line height give 97, so the panel is 100 tall and its buttons sit 30 pixels
        // above its bottom.
        int panelWidth = Math.min(width - 24, Math.max(250, Math.round(width * 0.34f)));
        int messageWidth = Math.max(80, panelWidth - 48);
        int messageLines = wrappedResetMessage(messageWidth).size();
        int contentHeight = 67 + messageLines * (font.lineHeight + 1);
        int panelHeight = Math.min(height - 24, Math.max(contentHeight, Math.max(100, Math.round(height * 0.20f))));
        resetDialogX1 = (width - panelWidth) / 2;
        resetDialogY1 = (height - panelHeight) / 2;
        resetDialogX2 = resetDialogX1 + panelWidth;
        resetDialogY2 = resetDialogY1 + panelHeight;
        int buttonGap = 10;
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
        // Keyboard focus starts on Cancel, index 1.
        modalNavigation.reset(1);
        focusModalButton();
    }

    private void renderResetConfirmOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.flush();
        RenderSystem.disableDepthTest();
        graphics.pose().pushPose();
        // A raised z places the overlay above the preview and widgets drawn earlier.
        graphics.pose().translate(0, 0, 1000);
        graphics.fill(0, 0, width, height, 0xA8000000);
        graphics.fill(resetDialogX1, resetDialogY1, resetDialogX2, resetDialogY2, opaque(currentPanelColor()));
        drawBorder(graphics, resetDialogX1, resetDialogY1, resetDialogX2 - resetDialogX1, resetDialogY2 - resetDialogY1, 2, currentAccentColor());
        graphics.drawCenteredString(font, Component.translatable("better_character.reset.title"), (resetDialogX1 + resetDialogX2) / 2, resetDialogY1 + 12, 0xFFFFFFFF);
        int messageWidth = Math.max(80, resetDialogX2 - resetDialogX1 - 48);
        int messageY = resetDialogY1 + 30;
        for (FormattedCharSequence line : wrappedResetMessage(messageWidth)) {
            graphics.drawCenteredString(font, line, (resetDialogX1 + resetDialogX2) / 2, messageY, 0xFFDDDDDD);
            messageY += font.lineHeight + 1;
        }
        resetDialogConfirmButton.render(graphics, mouseX, mouseY, partialTick);
        resetDialogCancelButton.render(graphics, mouseX, mouseY, partialTick);
        graphics.flush();
        graphics.pose().popPose();
    }

    private List<FormattedCharSequence> wrappedResetMessage(int maxWidth) {
        return wrappedModalMessage("better_character.reset.message", maxWidth);
    }

    private List<FormattedCharSequence> wrappedModalMessage(String key, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String message = Component.translatable(key).getString();
        // Splits on newline characters, keeping empty paragraphs as blank lines because of the -1
        // limit, then wraps each paragraph to maxWidth.
        for (String paragraph : message.split("\\n", -1)) {
            lines.addAll(font.split(Component.literal(paragraph), maxWidth));
        }
        return lines;
    }

    private void randomizeAppearance() {
        // A fresh unseeded Random per click; only cosmetics ClientCosmeticAccess allows are
        // candidates.
        AppearanceGenerator.randomize(live, new Random(), ClientCosmeticAccess::allows);
    }

    private static String createShareCode(CustomizationData data) {
        return ShareCodeCodec.encode(data);
    }

    private void importShareCode(String code) {
        // Decoding failures arrive as IllegalArgumentException; the field is then cleared and
        // flagged.
        try {
            applyDecodedAppearance(ShareCodeCodec.decode(code));
            shareCodeError = false;
            if (shareCodeInput != null) shareCodeInput.setTextColor(0xFFFFFFFF);
        } catch (IllegalArgumentException ignored) {
            showShareCodeError();
        }
    }

    private void applyDecodedAppearance(CustomizationData decoded) {
        // A valid code replaces the whole appearance, which is then sanitized and the pages reset;
        // a different saved style starts a cross-fade.
        live.copyFrom(decoded);
        ClientCosmeticAccess.sanitize(live);
        clothingPage = 0;
        texturePages.clear();
        GuiStyle loadedStyle = GuiStyle.fromSavedId(live.getBackgroundStyle());
        if (loadedStyle != currentStyle) {
            previousStyle = currentStyle;
            currentStyle = loadedStyle;
            styleTransitionStartMillis = Util.getMillis();
            styleTransitioning = true;
        }
        rebuildTabContent();
    }

    private void showShareCodeError() {
        if (shareCodeInput != null) {
            // The value is cleared before the flag is set, so the responder fired by setValue sees
            // no error and does not undo it.
            shareCodeInput.setValue("");
            shareCodeInput.setTextColor(0xFFFFFFFF);
        }
        shareCodeError = true;
    }

    private void addTabWidget(AbstractWidget widget) {
        // Tab widgets are both tracked for release and added as screen children.
        tabWidgets.add(widget);
        addRenderableWidget(widget);
    }

    /**
     * Gear button: themed panel with the gear texture drawn at 18 by 20 from a 24 by 26 source,
     * centred; hover thickens the border and switches it to the accent.
     */
    private static class GearButton extends Button {
        private static final int ICON_TEX_WIDTH = 24;
        private static final int ICON_TEX_HEIGHT = 26;
        private static final int ICON_RENDER_WIDTH = 18;
        private static final int ICON_RENDER_HEIGHT = 20;

        GearButton(int x, int y, int width, int height, Button.OnPress onPress) {
            super(x, y, width, height, Component.translatable("menu.better_character.customize"), onPress, DEFAULT_NARRATION);
        }

        @Override
        public void playDownSound(SoundManager handler) {
            // Plays the mod's click sound instead of the vanilla one.
            handler.play(SimpleSoundInstance.forUI(ModSounds.BUTTON_CLICK.get(), 1.0F));
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();

            boolean hovered = isHovered();


            graphics.fill(
                    x, y,
                    x + width, y + height,
                    hovered ? currentPanelHoverColor() : currentPanelColor()
            );


            drawBorder(
                    graphics,
                    x,
                    y,
                    width,
                    height,
                    hovered ? 2 : 1,
                    hovered ? currentAccentColor() : 0xFF3A3A3A
            );


            int iconX = x + (width - ICON_RENDER_WIDTH) / 2;
            int iconY = y + (height - ICON_RENDER_HEIGHT) / 2;

            graphics.blit(
                    GEAR_ICON,
                    iconX, iconY,
                    ICON_RENDER_WIDTH, ICON_RENDER_HEIGHT,
                    0.0F, 0.0F,
                    ICON_TEX_WIDTH, ICON_TEX_HEIGHT,
                    ICON_TEX_WIDTH, ICON_TEX_HEIGHT
            );
        }
    }

    /**
     * Gender button with icon and label; the text scale is passed in so both buttons draw their
     * labels at the same size.
     */
    private static class GenderButton extends Button {
        private final ResourceLocation icon;
        private final BooleanSupplier selected;
        private final float textScale;

        GenderButton(
                int x,
                int y,
                int w,
                int h,
                ResourceLocation icon,
                Component label,
                Button.OnPress onPress,
                BooleanSupplier selected,
                float textScale
        ) {
            super(x, y, w, h, label, onPress, DEFAULT_NARRATION);
            this.icon = icon;
            this.selected = selected;
            this.textScale = textScale;
        }

        @Override
        public void playDownSound(SoundManager handler) {
            handler.play(SimpleSoundInstance.forUI(ModSounds.BUTTON_CLICK.get(), 1.0F));
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            boolean hovered = isHovered();
            boolean isSelected = selected.getAsBoolean();


            graphics.fill(x, y, x + width, y + height, hovered ? currentPanelHoverColor() : currentPanelColor());


            int borderThickness = isSelected ? 2 : 1;
            int borderColor = isSelected ? currentAccentColor() : 0xFF3A3A3A;

            drawBorder(graphics, x, y, width, height, borderThickness, borderColor);


            int iconSize = height - 6;
            int iconX = x + 3;
            int iconY = y + (height - iconSize) / 2;


            // Unselected icons are dimmed through the shader alpha, which is reset right after so
            // later draws are unaffected.
            float iconAlpha = isSelected ? 1.0F : 0.55F;

            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, iconAlpha);

            graphics.blit(
                    icon,
                    iconX,
                    iconY,
                    iconSize,
                    iconSize,
                    0.0F,
                    0.0F,
                    24,
                    26,
                    24,
                    26
            );

            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);


            int textX = iconX + iconSize + 6;
            int maxTextWidth = (x + width - 6) - textX;

            // Text is skipped when 10 pixels or fewer remain beside the icon.
            if (maxTextWidth > 10) {
                int textCenterX = textX + maxTextWidth / 2;

                CustomizationScreen.drawScaledCenteredText(
                        graphics,
                        getMessage(),
                        textCenterX,
                        y + height / 2,
                        textScale,
                        0xFFFFFFFF
                );
            }
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /**
     * Shared button: filled or outlined frame in the blended palette, optional catalog thumbnail,
     * selection marker, lock icon, withdrawal progress bar and fitted label. The with methods
     * return this for chaining.
     */
    static class ThemedButton extends Button {
        private final BooleanSupplier selected;
        private final boolean outlineStyle;
        private final boolean confirmationSound;
        private boolean brightInactiveText;
        private boolean twoLineText;
        private ResourceLocation previewIcon;
        private boolean emptyIcon;
        private GuiStyle fixedTheme;
        private CatalogThumbnail coloredThumbnail;
        private CustomizationData clothingThumbnailAppearance;
        private String clothingThumbnailCategory;
        private String clothingThumbnailId;
        private boolean cosmeticLocked;
        private CosmeticCategory cosmeticCategory;
        private String cosmeticId;
        private long withdrawalStarted;

        /**
         * Tinted thumbnails own resources, so rebuilds and removed() call this.
         */
        void releasePreview() {
            if (coloredThumbnail != null) {
                coloredThumbnail.close();
            }
        }

        /**
         * Fixed-theme buttons use that style's own colors, so the style menu entries show their
         * palette.
         */
        ThemedButton withTheme(GuiStyle style) {
            fixedTheme = style;
            return this;
        }

        ThemedButton withThumbnail(String category, String id, CustomizationData appearance) {
            // Clothing items get a tinted preview from TextureCompositor, tinted categories get a
            // CatalogThumbnail, and none gets an empty-slot symbol instead of a texture.
            if (!"none".equals(id) && ClothingPreviewState.isClothing(category)) {
                clothingThumbnailAppearance = appearance;
                clothingThumbnailCategory = category;
                clothingThumbnailId = id;
            }
            if (!"none".equals(id) && CatalogThumbnail.isTinted(category, id)) {
                coloredThumbnail = new CatalogThumbnail(category, id, appearance);
            }
            emptyIcon = "none".equals(id);
            if (!emptyIcon) {
                previewIcon = ResourceLocation.fromNamespaceAndPath(
                        "better_character",
                        "textures/gui/catalog/" + category + "/" + id + ".png");
            }
            // The tooltip carries the label, since icon buttons draw no text.
            setTooltip(Tooltip.create(getMessage()));
            return this;
        }

        ThemedButton withCosmeticAccess(CosmeticCategory category, String id) {
            cosmeticCategory = category;
            cosmeticId = id;
            // Locked items are disabled with a blocked note; allowed items that can be withdrawn
            // get a hint instead.
            cosmeticLocked = !ClientCosmeticAccess.allows(category, id);
            active = !cosmeticLocked;
            if (cosmeticLocked) {
                setTooltip(Tooltip.create(getMessage().copy()
                        .append("\n").append(Component.translatable("better_character.unlock.blocked"))));
            } else if (ClientCosmeticAccess.canWithdraw(category, id)) {
                setTooltip(Tooltip.create(getMessage().copy()
                        .append("\n").append(Component.translatable("better_character.unlock.withdraw_hint"))));
            }
            return this;
        }

        ThemedButton(int x, int y, int w, int h, Component msg, Button.OnPress onPress) {
            this(x, y, w, h, msg, onPress, () -> false, false);
        }

        ThemedButton(int x, int y, int w, int h, Component msg, Button.OnPress onPress, BooleanSupplier selected) {
            this(x, y, w, h, msg, onPress, selected, false);
        }

        ThemedButton(int x, int y, int w, int h, Component msg, Button.OnPress onPress, BooleanSupplier selected, boolean outlineStyle) {
            this(x, y, w, h, msg, onPress, selected, outlineStyle, false);
        }

        ThemedButton(int x, int y, int w, int h, Component msg, Button.OnPress onPress, BooleanSupplier selected,
                     boolean outlineStyle, boolean confirmationSound) {
            super(x, y, w, h, msg, onPress, DEFAULT_NARRATION);
            this.selected = selected;
            this.outlineStyle = outlineStyle;
            this.confirmationSound = confirmationSound;
        }

        void keepTextBrightWhenInactive() {
            brightInactiveText = true;
        }

        void allowTwoTextLines() {
            twoLineText = true;
        }

        @Override
        public void playDownSound(SoundManager handler) {
            handler.play(SimpleSoundInstance.forUI(
                    confirmationSound ? ModSounds.BUTTON_CLICK_CONFIRM.get() : ModSounds.BUTTON_CLICK.get(), 1.0F));
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY();
            // Hover also covers keyboard focus; both hover and selection are ignored while
            // inactive.
            boolean hovered = active && (isHovered() || isFocused());
            boolean isSelected = active && selected.getAsBoolean();

            if (outlineStyle) {
                if (hovered) {
                    int base = currentPanelHoverColor();
                    // Outline buttons fill only on hover, using the hover color at partial alpha.
                    graphics.fill(x, y, x + width, y + height, 0x55000000 | (base & 0x00FFFFFF));
                }
                drawBorder(graphics, x, y, width, height, 1, hovered ? currentAccentColor() : 0xFFB0B0B0);
            } else {
                int panel = fixedTheme == null ? currentPanelColor() : fixedTheme.panelColor;
                int hoverPanel = fixedTheme == null ? currentPanelHoverColor() : fixedTheme.panelHoverColor;
                int fill = !active ? 0x88222222 : hovered ? hoverPanel : panel;
                graphics.fill(x, y, x + width, y + height, fill);
                int thickness = isSelected ? 2 : 1;
                // Fixed-theme buttons draw their theme's accent border whether selected or not.
                int border = fixedTheme != null ? fixedTheme.accentColor :
                        isSelected ? currentAccentColor() : 0xFF3A3A3A;
                drawBorder(graphics, x, y, width, height, thickness, border);
            }

            if (previewIcon != null) {
                graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, active ?
                        (hovered ? 0xFF787467 : 0xFF625F55) : 0xFF353535);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                try {
                    // Inactive thumbnails are darkened to 40 percent; color and blend are reset in
                    // finally.
                    graphics.setColor(active ? 1F : .4F, active ? 1F : .4F, active ? 1F : .4F, 1F);
                    ResourceLocation icon = previewIcon;
                    if (clothingThumbnailAppearance != null) {
                        // A composed preview replaces the static icon when one is returned; null
                        // keeps the catalog texture.
                        ResourceLocation tinted = TextureCompositor.getClothingPreview(
                                clothingThumbnailCategory, clothingThumbnailId,
                                ClothingPreviewState.tint(clothingThumbnailCategory, clothingThumbnailId,
                                        clothingThumbnailAppearance),
                                clothingThumbnailAppearance.isGenderFemale());
                        if (tinted != null) icon = tinted;
                    }
                    if (coloredThumbnail != null) coloredThumbnail.render(graphics, previewIcon, x + 3, y + 3, width - 6, height - 6);
                    else graphics.blit(icon, x + 3, y + 3, width - 6, height - 6, 0.0F, 0.0F, 64, 64, 64, 64);
                } finally {
                    graphics.setColor(1F, 1F, 1F, 1F);
                    RenderSystem.disableBlend();
                }
            } else if (emptyIcon) {
                int symbolSize = Math.max(8, Math.min(14, Math.min(width, height) - 8));
                int left = x + (width - symbolSize) / 2;
                int top = y + (height - symbolSize) / 2;
                drawBorder(graphics, left, top, symbolSize, symbolSize, 1, 0xFFD5D1C8);
                // Draws a diagonal from bottom-left to top-right inside the square, marking the
                // empty slot.
                for (int n = 1; n < symbolSize - 1; n++) {
                    int px = left + n;
                    int py = top + symbolSize - 1 - n;
                    graphics.fill(px, py, px + 1, py + 1, 0xFFD5D1C8);
                }
            }
            // A small square in the top-right corner marks a selected thumbnail.
            if ((previewIcon != null || emptyIcon) && isSelected) {
                graphics.fill(x + width - 7, y + 3, x + width - 3, y + 7, currentAccentColor());
            }

            int textColor = active || brightInactiveText ? 0xFFFFFFFF : 0xFFA0A0A0;
            if (withdrawalStarted != 0L) {
                // Fills over 5000 ms, matching the delay before the first repeat request scheduled
                // in mouseClicked.
                float progress = Math.min(1F, (Util.getMillis() - withdrawalStarted) / 5000F);
                graphics.fill(x + 2, y + height - 5, x + width - 2, y + height - 2, 0xFF392D21);
                graphics.fill(x + 2, y + height - 5, x + 2 + Math.round((width - 4) * progress), y + height - 2, 0xFFD4B27C);
            }
            // Padlock: shackle outline above a filled body at the left edge; the label shifts
            // right to make room.
            if (cosmeticLocked) {
                int ly = y + height / 2;
                drawBorder(graphics, x + 4, ly - 5, 5, 5, 1, 0xFF888888);
                graphics.fill(x + 3, ly - 1, x + 10, ly + 4, 0xFF888888);
            }
            // Labels are drawn only on text buttons; two-line mode splits the text before
            // shrinking it.
            if (previewIcon == null && !emptyIcon) {
                if (twoLineText) drawTwoLineFittedCenteredText(graphics, getMessage(), x + width / 2 + (cosmeticLocked ? 5 : 0), y + height / 2, width - (cosmeticLocked ? 22 : 8), textColor);
                else drawFittedCenteredText(graphics, getMessage(), x + width / 2 + (cosmeticLocked ? 5 : 0), y + height / 2, width - (cosmeticLocked ? 22 : 8), textColor);
            }
        }
    }

    /**
     * Square preview of the chosen clothing with its current tint, requested from
     * TextureCompositor every frame; only the frame is drawn when it returns null.
     */
    private static class ClothingMiniature extends AbstractWidget {
        private final String category;
        private final String id;
        private final CustomizationData appearance;

        ClothingMiniature(int x, int y, int size, String category, String id, CustomizationData appearance) {
            super(x, y, size, size, Component.translatable("better_character." + category + "." + id));
            this.category = category;
            this.id = id;
            this.appearance = appearance;
            setTooltip(Tooltip.create(getMessage()));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float tick) {
            int x = getX();
            int y = getY();
            graphics.fill(x, y, x + width, y + height, currentPanelColor());
            ResourceLocation texture = TextureCompositor.getClothingPreview(
                    category,
                    id,
                    ClothingPreviewState.tint(category, id, appearance),
                    appearance.isGenderFemale()
            );
            if (texture != null) {
                graphics.blit(texture, x + 2, y + 2, width - 4, height - 4, 0.0F, 0.0F, 64, 64, 64, 64);
            }
            drawBorder(graphics, x, y, width, height, 1, currentAccentColor());
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getMessage());
        }
    }

    /**
     * Tint toggle. Closed, it shows the current tint or, for -1, a four-color mix; open, it draws
     * a back arrow.
     */
    private static class ClothingColorButton extends ThemedButton {
        private final boolean open;
        private final IntSupplier tint;

        ClothingColorButton(int x, int y, int size, boolean open, IntSupplier tint, Button.OnPress onPress) {
            super(x, y, size, size, Component.translatable(open ? "better_character.clothes.color.back"
                    : "better_character.clothes.color"), onPress);
            this.open = open;
            this.tint = tint;
            setTooltip(Tooltip.create(getMessage()));
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            boolean highlighted = isHovered() || isFocused();
            graphics.fill(x, y, x + width, y + height, highlighted ? currentPanelHoverColor() : currentPanelColor());
            drawBorder(graphics, x, y, width, height, open ? 2 : 1,
                    open || highlighted ? currentAccentColor() : 0xFF3A3A3A);
            if (open) {
                graphics.fill(x + 6, y + 9, x + 15, y + 11, 0xFFFFFFFF);
                graphics.fill(x + 7, y + 7, x + 9, y + 13, 0xFFFFFFFF);
                graphics.fill(x + 9, y + 6, x + 10, y + 14, 0xFFFFFFFF);
                return;
            }
            int color = tint.getAsInt();
            if (color >= 0) {
                graphics.fill(x + 5, y + 5, x + 15, y + 15, 0xFF000000 | color);
            } else {
                graphics.fill(x + 5, y + 5, x + 10, y + 10, 0xFFE5AD67);
                graphics.fill(x + 10, y + 5, x + 15, y + 10, 0xFFB396E7);
                graphics.fill(x + 5, y + 10, x + 10, y + 15, 0xFF96CA72);
                graphics.fill(x + 10, y + 10, x + 15, y + 15, 0xFF7CBED6);
            }
            drawBorder(graphics, x + 4, y + 4, 12, 12, 1, 0xFFDDDDDD);
        }
    }

    /**
     * Square color swatch; the color's alpha byte is replaced with full opacity when drawn.
     */
    private static class ColorSwatchButton extends Button {
        private final int color;
        private final BooleanSupplier selected;

        ColorSwatchButton(int x, int y, int size, int color, BooleanSupplier selected, Button.OnPress onPress) {
            super(x, y, size, size, Component.empty(), onPress, DEFAULT_NARRATION);
            this.color = color;
            this.selected = selected;
        }

        @Override
        public void playDownSound(SoundManager handler) {
            handler.play(SimpleSoundInstance.forUI(ModSounds.BUTTON_CLICK.get(), 1.0F));
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY();
            graphics.fill(x, y, x + width, y + height, 0xFF000000 | (color & 0x00FFFFFF));
            boolean selectedFlag = selected.getAsBoolean();
            int borderColor = selectedFlag ? currentAccentColor() : (isHovered() || isFocused() ? 0xFFDDDDDD : 0xFF3A3A3A);
            drawBorder(graphics, x, y, width, height, selectedFlag ? 2 : 1, borderColor);
        }
    }

    /**
     * Toggles one limb's hidden state directly in the data; onPress is overridden, so the empty
     * callback given to super never runs.
     */
    private static class LimbButton extends ThemedButton {
        private final BodyLimb limb;
        private final CustomizationData appearance;

        LimbButton(int x, int y, int width, int height, BodyLimb limb, CustomizationData appearance) {
            super(x, y, width, height, Component.translatable(
                    "better_character.body.limb." + limb.name().toLowerCase(Locale.ROOT)),
                    button -> {});
            this.limb = limb;
            this.appearance = appearance;
            // Enabled state is fixed at construction; onPress also re-checks the permission.
            this.active = ClientCosmeticAccess.limbRemovalAllowed();
            updateLimbTooltip();
        }

        @Override
        public void onPress() {
            if (!ClientCosmeticAccess.limbRemovalAllowed()) {
                return;
            }
            appearance.setLimbHidden(limb, !appearance.isLimbHidden(limb));
            updateLimbTooltip();
        }

        private void updateLimbTooltip() {
            MutableComponent tooltip = getMessage().copy().append(": ").append(Component.translatable(
                    appearance.isLimbHidden(limb) ? "better_character.body.limb.hidden"
                            : "better_character.body.limb.visible"));
            if (!this.active) {
                tooltip.append("\n").append(Component.translatable("better_character.body.limb.restricted"));
            }
            setTooltip(Tooltip.create(tooltip));
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY();
            // Tiny figure of head, torso and four limbs: this button's limb uses the accent, and a
            // hidden limb is drawn as an outline crossed by a diagonal.
            int cx = x + this.width / 2, top = y + (this.height - 14) / 2;
            boolean hidden = appearance.isLimbHidden(limb);
            boolean hot = this.active && isHovered();
            graphics.fill(x, y, x + this.width, y + this.height,
                    !this.active ? 0x88222222 : (hot ? currentPanelHoverColor() : currentPanelColor()));
            drawBorder(graphics, x, y, this.width, this.height,
                    this.active && hidden ? 2 : 1,
                    this.active && (hot || hidden) ? currentAccentColor() : 0xFF3A3A3A);
            int muted = this.active ? 0xFFA9AEA4 : 0xFF626660;
            graphics.fill(cx - 2, top, cx + 2, top + 3, muted);
            graphics.fill(cx - 3, top + 4, cx + 3, top + 9, muted);
            drawLimb(graphics, BodyLimb.RIGHT_ARM, cx - 6, top + 4, 2, 6, muted, hidden);
            drawLimb(graphics, BodyLimb.LEFT_ARM, cx + 4, top + 4, 2, 6, muted, hidden);
            drawLimb(graphics, BodyLimb.RIGHT_LEG, cx - 3, top + 10, 2, 4, muted, hidden);
            drawLimb(graphics, BodyLimb.LEFT_LEG, cx + 1, top + 10, 2, 4, muted, hidden);
        }

        private void drawLimb(GuiGraphics graphics, BodyLimb candidate, int x, int y, int width, int height,
                int muted, boolean hidden) {
            int active = candidate == limb && this.active ? currentAccentColor() : muted;
            if (candidate == limb && hidden) {
                drawBorder(graphics, x - 1, y - 1, width + 2, height + 2, 1, 0xFFE19090);
                for (int i = 0; i < height; i++) {
                    // Steps through the limb box row by row: for width 2 and height 6 each row
                    // shifts right by half a pixel on average, drawing a slash.
                    graphics.fill(x - 1 + i * (width + 1) / height, y + i,
                            x + i * (width + 1) / height, y + i + 1, 0xFFE19090);
                }
            } else {
                graphics.fill(x, y, x + width, y + height, active);
            }
        }
    }

    /** Body-shape button: a silhouette icon plus a translated label. */
    private static class BodyShapeButton extends ThemedButton {
        private final BodyShape shape;
        private final CustomizationData appearance;
        private final ResourceLocation bodyIcon;

        BodyShapeButton(int x, int y, int w, int h, BodyShape shape, CustomizationData app) {
            super(x, y, w, h,
                    Component.translatable(shapeKey(shape)
                            + (app.isGenderFemale() ? ".female" : "")),
                    b -> {
                        // The shape is locked while a local model is active.
                        if (!CpmCosmeticCompatibility.isLocalModelActive()) {
                            app.setBodyShape(shape);
                        }
                    });
            this.shape = shape;
            this.appearance = app;
            this.bodyIcon = ResourceLocation.fromNamespaceAndPath("better_character",
                    BodyShapeIconLayout.texturePath(shape));
        }

        private static String shapeKey(BodyShape shape) {
            return "better_character.body.shape." + shape.id();
        }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX(), y = getY();
            // Here active means this shape is selected and the button enabled; it shadows the
            // field.
            boolean active = this.active && appearance.getBodyShape() == shape;
            boolean hot = this.active && (isHovered() || isFocused());
            g.fill(x, y, x + this.width, y + this.height,
                    !this.active ? 0x88222222 : (hot ? currentPanelHoverColor() : currentPanelColor()));
            if (active) {
                g.fill(x + 2, y + 2, x + this.width - 2, y + this.height - 2, (currentAccentColor() & 0xFFFFFF) | 0x24000000);
            }
            drawBorder(g, x, y, this.width, this.height, active ? 2 : 1,
                    !active && !hot ? 0xFF3A3A3A : currentAccentColor());
            int cx = x + this.width / 2, iconTop = y + 2;
            // Icon placement takes the GUI scale into account; 14 pixels at the bottom are left
            // for the label.
            BodyShapeIconLayout.Placement icon = BodyShapeIconLayout.place(x, iconTop,
                    this.width, this.height - 14, 1.0F, Minecraft.getInstance().getWindow().getGuiScale());
            PoseStack pose = g.pose();
            pose.pushPose();
            try {
                pose.translate(icon.x, icon.y, 0.0F);
                pose.scale(icon.pixelSize, icon.pixelSize, 1.0F);
                float tint = this.active ? 1.0F : 0.48F;
                RenderSystem.enableBlend();
                RenderSystem.setShaderColor(tint, tint, tint, 1.0F);
                g.blit(bodyIcon, 0, 0, 0.0F, 0.0F, BodyShapeIconLayout.WIDTH, BodyShapeIconLayout.HEIGHT,
                        BodyShapeIconLayout.WIDTH, BodyShapeIconLayout.HEIGHT);
            } finally {
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                pose.popPose();
            }
            drawFittedCenteredText(g, getMessage(), cx, y + this.height - 7, this.width - 8, this.active ? 0xFFFFFFFF : 0xFF888888);
        }
    }

    /** One body-modifier slider. The value-to-label conversion is stored per slider;
     *  a right click resets the slider to its default value. */
    private static class BodySlider extends AbstractSliderButton {
        private final DoubleFunction<Component> label;
        private final DoubleConsumer onChange;
        private final double defaultValue;

        BodySlider(int x, int y, int w, int h, double initial, double defaultValue,
                DoubleFunction<Component> label, DoubleConsumer onChange, String helpKey) {
            super(x, y, w, h, Component.empty(), initial);
            this.label = label;
            this.onChange = onChange;
            this.defaultValue = defaultValue;
            MutableComponent tooltip = Component.translatable("better_character.body.slider.reset");
            if (helpKey != null) {
                tooltip = Component.translatable(helpKey).append("\n").append(tooltip);
            }
            setTooltip(Tooltip.create(tooltip));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(label.apply(this.value));
        }

        @Override
        protected void applyValue() {
            // Writes are skipped while disabled or while a local model is active, even if the
            // slider moves.
            if (active && !CpmCosmeticCompatibility.isLocalModelActive()) {
                onChange.accept(this.value);
            }
        }

        boolean scrollValue(double scrollY) {
            if (!active || CpmCosmeticCompatibility.isLocalModelActive() || scrollY == 0.0D) {
                return false;
            }
            // The wheel step comes from BodyInputMath.wheel, which also receives the shift state.
            this.value = BodyInputMath.wheel(this.value, scrollY, hasShiftDown());
            applyValue();
            updateMessage();
            return true;
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Right click restores the default without starting a drag.
            if (active && button == 1 && isMouseOver(mouseX, mouseY)) {
                this.value = defaultValue;
                applyValue();
                updateMessage();
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX(), y = getY();
            boolean hot = active && (isHovered() || isFocused());
            g.fill(x, y, x + this.width, y + this.height,
                    !active ? 0x88222222 : (hot ? currentPanelHoverColor() : currentPanelColor()));
            drawBorder(g, x, y, this.width, this.height, 1, hot ? currentAccentColor() : 0xFF3A3A3A);
            int trackX = x + 4, trackW = this.width - 8, trackY = y + this.height - 4;
            // The accent segment runs from the default mark to the handle, showing how far the
            // value is from default.
            int handleX = trackX + (int)Math.round(this.value * trackW);
            int defaultX = trackX + (int)Math.round(defaultValue * trackW);
            g.fill(trackX, trackY, trackX + trackW, trackY + 1, 0xFF6A6A6A);
            g.fill(Math.min(handleX, defaultX), trackY,
                    Math.max(handleX, defaultX), trackY + 1, active ? currentAccentColor() : 0xFF6A6A6A);
            g.fill(defaultX, trackY - 1, defaultX + 1, trackY + 2, 0xFFB2B2B2);
            g.fill(handleX - 1, trackY - 1, handleX + 2, trackY + 2, active ? 0xFFFFFFFF : 0xFF888888);
            drawFittedCenteredText(g, getMessage(), x + this.width / 2,
                    y + (this.height - 4) / 2, this.width - 8, active ? 0xFFFFFFFF : 0xFF888888);
        }
    }

    /**
     * Eyebrow vertical-offset slider, adjustable in whole units from -20 to +20.
     */
    private static class EyebrowOffsetSlider extends AbstractSliderButton {
        private final IntConsumer onChange;
        private int lastApplied;

        EyebrowOffsetSlider(int x, int y, int w, int h, int initial, IntConsumer onChange) {
            super(x, y, w, h, Component.empty(), offsetProgress(initial));
            this.onChange = onChange;
            this.lastApplied = initial;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("better_character.eyebrow_offset", String.format(Locale.ROOT, "%+d", offset())));
        }

        @Override
        protected void applyValue() {
            // Only notify when the whole-unit offset actually changes.
            int off = offset();
            // Moving within one unit changes nothing: value 0.51 still maps to 0, while 0.525 maps
            // to +1 and fires onChange.
            if (off != lastApplied) {
                lastApplied = off;
                onChange.accept(off);
            }
            updateMessage();
        }

        /** Maps slider progress to the [-20..20] offset; offset 0 sits mid-track (value 0.5). */
        private int offset() {
            int span = 40;
            return -20 + (int)Math.round(this.value * span);
        }

        /** Slider progress for offset {@code o}, clamped to [-20..20] (inverse of {@link #offset()}). */
        private static double offsetProgress(int o) {
            // Clamping places an out-of-range stored offset at the nearest end; -20 gives 0 and
            // +20 gives 1.
            int c = Math.max(-20, Math.min(20, o));
            return (c + 20) / 40.0;
        }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX(), y = getY();
            boolean hot = isHovered();
            g.fill(x, y, x + this.width, y + this.height, hot ? currentPanelHoverColor() : currentPanelColor());
            // Themed accent grows left -> right as the offset rises (low -> high).
            int fill = Math.round((float)this.value * this.width);
            if (fill > 0) g.fill(x, y, x + fill, y + this.height, (currentAccentColor() & 0xFFFFFF) | 0x50000000);
            drawBorder(g, x, y, this.width, this.height, hot ? 2 : 1, hot ? currentAccentColor() : 0xFF3A3A3A);
            // Thumb bar at the current value.
            int hx = x + fill;
            g.fill(Math.max(x, hx - 1), y, Math.min(x + this.width, hx + 1), y + this.height, 0xFFFFFFFF);
            drawFittedCenteredText(g, getMessage(), x + this.width / 2, y + this.height / 2, this.width - 12, 0xFFFFFFFF);
        }
    }

    /**
     * HSB picker: hue strip above a saturation/value square. Presses and drags update the HSB
     * state and report 0xRRGGBB through onChange, throttled while dragging.
     */
    private static class ColorPickerWidget extends AbstractWidget {
        private static final int HUE_STRIP_H_FRACTION_DEN = 5; // height / 5
        private static final int SV_RES = 48;                  // square SV texture resolution

        /** Hue strip texture shared by every picker. */
        private static ResourceLocation hueStripTexture;

        /** Releases the shared hue strip texture. */
        static void invalidateSharedHueTexture() {
            // Released at each screen init so the next draw builds a fresh texture.
            if (hueStripTexture != null) {
                Minecraft.getInstance().getTextureManager().release(hueStripTexture);
            }
            hueStripTexture = null;
        }

        private final IntConsumer onChange;

        /** HSB state (the picker's own model). */
        private float hue;   // 0..1
        private float sat;   // 0..1
        private float val;   // 0..1

        /** Scale applied to the hue and SV markers. */
        private final float markerScale;

        /**
         * Hue the SV texture was last built for; -1 forces the first build.
         */
        private float lastBuiltHue = -1f;
        private ResourceLocation svTexture;
        /** Each picker owns its moving square; the hue strip remains shared. */
        private final ResourceLocation svTextureLocation = ResourceLocation.fromNamespaceAndPath(
                "better_character", "color_picker_sv_" + System.identityHashCode(this));

        /** Minimum interval between applies while dragging. */
        private static final long APPLY_THROTTLE_MS = 40L; // ~25 Hz
        private long lastAppliedMillis = 0L;
        private final ColorPickerInteraction interaction = new ColorPickerInteraction();

        ColorPickerWidget(int x, int y, int w, int h, int initialColor, IntConsumer onChange,
                float resolutionFactor) {
            super(x, y, w, h, Component.empty());
            this.onChange = onChange;
            // Example: window height 480 gives factor 1.0; very small or large windows clamp to
            // 0.6..2.5.
            this.markerScale = Math.max(0.6F, Math.min(2.5F, resolutionFactor));
            setColorSilently(initialColor);
        }

        /** Set the picker's colour from external state without re-firing onChange. */
        void setColor(int rgb) { setColorSilently(rgb); }

        private void setColorSilently(int rgb) {
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            // java.awt.Color converts to HSB; pure black maps to hue 0, saturation 0 and value 0.
            float[] hsb = Color.RGBtoHSB(r, g, b, null);
            this.hue = hsb[0]; this.sat = hsb[1]; this.val = hsb[2];
        }

        private int hueStripHeight() {
            // Example: height 131 gives a 26-pixel strip, a 4-pixel gap and a 101-pixel square.
            return Math.max(10, this.height / HUE_STRIP_H_FRACTION_DEN);
        }
        private int svSquareY() { return getY() + hueStripHeight() + 4; }
        private int svSquareHeight() { return this.height - hueStripHeight() - 4; }

        /** Builds the shared hue-strip texture once and caches it. */
        private static ResourceLocation buildHueStrip() {
            if (hueStripTexture != null) return hueStripTexture;
            // 180 one-pixel columns sweep hue from 0 up to just under 1; the strip is stretched to
            // the widget width when drawn.
            int w = 180;
            NativeImage img = new NativeImage(w, 1, false);
            for (int x = 0; x < w; x++) {
                float h = x / (float) w;
                int rgb = Color.HSBtoRGB(h, 1f, 1f); // ARGB-packed
                img.setPixelRGBA(x, 0, packFromAwtRgb(rgb));
            }
            ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(
                    "better_character", "color_picker_hue_strip");
            Minecraft.getInstance().getTextureManager().register(loc, new DynamicTexture(img));
            hueStripTexture = loc;
            return loc;
        }

        /** Build the SV square texture for the given hue. */
        private ResourceLocation buildSvSquare(float forHue) {
            // Saturation grows left -> right, value falls top -> bottom.
            NativeImage img = new NativeImage(SV_RES, SV_RES, false);
            for (int sx = 0; sx < SV_RES; sx++) {
                for (int sy = 0; sy < SV_RES; sy++) {
                    // Column 0 is saturation 0 and row 0 is value 1, so the top-left corner is
                    // white and the bottom row black.
                    float s = sx / (float) (SV_RES - 1);
                    float v = 1f - sy / (float) (SV_RES - 1);
                    int rgb = Color.HSBtoRGB(forHue, s, v);
                    img.setPixelRGBA(sx, sy, packFromAwtRgb(rgb));
                }
            }
            // The previous texture at the same location is released before the new one is
            // registered.
            if (svTexture != null) {
                Minecraft.getInstance().getTextureManager().release(svTextureLocation);
            }
            Minecraft.getInstance().getTextureManager().register(svTextureLocation, new DynamicTexture(img));
            return svTextureLocation;
        }

        void releaseTextures() {
            interaction.cancel();
            if (svTexture != null) {
                Minecraft.getInstance().getTextureManager().release(svTextureLocation);
                svTexture = null;
            }
        }

        private static int packFromAwtRgb(int argb) {
            int r = (argb >> 16) & 0xFF;
            int g = (argb >> 8) & 0xFF;
            int b = argb & 0xFF;
            // Moves red to the lowest byte and blue to bits 16-23 with full alpha, the byte order
            // this NativeImage pixel call is given.
            return 0xFF000000 | (b << 16) | (g << 8) | r;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            // Hue strip with flat selector bar.
            ResourceLocation hueLoc = buildHueStrip();
            int hueH = hueStripHeight();
            g.blit(hueLoc, getX(), getY(), this.width, hueH, 0.0F, 0.0F, 180, 1, 180, 1);
            drawBorder(g, getX(), getY(), this.width, hueH, 1, 0xFF3A3A3A);
            int hueMarkerX = getX() + Math.round(this.hue * this.width);
            int hueBar = Math.max(1, Math.round(1.0F * this.markerScale));
            g.fill(Math.max(getX(), hueMarkerX - hueBar), getY(),
                    Math.min(getX() + this.width, hueMarkerX + hueBar), getY() + hueH, 0xFFFFFFFF);

            // SV square — rebuild when hue changes.
            if (svTexture == null || Math.abs(lastBuiltHue - this.hue) > 0.0001f) {
                // Rebuilt only when hue changes by more than 0.0001, so saturation and value drags
                // reuse the texture.
                svTexture = buildSvSquare(this.hue);
                lastBuiltHue = this.hue;
            }
            int svY = svSquareY();
            int svH = svSquareHeight();
            g.blit(svTexture, getX(), svY, this.width, svH, 0.0F, 0.0F, SV_RES, SV_RES, SV_RES, SV_RES);
            drawBorder(g, getX(), svY, this.width, svH, 1, 0xFF3A3A3A);

            // SV cursor (small rect with border for contrast).
            int markX = getX() + Math.round(this.sat * this.width);
            int markY = svY + Math.round((1f - this.val) * svH);
            // Cursor size grows with markerScale; black border on bright colors, white on dark
            // ones.
            int tolerance = Math.max(2, Math.round(3.0F * this.markerScale));
            drawBorder(g, markX - tolerance, markY - tolerance, tolerance * 2, tolerance * 2, 1,
                    this.val > 0.6f ? 0xFF000000 : 0xFFFFFFFF);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!canPick()) return false;
            // ColorPickerInteraction decides whether this press starts a pick and whether it
            // targets the hue strip, based on the press position.
            if (!interaction.begin(button, isMouseOver(mouseX, mouseY),
                    mouseY < getY() + hueStripHeight())) {
                return false;
            }
            // Immediate snap + click sound on the first click — do not wait for drag.
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.BUTTON_CLICK.get(), 1.0f));
            handlePick(mouseX, mouseY, true);
            return true;
        }

        @Override
        public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (!canPick()) return false;
            if (!interaction.drag(button)) {
                return false;
            }
            // The hue target belongs to the press, so dragging out of the strip still changes hue.
            handlePick(mouseX, mouseY, false);
            return true;
        }

        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            if (!canPick()) return false;
            if (!interaction.finish(button)) {
                return false;
            }
            // Final commit on release — guaranteed to apply (bypasses throttle).
            handlePick(mouseX, mouseY, true);
            return true;
        }

        /**
         * Ends a drag without a mouse release and reports the final color; nothing is sent when no
         * pick was in progress.
         */
        void finishPicking() {
            if (!canPick()) return;
            if (interaction.finish()) {
                onChange.accept(Color.HSBtoRGB(this.hue, this.sat, this.val) & 0xFFFFFF);
            }
        }

        private boolean canPick() {
            // A hidden or disabled picker also ends any drag it held.
            if (active && visible) return true;
            interaction.finish();
            return false;
        }

        private void handlePick(double mouseX, double mouseY, boolean forceApply) {
            if (!canPick()) return;
            if (interaction.hue()) {
                this.hue = clamp01((float) (mouseX - getX()) / this.width);
            } else {
                int svY = svSquareY();
                int svH = svSquareHeight();
                this.sat = clamp01((float) (mouseX - getX()) / this.width);
                this.val = 1f - clamp01((float) (mouseY - svY) / svH);
            }

            // Throttle apply on drag; commit immediately on click/release.
            long now = Util.getMillis();
            // Drags apply at most every 40 ms; clicks and releases bypass the throttle, so the
            // final color is reported.
            if (!forceApply && (now - lastAppliedMillis) < APPLY_THROTTLE_MS) return;
            lastAppliedMillis = now;

            // HSBtoRGB puts alpha in the top byte; masking leaves plain 0xRRGGBB.
            int rgb = Color.HSBtoRGB(this.hue, this.sat, this.val) & 0xFFFFFF;
            onChange.accept(rgb);
        }

        private static float clamp01(float v) {
            return Math.max(0f, Math.min(1f, v));
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, Component.translatable("better_character.color_picker.narration"));
        }
    }

    private void renderStyleMenuDivider(GuiGraphics g) {
        // Thin translucent white line across the gear menu.
        g.fill(dividerX, dividerY, dividerX + dividerWidth, dividerY + 1, 0x66FFFFFF);
    }

    private static void drawFittedCenteredText(GuiGraphics g, Component msg, int cx, int cy, int maxW, int color) {
        Font font = Minecraft.getInstance().font;
        int width = font.width(msg);
        // Example: 120-pixel text in 90 pixels draws at scale 0.75; the scale does not go below
        // 0.5.
        float scale = width > maxW && width > 0 ? Math.max(0.50F, maxW / (float) width) : 1.0F;
        drawScaledCenteredText(g, msg, cx, cy, scale, color);
    }

    /** Fits a caption on two balanced lines before applying the tiny scale fallback. */
    private static void drawTwoLineFittedCenteredText(GuiGraphics g, Component msg, int cx, int cy, int maxW, int color) {
        Font font = Minecraft.getInstance().font;
        String text = msg.getString().trim();
        // Text that fits, or has no space to break at, stays on one line.
        if (font.width(text) <= maxW || !text.contains(" ")) {
            drawFittedCenteredText(g, msg, cx, cy, maxW, color);
            return;
        }
        String[] words = text.split("\\s+");
        String bestTop = words[0];
        String bestBottom = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
        int bestPeak = Math.max(font.width(bestTop), font.width(bestBottom));
        // Tries every break between words and keeps the split with the narrowest wider line; for
        // three words it compares 1+2 against 2+1.
        for (int i = 2; i < words.length; i++) {
            String top = String.join(" ", Arrays.copyOfRange(words, 0, i));
            String bottom = String.join(" ", Arrays.copyOfRange(words, i, words.length));
            int peak = Math.max(font.width(top), font.width(bottom));
            if (peak < bestPeak) {
                bestTop = top;
                bestBottom = bottom;
                bestPeak = peak;
            }
        }
        float scale = bestPeak > maxW && bestPeak > 0 ? Math.max(0.50F, maxW / (float) bestPeak) : 1.0F;
        // Lines sit about 5 scaled pixels above and below cy, at least 4.
        int lineHeight = Math.max(4, Math.round(5.0F * scale));
        drawScaledCenteredText(g, Component.literal(bestTop), cx, cy - lineHeight, scale, color);
        drawScaledCenteredText(g, Component.literal(bestBottom), cx, cy + lineHeight, scale, color);
    }

    private long lastVanillaMusicStopMillis = 0L;

    private static void drawScaledCenteredText(GuiGraphics g, Component msg,
                                               int cx, int cy, float scale, int color) {
        Font font = Minecraft.getInstance().font;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 0f);
        if (scale != 1f) {
            pose.scale(scale, scale, 1f);
        }

        // Drawn at y -4 in the translated space so the text sits roughly centred on cy.
        g.drawCenteredString(font, msg, 0, -4, color);
        pose.popPose();
    }

    /**
     * Draws a rectangle outline of the given thickness.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int thickness, int color) {
        // Thickness grows inward; edges overlap at the corners.
        g.fill(x, y, x + w, y + thickness, color);
        g.fill(x, y + h - thickness, x + w, y + h, color);
        g.fill(x, y, x + thickness, y + h, color);
        g.fill(x + w - thickness, y, x + w, y + h, color);
    }

    /**
     * Applies the text field hair colour to the live data and pickers.
     */
    private void applyHexHairColor() {
        if (hairHexInput == null) return;
        // Invalid text is ignored here, leaving the field as typed and the color unchanged.
        String text = hairHexInput.getValue().trim().replace("#", "");
        if (!text.matches("[0-9a-fA-F]{6}")) return;
        int color = Integer.parseInt(text, 16);
        live.setHairColor(color);
        if (hairPicker != null) {
            hairPicker.setColor(color);
        }
    }

    /**
     * Applies the text field body colour to the live data and picker. No-op while a CPM model is active.
     */
    private void applyHexBodyColor() {
        if (bodyHexInput == null || CpmCosmeticCompatibility.isLocalModelActive()) return;
        String text = bodyHexInput.getValue().trim().replace("#", "");
        if (!text.matches("[0-9a-fA-F]{6}")) return;
        int color = Integer.parseInt(text, 16);
        live.setBodyColor(color);
        if (bodyPicker != null) {
            bodyPicker.setColor(color);
        }
    }

    /**
     * Applies the iris hex field value to {@link #live} and its picker.
     */
    private void applyHexEyeColor() {
        if (eyeHexInput == null) return;
        String text = eyeHexInput.getValue().trim().replace("#", "");
        if (!text.matches("[0-9a-fA-F]{6}")) return;
        int color = Integer.parseInt(text, 16);
        live.setEyeColor(color);
        if (eyePicker != null) {
            eyePicker.setColor(color);
        }
    }

    /**
     * @return true when the live settings currently differ from the snapshot
     */
    private boolean isDirty() {
        // Compares the full serialized NBT of both copies; a null live means the screen never
        // initialized and counts as clean.
        return live != null && !live.serializeNBT().equals(original.serializeNBT());
    }

    /**
     * Closes directly when nothing changed; otherwise asks before edits would be lost.
     */
    private void requestClose() {
        finishPointerInteraction();
        if (!isDirty()) {
            beginClose();
            return;
        }
        openCloseConfirmDialog();
    }

    private void openCloseConfirmDialog() {
        finishPointerInteraction();
        confirmingClose = true;
        // Same sizing rule as the reset dialog but with a 240 minimum width, 40 pixels of text
        // padding and a 90 minimum height.
        int dw = Math.min(this.width - 24, Math.max(240, Math.round(this.width * 0.32f)));
        int bodyLines = this.wrappedModalMessage("better_character.unsaved.message", dw - 40).size();
        int dh = Math.min(this.height - 24, Math.max(
                67 + (this.font.lineHeight + 1) * bodyLines,
                Math.max(90, Math.round(this.height * 0.18f))));
        this.dialogX1 = (this.width - dw) / 2;
        this.dialogY1 = (this.height - dh) / 2;
        this.dialogX2 = this.dialogX1 + dw;
        this.dialogY2 = this.dialogY1 + dh;
        int bw = (dw - 30) / 2;
        int by = this.dialogY2 - 30;
        this.dialogSaveButton = new ThemedButton(this.dialogX1 + 10, by, bw, 20,
                Component.translatable("better_character.unsaved.save_and_exit"),
                b -> applyAndClose(), () -> false, true, true);
        this.dialogDiscardButton = new ThemedButton(this.dialogX1 + 20 + bw, by, bw, 20,
                Component.translatable("better_character.unsaved.discard_and_exit"),
                b -> cancelAndClose(), () -> false, true);
        // Keyboard focus starts on Save, index 0.
        this.modalNavigation.reset(0);
        this.focusModalButton();
    }

    /**
     * The save-and-exit / discard-and-exit overlay that replaces the editor until resolved.
     */
    private void renderCloseConfirmOverlay(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Dim the editor behind the modal.
        g.fill(0, 0, this.width, this.height, 0xA0000000);

        g.fill(dialogX1, dialogY1, dialogX2, dialogY2, opaque(currentPanelColor()));
        drawBorder(g, dialogX1, dialogY1, dialogX2 - dialogX1, dialogY2 - dialogY1, 2, currentAccentColor());
        g.drawCenteredString(this.font, Component.translatable("better_character.unsaved.title"),
                (dialogX1 + dialogX2) / 2, dialogY1 + 12, 0xFFFFFFFF);
        int ly = dialogY1 + 28;
        for (FormattedCharSequence line : wrappedModalMessage(
                "better_character.unsaved.message", dialogX2 - dialogX1 - 40)) {
            g.drawCenteredString(this.font, line, (dialogX1 + dialogX2) / 2, ly, 0xFFDDDDDD);
            ly += this.font.lineHeight + 1;
        }
        dialogSaveButton.render(g, mouseX, mouseY, partial);
        dialogDiscardButton.render(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // All keys are swallowed during the close fade.
        if (closing) {
            return true;
        }

        if (resetConfirmationVisible || confirmingClose) {
            // While a dialog is open, ModalNavigation maps the key to an action and every key is
            // consumed.
            switch (modalNavigation.key(keyCode, this.hasShiftDown())) {
                case CANCEL -> dismissModal();
                case FOCUS -> this.focusModalButton();
                case ACTIVATE -> {
                    ThemedButton button = modalButton(modalNavigation.selected());
                    if (button != null) {
                        // Keyboard activation plays the button's sound itself before pressing it.
                        button.playDownSound(Minecraft.getInstance().getSoundManager());
                        button.onPress();
                    }
                }
                default -> {
                }
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {

            // Escape first closes the tint editor; only otherwise does it request closing the
            // screen.
            if (closeClothingTintEditor()) {
                return true;
            }

            this.requestClose();
            return true;
        }
        // Enter in the accessory hex field applies it; the other hex fields rely on their Apply
        // buttons.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && accessoryHexInput != null && accessoryHexInput.isFocused()) {
            applyHexAccessoryColor();
            return true;
        }
        // After normal handling, a keyboard focus change scrolls the body form to show the new
        // focus.
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        if (bodyForm != null) {
            bodyForm.revealFocus();
        }
        return handled;
    }

    /**
     * Finishes color dragging before a keyboard/modal transition can intercept its button release.
     */
    private void finishPointerInteraction() {
        // Each picker that exists on the current tab commits its drag.
        for (ColorPickerWidget picker : new ColorPickerWidget[]{
                hairPicker, eyePicker, bodyPicker, clothingPicker, accessoryPicker
        }) {
            if (picker != null) {
                picker.finishPicking();
            }
        }
        previewPointer.cancel();
        this.setDragging(false);
        this.setFocused(null);
    }

    private ThemedButton modalButton(int id) {
        if (resetConfirmationVisible) {
            // Index 0 is the left button of whichever dialog is open.
            return id == 0 ? resetDialogConfirmButton : resetDialogCancelButton;
        }
        if (confirmingClose) {
            return id == 0 ? dialogSaveButton : dialogDiscardButton;
        }
        return null;
    }

    private void focusModalButton() {
        this.setFocused(modalButton(modalNavigation.selected()));
    }

    private void dismissModal() {
        // Closes either dialog without changing the appearance.
        resetConfirmationVisible = false;
        confirmingClose = false;
        this.setFocused(null);
        this.setDragging(false);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (confirmingClose || resetConfirmationVisible || closing) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any click first cancels a pending withdrawal hold.
        cancelWithdrawal();
        if (closing) {
            return true;
        }
        if (resetConfirmationVisible) {
            if (clickModalButton(resetDialogConfirmButton, 0, mouseX, mouseY, button)) return true;
            if (clickModalButton(resetDialogCancelButton, 1, mouseX, mouseY, button)) return true;
            // Clicks outside the dialog buttons are consumed, so nothing behind the dialog reacts.
            return true;
        }
        if (confirmingClose) {
            if (clickModalButton(dialogSaveButton, 0, mouseX, mouseY, button)) return true;
            if (clickModalButton(dialogDiscardButton, 1, mouseX, mouseY, button)) return true;
            return true;
        }

        // Right-clicking a withdrawable catalog piece starts a hold-to-withdraw request.
        if (button == 1) {
            for (ThemedButton piece : clickableCatalogButtons(mouseX, mouseY)) {
                // Only an enabled, visible piece under the cursor that ClientCosmeticAccess
                // reports withdrawable starts a hold; the access epoch is remembered so a later
                // change cancels it.
                if (piece.active && piece.visible && piece.cosmeticCategory != null
                        && piece.isMouseOver(mouseX, mouseY)
                        && ClientCosmeticAccess.canWithdraw(piece.cosmeticCategory, piece.cosmeticId)) {
                    withdrawalButton = piece;
                    withdrawalEpoch = ClientCosmeticAccess.epoch();
                    piece.withdrawalStarted = Util.getMillis();
                    // Phase 1 is sent now and the first repeat is scheduled 5 seconds later,
                    // matching the progress bar.
                    nextWithdrawalRequest = piece.withdrawalStarted + 5000L;
                    sendWithdrawal(1);
                    return true;
                }
            }
        }

        if (bodyForm != null) {
            // Widget positions are refreshed before the scrollbar hit test.
            bodyForm.position();
            if (bodyForm.beginBar(mouseX, mouseY, button)) {
                this.setFocused(null);
                this.setDragging(true);
                return true;
            }
        }

        List<AbstractWidget> hidden = new ArrayList<>();
        // A click outside the body viewport hides its widgets during dispatch, so a widget
        // scrolled out of view cannot catch it; visibility is restored in finally.
        if (bodyForm != null && !bodyForm.contains(mouseX, mouseY)) {
            for (AbstractWidget child : bodyForm.widgets) {
                if (child.visible) {
                    hidden.add(child);
                    child.visible = false;
                }
            }
        }
        boolean handled;
        try {
            handled = super.mouseClicked(mouseX, mouseY, button);
        } finally {
            for (AbstractWidget child : hidden) {
                child.visible = true;
            }
        }

        // A focused widget removed during the click, for example by a rebuild, is unfocused.
        if (getFocused() != null && !this.children().contains(getFocused())) {
            this.setFocused(null);
            this.setDragging(false);
        }
        // A dialog opened by this click gets keyboard focus on its default button.
        if (resetConfirmationVisible || confirmingClose) {
            focusModalButton();
        }
        if (handled) return true;

        // Unhandled presses inside the preview start a rotate or pan drag.
        if (previewPointer.begin(button, this.isInsidePreview(mouseX, mouseY))) {
            this.setFocused(null);
            this.setDragging(true);
            return true;
        }
        return false;
    }

    private boolean clickModalButton(ThemedButton button, int id, double mouseX, double mouseY, int mouseButton) {
        if (!button.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // Keeps mouse and keyboard selection in sync.
        modalNavigation.reset(id);
        focusModalButton();
        return button.mouseClicked(mouseX, mouseY, mouseButton);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release order: body scrollbar, preview drag, withdrawal hold, then closing and dialogs,
        // then normal widgets.
        if (bodyForm != null && bodyForm.draggingBar && button == 0) {
            bodyForm.draggingBar = false;
            this.setDragging(false);
            return true;
        }
        if (previewPointer.finish(button)) {
            this.setDragging(false);
            return true;
        }
        if (button == 1 && withdrawalButton != null) {
            cancelWithdrawal();
            return true;
        }
        if (closing) {
            return true;
        }
        if (resetConfirmationVisible) {
            resetDialogConfirmButton.mouseReleased(mouseX, mouseY, button);
            resetDialogCancelButton.mouseReleased(mouseX, mouseY, button);
            return true;
        }
        if (confirmingClose) {
            dialogSaveButton.mouseReleased(mouseX, mouseY, button);
            dialogDiscardButton.mouseReleased(mouseX, mouseY, button);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Commits the edited appearance and starts closing once the save has been accepted.
     */
    private void applyAndClose() {
        // Re-entry is blocked once closing has begun.
        if (closing || closeCommitted) return;
        Minecraft mc = Minecraft.getInstance();
        boolean sent;
        try {
            // The commit receives the data, the sanitizer, a sender and a local-apply step. The
            // sender submits over the connection when one exists and otherwise stores the data as
            // pending; the local step copies the appearance onto the player, refreshes height and
            // schedules the matching texture.
            sent = AppearanceSaveTransaction.commit(
                    live, ClientCosmeticAccess::sanitize,
                    sanitized -> mc.getConnection() != null
                            ? ClientCustomizationEvents.submitAppearance(sanitized)
                            : PendingCustomizationStorage.trySavePending(sanitized),
                    sanitized -> {
                        LocalPlayer player = mc.player;
                        if (player == null) return;
                        player.getData(CustomizationAttachments.CUSTOMIZATION).copyAppearanceFrom(sanitized);
                        BetterCharacterHeightApi.refresh(player);
                        if (CpmCosmeticCompatibility.isLocalModelActive()) {
                            TextureCompositor.getCpmEquipmentOrSchedule(
                                    player.getUUID(), sanitized,
                                    player.getSkin().model() == PlayerSkin.Model.SLIM);
                        } else if (sanitized.isBetterCharacterEnabled()) {
                            TextureCompositor.getOrSchedule(player.getUUID(), sanitized, null);
                        }
                    });
        } catch (RuntimeException exception) {
            LOGGER.error("[better_character] Appearance commit failed; recovery file is retained", exception);
            sent = false;
        }
        // When nothing was sent, a toast is shown and the screen stays open with the edits intact.
        if (!sent) {
            mc.getToasts().addToast(SystemToast.multiline(mc, SystemToast.SystemToastId.WORLD_ACCESS_FAILURE,
                    Component.translatable("better_character.save.failed"),
                    Component.translatable("better_character.save.failed.detail")));
            return;
        }
        // The music preference is persisted only after a successful save.
        ClientPreferenceStorage.saveMusicEnabled(musicEnabled);
        beginClose();
    }

    private void sendWithdrawal(int phase) {
        // Nothing is sent without a connection; phase 0 cancels, 1 is the initial press and 2 the
        // repeats.
        if (withdrawalButton == null || Minecraft.getInstance().getConnection() == null) return;
        NetworkHandler.sendToServer(new CosmeticWithdrawalPacket(
                phase, withdrawalEpoch, withdrawalButton.cosmeticCategory.commandName(),
                withdrawalButton.cosmeticId));
    }

    private void cancelWithdrawal() {
        if (withdrawalButton == null) return;
        sendWithdrawal(0);
        // Clearing the start time hides the button's progress bar.
        withdrawalButton.withdrawalStarted = 0L;
        withdrawalButton = null;
    }

    private void updateWithdrawal(int mouseX, int mouseY) {
        if (withdrawalButton == null) return;
        Minecraft mc = Minecraft.getInstance();
        // The hold ends on close, dialogs, lost window focus, right button released, cursor
        // leaving the piece, withdrawal no longer allowed, or an epoch change. The button state is
        // read from GLFW each frame, so a release the screen never receives still ends it.
        if (closing || confirmingClose || resetConfirmationVisible || !mc.isWindowActive()
                || GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_RIGHT)
                        != GLFW.GLFW_PRESS
                || !withdrawalButton.isMouseOver(mouseX, mouseY)
                || !ClientCosmeticAccess.canWithdraw(withdrawalButton.cosmeticCategory, withdrawalButton.cosmeticId)
                || ClientCosmeticAccess.epoch() != withdrawalEpoch) {
            cancelWithdrawal();
            return;
        }
        long now = Util.getMillis();
        // Give up on a hold that has lasted too long.
        if (now - withdrawalButton.withdrawalStarted > 14_000L) {
            cancelWithdrawal();
            return;
        }
        // After the first 5 seconds phase 2 repeats every 500 ms until the hold ends or passes 14
        // seconds.
        if (now < nextWithdrawalRequest) return;
        sendWithdrawal(2);
        nextWithdrawalRequest = now + 500L;
    }

    @Override
    public void removed() {
        // Releases the textures the tab widgets own whenever the screen is removed.
        cancelWithdrawal();
        previewPointer.cancel();
        for (AbstractWidget widget : tabWidgets) {
            if (widget instanceof ColorPickerWidget picker) picker.releaseTextures();
            if (widget instanceof ThemedButton button) button.releasePreview();
            if (widget instanceof CatalogScrollPanel panel) panel.releasePreviews();
        }
        super.removed();
    }

    /**
     * Discards unsaved changes, restores the music preference and starts closing.
     */
    private void cancelAndClose() {
        // Edits in live are simply dropped; only the static music flag needs restoring.
        musicEnabled = originalMusicEnabled;
        beginClose();
    }

    private void beginClose() {
        cancelWithdrawal();
        // A second close request is ignored.
        if (closing) return;
        closing = true;
        closeCommitted = false;
        closeStartMillis = Util.getMillis();
    }

    private void updateCloseAnimation() {
        if (!closing) return;
        long elapsed = Util.getMillis() - closeStartMillis;
        // onClose runs on the first frame at or after 196 ms; closeCommitted keeps it from running
        // twice.
        if (!closeCommitted && elapsed >= CLOSE_ANIM_MS + CLOSE_HOLD_MS) {
            closeCommitted = true;
            this.onClose();
        }
    }

    private float openCloseOverlayAlpha() {
        if (!closing) return 0f;
        long now = Util.getMillis();
        float t = Math.min(1f, (now - closeStartMillis) / (float) CLOSE_ANIM_MS);
        return smootherstep(t);
    }

    /**
     * Opening fade progress: 0 until the preview content is ready, then rising to 1.
     */
    private float openT() {
        // Stays 0 until updateOpeningReadiness marks the content ready.
        if (!openingContentReady) return 0f;
        long elapsed = Util.getMillis() - openStartMillis;
        return Math.min(1f, elapsed / (float) OPEN_ANIM_MS);
    }

    private void updateOpeningReadiness() {
        if (openingContentReady || !openTimerArmed) return;
        long now = Util.getMillis();
        // Ready when there is no data, the feature is off, or both the composed texture and the
        // hair color texture are ready.
        boolean ready = live == null
                || !live.isBetterCharacterEnabled()
                || (TextureCompositor.isReady(previewCacheKey(), live)
                && HairExtensionRenderer.isColorTextureReady(live));
        // Start the fade anyway once the preview has been waited on for too long.
        if (!ready && now - openingWaitStartMillis < OPEN_READY_TIMEOUT_MS) return;
        openingContentReady = true;
        openStartMillis = now;
    }

    private float openingOverlayAlpha() {
        return 1f - smootherstep(openT());
    }

    private float ownOverlayAlpha() {
        return closing ? openCloseOverlayAlpha() : openingOverlayAlpha();
    }

    private boolean ownFadeActive() {
        return closing || openT() < 1f;
    }

    /**
     * Draws the black overlay of the opening and closing fades over the whole screen.
     */
    private void renderOpenCloseFade(GuiGraphics g) {
        float alpha = ownOverlayAlpha();
        if (alpha <= 0.001f) return;
        // Alpha 0..1 becomes the top byte of black; alpha 0.5 gives 0x80000000.
        int argb = Math.round(alpha * 255f) << 24;
        g.flush();
        RenderSystem.disableDepthTest();
        // The guiOverlay render type with depth test off keeps the fade above everything drawn
        // earlier.
        g.fill(RenderType.guiOverlay(), 0, 0, this.width, this.height, argb);
        g.flush();
    }

    /**
     * Keeps the theme music in step with the screen state.
     */
    private void updateThemeMusic() {
        Minecraft mc = Minecraft.getInstance();

        // While closing, stop the theme music.
        if (closing) {
            ThemeMusicPlayer.stop();
            return;
        }

        // Stop vanilla music at most once per second.
        long now = Util.getMillis();
        // Repeated at most once per second rather than once, so vanilla music that starts while
        // the screen is open is stopped again.
        if (now - lastVanillaMusicStopMillis > 1000L) {
            mc.getMusicManager().stopPlaying();
            lastVanillaMusicStopMillis = now;
        }

        if (!musicEnabled) {
            ThemeMusicPlayer.stop();
            return;
        }

        // The current style's three variants are passed on every frame the music is on.
        ThemeMusicPlayer.ensurePlaying(themeMusicVariantsFor(currentStyle));
    }

    /**
     * Returns the sound pool for a theme; each palette can provide several musical variants.
     */
    private static SoundEvent[] themeMusicVariantsFor(GuiStyle style) {
        List<? extends Supplier<SoundEvent>> pool = switch (style) {
            case PLANICIE -> List.of(ModSounds.THEME_PLANICIE_1, ModSounds.THEME_PLANICIE_2, ModSounds.THEME_PLANICIE_3);
            case CEU -> List.of(ModSounds.THEME_CEU_1, ModSounds.THEME_CEU_2, ModSounds.THEME_CEU_3);
            case ESPACO -> List.of(ModSounds.THEME_ESPACO_1, ModSounds.THEME_ESPACO_2, ModSounds.THEME_ESPACO_3);
            case CHAMAS -> List.of(ModSounds.THEME_CHAMAS_1, ModSounds.THEME_CHAMAS_2, ModSounds.THEME_CHAMAS_3);
        };
        // Suppliers are resolved at call time.
        return pool.stream().map(Supplier::get).toArray(SoundEvent[]::new);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The withdrawal hold is checked against this frame's mouse position first.
        updateWithdrawal(mouseX, mouseY);
        // Opening timers start on the first frame rather than in init.
        if (!openTimerArmed) {
            openTimerArmed = true;
            openingWaitStartMillis = Util.getMillis();
            openStartMillis = openingWaitStartMillis;
        }
        // Update transitions before rendering
        updateStyleTransition();
        updateZoomAnimation();
        updateScrollZoomSmoothing();
        updateYawMomentum();
        updatePreviewPan();
        updateCloseAnimation();
        updateThemeMusic();
        RenderSystem.disableDepthTest();

        Minecraft mc = Minecraft.getInstance();
        // Without a level the themed image background is drawn; in a world the vanilla screen
        // background is used.
        if (mc.level == null) {
            // No world loaded (Main Menu) - Draws custom style background
            drawThemedBackground(graphics);
        } else {
            // Inside a world - Draws the vanilla screen background
            this.renderBackground(graphics, mouseX, mouseY, partialTick);
        }

        graphics.flush();
        RenderSystem.disableDepthTest();

        // The close dialog replaces preview and widgets; the reset dialog keeps the preview but
        // hides the widgets.
        if (!confirmingClose) {
            renderPreview(graphics);

            if (!resetConfirmationVisible) {
                graphics.flush();
                RenderSystem.disableDepthTest();
                graphics.pose().pushPose();
                // Widgets draw at z 200 so they stay above the model preview.
                graphics.pose().translate(0.0F, 0.0F, 200.0F);
                this.renderInterfaceWidgets(graphics, mouseX, mouseY, partialTick);
                if (shareCodeError && shareCodeInput != null) {
                    int sx = shareCodeInput.getX();
                    int sy = shareCodeInput.getY();
                    graphics.fill(sx + 1, sy + 1, sx + shareCodeInput.getWidth() - 1,
                            sy + shareCodeInput.getHeight() - 1, 0xCC4A1010);
                    graphics.drawString(this.font, Component.translatable("better_character.code.invalid"),
                            sx + 4, sy + 5, 0xFFFF8080, false);
                }
                if (styleMenuOpen) {
                    // Divisor "Estilo" redesenhado por cima dos widgets da aba
                    renderStyleMenuDivider(graphics);
                }
                graphics.flush();
                graphics.pose().popPose();
            }
        }

        // Confirmation overlays after the UI layer.
        if (confirmingClose) {
            renderCloseConfirmOverlay(graphics, mouseX, mouseY, partialTick);
        }
        if (resetConfirmationVisible) {
            renderResetConfirmOverlay(graphics, mouseX, mouseY, partialTick);
        }

        // Opening/closing fade stays above all previously drawn layers.
        updateOpeningReadiness();
        renderOpenCloseFade(graphics);
        // Ends the ScreenTransition handoff once this frame has drawn.
        ScreenTransition.finishOpeningHandoff(this);
    }

    private void drawThemedBackground(GuiGraphics graphics) {
        drawMenuBackground(graphics, this.width, this.height);
    }

    /**
     * Draws the menu background, cross-fading from the previous style to the current one
     * using the cached transition value.
     */
    static void drawMenuBackground(GuiGraphics graphics, int width, int height) {
        // Static so other code can draw the same themed background; it advances the shared
        // transition itself.
        updateStyleTransition();
        if (styleTransitioning) {
            // New style at base
            graphics.blit(
                currentStyle.background,
                0, 0, 0.0F, 0.0F, width, height, width, height
            );
            // Old style above, fading out using the CACHED t (consistent between repaints)
            float oldAlpha = 1.0F - cachedStyleT;
            // The old background is drawn over the new one with decreasing alpha.
            if (oldAlpha > 0.001F) {
                RenderSystem.enableBlend();
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, oldAlpha);
                graphics.blit(
                    previousStyle.background,
                    0, 0, 0.0F, 0.0F, width, height, width, height
                );
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.disableBlend();
            }
        } else {
            graphics.blit(
                currentStyle.background,
                0, 0, 0.0F, 0.0F, width, height, width, height
            );
        }
    }

    // ===================================================================
    // ======= AAA BOX ===============================================
    // Global coordinates of the preview area
    // To adjust the box, change the constants below.
    // Set them to -1 so they adapt to the resolution.
    // ===================================================================

    // ===================== PREVIEW =========================
    private static int PREVIEW_BOX_X1_OVERRIDE = -1;

    /**
     * Override -1 means adaptive. Example at 854 by 480: x1 = 146 + 239 + 17 = 402, x2 = 837, y1 =
     * 48, y2 = 432.
     */
    private int previewX1() {
        if (PREVIEW_BOX_X1_OVERRIDE >= 0)
            return PREVIEW_BOX_X1_OVERRIDE;
        int gap = Math.max(10, Math.round(this.width * 0.020f));
        return gridX + gridWidth + gap;
    }

    private static int PREVIEW_BOX_Y1_OVERRIDE = -1;

    private int previewY1() {
        return PREVIEW_BOX_Y1_OVERRIDE >= 0
                ? PREVIEW_BOX_Y1_OVERRIDE
                : Math.round(this.height * 0.100f);
    }

    private static int PREVIEW_BOX_X2_OVERRIDE = -1; // -1 = adaptive

    private int previewX2() {
        if (PREVIEW_BOX_X2_OVERRIDE >= 0)
            return PREVIEW_BOX_X2_OVERRIDE;
        int margin = Math.max(8, Math.round(this.width * 0.020f));
        return this.width - margin;
    }

    private static int PREVIEW_BOX_Y2_OVERRIDE = -1; // -1 = adaptive

    private int previewY2() {
        return PREVIEW_BOX_Y2_OVERRIDE >= 0
                ? PREVIEW_BOX_Y2_OVERRIDE
                : Math.round(this.height * 0.900f);
    }

    /**
     * Reference height for preview scale calibration.
     * The preview scale is multiplied by (height / REFERENCE_HEIGHT) so the
     * on-screen size stays consistent regardless of window resolution.
     */
    private static final float REFERENCE_HEIGHT = 480f;

    // Screen to return to after closing
    private Screen openedFrom;

    /**
     * AAA Preview renderer:
     * - Box defined globally (previewX1/Y1/X2/Y2)
     * - Model centered horizontally, feet placed by previewFeetFraction, both offset by the pan
     * - Scale adjusted to the window height
     */
    private void renderPreview(GuiGraphics graphics) {
        int x1 = previewX1();
        int y1 = previewY1();
        int x2 = previewX2();
        int y2 = previewY2();
        // A box with no area draws nothing.
        if (x2 <= x1 || y2 <= y1)
            return;

        int centerX = Math.round((x1 + x2) / 2.0F + previewPanX);
        int boxH = (y2 - y1);
        // Example: box 48..432 and feetFraction -0.10 put the feet at 432 + 38.4 = 470.4, below
        // the box, before pan.
        float feetY = y2 - boxH * previewFeetFraction + previewPanY;

        // Compensates for resolution (reference 480p)
        float resolutionFactor = (float) this.height / REFERENCE_HEIGHT;
        // At window height 960 the scale doubles, so the model keeps the same share of the screen.
        float actualScale = previewScale * resolutionFactor;

        PreviewRenderer.render(graphics, centerX, feetY, actualScale, previewYawOffset, previewCacheKey(), live);
    }

    private Object previewCacheKey() {
        if (cachedPreviewCacheKey != null)
            return cachedPreviewCacheKey;
        LocalPlayer player = Minecraft.getInstance().player;
        // Key per player, suffixed to keep it apart from other caches; without a player a fixed
        // key is used. prewarmPreviewTexture builds the same key.
        cachedPreviewCacheKey = player != null ? player.getUUID() + "_editor" : "editor_preview";
        return cachedPreviewCacheKey;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags are swallowed during dialogs and closing.
        if (confirmingClose || resetConfirmationVisible || closing)
            return true;
        if (bodyForm != null && bodyForm.draggingBar && button == 0) {
            bodyForm.dragBar(mouseY);
            return true;
        }
        // A catalog scrollbar drag continues even after the cursor leaves the panel.
        if (catalogScroll != null && catalogScroll.draggingBar) return catalogScroll.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        if (button == 0 && previewPointer.dragging(button)) {
            // Left drag accumulates horizontal movement only; updateYawMomentum turns it into
            // rotation.
            pendingYawDrag += (float) dragX;
            return true;
        }
        if (button == 1 && previewPointer.dragging(button)) {
            // Translation (right-click drag): move the whole model
            targetPanX += (float) dragX;
            targetPanY += (float) dragY;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private void updatePreviewPan() {
        long now = System.nanoTime();
        if (lastPanNanos == 0L) lastPanNanos = now;
        // Same capped exponential blend as zoom smoothing: at 60 frames per second about 21
        // percent of the remaining pan per frame.
        float dt = Math.min(0.05f, (now - lastPanNanos) / 1_000_000_000F);
        lastPanNanos = now;
        float blend = 1.0f - (float) Math.exp(-14.0f * dt);
        previewPanX = lerp(previewPanX, targetPanX, blend);
        previewPanY = lerp(previewPanY, targetPanY, blend);
    }

    private void updateYawMomentum() {
        // Example: a 10-pixel drag in one frame gives instant velocity 23, and velocity becomes
        // 0.35 * 23 = 8.05 from rest; without more drag it shrinks 15 percent per frame until
        // below 0.001.
        if (pendingYawDrag != 0.0f) {
            float instantVelocity = pendingYawDrag * YAW_DRAG_SENSITIVITY;
            yawVelocity = lerp(yawVelocity, instantVelocity, YAW_SMOOTHING);
            pendingYawDrag = 0.0f;
        } else {
            if (Math.abs(yawVelocity) < 0.001f) {
                yawVelocity = 0.0f;
                return;
            }
            yawVelocity *= YAW_DAMPING;
        }
        previewYawOffset += yawVelocity;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (confirmingClose || resetConfirmationVisible || closing)
            return true;
        // Over the body form, a hovered slider takes the wheel first; otherwise the form scrolls.
        if (bodyForm != null && bodyForm.contains(mouseX, mouseY)) {
            bodyForm.position();
            for (AbstractWidget widget : bodyForm.widgets) {
                if (widget instanceof BodySlider slider && slider.isMouseOver(mouseX, mouseY)
                        && slider.scrollValue(verticalAmount)) return true;
            }
            bodyForm.scrollBy(verticalAmount);
            return true;
        }
        if (catalogScroll != null && catalogScroll.isMouseOver(mouseX, mouseY)) {
            catalogScroll.scrollBy(verticalAmount);
            return true;
        }
        if (isInsidePreview(mouseX, mouseY)) {
            // Progressive zoom on central axis
            animating = false;
            CameraTier t = currentCameraTier;
            // Each notch moves the target 6 units inside the tier's range; from ROSTO's 350, about
            // 9 notches reach 400.
            previewScaleTarget = Math.max(t.minScale, Math.min(t.maxScale,
                    previewScaleTarget + (float) verticalAmount * 6f));
            // Feet position follows the zoom level
            previewFeetFractionTarget = dynamicFeetFraction(t, previewScaleTarget);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private boolean isInsidePreview(double mouseX, double mouseY) {
        // Edges are inclusive.
        return mouseX >= previewX1() && mouseX <= previewX2()
                && mouseY >= previewY1() && mouseY <= previewY2();
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player game running while the editor is open.
        return false;
    }

    // =============================================================
    // PUBLIC ENTRY POINT
    // =============================================================

    public static void openWithTransition() {
        // The current screen becomes the return target; prewarmPreviewTexture is handed to
        // ScreenTransition with the screen factory.
        Screen from = Minecraft.getInstance().screen;
        ScreenTransition.fadeOutThenOpenAsync(
                from,
                () -> {
                    CustomizationScreen screen = new CustomizationScreen();
                    screen.openedFrom = from;
                    return screen;
                },
                CustomizationScreen::prewarmPreviewTexture);
    }

    /**
     * Uses the player's attached data when available; otherwise uses the
     * pending customization from storage.
     */
    public static CompletableFuture<Void> prewarmPreviewTexture() {
        // Unlike init, the attachment is used whenever a player exists, without the server-state
        // check.
        LocalPlayer player = Minecraft.getInstance().player;
        CustomizationData source = null;
        if (player != null) {
            source = player.getData(CustomizationAttachments.CUSTOMIZATION);
        }
        if (source == null) {
            source = PendingCustomizationStorage.load();
        }
        if (source == null) {
            return CompletableFuture.completedFuture(null);
        }

        Object cacheKey = player != null ? player.getUUID() + "_editor" : "editor_preview";
        // With a local model active only the equipment texture is scheduled, and a completed
        // future is returned.
        if (player != null && CpmCosmeticCompatibility.isLocalModelActive()) {
            TextureCompositor.getCpmEquipmentOrSchedule(cacheKey, source, source.isSlimModel());
            return CompletableFuture.completedFuture(null);
        }
        if (!source.isBetterCharacterEnabled()) {
            return CompletableFuture.completedFuture(null);
        }
        // Completes when both the composed texture and the hair color texture finish prewarming.
        return CompletableFuture.allOf(
                TextureCompositor.prewarmAsync(cacheKey, source),
                HairExtensionRenderer.prewarmColorTexture(source.getHairId(), source.getHairColor()));
    }

    @Override
    public void onClose() {
        // Stops music, frees picker textures and preview caches, then hands off to
        // ScreenTransition with the destination resolved later.
        ThemeMusicPlayer.stop();
        // Releases color picker textures.
        for (AbstractWidget w : tabWidgets) {
            if (w instanceof ColorPickerWidget cp)
                cp.releaseTextures();
        }
        TextureCompositor.invalidate(previewCacheKey());
        HairExtensionRenderer.invalidate(previewCacheKey());
        ScreenTransition.fadeInTo(this::destinationAfterClose);
    }

    private Screen destinationAfterClose() {
        // Inside a world null is returned; from menus, the screen that opened the editor.
        if (Minecraft.getInstance().level != null) {
            return null;
        }
        return openedFrom;
    }

}
