/*
 * Holds grid arithmetic for four-column catalogues and a Scroll that eases its current offset
 * toward a clamped target each frame; move changes only the target, while jump and thumb dragging
 * set both at once so the view follows the thumb without lag.
 */
package org.quaroro.kiura.better_character.client.gui;

/** Pure geometry and smoothing state for catalogue grids. */
public final class CatalogLayout {
    public static final int COLUMNS = 4;
    public static final int GAP = 6;

    private CatalogLayout() {
    }

    /** Uses the available width so the columns reach both gallery edges. */
    public static int cellSize(int viewportWidth) {
        // A 200 px viewport gives (200-18)/4 = 45 px cells; results stay within 16 to 54.
        return Math.max(16, Math.min(54, (viewportWidth - GAP * (COLUMNS - 1)) / COLUMNS));
    }

    public static int contentHeight(int items, int cell) {
        // Nine items at 45 px make 3 rows: 3*51-6 = 147, with no trailing gap.
        return items == 0 ? 0 : ((items + COLUMNS - 1) / COLUMNS) * (cell + GAP) - GAP;
    }

    /** Sizes a colour grid to its rows, capped by the preferred height. */
    public static int colorViewportHeight(int items, int cell, int preferred) {
        int rows = Math.max(1, (items + COLUMNS - 1) / COLUMNS);
        // Reserves 24 px beyond the rows and never goes below one cell, even with no items.
        return Math.max(cell, Math.min(preferred, rows * (cell + GAP) + 24));
    }

    /** Exponentially smoothed scroll position with a draggable thumb. */
    public static final class Scroll {
        public double current;
        public double target;
        private double maximum;
        private long lastNanos;

        public Scroll(double max, double start) {
            maximum = Math.max(0.0, max);
            current = target = clamp(start);
        }

        private double clamp(double value) {
            return Math.max(0.0, Math.min(maximum, value));
        }

        public double maximum() {
            return maximum;
        }

        public void move(double delta) {
            target = clamp(target + delta);
        }

        public void jump(double value) {
            current = target = clamp(value);
        }

        public void update(long now) {
            if (lastNanos == 0L) lastNanos = now;
            // A lastNanos of 0 marks the first call, whose elapsed time is zero; steps are capped
            // at 50 ms, so a stalled frame moves at most about 59% (1-e^-0.9) of the way.
            double seconds = Math.min(0.05, Math.max(0.0, (now - lastNanos) / 1_000_000_000.0));
            lastNanos = now;
            double response = 1.0 - Math.exp(-18.0 * seconds);
            current += (target - current) * response;
            // Snaps the last hundredth so current equals target exactly instead of approaching it
            // forever.
            if (Math.abs(current - target) < 0.01) current = target;
        }

        public int thumbSize(int height) {
            // The thumb is proportional to visible over total height: 100 px with maximum 300
            // gives 25, never under 18 or over the track.
            return Math.min(height, Math.max(18, (int) Math.round(
                    (double) height * height / (height + maximum))));
        }

        public int thumbOffset(int height) {
            int travel = height - thumbSize(height);
            return maximum == 0.0 ? 0 : (int) Math.round(travel * current / maximum);
        }

        public void drag(double mouseY, int height, double grabOffset) {
            int travel = height - thumbSize(height);
            jump(travel <= 0 ? 0.0 : (mouseY - grabOffset) * maximum / travel);
        }
    }
}
