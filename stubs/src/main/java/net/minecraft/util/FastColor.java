// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    public static final class ARGB32 {
        private ARGB32() {
        }

        public static int colorFromFloat(float alpha, float red, float green, float blue) {
            return (int) (alpha * 255.0F) << 24 | (int) (red * 255.0F) << 16 | (int) (green * 255.0F) << 8 | (int) (blue * 255.0F);
        }
    }
}
