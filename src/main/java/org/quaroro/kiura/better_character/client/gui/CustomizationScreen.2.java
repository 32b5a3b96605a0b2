package org.quaroro.kiura.better_character.client.gui;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.quaroro.kiura.better_character.client.ClientCosmeticAccess;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.unlock.ColorChannel;
import org.slf4j.Logger;

public class CustomizationScreen extends Screen {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final List<String> FACIAL_HAIR_OPTIONS = CustomizationCatalog.FACIAL_HAIR;
    private static final List<String> EYES_OPTIONS = CustomizationCatalog.EYES;
    private static final List<String> FACES_OPTIONS = CustomizationCatalog.FACES;
    private static final List<Integer> BODY_COLOR_OPTIONS = List.of(
            0xF7DED2, 0xF0CBB4, 0xE0B393, 0xC68F68, 0x9C6B45, 0x5E3B1E
    );

    private static final List<ColorPreset> HAIR_COLOR_PRESETS = List.of(
            new ColorPreset("loiro", 0xE8C275), new ColorPreset("castanho_claro", 0x8B5A2B),
            new ColorPreset("castanho_escuro", 0x4A2C17), new ColorPreset("preto", 0x1A1310),
            new ColorPreset("ruivo", 0xB5502F), new ColorPreset("grisalho", 0x9B9B9B));
    private static final List<ColorPreset> EYE_COLOR_PRESETS = List.of(
            new ColorPreset("castanho", 0x4E342E), new ColorPreset("azul", 0x3B6EA5),
            new ColorPreset("verde", 0x4C7A4C), new ColorPreset("avela", 0x8A6B3D),
            new ColorPreset("cinza", 0x8C8C8C), new ColorPreset("ambar", 0xB5762F));

    private enum Tab {
        CORPO("corpo"), CABELO("hair"), PELOS_FACIAIS("facial_hair"), OLHOS("eyes"), ROSTO("faces"),
        ROUPAS("clothes"), ACESSORIOS("accessories"), MARCAS("marks"), ALEATORIO("character");

        final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }

        Component label() {
            return Component.translatable("better_character.category." + labelKey);
        }
    }

    /** Enquadramento da câmara do preview: 3 quadros. */
    private enum CameraTier {
        /**
         * Each tier holds the base scale, the vertical feet position as a fraction of the
         * viewport, and the scroll-zoom limits; scale must stay between minScale and maxScale.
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

    private static final ResourceLocation GENDER_MALE_ICON =
            ResourceLocation.fromNamespaceAndPath("better_character", "textures/gui/gender_male.png");
    private static final ResourceLocation GENDER_FEMALE_ICON =
            ResourceLocation.fromNamespaceAndPath("better_character", "textures/gui/gender_female.png");

    private final CustomizationData original = new CustomizationData();
    private CustomizationData live;

    private Tab currentTab = Tab.CORPO;
    private BodyFormViewport bodyForm;
    /** Estado do modelo CPM local no último rebuild do conteúdo da aba. */
    private boolean observedCpmBody;
    private int bodyPickerHeight = 60;
    private CatalogScrollPanel catalogScroll;

    private EditBox hexInput;
    private EditBox eyeHexInput;
    private EditBox bodyHexInput;
    private EditBox clothingHexInput;
    private EditBox accessoryHexInput;
    private EditBox shareCodeInput;

    private ColorPickerWidget hairPicker;
    private ColorPickerWidget eyePicker;
    private ColorPickerWidget bodyPicker;
    private ColorPickerWidget clothingPicker;
    private ColorPickerWidget accessoryPicker;

    private float previewScale;
    private float previewFeetFraction;

    private float animScaleFrom;
    private float animFeetFrom;
    private float animScaleTarget;
    private float animFeetTarget;
    private long animStartMillis;
    private boolean animating;

    private float previewScaleTarget;
    private float previewFeetFractionTarget;
    private long lastZoomSmoothingNanos;

    private float targetPanX;
    private float targetPanY;

    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;

    private final List<AbstractWidget> tabWidgets = new ArrayList<>();
    private final List<AbstractWidget> cpmSkinWidgets = new ArrayList<>();

    private final PreviewPointerCapture previewPointer = new PreviewPointerCapture();

    private CameraTier currentCameraTier = CameraTier.CORPO_INTEIRO;

    /** Anima o zoom da câmara para o tier da aba e reinicia o desvio do preview. */
    private void startZoomTransition(CameraTier tier) {
        // Resetting the pan here means every tab change recentres the preview on the model.
        currentCameraTier = tier;
        targetPanY = 0f;
        targetPanX = 0f;
        LOGGER.debug("[better_character] startZoomTransition: from(scale={}, feet={}) -> tier(scale={}, feet={}) [aba={}]",
                previewScale, previewFeetFraction, tier.scale, tier.feetFraction, currentTab);

        animScaleFrom = previewScale;
        animFeetFrom = previewFeetFraction;
        animScaleTarget = tier.scale;
        // The feet target comes from the tier and its base scale, not from the raw tier value, so
        // the animated end point matches what scroll-zoom smoothing will hold afterwards.
        animFeetTarget = dynamicFeetFraction(tier, tier.scale);
        animStartMillis = Util.getMillis();
        animating = true;

        // The smoothing targets are set to the same end point; otherwise scroll smoothing would
        // pull the camera back to an old scroll target once the animation stops.
        previewScaleTarget = tier.scale;
        previewFeetFractionTarget = animFeetTarget;
    }

    private void updateZoomAnimation() {
        if (!animating) {
            return;
        }
        long elapsed = Util.getMillis() - animStartMillis;
        // The tab camera transition always runs for 600 ms; t is clamped to 1, so a late frame
        // lands exactly on the target and ends the animation.
        float t = Math.min(1f, elapsed / 600f);
        float eased = smootherstep(t);
        previewScale = lerp(animScaleFrom, animScaleTarget, eased);
        previewFeetFraction = lerp(animFeetFrom, animFeetTarget, eased);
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
        // Δt is capped at 50 ms so a stalled frame (window drag, GC pause) does not snap the zoom
        // in one step; the blend stays as if the frame rate were at least 20 fps.
        float deltaSeconds = Math.min(0.05f, (now - lastZoomSmoothingNanos) / 1_000_000_000f);
        lastZoomSmoothingNanos = now;

        // The timestamp is still advanced while the tab animation runs, so the first smoothing
        // frame after it finishes does not see one long Δt.
        if (animating) {
            return;
        }

        // Frame-rate-independent exponential smoothing: at 60 fps (Δt≈0.0167 s) blend ≈ 1 −
        // e^(−0.233) ≈ 0.21, so about 21% of the remaining gap closes per frame.
        float blend = 1f - (float) Math.exp(-14f * deltaSeconds);
        previewScale = lerp(previewScale, previewScaleTarget, blend);
        previewFeetFraction = lerp(previewFeetFraction, previewFeetFractionTarget, blend);

        // Snapping once within the threshold keeps the exponential approach from updating by ever
        // smaller amounts forever.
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
     * Smootherstep has zero first and second derivative at both ends, so the tab zoom starts and
     * stops without a jolt.
     */
    private static float smootherstep(float t) {
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    /**
     * Access can change while the screen is open, so both the live and the original data are
     * sanitized; this keeps a later comparison or revert from bringing back cosmetics that are no
     * longer allowed.
     */
    public void refreshCosmeticAccess() {
        cancelWithdrawal();
        // Called before init has created live, there is nothing to sanitize or rebuild.
        if (live == null) {
            return;
        }
        ClientCosmeticAccess.sanitize(live);
        ClientCosmeticAccess.sanitize(original);
        rebuildStyleMenu();
        rebuildTabContent();
    }

    private void rebuildTabContent() {
        // The CPM state is recorded before building, so tick can tell whether it changed since
        // these widgets were made.
        observedCpmBody = CpmCosmeticCompatibility.isLocalModelActive();
        cancelWithdrawal();
        previewPointer.cancel();
        // The focused widget is about to be removed; clearing focus and drag stops input from
        // going to a widget that is no longer on the screen.
        if (tabWidgets.contains(getFocused())) {
            setFocused(null);
            setDragging(false);
        }
        ClientCosmeticAccess.sanitize(live);
        // Picker textures and thumbnail previews are released before removal, because once the
        // list is cleared the widgets are no longer reachable.
        for (AbstractWidget widget : tabWidgets) {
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
        catalogScroll = null;
        bodyForm = null;

        // All tab-specific fields are cleared so that callbacks from a previous tab, which check
        // for null, do not write into widgets that have been discarded.
        hexInput = null;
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

        switch (currentTab) {
            case CORPO -> buildBodyPanel(ClientCosmeticAccess.colorPickerAllowed(ColorChannel.BODY));
            case CABELO -> {
                int afterIds = addHairGroupGrid(gridY);
                int afterColors = addColorPresetGrid(afterIds + 8, HAIR_COLOR_PRESETS,
                        live::getHairColor, c -> {
                            // A preset sets the colour and then mirrors it into the hex field and
                            // the picker when they exist; they are null if the picker channel is
                            // not allowed.
                            live.setHairColor(c);
                            if (hexInput != null) {
                                hexInput.setValue(String.format("#%06X", c));
                            }
                            if (hairPicker != null) {
                                hairPicker.setColor(c);
                            }
                        });
                if (ClientCosmeticAccess.colorPickerAllowed(ColorChannel.HAIR)) {
                    int pickerY = afterColors + 8;
                    int pickerHeight = responsiveColorPickerHeight(pickerY);
                    // The picker callback updates only the hex field, because the picker already
                    // shows the colour it reports.
                    hairPicker = addColorPicker(pickerY, pickerHeight, live.getHairColor(), c -> {
                        live.setHairColor(c);
                        if (hexInput != null) {
                            hexInput.setValue(String.format("#%06X", c));
                        }
                    });
                    hexInput = addHexRow(pickerY + pickerHeight + 6,
                            String.format("#%06X", live.getHairColor()), this::applyHexHairColor);
                }
            }
            case PELOS_FACIAIS -> {
                int afterIds = addMultiIdGrid(gridY, "facial_hair", FACIAL_HAIR_OPTIONS,
                        live.getFacialHairIds(), live::toggleFacialHair);
                addTabWidget(new EyebrowOffsetSlider(gridX, afterIds + 4, gridWidth, 20,
                        live.getEyebrowOffsetY(), live::setEyebrowOffsetY));
            }
            case OLHOS -> {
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
        // Only the Body tab depends on CPM, so only that tab rebuilds when the local model turns
        // on or off.
        if (currentTab == Tab.CORPO
                && observedCpmBody != CpmCosmeticCompatibility.isLocalModelActive()) {
            rebuildTabContent();
        }
    }

    private void buildBodyPanel(boolean bodyColorPickerAllowed) {
        BodyPanelLayout layout = BodyPanelLayout.forHeight(gridHeight);
        bodyPickerHeight = layout.pickerHeight();
        int gap = layout.gap();
        addGenderToggleRow(gridY, layout.genderHeight(), gap);
        int y = gridY + layout.cardsY();

        BodyShape[] shapes = BodyShape.values();
        // Integer division can leave leftover pixels, so the last card takes the remaining width
        // and stays flush with the grid's right edge.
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
        final float minHeight = 0.875f;
        // The height slider maps progress 0..1 to a scale of 0.875..1.125; the default 1.0 sits at
        // progress 0.5 ((1 − 0.875) / 0.25).
        final float maxHeight = 1.125f;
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
            addTabWidget(new BodySlider(secondX, gridY + layout.curvesY(),
                    gridX + gridWidth - secondX,
                    layout.rowHeight(), live.getFemaleChestSize() / 100.0, 0.5,
                    progress -> Component.translatable("better_character.body.chest",
                            Math.round(progress * 100.0) + "%"),
                    progress -> live.setFemaleChestSize((int) Math.round(progress * 100.0)),
                    null));
        }

        BodyLimb[] limbs = BodyLimb.values();
        int limbWidth = (gridWidth - gap * (limbs.length - 1)) / limbs.length;
        for (int i = 0; i < limbs.length; i++) {
            int lx = gridX + i * (limbWidth + gap);
            addTabWidget(new LimbButton(lx, gridY + layout.limbsY(live.isGenderFemale()),
                    i == limbs.length - 1 ? gridX + gridWidth - lx : limbWidth,
                    layout.rowHeight(), limbs[i], live));
        }

        // Widgets added from here on belong to the skin panel; the index marks where the sublist
        // copied into cpmSkinWidgets starts.
        int skinStart = tabWidgets.size();
        buildSkinPanel(gridY + layout.skinY(live.isGenderFemale()), bodyColorPickerAllowed);
        // With a CPM model active, skin widgets, shape buttons and sliders are disabled with a
        // tooltip, and edit boxes are also made non-editable and unfocused, because disabling
        // alone does not stop typing.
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
        // The viewport is built last so it sees every widget of the Body tab, including the
        // disabled ones.
        bodyForm = new BodyFormViewport(tabWidgets);
    }

    private static int curvesValue(double progress) {
        // Inverse of the curves slider mapping: progress 0.5 → 0, 0.0 → −100, 1.0 → +100.
        return (int) Math.round(progress * 200.0) - 100;
    }

    private void buildSkinPanel(int y, boolean bodyColorPickerAllowed) {
        int afterSwatches = addColorSwatchGrid(y, BODY_COLOR_OPTIONS,
                live.getBodyColor(), c -> {
                    // The CPM check is repeated at click time, because the model can become active
                    // between rebuilds.
                    if (!CpmCosmeticCompatibility.isLocalModelActive()) {
                        live.setBodyColor(c);
                    }
                });
        int pickerY = afterSwatches + 8;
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
        if (colors.isEmpty()) {
            return y;
        }
        int gap = 5;
        BodyPanelLayout.Swatches layout = BodyPanelLayout.swatches(gridWidth, colors.size());
        int size = layout.size();
        // Centres the swatch block horizontally: the total width is size·columns plus gaps between
        // columns, and half of what is left over goes on each side.
        int startX = gridX + (gridWidth - size * layout.columns() - gap * (layout.columns() - 1)) / 2;
        for (int i = 0; i < colors.size(); i++) {
            int color = colors.get(i);
            int x = startX + (i % layout.columns()) * (size + gap);
            int rowY = y + (i / layout.columns()) * (size + gap);
            final ColorSwatchButton swatch = new ColorSwatchButton(
                    x, rowY, size, color, () -> live.getBodyColor() == color,
                    button -> {
                        setter.accept(color);
                        // A full rebuild refreshes the picker and hex field so they show the
                        // chosen swatch.
                        rebuildTabContent();
                    });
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
        int half = (gridWidth - gap) / 2;
        Component maleLabel = Component.translatable("better_character.gender.male");
        Component femaleLabel = Component.translatable("better_character.gender.female");
        int iconSize = height - 6;
        int textX = 3 + iconSize + 6;
        int maxTextWidth = half - 6 - textX;
        Font font = Minecraft.getInstance().font;
        int widerTextWidth = Math.max(font.width(maleLabel), font.width(femaleLabel));
        // Both labels share one scale, fitted to the wider label but never below 0.5, so the two
        // buttons read alike; the widerTextWidth > 0 check avoids dividing by zero.
        float sharedTextScale = widerTextWidth > maxTextWidth && widerTextWidth > 0
                ? Math.max(0.5f, (float) maxTextWidth / widerTextWidth) : 1f;
        addTabWidget(new GenderButton(gridX, y, half, height, GENDER_MALE_ICON,
                maleLabel, b -> selectGender(false), () -> !live.isGenderFemale(),
                sharedTextScale));
        addTabWidget(new GenderButton(gridX + half + gap, y, gridWidth - half - gap, height, GENDER_FEMALE_ICON,
                femaleLabel, b -> selectGender(true), () -> live.isGenderFemale(),
                sharedTextScale));
    }

    /**
     * Choosing the gender that is already selected does nothing, so arm width is not reset
     * needlessly.
     */
    private void selectGender(boolean female) {
        if (live.isGenderFemale() == female) {
            return;
        }
        live.setGenderFemale(female);
        // Changing gender also sets slim arms to match, except under CPM, where the arm model is
        // left as it is.
        if (!CpmCosmeticCompatibility.isLocalModelActive()) {
            live.setSlimModel(female);
        }
        rebuildTabContent();
    }

    private void addModelToggleRow(int y, int rowHeight, int rowWidth) {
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
        return addIdOptionGrid(y, category, options, current, setter, 12);
    }

    private int addIdOptionGrid(int y, String category, List<String> options,
                                 String current, Consumer<String> setter, int itemsPerPage) {
        // Options are ordered first; grid positions come from the index in the ordered list.
        options = orderedOptions(options, category);
        int cols = 4;
        int gap = 6;
        int size = CatalogLayout.cellSize(gridWidth);
        boolean colorControls = "hair".equals(category) || "eyes".equals(category);
        // Hair and eyes have colour controls below, so their catalog viewport is limited by items
        // per page; other categories use all the height left in the grid.
        int viewportHeight = colorControls
                ? CatalogLayout.colorViewportHeight(itemsPerPage, size, gridY + gridHeight - y)
                : gridY + gridHeight - y;

        List<ThemedButton> choices = new ArrayList<>();
        for (int index = 0; index < options.size(); index++) {
            String id = options.get(index);
            // Selection is captured once at build time; that is why every choice triggers a
            // rebuild.
            boolean selected = id.equals(current);
            choices.add(new ThemedButton(gridX + (index % cols) * (size + gap),
                    y + (index / cols) * (size + gap),
                    size, size, Component.translatable("better_character." + category + "." + id), b -> {
                setter.accept(id);
                rebuildTabContent();
            }, () -> selected).withThumbnail(category, id, live));
        }
        addScrollableCatalog(y, viewportHeight, choices);
        return y + viewportHeight;
    }

}
