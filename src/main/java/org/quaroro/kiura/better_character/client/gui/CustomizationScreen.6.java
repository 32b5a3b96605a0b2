package org.quaroro.kiura.better_character.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.IntConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import org.quaroro.kiura.better_character.client.ClientCosmeticAccess;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.sound.ModSounds;

public class CustomizationScreen extends Screen {
    private int dividerX, dividerY, dividerWidth;

    private static class LimbButton extends ThemedButton {
        private final BodyLimb limb;
        private final CustomizationData appearance;

        LimbButton(int x, int y, int width, int height, BodyLimb limb, CustomizationData appearance) {
            super(x, y, width, height, Component.translatable(
                    "better_character.body.limb." + limb.name().toLowerCase(Locale.ROOT)),
                    button -> {});
            this.limb = limb;
            this.appearance = appearance;
            this.active = ClientCosmeticAccess.limbRemovalAllowed();
            updateLimbTooltip();
        }

        @Override
        public void onPress() {
            // Access is checked again on press because it may have changed since the button was
            // built, when active was fixed.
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
            // A disabled button explains why in its tooltip instead of just showing the limb
            // state.
            if (!this.active) {
                tooltip.append("\n").append(Component.translatable("better_character.body.limb.restricted"));
            }
            setTooltip(Tooltip.create(tooltip));
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY();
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
            // Only the button's own limb takes the accent colour, and only while the button is
            // active; the other limbs of the icon stay muted.
            int active = candidate == limb && this.active ? currentAccentColor() : muted;
            if (candidate == limb && hidden) {
                drawBorder(graphics, x - 1, y - 1, width + 2, height + 2, 1, 0xFFE19090);
                for (int i = 0; i < height; i++) {
                    // Draws a one-pixel diagonal stroke through the hidden limb; for a 2x6 arm,
                    // row i starts at x - 1 + i*3/6, so the stroke steps across 0,0,1,1,2,2 while
                    // each span is one pixel wide.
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
                        // While a local CPM model is active the press does nothing, so the chosen
                        // shape stays unchanged.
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
            boolean active = this.active && appearance.getBodyShape() == shape;
            boolean hot = this.active && (isHovered() || isFocused());
            g.fill(x, y, x + this.width, y + this.height,
                    !this.active ? 0x88222222 : (hot ? currentPanelHoverColor() : currentPanelColor()));
            if (active) {
                // The accent colour keeps its RGB and is given a low alpha, tinting the selected
                // button without hiding the icon.
                g.fill(x + 2, y + 2, x + this.width - 2, y + this.height - 2, (currentAccentColor() & 0xFFFFFF) | 0x24000000);
            }
            drawBorder(g, x, y, this.width, this.height, active ? 2 : 1,
                    !active && !hot ? 0xFF3A3A3A : currentAccentColor());
            int cx = x + this.width / 2, iconTop = y + 2;
            final int IW = 15, IH = 16;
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
                g.blit(bodyIcon, 0, 0, 0.0F, 0.0F, IW, IH, IW, IH);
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
            // Changes are dropped while an inactive slider or an active local CPM model has
            // control of the body.
            if (active && !CpmCosmeticCompatibility.isLocalModelActive()) {
                onChange.accept(this.value);
            }
        }

        boolean scrollValue(double scrollY) {
            if (!active || CpmCosmeticCompatibility.isLocalModelActive() || scrollY == 0.0D) {
                return false;
            }
            // With the wheel the value is set directly and then pushed through applyValue, so the
            // same guard applies to it as to dragging.
            this.value = BodyInputMath.wheel(this.value, scrollY, hasShiftDown());
            applyValue();
            updateMessage();
            return true;
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // A right click over the slider resets to the default and consumes the event before
            // the base class can treat it as a drag.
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
            int handleX = trackX + (int)Math.round(this.value * trackW);
            int defaultX = trackX + (int)Math.round(defaultValue * trackW);
            g.fill(trackX, trackY, trackX + trackW, trackY + 1, 0xFF6A6A6A);
            // The accent span runs from the default mark to the handle in either direction,
            // showing how far the value has moved from the default.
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
            // Dragging inside one whole unit changes the progress but not the offset, so the
            // callback fires only when the rounded offset changes.
            if (off != lastApplied) {
                lastApplied = off;
                onChange.accept(off);
            }
            updateMessage();
        }

        /** Maps slider progress to the [-20..20] offset; offset 0 sits mid-track (value 0.5). */
        private int offset() {
            int span = 40;
            // Progress 0.5 rounds to offset 0; each unit is 1/40 of the track, so progress 0.3
            // gives -20 + 12 = -8.
            return -20 + (int)Math.round(this.value * span);
        }

        /** Slider progress for offset {@code o}, clamped to [-20..20] (inverse of {@link #offset()}). */
        private static double offsetProgress(int o) {
            // An out-of-range start is clamped first, so 35 starts the thumb at the end of the
            // track (progress 1.0).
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

    private static class ColorPickerWidget extends AbstractWidget {
        private static final int HUE_STRIP_H_FRACTION_DEN = 5; // height / 5
        private static final int SV_RES = 48;                  // square SV texture resolution

        /** Hue strip texture shared by every picker. */
        private static ResourceLocation hueStripTexture;

        /** Releases the shared hue strip texture. */
        static void invalidateSharedHueTexture() {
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
            // The marker scale is limited to 0.6..2.5, so markers never vanish or swallow the
            // square at extreme resolutions.
            this.markerScale = Math.max(0.6F, Math.min(2.5F, resolutionFactor));
            setColorSilently(initialColor);
        }

        /** Set the picker's colour from external state without re-firing onChange. */
        void setColor(int rgb) { setColorSilently(rgb); }

        private void setColorSilently(int rgb) {
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            float[] hsb = Color.RGBtoHSB(r, g, b, null);
            this.hue = hsb[0]; this.sat = hsb[1]; this.val = hsb[2];
        }

        private int hueStripHeight() {
            // The strip is a fifth of the height but at least 10 pixels; the square below takes
            // what remains after a 4-pixel gap.
            return Math.max(10, this.height / HUE_STRIP_H_FRACTION_DEN);
        }
        private int svSquareY() { return getY() + hueStripHeight() + 4; }
        private int svSquareHeight() { return this.height - hueStripHeight() - 4; }

        /** Builds the shared hue-strip texture once and caches it. */
        private static ResourceLocation buildHueStrip() {
            // Built once for every picker; after invalidateSharedHueTexture clears it, the next
            // render registers it again.
            if (hueStripTexture != null) return hueStripTexture;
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
                    float s = sx / (float) (SV_RES - 1);
                    float v = 1f - sy / (float) (SV_RES - 1);
                    int rgb = Color.HSBtoRGB(forHue, s, v);
                    img.setPixelRGBA(sx, sy, packFromAwtRgb(rgb));
                }
            }
            // The old texture under this picker's location is released before a new one is
            // registered at the same location.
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
            // NativeImage takes pixels as ABGR, so the AWT ARGB value is reordered with red in the
            // low byte and alpha forced opaque; pure red 0xFFFF0000 becomes 0xFF0000FF.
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
            int tolerance = Math.max(2, Math.round(3.0F * this.markerScale));
            // The cursor outline switches to black over bright colours and to white over dark
            // ones, so it stays visible.
            drawBorder(g, markX - tolerance, markY - tolerance, tolerance * 2, tolerance * 2, 1,
                    this.val > 0.6f ? 0xFF000000 : 0xFFFFFFFF);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!canPick()) return false;
            // The press records whether it began in the hue strip, and later drags and the release
            // keep that target even when the pointer leaves the strip.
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

        void finishPicking() {
            if (!canPick()) return;
            if (interaction.finish()) {
                // Commits the current colour when an interaction that was still under way is ended
                // from outside, since no release event will arrive for it.
                onChange.accept(Color.HSBtoRGB(this.hue, this.sat, this.val) & 0xFFFFFF);
            }
        }

        /**
         * A hidden or inactive picker ends any ongoing interaction, so a drag cannot resume after
         * the picker is shown again.
         */
        private boolean canPick() {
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
                // Value is inverted because the square has full brightness at the top; a click at
                // the bottom edge gives val 0.
                this.val = 1f - clamp01((float) (mouseY - svY) / svH);
            }

            // Throttle apply on drag; commit immediately on click/release.
            long now = Util.getMillis();
            // While dragging, a change within 40 ms of the last apply only updates the local HSB
            // state; the release always commits, so the final colour is never lost.
            if (!forceApply && (now - lastAppliedMillis) < APPLY_THROTTLE_MS) return;
            lastAppliedMillis = now;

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
        g.fill(dividerX, dividerY, dividerX + dividerWidth, dividerY + 1, 0x66FFFFFF);
    }

    private static void drawFittedCenteredText(GuiGraphics g, Component msg, int cx, int cy, int maxW, int color) {
        Font font = Minecraft.getInstance().font;
        int width = font.width(msg);
        // Text wider than maxW is shrunk to fit but never below half size; zero width keeps scale
        // 1 and avoids dividing by zero.
        float scale = width > maxW && width > 0 ? Math.max(0.50F, maxW / (float) width) : 1.0F;
        drawScaledCenteredText(g, msg, cx, cy, scale, color);
    }

    /** Fits a caption on two balanced lines before applying the tiny scale fallback. */
    private static void drawTwoLineFittedCenteredText(GuiGraphics g, Component msg, int cx, int cy, int maxW, int color) {
        Font font = Minecraft.getInstance().font;
        String text = msg.getString().trim();
        // Text that already fits, or a single word, takes the one-line path.
        if (font.width(text) <= maxW || !text.contains(" ")) {
            drawFittedCenteredText(g, msg, cx, cy, maxW, color);
            return;
        }
        String[] words = text.split("\\s+");
        String bestTop = words[0];
        String bestBottom = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
        int bestPeak = Math.max(font.width(bestTop), font.width(bestBottom));
        // Tries each split point and keeps the one whose wider line is narrowest; for "a bb ccc"
        // the split "a bb / ccc" wins over "a / bb ccc".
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
        // The line offset shrinks with the scale but stays at least 4 pixels, so the two lines do
        // not overlap.
        int lineHeight = Math.max(4, Math.round(5.0F * scale));
        drawScaledCenteredText(g, Component.literal(bestTop), cx, cy - lineHeight, scale, color);
        drawScaledCenteredText(g, Component.literal(bestBottom), cx, cy + lineHeight, scale, color);
    }
}
