/*
 * Computes where and how large to draw a body-shape icon so each texel covers a whole number of
 * physical pixels, and snaps the top-left corner to the physical pixel grid as well.
 */
package org.quaroro.kiura.better_character.client.gui;

import org.quaroro.kiura.better_character.customization.BodyShape;

/** Keeps the 15x16 body-shape icons on physical-pixel boundaries. */
public final class BodyShapeIconLayout {
    public static final int WIDTH = 15;
    public static final int HEIGHT = 16;

    private BodyShapeIconLayout() {
    }

    public static String texturePath(BodyShape shape) {
        return "textures/gui/body_shape_" + shape.id() + ".png";
    }

    public static final class Placement {
        public final float x;
        public final float y;
        public final float pixelSize;

        private Placement(float x, float y, float pixelSize) {
            this.x = x;
            this.y = y;
            this.pixelSize = pixelSize;
        }
    }

    /**
     * Doubles the icon when twice its size fits, then centres it in the given box
     * on whole physical pixels.
     */
    public static Placement place(float x, float y, float maxWidth,
            float maxHeight, float guiScale, double windowScaleFactor) {
        // Zero, negative or non-finite scales fall back to 1 so the divisions below stay defined.
        double safeScale = Double.isFinite(windowScaleFactor) && windowScaleFactor > 0.0
                ? windowScaleFactor : 1.0;
        float safeGuiScale = Float.isFinite(guiScale) && guiScale > 0.0f ? guiScale : 1.0f;
        boolean doubleSize = maxHeight >= HEIGHT * safeGuiScale * 2.0f
                && maxWidth >= WIDTH * safeGuiScale * 2.0f;
        int pixelScale = doubleSize ? 2 : 1;
        // With GUI scale 3, window scale 1.5 and a 100x100 box, 96 and 90 both fit, so the icon
        // doubles: round(3*2*1.5) = 9 physical pixels per texel, pixel size 9/1.5 = 6, left offset
        // (100-90)/2 = 5.
        double physicalPixelSize = Math.max(1L, Math.round(safeGuiScale * pixelScale
                * safeScale));
        float pixelSize = (float) (physicalPixelSize / safeScale);
        double left = x + (maxWidth - WIDTH * pixelSize) / 2.0;
        double top = y + (maxHeight - HEIGHT * pixelSize) / 2.0;
        // Positions are rounded in physical pixels, then divided back into scaled units.
        return new Placement(
                (float) (Math.round(left * safeScale) / safeScale),
                (float) (Math.round(top * safeScale) / safeScale),
                pixelSize);
    }
}
