package dev.arbiter.anticheat.profile;

import dev.arbiter.anticheat.buffer.Ring;
import dev.arbiter.anticheat.buffer.Samples;
import dev.arbiter.anticheat.math.Maths;

/**
 * Per-player rotation state and a rolling history for aim analysis.
 */
public final class RotationTracker {

	private final Ring<RotationSample> history;
	private final Samples yawDeltas;
	private final Samples pitchDeltas;

	private volatile float yaw;
	private volatile float pitch;
	private volatile float deltaYaw;
	private volatile float deltaPitch;

	public RotationTracker(int historySize) {
		this.history = new Ring<>(historySize);
		// All three buffers share historySize so their windows cover the same updates.
		this.yawDeltas = new Samples(historySize);
		this.pitchDeltas = new Samples(historySize);
	}

	/** Applies new rotation values, taking the shortest angular path for yaw. */
	public void update(float newYaw, float newPitch) {
		// Yaw wraps around, so it uses the angular difference; pitch is a plain subtraction. After
		// construction or reset the first delta is measured from 0.
		deltaYaw = Maths.angleDifference(yaw, newYaw);
		deltaPitch = newPitch - pitch;
		yaw = newYaw;
		pitch = newPitch;

		// The sample windows hold magnitudes so means ignore direction; history keeps the signed
		// values.
		yawDeltas.add(Math.abs(deltaYaw));
		pitchDeltas.add(Math.abs(deltaPitch));
		history.add(new RotationSample(deltaYaw, deltaPitch));
	}

	public float yaw() {
		return yaw;
	}

	public float pitch() {
		return pitch;
	}

	public float deltaYaw() {
		return deltaYaw;
	}

	public Ring<RotationSample> history() {
		return history;
	}

	/** Mean absolute per-tick yaw change over the window. */
	public double meanYawDelta() {
		return yawDeltas.mean();
	}

	/** Mean absolute per-tick pitch change over the window. */
	public double meanPitchDelta() {
		return pitchDeltas.mean();
	}

	public void reset() {
		history.clear();
		yawDeltas.clear();
		pitchDeltas.clear();
		yaw = 0;
		pitch = 0;
		deltaYaw = 0;
		deltaPitch = 0;
	}
}
