package dev.arbiter.anticheat.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Velocities the client has yet to acknowledge, and the movement headroom
 * they grant.
 */
public final class VelocityTracker {

	/** Bound against packet floods. */
	private static final int MAXIMUM_PENDING = 8;

	private final List<VelocityEntry> pending = new ArrayList<>(MAXIMUM_PENDING);

	/** Lets {@link #hasPending()} answer without taking the lock. */
	private volatile boolean anyPending;

	public synchronized void record(VelocityEntry entry) {
		pending.add(entry);
		// Drop the oldest if something floods us.
		while (pending.size() > MAXIMUM_PENDING) {
			// Entries are appended in arrival order, so index 0 is the oldest.
			pending.remove(0);
		}
		anyPending = true;
	}

	/** Removes everything the acknowledgement has resolved. */
	public synchronized void acknowledge(int transactionId) {
		pending.removeIf(entry -> entry.resolved(transactionId));
		// Updated inside the lock so the lock-free flag matches the list after removal.
		anyPending = !pending.isEmpty();
	}

	/** Entries not yet resolved by the given acknowledgement. */
	public synchronized List<VelocityEntry> ambiguous(int transactionId) {
		List<VelocityEntry> ordered = new ArrayList<>(pending.size());
		for (VelocityEntry entry : pending) {
			if (entry.ambiguous(transactionId)) {
				ordered.add(entry);
			}
		}
		return ordered;
	}

	public boolean hasPending() {
		return anyPending;
	}

	/**
	 * The allowance peaks from entries no older than {@code window}, each
	 * decayed by its age in ticks.
	 *
	 * @return horizontal, vertical-up and vertical-down peaks
	 */
	public synchronized double[] recentAllowance(long window, long now) {
		double horizontal = 0, verticalUp = 0, verticalDown = 0;
		for (VelocityEntry entry : pending) {
			long age = now - entry.atNanos();
			// window, now and atNanos are all nanoseconds.
			if (age > window) {
				continue;
			}
			// 2e-8 ticks per ns is 1 tick per 50,000,000 ns, e.g. 100 ms gives 2 ticks. Future
			// timestamps are clamped to 0 ticks.
			double ticks = Math.max(0, age * TICKS_PER_NANO);
			// Vertical decays by 0.98 per tick, horizontal by 0.91, e.g. y 0.4 after 2 ticks
			// becomes 0.384.
			double y = entry.velocity().y() * Math.pow(0.98, ticks);
			horizontal = Math.max(horizontal,
					Math.hypot(entry.velocity().x(), entry.velocity().z()) * Math.pow(0.91, ticks));
			verticalUp = Math.max(verticalUp, y);
			// Peaks start at 0, so upward velocities feed only verticalUp and downward ones only
			// verticalDown; with no entries all three are 0.
			verticalDown = Math.max(verticalDown, -y);
		}
		return new double[] { horizontal, verticalUp, verticalDown };
	}

	public synchronized void reset() {
		pending.clear();
		anyPending = false;
	}

	/** One tick is 50 ms. */
	private static final double TICKS_PER_NANO = 2e-8;
}
