package org.quaroro.kiura.better_character.client.render;

import java.util.BitSet;
import java.util.function.IntBinaryOperator;

/**
 * Paints fabric with an arbitrary colour while **preserving lighting and tonal variation**.
 *
 * <p>{@link Palette} treats a neutral artwork luminance as the target colour. The selected fabric
 * owns the chroma, and an Oklab lightness curve maps shadows/highlights around it, interpolating
 * toward black and white.
 */
public final class FabricTint {
    /**
     * Holds only static helpers; never instantiated.
     */
    private FabricTint() {
    }

    /**
     * A decoded layer's coverage grid. Opaque masks store no coverage bytes at all, only a packed
     * bitset; mixed masks store the exact byte per texel. Both represent alpha {@code 0} and
     * {@code 255} exactly.
     */
    public static final class Mask {
        private final int width;
        private final int height;
        private final byte[] coverage;
        private final long[] binary;
        public final int minX;
        public final int minY;
        public final int maxX;
        public final int maxY;

        /**
         * Scans every texel once. Storage starts as a bitset while every non-zero alpha seen is
         * 255. The first partial alpha switches to a byte array, copies the bits set so far as 255
         * and drops the bitset. Width times height overflowing int throws ArithmeticException.
         */
        public Mask(int width, int height, IntBinaryOperator pixel) {
            this.width = width;
            this.height = height;
            int texels = Math.multiplyExact(width, height);
            byte[] coverage = null;
            BitSet binary = new BitSet();
            int minX = width, minY = height, maxX = 0, maxY = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int alpha = pixel.applyAsInt(x, y) >>> 24;
                    if (alpha == 0) {
                        continue;
                    }
                    int index = y * width + x;
                    // After the switch even fully opaque texels go to the byte array, so exactly
                    // one of the two stores is ever in use.
                    if (coverage == null && alpha == 0xFF) {
                        binary.set(index);
                    } else {
                        if (coverage == null) {
                            coverage = new byte[texels];
                            for (int copied = binary.nextSetBit(0); copied >= 0;
                                 copied = binary.nextSetBit(copied + 1)) {
                                coverage[copied] = (byte) 0xFF;
                            }
                            binary = null;
                        }
                        coverage[index] = (byte) alpha;
                    }
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    // Max bounds are exclusive, so a single texel at (3, 5) gives the box [3, 4)
                    // by [5, 6).
                    maxX = Math.max(maxX, x + 1);
                    maxY = Math.max(maxY, y + 1);
                }
            }
            // With no covered texel maxX stays 0 while minX is still width; resetting to 0 makes
            // the empty box [0, 0).
            this.minX = maxX == 0 ? 0 : minX;
            this.minY = maxY == 0 ? 0 : minY;
            this.maxX = maxX;
            this.maxY = maxY;
            this.coverage = coverage;
            this.binary = binary == null ? null : binary.toLongArray();
        }

        public int alpha(int x, int y) {
            // Outside the covered box alpha is 0 by construction, and this also keeps out-of-range
            // coordinates away from the arrays.
            if (x < minX || x >= maxX || y < minY || y >= maxY) {
                return 0;
            }
            int index = y * width + x;
            if (coverage != null) {
                return coverage[index] & 0xFF;
            }
            int word = index >>> 6;
            // BitSet.toLongArray drops trailing zero words, so indices past the last set bit can
            // lie beyond the array.
            return word < binary.length && (binary[word] & (1L << (index & 63))) != 0L ? 0xFF : 0;
        }

        public boolean fits(int width, int height) {
            return this.width == width && this.height == height;
        }

        int storageBytes() {
            return coverage != null ? coverage.length : binary.length * Long.BYTES;
        }
    }

    /**
     * Accumulates the alpha- and coverage-weighted luma of the added pixels. Having zero
     * coverage yields middle grey ({@code 128}).
     */
    public static final class Neutral {
        private long sum;
        private long weight;

        public void addArgb(int pixel, int extraCover) {
            add(pixel, extraCover, false);
        }

        public void addAbgr(int pixel, int extraCover) {
            add(pixel, extraCover, true);
        }

        private void add(int pixel, int extraCover, boolean abgr) {
            // Weight is alpha times cover, at most 255 * 255 = 65025. The long sums keep large
            // textures from overflowing.
            int w = (pixel >>> 24) * (extraCover & 0xFF);
            if (w == 0) {
                return;
            }
            sum += (long) luma(pixel, abgr) * w;
            weight += w;
        }

        public float value() {
            return weight == 0L ? 128f : (float) ((double) sum / (double) weight);
        }
    }

    /**
     * Precomputed 256-entry luminance → recoloured packed RGB LUTs.
     *
     * <p>Luminance is anchored at the artwork's neutral level, then mapped in cube-root
     * linear-light space between black, the target colour and white. Using a difference from that
     * anchor preserves local wrinkle contrast instead of collapsing every pixel to the same
     * coloured L value.
     */
    public static final class Palette {
        private final int[] rgb = new int[256];
        private final int[] bgr = new int[256];

        public Palette(int target, float neutral) {
            // Out-of-range neutrals are clamped to [0, 255]; NaN or infinite falls back to middle
            // grey.
            float anchor = Float.isFinite(neutral)
                    ? Math.max(0f, Math.min(255f, neutral)) : 128f;
            double[] t = toLab(target);
            double anchorLight = greyLight(anchor / 255d);
            for (int l = 0; l < 256; l++) {
                // Difference in cube-root linear light, the same space as Oklab L, so it can be
                // added to the target's L.
                double delta = greyLight(l / 255d) - anchorLight;
                // Tone curve: at zero contrast it returns the fabric itself;
                // positive and negative contrast use the remaining room toward white/black.
                double span = delta < 0d ? t[0] : 1d - t[0];
                // Saturating curve: amount stays below span, so results never cross black or
                // white. With span 0.5 and delta 0.5 it gives 0.5 * (1 - e^-1) ≈ 0.316. A span of
                // 0 means the target already sits at that extreme, so no shift.
                double amount = span <= 0d ? 0d
                        : Math.copySign(span * -Math.expm1(-Math.abs(delta) / span), delta);
                double light = Math.max(0d, Math.min(1d, t[0] + amount));
                // At the anchor, use the target colour itself.
                int color = Math.abs(l - anchor) < 1e-5
                        ? target & 0xFFFFFF : fromLab(light, t[1], t[2]);
                rgb[l] = color;
                // Swaps the red and blue bytes so the ABGR table can be OR-ed straight into ABGR
                // pixels.
                bgr[l] = ((color & 0xFF) << 16) | (color & 0xFF00) | (color >>> 16 & 0xFF);
            }
        }

        public int argb(int pixel, int extraCover) {
            return apply(pixel, extraCover, false);
        }

        public int abgr(int pixel, int extraCover) {
            return apply(pixel, extraCover, true);
        }

        private int apply(int pixel, int extraCover, boolean abgr) {
            int cover = extraCover & 0xFF;
            // Uncovered or fully transparent pixels are returned untouched. Alpha is always kept
            // from the source pixel.
            if (cover == 0 || pixel >>> 24 == 0) {
                return pixel;
            }
            int mapped = (abgr ? bgr : rgb)[luma(pixel, abgr)];
            if (cover == 0xFF) {
                return (pixel & 0xFF000000) | mapped;
            }
            int r = mix(pixel >>> 16, mapped >>> 16, cover);
            int g = mix(pixel >>> 8, mapped >>> 8, cover);
            int b = mix(pixel, mapped, cover);
            return (pixel & 0xFF000000) | (r << 16) | (g << 8) | b;
        }

        private static int mix(int from, int to, int cover) {
            // Rounded blend of 8-bit channels: from 0, to 255, cover 128 gives (32640 + 127) / 255
            // = 128.
            return ((from & 0xFF) * (255 - cover) + (to & 0xFF) * cover + 127) / 255;
        }
    }

    /** sRGB channel in {@code [0, 1]} to linear light. */
    private static double linear(double channel) {
        return channel <= 0.04045 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    private static double greyLight(double channel) {
        return Math.cbrt(linear(channel));
    }

    /** Packed sRGB to Oklab {@code [L, a, b]}. */
    private static double[] toLab(int color) {
        double r = linear((color >>> 16 & 0xFF) / 255d);
        double g = linear((color >>> 8 & 0xFF) / 255d);
        double b = linear((color & 0xFF) / 255d);
        double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);
        return new double[]{
                0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s,
                1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s,
                0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s,
        };
    }

    /** Oklab to linear {@code [r, g, b]}. */
    private static double[] linearRgb(double light, double a, double b) {
        double l = light + 0.3963377774 * a + 0.2158037573 * b;
        double m = light - 0.1055613458 * a - 0.0638541728 * b;
        double s = light - 0.0894841775 * a - 1.2914855480 * b;
        l = l * l * l;
        m = m * m * m;
        s = s * s * s;
        return new double[]{
                4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s,
                -1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s,
                -0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s,
        };
    }

    private static boolean inGamut(double[] l) {
        for (double c : l) {
            // Small tolerance so rounding noise at the gamut edge does not trigger chroma
            // reduction.
            if (c < -1e-6 || c > 1.000001) {
                return false;
            }
        }
        return true;
    }

    /** Linear light to an 8-bit sRGB channel. */
    private static int channel(double c) {
        c = Math.max(0d, Math.min(1d, c));
        return (int) Math.round(255d * (c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055));
    }

    /**
     * Oklab to packed sRGB. Out-of-gamut colours are bisected toward zero chroma, which is always
     * inside the gamut.
     */
    private static int fromLab(double light, double a, double b) {
        // Extreme lightness maps straight to black or white, whatever the chroma.
        if (light <= 0d) return 0;
        if (light >= 1d) return 0xFFFFFF;
        double[] linear = linearRgb(light, a, b);
        if (!inGamut(linear)) {
            // lo always stays in gamut, starting at zero chroma. Sixteen halvings fix the chroma
            // scale to within 1/65536.
            double lo = 0d, hi = 1d;
            for (int i = 0; i < 16; i++) {
                double mid = (lo + hi) * 0.5;
                if (inGamut(linearRgb(light, a * mid, b * mid))) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            linear = linearRgb(light, a * lo, b * lo);
        }
        int r = channel(linear[0]);
        int g = channel(linear[1]);
        int bb = channel(linear[2]);
        return (r << 16) | (g << 8) | bb;
    }

    private static int luma(int pixel, boolean abgr) {
        int blue = pixel & 0xFF;
        int green = pixel >>> 8 & 0xFF;
        int red = pixel >>> 16 & 0xFF;
        // Weights sum to 256, so after the +128 rounding and shift the result stays in [0, 255].
        // White gives (256 * 255 + 128) >>> 8 = 255. ABGR swaps which byte is read as red and
        // which as blue.
        return (77 * (abgr ? blue : red) + 150 * green + 29 * (abgr ? red : blue) + 128) >>> 8;
    }
}
