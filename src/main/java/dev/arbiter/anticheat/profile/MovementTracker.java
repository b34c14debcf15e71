package dev.arbiter.anticheat.profile;

import dev.arbiter.anticheat.math.Vec3;

/**
 * Per-player movement state derived from position packets.
 */
public final class MovementTracker {

	/** Whether the current position packet's on-ground flag is trusted. */
	public enum Ground {
		GROUND, AIR,
		/** The packet did not carry trustworthy ground information. */
		UNKNOWN
	}

	private volatile Vec3 position = Vec3.ZERO;
	private volatile Vec3 previousPosition = Vec3.ZERO;
	private volatile Vec3 delta = Vec3.ZERO;
	private volatile Vec3 previousDelta = Vec3.ZERO;

	private volatile boolean serverOnGround;
	private volatile boolean previousServerOnGround;
	private volatile boolean groundKnown;
	private volatile boolean previousGroundKnown;
	private volatile boolean everPositioned;
	private volatile boolean lastUpdateDiscontinuous = true;

	private volatile int airTicks;
	private volatile int sinceTeleportTicks = Integer.MAX_VALUE;

	/** Set when a position was applied without a movement interval (teleport, reset). */
	private boolean discontinuity = true;

	/**
	 * Applies a movement packet.
	 *
	 * @param newPosition the packet's absolute position
	 * @param ground      whether the on-ground flag is trustworthy
	 */
	public void update(Vec3 newPosition, Ground ground) {
		// Captured before the flag is cleared below, so this update's delta and
		// lastUpdateDiscontinuous describe the interval leading into it.
		boolean wasDiscontinuous = discontinuity;

		// Must run before position is overwritten; the delta below subtracts this old position.
		previousPosition = position;
		position = newPosition;
		previousDelta = delta;
		// A delta is only meaningful across a continuous interval.
		delta = wasDiscontinuous ? Vec3.ZERO : newPosition.subtract(previousPosition);
		lastUpdateDiscontinuous = wasDiscontinuous;
		discontinuity = false;
		everPositioned = true;

		previousServerOnGround = serverOnGround;
		previousGroundKnown = groundKnown;
		// UNKNOWN only clears groundKnown; serverOnGround and airTicks keep their last trusted
		// values.
		if (ground == Ground.UNKNOWN) {
			groundKnown = false;
		} else {
			groundKnown = true;
			serverOnGround = ground == Ground.GROUND;
			// Counts consecutive packets flagged airborne; any grounded packet resets it to 0.
			airTicks = serverOnGround ? 0 : airTicks + 1;
		}

		// Integer.MAX_VALUE means no teleport seen; the guard keeps it from wrapping negative.
		if (sinceTeleportTicks < Integer.MAX_VALUE) {
			sinceTeleportTicks++;
		}
	}

	/**
	 * Forces the tracker to a teleport destination. The ground state is reset to
	 * unknown: the client may spawn in the air, so the next on-ground edge is
	 * evidence, not an assumption.
	 */
	public void markTeleport(Vec3 destination) {
		// The next update sees this and reports a zero delta, since the teleport is no movement
		// interval. serverOnGround itself is left unchanged.
		discontinuity = true;
		position = destination;
		previousPosition = destination;
		delta = Vec3.ZERO;
		previousDelta = Vec3.ZERO;
		sinceTeleportTicks = 0;
		airTicks = 0;
		previousServerOnGround = false;
		groundKnown = false;
		previousGroundKnown = false;
		everPositioned = true;
	}

	public Vec3 position() {
		return position;
	}

	public Vec3 delta() {
		return delta;
	}

	public Vec3 previousDelta() {
		return previousDelta;
	}

	public boolean serverOnGround() {
		return serverOnGround;
	}

	public boolean previousServerOnGround() {
		return previousServerOnGround;
	}

	public int airTicks() {
		return airTicks;
	}

	public boolean groundKnown() {
		return groundKnown;
	}

	public boolean previousGroundKnown() {
		return previousGroundKnown;
	}

	public boolean everPositioned() {
		return everPositioned;
	}

	/**
	 * Whether the most recent {@link #update} had no movement interval before
	 * it (the first position after a teleport or fresh profile). For such an
	 * update {@link #delta()} is unknowable rather than zero.
	 */
	public boolean lastUpdateDiscontinuous() {
		return lastUpdateDiscontinuous;
	}

	/** Movement packets since the last teleport, or a large value if none. */
	public int ticksSinceTeleport() {
		return sinceTeleportTicks;
	}

	/** Clears positions, deltas and ground knowledge. */
	public void reset() {
		// sinceTeleportTicks, serverOnGround and lastUpdateDiscontinuous are left as they are.
		position = Vec3.ZERO;
		previousPosition = Vec3.ZERO;
		delta = Vec3.ZERO;
		previousDelta = Vec3.ZERO;
		airTicks = 0;
		discontinuity = true;
		previousServerOnGround = false;
		groundKnown = false;
		previousGroundKnown = false;
		everPositioned = false;
	}
}
