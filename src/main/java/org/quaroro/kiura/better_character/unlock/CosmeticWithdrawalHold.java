/*
 * Times one press-and-hold for a withdrawal, using System.nanoTime values. complete() succeeds
 * once, and only when more than 5 and at most 15 seconds have passed since the start.
 */
package org.quaroro.kiura.better_character.unlock;

public final class CosmeticWithdrawalHold {
    public static final long DURATION_NANOS = 5_000_000_000L;
    public static final long TIMEOUT_NANOS = 15_000_000_000L;
    private final long started;
    private boolean consumed;

    public CosmeticWithdrawalHold(long started) {
        this.started = started;
    }

    public boolean expired(long now) {
        return now - started > TIMEOUT_NANOS;
    }

    public boolean complete(long now) {
        long elapsed = now - started;
        if (consumed || elapsed < DURATION_NANOS || expired(now)) {
            return false;
        }
        consumed = true;
        return true;
    }
}
