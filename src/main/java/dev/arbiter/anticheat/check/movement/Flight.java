package dev.arbiter.anticheat.check.movement;

import dev.arbiter.anticheat.check.CheckInfo;
import dev.arbiter.anticheat.check.CheckResult;
import dev.arbiter.anticheat.check.CheckSettings;
import dev.arbiter.anticheat.check.Confidence;
import dev.arbiter.anticheat.check.FlagSink;
import dev.arbiter.anticheat.check.PacketCheck;
import dev.arbiter.anticheat.math.Maths;
import dev.arbiter.anticheat.packet.PacketContext;
import dev.arbiter.anticheat.profile.EnvironmentTracker;
import dev.arbiter.anticheat.profile.MovementTracker;
import dev.arbiter.anticheat.profile.PlayerState;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Detects airborne movement that does not follow gravity.
 *
 * <p>Two probes run against every evaluated delta. The first compares the observed vertical motion to
 * what gravity would predict from the previous tick's motion. The second watches for a vertical position
 * pinned within a narrow band for too many ticks without touching the ground.
 *
 * <p>The check does not apply when the player is flying or allowed to fly, gliding, riding, riptiding,
 * touching climbables, liquids, honey or motion-clamping blocks, standing on an entity, or under
 * levitation or slow falling.
 */
public final class Flight extends PacketCheck {

    private static final CheckInfo INFO = new CheckInfo("flight", "Flight", CheckInfo.Category.MOVEMENT, 0.9);

    /** Airborne ticks that must pass before the probes judge a move. */
    private static final int SETTLING_TICKS = 4;

    /** Consecutive ground-unknown ticks after which the hover count is discarded. */
    private static final int MAXIMUM_BLIND_TICKS = 40;

    private static final class State {
        private int hoverTicks;
        /** Consecutive ticks on which the ground state was unknown. */
        private int blindTicks;
        /** Whether the previous judged tick followed a ground-unknown stretch. */
        private boolean judgedResumed;
        private double lastY;
    }

    private volatile double gravityTolerance = 0.005;
    private volatile int maximumHoverTicks = 20;
    private volatile double hoverBand = 0.05;

    public Flight(FlagSink sink) {
        super(INFO, sink);
    }

    @Override
    public void configure(CheckSettings settings) {
        super.configure(settings);
        gravityTolerance = settings.getDouble("gravity-tolerance", 0.005);
        maximumHoverTicks = settings.getInt("maximum-hover-ticks", 20);
        hoverBand = settings.getDouble("hover-band", 0.05);
    }

    @Override
    public boolean applies(PlayerState state) {
        EnvironmentTracker environment = state.environment();
        return !environment.flying()
            && !environment.allowedFlight()
            && !environment.recentlyGliding()
            && !environment.insideVehicle()
            && !environment.riptiding()
            && !environment.touchingClimbable()
            && !environment.touchingLiquid()
            && !environment.touchingMotionClamp()
            && !environment.touchingHoney()
            && !environment.standingOnEntity()
            && !environment.hasEffect("LEVITATION")
            && !environment.hasEffect("SLOW_FALLING");
    }

    @Override
    protected void inspect(PlayerState state, PacketContext context) {
        if (!isPositionUpdate(context)) {
            return; // a placeholder carries no real delta
        }

        MovementTracker movement = state.movement();
        State scratch = stateFor(state, State::new);

        if (!movement.groundKnown()) {
            // Without a known ground state nothing can be judged; a long blind stretch also drops the
            // hover count so it is not carried over.
            if (++scratch.blindTicks > MAXIMUM_BLIND_TICKS) {
                // The hover count is dropped only from the 41st consecutive unknown tick on;
                // shorter blind stretches keep it and the lastY anchor.
                scratch.hoverTicks = 0;
            }
            skip(state, "ground-unknown");
            return;
        }

        // The first judged tick after a blind stretch is spared the gravity probe.
        boolean resumed = scratch.blindTicks > 0 && !scratch.judgedResumed;
        // This stays set for the next judged tick. When blind and judged ticks alternate, only the
        // first judged tick of that pattern is spared.
        scratch.judgedResumed = scratch.blindTicks > 0;
        scratch.blindTicks = 0;

        if (movement.serverOnGround() || movement.airTicks() < SETTLING_TICKS) {
            // Landing or settling; reset hover tracking and wait for a clean window.
            scratch.hoverTicks = 0;
            // Re-anchoring here makes hover measure from the height where the player left the
            // ground or settled.
            scratch.lastY = movement.position().y();
            evaluate(state, CheckResult.pass());
            return;
        }

        double currentY = movement.position().y();
        double thisDelta = movement.delta().y();
        double lastDelta = movement.previousDelta().y();
        // Gravity's recurrence: the previous tick's motion minus gravity, then the air drag.
        double expected = (lastDelta - state.environment().gravityAttribute()) * 0.98;
        double gravityError = Math.abs(thisDelta - expected);
        // The configured tolerance is widened by the per-player multiplier.
        double tolerance = gravityTolerance * state.toleranceMultiplier();

        // Hover: vertical position not moving.
        if (Math.abs(currentY - scratch.lastY) < hoverBand) {
            scratch.hoverTicks++;
        } else {
            scratch.hoverTicks = 0;
            scratch.lastY = currentY;
        }

        // On a resumed tick only the hover probe can flag.
        double gravitySignal = resumed ? 0.0 : Confidence.fromExcess(gravityError, tolerance);
        // Hover scores only above the limit: with the default 20, the 21st pinned tick is the
        // first to count.
        double hoverSignal = scratch.hoverTicks > maximumHoverTicks
            ? Confidence.fromExcess(scratch.hoverTicks, maximumHoverTicks)
            : 0.0;
        if (gravitySignal <= 0.0 && hoverSignal <= 0.0) {
            evaluate(state, CheckResult.pass());
            return;
        }

        // Insertion order keeps the facts in the listed order when reported.
        Map<String, Double> facts = new LinkedHashMap<>();
        facts.put("dy", thisDelta);
        facts.put("expected_dy", expected);
        facts.put("gravity_error", gravityError);
        facts.put("gravity_tolerance", tolerance);
        facts.put("air_ticks", (double) movement.airTicks());
        facts.put("hover_ticks", (double) scratch.hoverTicks);
        facts.put("hover_limit", (double) maximumHoverTicks);

        // The two probes are joined into a single confidence.
        double confidence = Confidence.combine(gravitySignal, hoverSignal);
        String reason = "dy " + Maths.round(thisDelta, 5)
            + " expected " + Maths.round(expected, 5)
            + ", air " + movement.airTicks() + "t, hover " + scratch.hoverTicks + "t";
        evaluate(state, CheckResult.flag(confidence, reason, facts));
    }
}
