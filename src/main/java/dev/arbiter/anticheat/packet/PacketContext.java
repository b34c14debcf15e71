/*
 * A reusable holder for one packet's player state, raw event and receive time. populate fills it
 * and returns it for chaining, reset clears it, and nativeEvent returns the event cast to the
 * requested type, or null when the type doesn't match.
 */
package dev.arbiter.anticheat.packet;

import dev.arbiter.anticheat.profile.PlayerState;

public final class PacketContext {

    private PlayerState state;
    private Object nativeEvent;
    private long receivedNanos;

    public PacketContext populate(PlayerState state, Object nativeEvent) {
        this.state = state;
        this.nativeEvent = nativeEvent;
        this.receivedNanos = System.nanoTime();
        return this;
    }

    public void reset() {
        state = null;
        nativeEvent = null;
        receivedNanos = 0L;
    }

    public PlayerState state() {
        return state;
    }

    public long receivedNanos() {
        return receivedNanos;
    }

    public <T> T nativeEvent(Class<T> type) {
        return type.isInstance(nativeEvent) ? type.cast(nativeEvent) : null;
    }
}
