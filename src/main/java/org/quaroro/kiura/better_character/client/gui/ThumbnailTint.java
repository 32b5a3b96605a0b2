/*
 * Recolors one pixel with a target color scaled by the pixel's brightness.
 */
package org.quaroro.kiura.better_character.client.gui;

final class ThumbnailTint {
    private ThumbnailTint() {}

    /**
     * The low byte is read and written as red. Brightness divided by neutral is clamped to 0..2.2,
     * so brightness 64 with neutral 128 halves the target color.
     */
    static int tint(int pixel, int rgb, float neutral) {
        int alpha = pixel >>> 24;
        if (alpha == 0) return 0;
        int luminance = Math.round((pixel & 0xFF) * 0.299F + (pixel >>> 8 & 0xFF) * 0.587F
            + (pixel >>> 16 & 0xFF) * 0.114F);
        float factor = Math.max(0F, Math.min(2.2F, luminance / Math.max(1F, neutral)));
        int r = Math.min(255, Math.round((rgb >>> 16 & 0xFF) * factor));
        int g = Math.min(255, Math.round((rgb >>> 8 & 0xFF) * factor));
        int b = Math.min(255, Math.round((rgb & 0xFF) * factor));
        return alpha << 24 | b << 16 | g << 8 | r;
    }
}
