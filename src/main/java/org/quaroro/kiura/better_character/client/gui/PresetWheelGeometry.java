package org.quaroro.kiura.better_character.client.gui;

/** Pure circular-sector hit testing. It has no Minecraft classes and is therefore testable on its own. */
public final class PresetWheelGeometry {
    private PresetWheelGeometry() {
    }

    /** Sector 0 is upward and sectors are numbered clockwise. Points inside the inner radius or beyond the outer radius return -1. */
    public static int slotAt(
            double dx, double dy, double inner, double outer, int count
    ) {
        double distance = Math.hypot(dx, dy);
        if (count <= 0 || distance < inner || distance > outer) {
            return -1;
        }
        // Each sector spans 2π/count; the upward offset and a half step place the middle of sector
        // 0 straight up.
        double step = Math.PI * 2.0 / count;
        double angle = Math.atan2(dy, dx) + (Math.PI / 2.0) + (step / 2.0);
        // A double modulo wraps negative angles into [0, 2π).
        angle = (angle % (Math.PI * 2.0) + Math.PI * 2.0) % (Math.PI * 2.0);
        // The clamp catches a floating-point result equal to count at the wrap point.
        return Math.min(count - 1, (int) (angle / step));
    }
}
