package dev.arbiter.anticheat.profile;

import dev.arbiter.anticheat.math.Vec3;

/**
 * An incoming velocity, held until the transaction that closes it has been
 * acknowledged.
 *
 * <p>Transaction ids count downward, so a later acknowledgement carries a
 * smaller id.
 */
public record VelocityEntry(Vec3 velocity, int closeTransactionId, long atNanos) {

	/** Nothing acknowledged yet. */
	private static final int NOTHING_ACKNOWLEDGED = Integer.MIN_VALUE;

	/** Whether the acknowledged id has reached this entry's close transaction. */
	public boolean resolved(int acknowledgedId) {
		// Ids count downward, so reaching the close id means less than or equal to it, e.g. close
		// -30005 is resolved by -30006 but not by -30004.
		return acknowledgedId != NOTHING_ACKNOWLEDGED && acknowledgedId <= closeTransactionId;
	}

	/** Not yet resolved by the given acknowledgement. */
	public boolean ambiguous(int acknowledgedId) {
		return !resolved(acknowledgedId);
	}
}
