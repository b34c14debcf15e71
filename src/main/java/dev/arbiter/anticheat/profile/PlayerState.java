package dev.arbiter.anticheat.profile;

import dev.arbiter.anticheat.evidence.MovementTrace;
import dev.arbiter.anticheat.physics.WorldSnapshot;
import dev.arbiter.anticheat.predict.Prediction;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * All mutable per-player state.
 *
 * <p>Every detector's state lives behind a key in {@link #checkState}, so adding
 * a detector never edits this class.
 */
public final class PlayerState {

	private final UUID uuid;
	private final String name;
	private final Connection connection;

	private final MovementTracker movement = new MovementTracker();
	private final RotationTracker rotation;
	private final CombatTracker combat;
	private final LatencyTracker latency;
	private final VelocityTracker velocity = new VelocityTracker();
	private final EnvironmentTracker environment = new EnvironmentTracker();
	private final EntityTracker entities = new EntityTracker();
	private final MovementTrace trace = new MovementTrace();

	/**
	 * computeIfAbsent on this map runs a factory at most once per key, so concurrent callers get
	 * the same instance.
	 */
	private final Map<String, Object> checkState = new ConcurrentHashMap<>();

	private volatile boolean exempt;
	/**
	 * -1 until the connection's entity id is set.
	 */
	private volatile int entityId = -1;
	private volatile int graceTicks;

	/** Most recent prediction. */
	private volatile Prediction lastPrediction = Prediction.INVALID;

	/** The world as bound to the player's current dimension. */
	private volatile WorldSnapshot world;

	public PlayerState(UUID uuid, String name, Connection connection,
			int rotationHistory, int maximumPendingTransactions, int latencySamples) {
		this.uuid = uuid;
		this.name = name;
		this.connection = connection;
		this.rotation = new RotationTracker(rotationHistory);
		this.combat = new CombatTracker();
		this.latency = new LatencyTracker(maximumPendingTransactions, latencySamples);
	}

	public UUID uuid() {
		return uuid;
	}

	/** The connection's entity id, or -1 if not yet known. */
	public int entityId() {
		return entityId;
	}

	public void entityId(int entityId) {
		this.entityId = entityId;
	}

	public String name() {
		return name;
	}

	public Connection connection() {
		return connection;
	}

	public InputMode inputMode() {
		return connection.inputMode();
	}

	public MovementTracker movement() {
		return movement;
	}

	public RotationTracker rotation() {
		return rotation;
	}

	public CombatTracker combat() {
		return combat;
	}

	public LatencyTracker latency() {
		return latency;
	}

	public VelocityTracker velocity() {
		return velocity;
	}

	public EnvironmentTracker environment() {
		return environment;
	}

	public EntityTracker entities() {
		return entities;
	}

	public MovementTrace trace() {
		return trace;
	}

	/**
	 * Returns the state object a detector registered under {@code key}, creating
	 * it with {@code factory} on first use. Lets each detector own its state
	 * without editing this class.
	 */
	@SuppressWarnings("unchecked")
	public <T> T checkState(String key, Supplier<T> factory) {
		// Unchecked cast: every caller must use the same type for a given key, or the caller's
		// assignment throws ClassCastException.
		return (T) checkState.computeIfAbsent(key, ignored -> factory.get());
	}

	public boolean exempt() {
		return exempt;
	}

	public void exempt(boolean exempt) {
		this.exempt = exempt;
	}

	/** The world as bound to the current dimension; null until set. */
	public WorldSnapshot world() {
		return world;
	}

	public void world(WorldSnapshot world) {
		this.world = world;
	}

	public Prediction lastPrediction() {
		return lastPrediction;
	}

	public void lastPrediction(Prediction prediction) {
		this.lastPrediction = prediction;
	}

	/**
	 * Suppresses flags for the given number of ticks. Grace only ever extends:
	 * a short grant can never shorten an active one.
	 */
	public void grantGrace(int ticks) {
		// Only raises the counter, e.g. 10 remaining and a grant of 5 stays 10; a grant of 20 sets
		// 20.
		if (ticks > graceTicks) {
			graceTicks = ticks;
		}
	}

	public boolean inGrace() {
		return graceTicks > 0;
	}

	/** Advances per-tick counters. Called once per simulation tick. */
	public void tick() {
		// Counts down once per tick and stops at zero.
		if (graceTicks > 0) {
			graceTicks--;
		}
		environment.tickRiptide();
		environment.tickGlide();
		entities.tick();
	}

	/**
	 * Multiplier applied to movement-prediction tolerances (1.0 = nominal),
	 * widened for Bedrock clients, input modes without rotation analysis and
	 * complicating environments.
	 */
	public double toleranceMultiplier() {
		// Additions stack, e.g. Bedrock, input without rotation analysis and a complicating
		// environment gives 1.0 + 0.35 + 0.20 + 0.25 = 1.80.
		double multiplier = 1.0;
		if (connection.bedrock()) {
			multiplier += 0.35;
		}
		if (!connection.inputMode().supportsRotationAnalysis()) {
			multiplier += 0.20;
		}
		if (environment.hasComplicatingCondition()) {
			multiplier += 0.25;
		}
		return multiplier;
	}

	/** Clears transient state. */
	public void reset() {
		// Exemption, grace, entity id, world and connection survive a reset.
		movement.reset();
		rotation.reset();
		combat.reset();
		latency.reset();
		velocity.reset();
		environment.reset();
		entities.reset();
		trace.reset();
		// Discards every detector's state; the next checkState call rebuilds it from the factory.
		checkState.clear();
		lastPrediction = Prediction.INVALID;
	}
}
