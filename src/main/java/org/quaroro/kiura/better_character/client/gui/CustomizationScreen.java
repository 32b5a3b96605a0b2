package org.quaroro.kiura.better_character.client.gui;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import org.quaroro.kiura.better_character.client.CharacterPresetStorage;
import org.quaroro.kiura.better_character.client.ClientCosmeticAccess;
import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.ClientPreferenceStorage;
import org.quaroro.kiura.better_character.client.PendingCustomizationStorage;
import org.quaroro.kiura.better_character.client.ThemeMusicPlayer;
import org.quaroro.kiura.better_character.client.render.HairExtensionRenderer;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;
import org.slf4j.Logger;

public class CustomizationScreen extends Screen {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Option lists alias the catalog lists directly, so catalog order is the order shown in the
     * pickers.
     */
    private static final List<String> HAIR_OPTIONS = CustomizationCatalog.HAIR;
    private static final List<String> FACIAL_HAIR_OPTIONS = CustomizationCatalog.FACIAL_HAIR;
    private static final List<String> EYES_OPTIONS = CustomizationCatalog.EYES;
    private static final List<String> FACES_OPTIONS = CustomizationCatalog.FACES;
    private static final List<String> SHIRT_OPTIONS = CustomizationCatalog.SHIRTS;
    private static final java.util.Set<String> HIDDEN_PANTS_OPTIONS = java.util.Set.of(
            "bottom_09", "bottom_12", "bottom_19");
    /**
     * Pants IDs in HIDDEN_PANTS_OPTIONS stay in the catalog but are never offered here; the filter
     * runs once at class load.
     */
    private static final List<String> PANTS_OPTIONS = CustomizationCatalog.PANTS.stream()
            .filter(id -> !HIDDEN_PANTS_OPTIONS.contains(id))
            .toList();

    private static final List<String> OUTERWEAR_OPTIONS = CustomizationCatalog.OUTERWEAR;

    private enum AccessoryRegion { BODY, FACE }
    private record AccessoryOption(String id, AccessoryRegion region) {}
    /**
     * Accessories listed here are tagged FACE; every other catalog accessory defaults to BODY, so
     * a new face item must be added to this set.
     */
    private static final java.util.Set<String> FACE_ACCESSORY_IDS = java.util.Set.of(
            "earring_01", "earring_02", "earring_03", "glasses_01", "glasses_02",
            "eye_bandage_01", "mask_01", "mask_02", "mask_03", "eyepatch_01", "eyepatch_02",
            "headband_01", "cigarette_01");
    /**
     * Region is derived per catalog ID at class load, keeping catalog order.
     */
    private static final List<AccessoryOption> ACCESSORY_OPTIONS = CustomizationCatalog.ACCESSORIES.stream()
            .map(id -> new AccessoryOption(id,
                    FACE_ACCESSORY_IDS.contains(id) ? AccessoryRegion.FACE : AccessoryRegion.BODY))
            .toList();

    private record MarkOption(String id, AccessoryRegion region) {}
    /**
     * Marks use the inverse default of accessories: only IDs listed here are BODY, anything else
     * falls to FACE.
     */
    private static final java.util.Set<String> BODY_MARK_IDS = java.util.Set.of(
            "tattoo_dragon_01", "tattoo_02", "tattoo_chrollo_03", "tattoo_gaara_04",
            "tattoo_ban_05", "chest_mark_01");
    private static final List<MarkOption> MARK_OPTIONS = CustomizationCatalog.MARKS.stream()
            .map(id -> new MarkOption(id, BODY_MARK_IDS.contains(id) ? AccessoryRegion.BODY : AccessoryRegion.FACE))
            .toList();

    /**
     * Body colors are plain 0xRRGGBB with no alpha byte.
     */
    private static final List<Integer> BODY_COLOR_OPTIONS = List.of(
            0xF7DED2,
            0xF0CBB4,
            0xE0B393,
            0xC68F68,
            0x9C6B45,
            0x5E3B1E
    );

    private record ColorPreset(String key, int color) {}

    /**
     * Preset keys are stored as given; only the color value is applied.
     */
    private static final List<ColorPreset> HAIR_COLOR_PRESETS = List.of(
            new ColorPreset("loiro", 0xE8C275),
            new ColorPreset("castanho_claro", 0x8B5A2B),
            new ColorPreset("castanho_escuro", 0x4A2C17),
            new ColorPreset("preto", 0x1A1310),
            new ColorPreset("ruivo", 0xB5502F),
            new ColorPreset("grisalho", 0x9B9B9B)
    );

    private static final List<ColorPreset> EYE_COLOR_PRESETS = List.of(
            new ColorPreset("castanho", 0x4E342E),
            new ColorPreset("azul", 0x3B6EA5),
            new ColorPreset("verde", 0x4C7A4C),
            new ColorPreset("avela", 0x8A6B3D),
            new ColorPreset("cinza", 0x8C8C8C),
            new ColorPreset("ambar", 0xB5762F)
    );

    /**
     * The label key, not the constant name, builds the translation key, e.g.
     * "better_character.category.hair" for CABELO.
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
     * Each tier holds the default zoom, the vertical framing fraction, and the zoom clamp range;
     * scale must stay between minScale and maxScale.
     */
    private enum CameraTier {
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
        // Other tiers keep a fixed framing regardless of zoom.
        if (tier != CameraTier.ACESSORIOS_MARCAS) return tier.feetFraction;
        // t is the zoom position normalised to 0..1 within the tier range and clamped, so scales
        // outside the range do not overshoot.
        float t = Math.max(0f, Math.min(1f,
                (scale - tier.minScale) / (tier.maxScale - tier.minScale)));
        // Example: at scale 420 t is 1, giving -0.35 - 0.55 = -0.90; at scale 200 t is 0 and the
        // fraction stays -0.35.
        float loweredTarget = tier.feetFraction - 0.55f;
        return lerp(tier.feetFraction, loweredTarget, t);
    }

    /**
     * Exhaustive switch: adding a Tab constant fails to compile until it is mapped to a tier.
     */
    private static CameraTier cameraTierFor(Tab tab) {
        return switch (tab) {
            case CORPO, ROUPAS, ALEATORIO -> CameraTier.CORPO_INTEIRO;
            case CABELO, PELOS_FACIAIS, OLHOS, ROSTO -> CameraTier.ROSTO;
            case ACESSORIOS, MARCAS -> CameraTier.ACESSORIOS_MARCAS;
        };
    }

    /**
     * The first argument picks textures/gui/background_N.png, so indices need not be contiguous.
     * Colors are ARGB with alpha 0xCC on panels and 0xFF on the accent.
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
         * The lowercase constant name is what gets persisted, so renaming a constant breaks
         * previously saved choices.
         */
        String savedId() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * Unknown, renamed or null IDs fall back to PLANICIE rather than failing.
         */
        static GuiStyle fromSavedId(String id) {
            for (GuiStyle s : values()) {
                if (s.savedId().equalsIgnoreCase(id)) return s;
            }
            return PLANICIE;
        }
    }

    /**
     * Style state is static so it survives screen reopening and can be read by static color
     * helpers from other widgets.
     */
    private static GuiStyle currentStyle = GuiStyle.PLANICIE;
    private static GuiStyle previousStyle = GuiStyle.PLANICIE;

    private static boolean styleTransitioning = false;
    private static long    styleTransitionStartMillis = 0L;
    private static final long STYLE_FADE_MS = 480L;
    /**
     * Holds the eased progress for the current frame so all color reads in a frame agree; 1 means
     * fully on currentStyle.
     */
    private static float cachedStyleT = 1f;

    /**
     * Must run once per frame before the color getters, otherwise they keep returning the last
     * cached blend.
     */
    private static void updateStyleTransition() {
        if (!styleTransitioning) { cachedStyleT = 1f; return; }
        long elapsed = net.minecraft.Util.getMillis() - styleTransitionStartMillis;
        // Clamped to 1, so a long frame gap ends the fade instead of overshooting.
        float t = Math.min(1f, (float) elapsed / (float) STYLE_FADE_MS);
        cachedStyleT = smootherstep(t);
        // The flag clears only after the final value is cached, so the last frame draws exactly
        // currentStyle.
        if (t >= 1f) styleTransitioning = false;
    }

    /**
     * Blends each ARGB channel separately; >>> with a mask keeps the alpha channel from being
     * sign-extended.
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
        // Example: alpha 0xCC to 0xFF at t 0.5 gives round(229.5) = 230.
        int a = Math.round(lerp(fa, ta, t));
        int r = Math.round(lerp(fr, tr, t));
        int g = Math.round(lerp(fg, tg, t));
        int b = Math.round(lerp(fb, tb, t));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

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
     * Returns the unblended palette of a saved style ID, ignoring any running transition.
     */
    static int[] paletteFor(String savedId) {
        GuiStyle s = GuiStyle.fromSavedId(savedId);
        return new int[] { s.panelColor, s.panelHoverColor, s.accentColor };
    }

    /**
     * Forces full alpha, e.g. 0xCC2C4A1E becomes 0xFF2C4A1E.
     */
    private static int opaque(int argb) {
        return argb | 0xFF000000;
    }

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
     * Music preference is static and loaded from storage only once per session; later screens
     * reuse the in-memory value.
     */
    private static boolean musicEnabled = true;
    private static boolean musicPreferenceLoaded = false;
    private static final int ICON_PADDING = 3;
    private static final int STYLE_MENU_DIVIDER_GAP = 6;

    private static final float GEAR_Y_FRACTION = 0.04f;

    private boolean styleMenuOpen = false;
    private final List<net.minecraft.client.gui.components.AbstractWidget> styleMenuWidgets = new ArrayList<>();
    private GearButton gearButton;
    private int gearX, gearY, gearWidth, gearHeight;
    private int dividerX, dividerY, dividerWidth;
    /**
     * Snapshot of the state at open, kept for comparison and restore when the edit is cancelled.
     */
    private final CustomizationData original = new CustomizationData();
    private CustomizationData live;
    private boolean originalMusicEnabled = true;

    private Tab currentTab = Tab.CORPO;
    private BodyFormViewport bodyForm;
    private boolean observedCpmBody;
    private double bodyScrollTarget;
    /**
     * Default height for the body picker before layout computes a real one.
     */
    private int bodyPickerHeight = 60;
    private CosmeticCategory clothingCategory = CosmeticCategory.TOPS;
    private boolean clothingTintOpen;
    /**
     * "none" marks that no extra clothing or accessory item is selected for tinting.
     */
    private String clothingExtraTarget = "none";
    private String accessoryTintTarget = "none";

    private static final int TEXTURE_ITEMS_PER_PAGE = 12;
    private static final int COLOR_TEXTURE_ITEMS_PER_PAGE = 12;
    private static final int CLOTHING_ITEMS_PER_PAGE = 16;
    private int clothingPage;
    private int hairGroup;
    private CatalogScrollPanel catalogScroll;
    /**
     * Scroll offsets are remembered per string key so a list keeps its position when content is
     * rebuilt.
     */
    private final java.util.Map<String, Double> catalogScrollOffsets = new java.util.HashMap<>();
    private final java.util.EnumMap<Tab, Integer> texturePages = new java.util.EnumMap<>(Tab.class);
    private EditBox hexInput;
    private EditBox eyeHexInput;
    private EditBox bodyHexInput;
    private EditBox clothingHexInput;
    private EditBox accessoryHexInput;
    private EditBox shareCodeInput;
    private boolean shareCodeError;
    private final ModalNavigation modalNavigation = new ModalNavigation();
    private List<CharacterPresetStorage.Preset> characterPresets = List.of();
    private boolean resetConfirmationVisible;
    private ThemedButton resetDialogConfirmButton;
    private ThemedButton resetDialogCancelButton;
    private int resetDialogX1, resetDialogY1, resetDialogX2, resetDialogY2;

    private ColorPickerWidget hairPicker;
    private ColorPickerWidget eyePicker;
    private ColorPickerWidget bodyPicker;
    private ColorPickerWidget clothingPicker;
    private ColorPickerWidget accessoryPicker;

    private float previewScale;
    private float previewFeetFraction;
    private float animScaleFrom, animFeetFrom;
    private float animScaleTarget, animFeetTarget;
    private long animStartMillis;
    private static final long ANIM_DURATION_MS = 600L;
    private boolean animating;
    private float previewScaleTarget;
    private float previewFeetFractionTarget;

    private long lastZoomSmoothingNanos;
    private Object cachedPreviewCacheKey;

    private static final float SCROLL_ZOOM_RESPONSE = 14f;
    private float previewYawOffset = 0f;
    private float previewPanX, previewPanY;
    private float targetPanX, targetPanY;
    private long lastPanNanos;
    private float yawVelocity = 0f;
    private float pendingYawDrag = 0f;
    private static final float YAW_DRAG_SENSITIVITY = 2.3f;
    private static final float YAW_SMOOTHING = 0.35f;
    private static final float YAW_DAMPING = 0.85f;

    private int sidebarX;
    private int sidebarWidth;
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    private int buttonY;
    private int buttonWidth;

    private final List<net.minecraft.client.gui.components.AbstractWidget> tabWidgets = new ArrayList<>();
    private final List<net.minecraft.client.gui.components.AbstractWidget> cpmSkinWidgets = new ArrayList<>();

    private final PreviewPointerCapture previewPointer = new PreviewPointerCapture();
    private boolean closing;
    private ThemedButton withdrawalButton;
    private long withdrawalEpoch;
    private long nextWithdrawalRequest;
    private boolean closeCommitted;
    private long closeStartMillis;
    private static final long CLOSE_ANIM_MS = 180L;
    private static final long CLOSE_HOLD_MS = 16L;
    private long openStartMillis;
    private static final long OPEN_ANIM_MS = 180L;
    private static final long OPEN_READY_TIMEOUT_MS = 2_000L;
    private boolean openTimerArmed = false;
    private long openingWaitStartMillis;
    private boolean openingContentReady;
    private boolean confirmingClose;
    private ThemedButton dialogSaveButton;
    private ThemedButton dialogDiscardButton;
    private int dialogX1, dialogY1, dialogX2, dialogY2;

    public CustomizationScreen() {
        super(Component.translatable("screen.better_character.customization"));
    }

    @Override
    protected void init() {
        // The shared hue texture is dropped on every init, including resizes, and rebuilt on
        // demand.
        ColorPickerWidget.invalidateSharedHueTexture();
        // init also runs on window resize; live being non-null means this is a relayout, so edits
        // in progress and the camera state are preserved.
        boolean firstInit = (live == null);
        if (firstInit) {
            if (!musicPreferenceLoaded) {
                musicEnabled = ClientPreferenceStorage.loadMusicEnabled();
                musicPreferenceLoaded = true;
            }
            // Remembers the music setting at open so it can be restored if the edit is cancelled.
            originalMusicEnabled = musicEnabled;
            live = new CustomizationData();
            // Prefer the server-synced attachment; fall back to the locally pending copy.
            LocalPlayer player = Minecraft.getInstance().player;
            CustomizationData source = null;
            if (player != null && ClientCustomizationEvents.hasServerState(player.getUUID())) {
                source = player.getData(CustomizationAttachments.CUSTOMIZATION);
            }
            if (source == null) {
                // The server state wins whenever it exists, even if a newer pending copy is on
                // disk.
                source = PendingCustomizationStorage.load();
            }
            // With neither source, live keeps CustomizationData defaults.
            if (source != null) {
                live.copyFrom(source);
                // Sanitize runs on the copy, so cosmetics the player cannot use are stripped
                // before anything is shown or snapshotted.
                ClientCosmeticAccess.sanitize(live);
            }
            currentStyle = GuiStyle.fromSavedId(live.getBackgroundStyle());
            previousStyle = currentStyle;
            // The snapshot is taken after sanitizing, so a sanitized change alone does not count
            // as an edit.
            original.copyFrom(live);
            characterPresets = CharacterPresetStorage.load();
            LOGGER.info("[better_character] Tela aberta - carregado: hair={}, hairColor=#{}, eyeColor=#{} (fonte: {})",
                    live.getHairId(), Integer.toHexString(live.getHairColor()),
                    Integer.toHexString(live.getEyeColor()),
                    source != null ? "capability/disco" : "default (nada encontrado)");
        }
        CameraTier initialTier = cameraTierFor(currentTab);
        if (firstInit) {
            previewScale = initialTier.scale;
            previewScaleTarget = initialTier.scale;
            previewFeetFraction = initialTier.feetFraction;
            previewFeetFractionTarget = initialTier.feetFraction;
            // The camera snaps to the tier on first open; later tab changes animate via
            // startZoomTransition.
            currentCameraTier = initialTier;
        }

        // Layout scales with screen size but has pixel minimums, e.g. width 400 gives margin
        // max(8, 6) = 8.
        int margin = Math.max(8, Math.round(width * 0.015f));
        int topMargin = Math.round(height * 0.04f);
        int bottomMargin = Math.max(30, Math.round(height * 0.09f));
        buttonY = height - bottomMargin;
        // Leaves a 12 pixel gap between content and the bottom buttons.
        int contentBottom = buttonY - 12;

        sidebarX = margin;
        sidebarWidth = Math.max(80, Math.round(width * 0.14f));
        gridX = sidebarX + sidebarWidth + margin;
        gridWidth = Math.max(160, Math.round(width * 0.28f));
        gridY = topMargin;
        // Clamped to 60 so very short windows still get a usable grid.
        gridHeight = Math.max(60, contentBottom - topMargin);
        buttonWidth = Math.max(70, Math.round(sidebarWidth * 0.9f));

        buildSidebarTabs();
        buildStyleGear();
        addRenderableWidget(new ThemedButton(
                sidebarX, buttonY, buttonWidth, 20,
                Component.translatable("better_character.action.confirm"),
                b -> applyAndClose(), () -> false, false, true));
        addRenderableWidget(new ThemedButton(
                sidebarX + buttonWidth + 5, buttonY, buttonWidth, 20,
                Component.translatable("better_character.action.cancel"),
                b -> cancelAndClose()));

        // Tab content is built after the fixed widgets so its widgets register later.
        rebuildTabContent();

        // Dialogs open again after a resize because init clears all widgets, including the dialog
        // buttons.
        if (resetConfirmationVisible) openResetConfirmDialog();
        if (confirmingClose) openCloseConfirmDialog();
    }

    private void buildSidebarTabs() {
        int tabCount = Tab.values().length;
        // Splits the grid height among all tabs with 2 pixel gaps, at least 16 tall; e.g. height
        // 300 with 9 tabs gives 300/9 - 2 = 31.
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
        // The 16 pixel icon is padded on each side, giving 22 by 22.
        gearWidth = 16 + 2 * ICON_PADDING;
        gearHeight = 16 + 2 * ICON_PADDING;
        gearX = width - margin - gearWidth;
        gearY = Math.round(height * GEAR_Y_FRACTION);
        gearButton = new GearButton(gearX, gearY, gearWidth, gearHeight, b -> toggleStyleMenu());
        addRenderableWidget(gearButton);
        rebuildStyleMenu();
    }

    private void toggleStyleMenu() {
        styleMenuOpen = !styleMenuOpen;
        rebuildStyleMenu();
    }

    /**
     * Old menu widgets are removed first so repeated rebuilds do not stack duplicate buttons; a
     * closed menu leaves none.
     */
    private void rebuildStyleMenu() {
        for (var w : styleMenuWidgets) this.removeWidget(w);
        styleMenuWidgets.clear();
        if (!styleMenuOpen) return;

        int itemWidth = Math.max(90, Math.round(width * 0.12f));
        int itemHeight = 20;
        // Items are right-aligned to the gear's right edge and drop down below it.
        int x = gearX + gearWidth - itemWidth;
        int y = gearY + gearHeight + 4;

        // When cosmetics are forced on, the on/off toggle is not offered at all.
        if (!ClientCosmeticAccess.forceEnabled()) {
            ThemedButton betterCharToggle = new ThemedButton(
                    x, y, itemWidth, itemHeight,
                    Component.translatable(live != null && live.isBetterCharacterEnabled()
                            ? "better_character.enabled.on"
                            : "better_character.enabled.off"),
                    b -> {
                        if (live != null) {
                            live.setBetterCharacterEnabled(!live.isBetterCharacterEnabled());
                            // Turning the feature off also turns cosmetic equipment back on.
                            if (!live.isBetterCharacterEnabled()) live.setCosmeticEquipmentEnabled(true);
                        }
                        // Cached composite textures and hair geometry are keyed on the preview, so
                        // they must be dropped after the toggle to redraw.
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
                    musicEnabled = !musicEnabled;
                    // Turning music off stops playback now; turning it on only flips the flag
                    // here.
                    if (!musicEnabled) ThemeMusicPlayer.stop();
                    rebuildStyleMenu();
                });
        styleMenuWidgets.add(musicToggle);
        addRenderableWidget(musicToggle);
        y += itemHeight + 4;

        dividerX = x;
        dividerWidth = itemWidth;
        // The divider sits in the middle of its gap, e.g. 3 pixels below the music toggle's
        // spacing.
        dividerY = y + STYLE_MENU_DIVIDER_GAP / 2;
        y += STYLE_MENU_DIVIDER_GAP;

        for (GuiStyle style : GuiStyle.values()) {
            ThemedButton item = new ThemedButton(
                    x, y, itemWidth, itemHeight, style.label(), b -> {
                        // Choosing the active style skips the fade and only closes the menu.
                        if (style != currentStyle) {
                            previousStyle = currentStyle;
                            currentStyle = style;
                            // The style is saved into live, so it is kept only if the
                            // customization is confirmed.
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
        // Leaving the random tab hides the reset confirmation, and leaving clothes closes the tint
        // panel, so neither reappears on return.
        if (tab != Tab.ALEATORIO) resetConfirmationVisible = false;
        if (tab != Tab.ROUPAS) clothingTintOpen = false;
        currentTab = tab;
        // The zoom starts before the rebuild so the new content is laid out with the new tier
        // target.
        startZoomTransition(cameraTierFor(tab));
        rebuildTabContent();
    }

    /**
     * Initialised to the full-body tier; init overrides it on first open from the current tab.
     */
    private CameraTier currentCameraTier = CameraTier.CORPO_INTEIRO;

}
