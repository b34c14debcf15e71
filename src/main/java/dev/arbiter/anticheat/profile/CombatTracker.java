/*
 * Counts attacks and stamps the latest one with a caller-supplied nanosecond time. Elapsed time
 * subtracts that stamp from System.nanoTime, so it is only meaningful when callers pass nanoTime
 * readings.
 */
package dev.arbiter.anticheat.profile;

import java.util.concurrent.atomic.AtomicInteger;

public final class CombatTracker {

    private final AtomicInteger attacks = new AtomicInteger();
    private volatile long lastAttackNanos;

    public void recordAttack(long nanos) {
        attacks.incrementAndGet();
        lastAttackNanos = nanos;
    }

    public int attackCount() {
        return attacks.get();
    }

    public double millisSinceAttack() {
        long last = lastAttackNanos;
        // Zero means no attack since creation or reset, which is reported as MAX_VALUE.
        if (last == 0) {
            return Double.MAX_VALUE;
        }
        return (System.nanoTime() - last) / 1_000_000.0;
    }

    public void reset() {
        attacks.set(0);
        lastAttackNanos = 0;
    }
}
