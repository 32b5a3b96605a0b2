package org.quaroro.kiura.better_character.client.gui;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import org.quaroro.kiura.better_character.client.ClientCosmeticAccess;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.customization.AppearanceGenerator;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.sound.ModSounds;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;

public class CustomizationScreen extends Screen {

    private static GuiStyle currentStyle = GuiStyle.PLANICIE;
    private static GuiStyle previousStyle = GuiStyle.PLANICIE;


    private static boolean styleTransitioning = false;
    private static long styleTransitionStartMillis = 0L;

    private static final ResourceLocation GEAR_ICON =
            ResourceLocation.fromNamespaceAndPath("better_character",
                    "textures/gui/gear_icon.png");

    private CustomizationData live;
    private int clothingPage;
    private final EnumMap<Tab, Integer> texturePages = new EnumMap<>(Tab.class);
    private EditBox shareCodeInput;
    private boolean shareCodeError;
    private final List<AbstractWidget> tabWidgets = new ArrayList<>();

    /**
     * Splits the translated text on literal newlines first, then wraps each paragraph to maxWidth.
     * The -1 limit keeps trailing empty strings, so a message ending in a newline still yields a
     * blank line.
     */
    private List<FormattedCharSequence> wrappedModalMessage(String key, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String message = Component.translatable(key).getString();
        for (String paragraph : message.split("\\n", -1)) {
            lines.addAll(font.split(Component.literal(paragraph), maxWidth));
        }
        return lines;
    }

    private void randomizeAppearance() {
        AppearanceGenerator.randomize(live, new Random(), ClientCosmeticAccess::allows);
    }

    private static String createShareCode(CustomizationData data) {
        return ShareCodeCodec.encode(data);
    }

    /**
     * A malformed code surfaces as IllegalArgumentException from the decoder; any other exception
     * type is not caught here. On success the error flag is cleared and the input text colour is
     * reset to opaque white.
     */
    private void importShareCode(String code) {
        try {
            applyDecodedAppearance(ShareCodeCodec.decode(code));
            shareCodeError = false;
            if (shareCodeInput != null) shareCodeInput.setTextColor(0xFFFFFFFF);
        } catch (IllegalArgumentException ignored) {
            showShareCodeError();
        }
    }

    /**
     * Replaces the live appearance with a decoded one, then strips cosmetics the client may not
     * use before anything reads it. Page state is reset because the new data may have fewer items
     * than the old page index assumed.
     */
    private void applyDecodedAppearance(CustomizationData decoded) {
        live.copyFrom(decoded);
        ClientCosmeticAccess.sanitize(live);
        clothingPage = 0;
        texturePages.clear();
        GuiStyle loadedStyle = GuiStyle.fromSavedId(live.getBackgroundStyle());
        // Only a real change of style starts a transition; importing a code with the same
        // background leaves the current style untouched and starts no transition.
        if (loadedStyle != currentStyle) {
            // The style fields are static, so the chosen style and any running transition carry
            // over to later instances of this screen.
            previousStyle = currentStyle;
            currentStyle = loadedStyle;
            styleTransitionStartMillis = Util.getMillis();
            styleTransitioning = true;
        }
        rebuildTabContent();
    }

    /**
     * Clears the input box so the bad code is not resubmitted, and sets the flag for the error
     * message to read. Safe to call before the input box exists.
     */
    private void showShareCodeError() {
        if (shareCodeInput != null) {
            shareCodeInput.setValue("");
            shareCodeInput.setTextColor(0xFFFFFFFF);
        }
        shareCodeError = true;
    }

    /**
     * Widgets added here are also recorded in tabWidgets, separately from the screen's own widget
     * list.
     */
    private void addTabWidget(AbstractWidget widget) {
        tabWidgets.add(widget);
        addRenderableWidget(widget);
    }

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


            // Centres the 18x20 icon in the button; with a 24-wide button the icon starts 3 pixels
            // in. Integer division drops an odd leftover pixel to the right or bottom.
            int iconX = x + (width - ICON_RENDER_WIDTH) / 2;
            int iconY = y + (height - ICON_RENDER_HEIGHT) / 2;

            // Scales the full 24x26 texture down to the 18x20 render size; the texture size
            // arguments must match the real image or it will be cropped or repeated.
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


            // The icon is a square 6 pixels shorter than the button, inset 3 pixels; a 20-high
            // button gets a 14x14 icon.
            int iconSize = height - 6;
            int iconX = x + 3;
            int iconY = y + (height - iconSize) / 2;


            float iconAlpha = isSelected ? 1.0F : 0.55F;

            // Shader colour is global render state, so it is reset to opaque white right after the
            // blit; leaving 0.55 alpha would fade everything drawn afterwards.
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

            // Text is skipped when fewer than 11 pixels remain to the right of the icon, so narrow
            // buttons show the icon only.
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
         * Closes the tinted thumbnail if one was made; buttons without one hold nothing to
         * release.
         */
        void releasePreview() {
            if (coloredThumbnail != null) {
                coloredThumbnail.close();
            }
        }

        ThemedButton withTheme(GuiStyle style) {
            fixedTheme = style;
            return this;
        }

        ThemedButton withThumbnail(String category, String id, CustomizationData appearance) {
            // "none" marks the empty choice: it gets no clothing preview, no tinted thumbnail and
            // no icon path, only the empty-slot symbol.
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
                // The icon path is built from category and id, so both must be valid resource path
                // segments.
                previewIcon = ResourceLocation.fromNamespaceAndPath(
                        "better_character",
                        "textures/gui/catalog/" + category + "/" + id + ".png");
            }
            setTooltip(Tooltip.create(getMessage()));
            return this;
        }

        /**
         * A locked cosmetic also deactivates the button, which greys it out and blocks presses.
         * Withdraw hints only apply to unlocked items.
         */
        ThemedButton withCosmeticAccess(CosmeticCategory category, String id) {
            cosmeticCategory = category;
            cosmeticId = id;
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
            // Hover and selection are ignored while inactive, so a locked item never shows a hover
            // fill or selected border.
            boolean hovered = active && (isHovered() || isFocused());
            boolean isSelected = active && selected.getAsBoolean();

            if (outlineStyle) {
                if (hovered) {
                    int base = currentPanelHoverColor();
                    // Keeps the hover colour's RGB but forces alpha to 0x55, giving a translucent
                    // wash behind the outline.
                    graphics.fill(x, y, x + width, y + height, 0x55000000 | (base & 0x00FFFFFF));
                }
                drawBorder(graphics, x, y, width, height, 1, hovered ? currentAccentColor() : 0xFFB0B0B0);
            } else {
                // A fixed theme overrides the current style's panel and border colours, so the
                // button keeps its own look across style transitions.
                int panel = fixedTheme == null ? currentPanelColor() : fixedTheme.panelColor;
                int hoverPanel = fixedTheme == null ? currentPanelHoverColor() : fixedTheme.panelHoverColor;
                int fill = !active ? 0x88222222 : hovered ? hoverPanel : panel;
                graphics.fill(x, y, x + width, y + height, fill);
                int thickness = isSelected ? 2 : 1;
                int border = fixedTheme != null ? fixedTheme.accentColor :
                        isSelected ? currentAccentColor() : 0xFF3A3A3A;
                drawBorder(graphics, x, y, width, height, thickness, border);
            }

            if (previewIcon != null) {
                graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, active ?
                        (hovered ? 0xFF787467 : 0xFF625F55) : 0xFF353535);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // The finally block restores colour and blend state even if a thumbnail render
                // throws, so later widgets are not tinted or blended.
                try {
                    graphics.setColor(active ? 1F : .4F, active ? 1F : .4F, active ? 1F : .4F, 1F);
                    ResourceLocation icon = previewIcon;
                    // A composed clothing preview replaces the plain catalog icon when one is
                    // returned; a null result falls back to the catalog texture.
                    if (clothingThumbnailAppearance != null) {
                        ResourceLocation tinted = TextureCompositor.getClothingPreview(
                                clothingThumbnailCategory, clothingThumbnailId,
                                ClothingPreviewState.tint(clothingThumbnailCategory, clothingThumbnailId,
                                        clothingThumbnailAppearance),
                                clothingThumbnailAppearance.isGenderFemale());
                        if (tinted != null) icon = tinted;
                    }
                    // The tinted thumbnail takes precedence over both catalog and clothing
                    // previews and is drawn from the plain catalog icon.
                    if (coloredThumbnail != null) coloredThumbnail.render(graphics, previewIcon, x + 3, y + 3, width - 6, height - 6);
                    else graphics.blit(icon, x + 3, y + 3, width - 6, height - 6, 0.0F, 0.0F, 64, 64, 64, 64);
                } finally {
                    graphics.setColor(1F, 1F, 1F, 1F);
                    RenderSystem.disableBlend();
                }
            } else if (emptyIcon) {
                // The empty-slot box is 8 pixels smaller than the shorter side, clamped to 8..14;
                // a 20x20 button gives 12.
                int symbolSize = Math.max(8, Math.min(14, Math.min(width, height) - 8));
                int left = x + (width - symbolSize) / 2;
                int top = y + (height - symbolSize) / 2;
                drawBorder(graphics, left, top, symbolSize, symbolSize, 1, 0xFFD5D1C8);
                // Draws a diagonal from bottom-left to top-right inside the box, skipping the
                // border pixels, forming a crossed-out square.
                for (int n = 1; n < symbolSize - 1; n++) {
                    int px = left + n;
                    int py = top + symbolSize - 1 - n;
                    graphics.fill(px, py, px + 1, py + 1, 0xFFD5D1C8);
                }
            }
            if ((previewIcon != null || emptyIcon) && isSelected) {
                graphics.fill(x + width - 7, y + 3, x + width - 3, y + 7, currentAccentColor());
            }

            int textColor = active || brightInactiveText ? 0xFFFFFFFF : 0xFFA0A0A0;
            if (withdrawalStarted != 0L) {
                // Progress fills over 5000 ms and is capped at 1, so the bar stays full once the
                // time has passed; zero means no withdrawal.
                float progress = Math.min(1F, (Util.getMillis() - withdrawalStarted) / 5000F);
                graphics.fill(x + 2, y + height - 5, x + width - 2, y + height - 2, 0xFF392D21);
                graphics.fill(x + 2, y + height - 5, x + 2 + Math.round((width - 4) * progress), y + height - 2, 0xFFD4B27C);
            }
            if (cosmeticLocked) {
                int ly = y + height / 2;
                drawBorder(graphics, x + 4, ly - 5, 5, 5, 1, 0xFF888888);
                graphics.fill(x + 3, ly - 1, x + 10, ly + 4, 0xFF888888);
            }
            if (previewIcon == null && !emptyIcon) {
                // When locked, the text shifts right by 5 and loses 14 extra pixels of width to
                // make room for the padlock drawn at the left.
                if (twoLineText) drawTwoLineFittedCenteredText(graphics, getMessage(), x + width / 2 + (cosmeticLocked ? 5 : 0), y + height / 2, width - (cosmeticLocked ? 22 : 8), textColor);
                else drawFittedCenteredText(graphics, getMessage(), x + width / 2 + (cosmeticLocked ? 5 : 0), y + height / 2, width - (cosmeticLocked ? 22 : 8), textColor);
            }
        }
    }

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
            // The open state draws a fixed back-arrow shape instead of a swatch and skips the
            // swatch frame.
            if (open) {
                graphics.fill(x + 6, y + 9, x + 15, y + 11, 0xFFFFFFFF);
                graphics.fill(x + 7, y + 7, x + 9, y + 13, 0xFFFFFFFF);
                graphics.fill(x + 9, y + 6, x + 10, y + 14, 0xFFFFFFFF);
                return;
            }
            // A negative tint means no colour is set, shown as a four-colour checker; otherwise
            // the low 24 bits are drawn fully opaque.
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
            // Alpha from the stored colour is discarded so every swatch renders fully opaque.
            graphics.fill(x, y, x + width, y + height, 0xFF000000 | (color & 0x00FFFFFF));
            boolean selectedFlag = selected.getAsBoolean();
            // Selection outranks hover: a selected swatch keeps the accent border while hovered.
            int borderColor = selectedFlag ? currentAccentColor() : (isHovered() || isFocused() ? 0xFFDDDDDD : 0xFF3A3A3A);
            drawBorder(graphics, x, y, width, height, selectedFlag ? 2 : 1, borderColor);
        }
    }
}
