package dev.arbiter.anticheat.profile;

import dev.arbiter.anticheat.buffer.Samples;
import dev.arbiter.anticheat.physics.Physics;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Estimates round-trip time from transaction acknowledgements.
 *
 * <p>Pending transactions are monitored so their latency can be calculated
 * when acknowledged.
 */
public final class LatencyTracker {

	/** Ids count downward from here; the first issued id is one below it. */
	private static final int ID_ORIGIN = -30000;

	private final ConcurrentSkipListMap<Integer, Long> pending = new ConcurrentSkipListMap<>();
	private final Samples roundTrips;
	private final AtomicInteger nextId = new AtomicInteger(ID_ORIGIN);
	private final int maximumPending;

	private volatile int lastAcknowledgedId = Integer.MIN_VALUE;
	private volatile double lastRoundTripMillis;

	public LatencyTracker(int maximumPending, int sampleHistory) {
		this.maximumPending = maximumPending;
		this.roundTrips = new Samples(sampleHistory);
	}

	/** Id of the next transaction to issue, without consuming it. */
	public int nextIdToIssue() {
		// The first call returns ID_ORIGIN - 1, i.e. -30001.
		return nextId.get() - 1;
	}

	/** Issues the next transaction id and records when it was sent. */
	public int issue() {
		int id = nextId.decrementAndGet();
		pending.put(id, System.nanoTime());
		// Bound memory if the client stops responding.
		while (pending.size() > maximumPending && pending.pollLastEntry() != null) {
			// Drop the oldest entries (ids count downward, so the highest key is the oldest).
		}
		return id;
	}

	/**
	 * Records an acknowledgement and returns the round-trip time in
	 * milliseconds, or the most recent value if the id is unknown.
	 */
	public double acknowledge(int id) {
		Long sent = pending.remove(id);
		// Ids count downward, so keys above this id were issued earlier; acknowledging it drops
		// those older transactions even if they were never answered.
		pending.tailMap(id, false).clear();
		lastAcknowledgedId = id;
		// An unknown id (evicted or already acknowledged) still advances lastAcknowledgedId and
		// prunes older entries before returning the previous value.
		if (sent == null) {
			return lastRoundTripMillis;
		}

		// Nanoseconds to milliseconds, e.g. 75,000,000 ns gives 75.0 ms.
		double millis = (System.nanoTime() - sent) / 1_000_000.0;
		lastRoundTripMillis = millis;
		roundTrips.add(millis);
		return millis;
	}

	/** Smoothed round-trip time in milliseconds. */
	public double smoothedRoundTripMillis() {
		return roundTrips.isEmpty() ? lastRoundTripMillis : roundTrips.mean();
	}

	/** Standard deviation of recent round trips; a proxy for connection jitter. */
	public double jitterMillis() {
		return roundTrips.standardDeviation();
	}

	/** The most recently acknowledged transaction id, or {@link Integer#MIN_VALUE}. */
	public int lastAcknowledgedId() {
		return lastAcknowledgedId;
	}

	/** Smoothed round-trip time rounded up to whole ticks. */
	public int lagTicks() {
		// One tick is 50 ms, e.g. 120 ms gives 2.4, rounded up to 3 ticks; 0 ms gives 0.
		return (int) Math.ceil(smoothedRoundTripMillis() / Physics.TICK_MILLIS);
	}

	/** Clears all samples and pending transactions. */
	public void reset() {
		pending.clear();
		roundTrips.clear();
		lastAcknowledgedId = Integer.MIN_VALUE;
		lastRoundTripMillis = 0;
	}
}
