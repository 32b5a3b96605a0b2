// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.util.math;

public class AxisAlignedBB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    /**
     * Rounds to three decimals, unlike Minecraft, which prints each double in full.
     */
    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "box[%.3f, %.3f, %.3f -> %.3f, %.3f, %.3f]", minX,
                minY, minZ, maxX, maxY, maxZ);
    }
}
