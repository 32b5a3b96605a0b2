package org.quaroro.kiura.better_character.client.gui;

/** Mouse-wheel behavior for body value sliders. */
public final class BodyInputMath {
    private BodyInputMath() {
    }

    /** Steps the value in the wheel's direction; a non-finite or zero amount only clamps it. */
    public static double wheel(double current, double vertical, boolean fine) {
        // A non-finite current value restarts from the midpoint 0.5.
        double value = Double.isFinite(current) ? current : 0.5;
        if (!Double.isFinite(vertical) || vertical == 0.0) {
            return Math.max(0.0, Math.min(1.0, value));
        }
        double step = fine ? 0.005 : 0.02;
        // Only the sign of the wheel amount counts, so a fast scroll still moves one step: 0.02,
        // or 0.005 in fine mode.
        return Math.max(0.0, Math.min(1.0, value + Math.signum(vertical) * step));
    }
}
