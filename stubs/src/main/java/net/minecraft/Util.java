// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** Milliseconds of a clock that never runs backwards. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
