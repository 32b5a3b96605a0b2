/*
 * Converts screen pixels into a scaled logical coordinate space and derives from it the editor's
 * panel positions, the stacked body controls, slider value mappings, an eased preview camera and
 * colour helpers. Layout is built first from the screen size, and BodyLayout reads its top,
 * bottom, scale and grid width. Camera holds current and target values but only moves current
 * toward target in update, so setters change the picture on later frames.
 */
package org.quaroro.kiura.better_character.legacy;

import java.awt.Color;
import java.util.Locale;

import org.quaroro.kiura.better_character.client.gui.CatalogLayout;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/** Presentation helpers shared by the character editor. */
final class EditorUi {

    /** Screen layout in logical units, scaled down to fit small screens. */
    static final class Layout {
        /**
         * Screen pixels per logical unit, capped at 1 so large screens are never upscaled; e.g. a
         * 480x300 screen gives min(1, 0.75, 0.75) = 0.75 and a 640x400 logical canvas.
         */
        final float scale;
        final int width;
        final int height;
        final int sidebar;
        final int gridX;
        final int gridWidth;
        final int previewX;
        final int bottom;
        final int top;
        final int margin;

        Layout(int screenWidth, int screenHeight) {
            scale = Math.min(1.0F, Math.min(screenWidth / 640.0F, screenHeight / 400.0F));
            width = Math.round(screenWidth / scale);
            height = Math.round(screenHeight / scale);
            // Sizes are computed in screen pixels with minimums, then converted by unit; on
            // 480x300 the margin is max(8, 7) = 8 px, or 11 units, and bottom becomes unit(300 -
            // 30 - 12) = 344.
            int screenMargin = Math.max(8, Math.round(screenWidth * 0.015F));
            margin = unit(screenMargin);
            top = unit(Math.round(screenHeight * 0.04F));
            sidebar = unit(Math.max(80, Math.round(screenWidth * 0.14F)));
            gridX = margin * 2 + sidebar;
            gridWidth = unit(Math.max(160, Math.round(screenWidth * 0.28F)));
            previewX = gridX + gridWidth + unit(Math.max(10, Math.round(screenWidth * 0.02F)));
            bottom = unit(screenHeight - Math.max(30, Math.round(screenHeight * 0.09F)) - 12);
        }

        /**
         * Truncates toward zero, while unit rounds, so the two can differ by one for the same
         * input.
         */
        int logical(int screenCoordinate) {
            return (int) (screenCoordinate / scale);
        }

        int unit(float screenCoordinate) {
            return Math.round(screenCoordinate / scale);
        }

        /** Fit the apparel grid cell to both the grid width and the available height. */
        int cell() {
            // CatalogLayout works in screen pixels, so the grid width is converted back before the
            // call and the result converted to units again.
            int nativeGridWidth = Math.round(gridWidth * scale);
            int widthBudget = unit(CatalogLayout.cellSize(nativeGridWidth));
            // Keeps at least 20 screen pixels' worth of units even when the space between top and
            // bottom less 148 is smaller or negative.
            int heightBudget = Math.max(unit(20.0F), bottom - top - unit(148.0F));
            return Math.min(widthBudget, heightBudget);
        }

        int gap() {
            return unit(6.0F);
        }

        /**
         * Offsets the argument, not the field of the same name.
         */
        int clothingPickerY(int top) {
            return top + unit(28.0F);
        }

        int gridRows(int catalogTop, boolean slotPickerVisible) {
            int reserve = unit(slotPickerVisible ? 144.0F : 48.0F);
            // Integer division floors the row count, held between 1 and 3, so even negative free
            // height yields one row.
            return Math.max(1, Math.min(3, (bottom - reserve - catalogTop) / (cell() + gap())));
        }
    }

    /** Vertical positions and sizes of the body controls. */
    static final class BodyLayout {
        final int genderY;
        final int shapeY;
        final int heightY;
        final int armsY;
        final int curvesY;
        final int chestY;
        final int limbsY;
        final int skinSwatchY;
        final int skinPickerY;
        final int genderHeight;
        final int cardHeight;
        final int controlHeight;
        final int limbHeight;
        final int swatchSize;
        final int pickerHeight;
        final int gap;
        final int halfWidth;

        BodyLayout(Layout layout, boolean female) {
            // Compares the top-to-bottom band in screen pixels; on 480x300 it is (344 - 16) * 0.75
            // = 246, so compact sizes apply.
            boolean compact = (layout.bottom - layout.top) * layout.scale < 260.0F;
            gap = layout.unit(compact ? 2.0F : 5.0F);
            genderHeight = layout.unit(compact ? 20.0F : 24.0F);
            cardHeight = layout.unit(compact ? 28.0F : 30.0F);
            controlHeight = layout.unit(compact ? 18.0F : 20.0F);
            limbHeight = layout.unit(compact ? 18.0F : 22.0F);
            swatchSize = layout.unit(compact ? 14.0F : 20.0F);
            halfWidth = (layout.gridWidth - gap) / 2;
            genderY = layout.top;
            shapeY = genderY + genderHeight + gap;
            heightY = shapeY + cardHeight + gap;
            // Arms share the height row and chest shares the curves row.
            armsY = heightY;
            curvesY = armsY + controlHeight + gap;
            chestY = curvesY;
            // Limbs follow the curves row for a female body and the arms row otherwise, so the
            // curves row takes no space when it is hidden.
            limbsY = (female ? curvesY : armsY) + controlHeight + gap;
            skinSwatchY = limbsY + limbHeight + layout.unit(4.0F);
            skinPickerY = skinSwatchY + swatchSize + layout.unit(4.0F);
            int pickerBudget = layout.bottom - skinPickerY - layout.unit(36.0F);
            // The remaining budget is held between 18 and 82 screen pixels' worth of units; the
            // lower bound wins when the budget is tiny.
            pickerHeight = Math.max(layout.unit(18.0F), Math.min(layout.unit(82.0F), pickerBudget));
        }
    }

    /** Slider identity owns its value range and clamps progress before applying it. */
    enum BodySlider {
        HEIGHT(64), CURVES(65), CHEST(68);

        final int id;

        BodySlider(int id) {
            this.id = id;
        }

        boolean visible(CustomizationData data) {
            return this == HEIGHT || data.isGenderFemale();
        }

        /**
         * Maps stored values to 0..1 without clamping: curves -100..100, chest 0..100, height
         * scale 0.875..1.125.
         */
        float progress(CustomizationData data) {
            switch (this) {
                case CURVES: return (data.getFemaleCurves() + 100) / 200.0F;
                case CHEST: return data.getFemaleChestSize() / 100.0F;
                default: return (data.getHeightScale() - 0.875F) / 0.25F;
            }
        }

        void apply(CustomizationData data, float progress) {
            if (!visible(data)) {
                return;
            }
            float clamped = clamp(progress, 0.0F, 1.0F);
            switch (this) {
                // Inverse of progress after clamping, e.g. 0.75 on CURVES stores round(150) - 100
                // = 50, and 0.5 on HEIGHT stores 1.0.
                case CURVES: data.setFemaleCurves(Math.round(clamped * 200.0F) - 100); break;
                case CHEST: data.setFemaleChestSize(Math.round(clamped * 100.0F)); break;
                default: data.setHeightScale(0.875F + clamped * 0.25F); break;
            }
        }
    }

    /** Preview camera whose yaw, pan, zoom and face framing ease toward their targets. */
    static final class Camera {
        float yaw;
        float panX;
        float panY;
        float zoom = 1.0F;
        float face; // 0 = whole body, 1 = face close-up.
        float targetYaw;
        float targetPanX;
        float targetPanY;
        float targetZoom = 1.0F;
        float targetFace;
        /**
         * Nanosecond time of the previous update; zero means update has not run yet.
         */
        private long last;

        /** Keep the current rotation while resetting zoom and pan for this view. */
        void frame(boolean faceMode) {
            targetFace = faceMode ? 1.0F : 0.0F;
            targetZoom = 1.0F;
            targetPanX = 0.0F;
            targetPanY = 0.0F;
        }

        /** Explicitly return the skin to the front-facing neutral pose. */
        void reset() {
            // Yaw and pan snap at once, while zoom and face framing ease; the face mode is kept by
            // checking whether its target is past halfway.
            yaw = targetYaw = 0.0F;
            panX = panY = 0.0F;
            frame(targetFace > 0.5F);
        }

        void zoom(int wheel) {
            // A positive wheel value zooms in by 10 percent, any other zooms out by the same
            // factor, within 0.65 to 1.65.
            targetZoom = clamp(targetZoom * (wheel > 0 ? 1.1F : 1.0F / 1.1F), 0.65F, 1.65F);
        }

        /** Pans when moving, otherwise orbits the yaw. */
        void drag(float dx, float dy, boolean alternateInput) {
            // Alternate input pans by the raw deltas; otherwise only dx turns the yaw.
            if (alternateInput) {
                targetPanX += dx;
                targetPanY += dy;
            } else {
                targetYaw += dx * 0.65F;
            }
        }

        void update(long now) {
            if (last == 0L) {
                last = now;
            }
            // The first call gives dt = 0, and gaps over 50 ms are capped so a stall does not jump
            // the camera.
            float dt = Math.min(0.05F, (now - last) / 1_000_000_000F);
            last = now;
            // Frame-rate independent approach: at 60 frames per second blend is about 0.21, at the
            // 0.05 cap about 0.50.
            float blend = 1.0F - (float) Math.exp(-14.0F * dt);
            zoom += (targetZoom - zoom) * blend;
            face += (targetFace - face) * blend;
            yaw += (targetYaw - yaw) * blend;
            panX += (targetPanX - panX) * blend;
            panY += (targetPanY - panY) * blend;
        }

        float size(int availableHeight, int availableWidth) {
            float full = availableHeight / 2.42F;
            // E.g. an available height of 242 gives 100, growing to 165 at full face framing
            // before zoom.
            return full * (1.0F + face * 0.65F) * zoom;
        }

        float feet(float baseY, float size, float heightScale) {
            // Linear between baseY at face 0 and size * 1.75 * heightScale + 120 at face 1.
            return baseY + face * (size * 1.75F * heightScale - (baseY - 120.0F));
        }
    }

    static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    static String hexDisplay(int rgb) {
        // Bits above the low 24 are dropped, e.g. 0x80123456 prints as #123456.
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /** Smootherstep easing of the clamped progress. */
    static float ease(float t) {
        float value = clamp(t, 0.0F, 1.0F);
        // Equals 6t^5 - 15t^4 + 10t^3: 0 at 0, 0.5 at 0.5, 1 at 1, with flat slopes at both ends.
        return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
    }

    /** Accept the six-digit hex form only, with or without a leading '#'. */
    static int parseHex(String text) {
        // The whole string must match, so null, three-digit or other lengths throw; valid input
        // yields 0 to 0xFFFFFF.
        if (text == null || !text.matches("#?[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Use #RRGGBB, com 6 dígitos.");
        }
        return Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16);
    }

    static int hsv(float hue, float saturation, float brightness) {
        // The alpha byte that HSBtoRGB sets is masked off.
        return Color.HSBtoRGB(clamp(hue, 0, 1), clamp(saturation, 0, 1), clamp(brightness, 0, 1)) & 0xFFFFFF;
    }

    static float[] hsv(int rgb) {
        // Returns a new hue, saturation, brightness array in 0..1; the top byte of rgb is ignored.
        return Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
    }

    static int mix(int fromRgb, int toRgb, float amount) {
        int out = 0;
        // Interpolates all four bytes, e.g. mixing 0x000000 and 0xFFFFFF by 0.5 gives round(127.5)
        // = 128 per channel, 0x808080.
        for (int shift = 0; shift <= 24; shift += 8) {
            int from = fromRgb >>> shift & 0xFF;
            int to = toRgb >>> shift & 0xFF;
            out |= Math.round(from * (1.0F - amount) + to * amount) << shift;
        }
        return out;
    }
}
