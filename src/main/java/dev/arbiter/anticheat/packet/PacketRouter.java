/*
 * Keeps each player's tracked state current from the packets PacketEvents delivers, and runs the
 * registered checks on client packets. Each inbound packet is matched to a PlayerState and tracked
 * first: pong acknowledgements, swings, attacks, rotation and position. It is then passed to every
 * check through a per-thread PacketContext that is cleared afterwards. Outbound packets update
 * knockback records, the mirrored entity table, trace events and teleport grace. Position handling
 * resolves ground against a recent world snapshot and, when the last two moves had known ground,
 * predicts the new position from the previous one; recordFrame then writes a trace frame for each
 * flying packet once the player has been positioned.
 */
package dev.arbiter.anticheat.packet;

import dev.arbiter.anticheat.check.PacketCheck;
import dev.arbiter.anticheat.evidence.TraceEvent;
import dev.arbiter.anticheat.evidence.TraceFrame;
import dev.arbiter.anticheat.math.Vec3;
import dev.arbiter.anticheat.physics.MoveState;
import dev.arbiter.anticheat.physics.WorldSnapshot;
import dev.arbiter.anticheat.predict.Prediction;
import dev.arbiter.anticheat.predict.Predictor;
import dev.arbiter.anticheat.profile.EnvironmentTracker;
import dev.arbiter.anticheat.profile.MovementTracker;
import dev.arbiter.anticheat.profile.PlayerState;
import dev.arbiter.anticheat.profile.VelocityEntry;
import dev.arbiter.libs.packetevents.api.event.PacketListenerAbstract;
import dev.arbiter.libs.packetevents.api.event.PacketListenerPriority;
import dev.arbiter.libs.packetevents.api.event.PacketReceiveEvent;
import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.protocol.entity.type.EntityType;
import dev.arbiter.libs.packetevents.api.protocol.entity.type.EntityTypes;
import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketType;
import dev.arbiter.libs.packetevents.api.protocol.teleport.RelativeFlag;
import dev.arbiter.libs.packetevents.api.util.Vector3d;
import dev.arbiter.libs.packetevents.api.wrapper.play.client.WrapperPlayClientPlayerFlying;
import dev.arbiter.libs.packetevents.api.wrapper.play.client.WrapperPlayClientPlayerPosition;
import dev.arbiter.libs.packetevents.api.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;
import dev.arbiter.libs.packetevents.api.wrapper.play.client.WrapperPlayClientPlayerRotation;
import dev.arbiter.libs.packetevents.api.wrapper.play.client.WrapperPlayClientPong;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerDestroyEntities;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerEntityPositionSync;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerEntityRotation;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerEntityStatus;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerEntityTeleport;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerEntityVelocity;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerHurtAnimation;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerSpawnEntity;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerUpdateHealth;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * PacketEvents listener that updates tracked player state from inbound and outbound
 * packets, then runs every registered {@link PacketCheck} on each inbound packet.
 */
public final class PacketRouter extends PacketListenerAbstract {

    /**
     * Spawned entities of these types are registered with the entity tracker flagged as immobile;
     * every other type is registered as movable.
     */
    private static final Set<EntityType> IMMOBILE_TYPES = Set.of(
        EntityTypes.END_CRYSTAL, EntityTypes.PAINTING, EntityTypes.ITEM_FRAME,
        EntityTypes.GLOW_ITEM_FRAME, EntityTypes.LEASH_KNOT, EntityTypes.MARKER
    );

    /**
     * Maps a player UUID to tracked state; a null result makes both listeners drop the packet
     * without doing anything.
     */
    private final Function<UUID, PlayerState> states;
    /**
     * Read again on every inbound packet, so the list of checks in effect can change between
     * packets.
     */
    private final Supplier<List<PacketCheck>> checks;
    private final Predictor predictor;
    /**
     * One context per listener thread, filled and reset around each packet, so threads never share
     * a context and no context is allocated per packet.
     */
    private final ThreadLocal<PacketContext> contexts = ThreadLocal.withInitial(PacketContext::new);
    /**
     * Packet type names already logged; because the set is concurrent, add returning true acts as
     * a once-only gate even across threads.
     */
    private final Set<String> censused = ConcurrentHashMap.newKeySet();
    private final Logger log;
    /**
     * Evaluated on every inbound packet; while it returns true, the first occurrence of each
     * inbound packet type name is logged once.
     */
    private final BooleanSupplier census;

    public PacketRouter(Function<UUID, PlayerState> states, Supplier<List<PacketCheck>> checks,
                        Predictor predictor, Logger log, BooleanSupplier census) {
        super(PacketListenerPriority.NORMAL);
        this.states = states;
        this.checks = checks;
        this.predictor = predictor;
        this.log = log;
        this.census = census;
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // An event without a user gives a null UUID, which stateOf turns into a null state, so the
        // packet is ignored.
        UUID user = event.getUser() == null ? null : event.getUser().getUUID();
        PlayerState state = stateOf(user);
        if (state == null) {
            return;
        }

        if (census.getAsBoolean()) {
            String name = String.valueOf(event.getPacketType());
            if (censused.add(name)) {
                log.info("[packets] first inbound " + name);
            }
        }

        // Tracking runs before the checks, so every check sees state already updated by this
        // packet. The reset in finally clears the reused context even when a check throws, so it
        // never carries a stale player or event into the next packet.
        PacketContext context = contexts.get().populate(state, event);
        try {
            track(state, event, context);
            for (PacketCheck check : checks.get()) {
                check.handle(context);
            }
        } finally {
            context.reset();
        }
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        UUID user = event.getUser() == null ? null : event.getUser().getUUID();
        PlayerState state = stateOf(user);
        if (state == null) {
            return;
        }

        Object type = event.getPacketType();

        // Only velocity aimed at this player's own entity id is recorded. It is tagged with the
        // next transaction id to be issued, so that a later pong can acknowledge it. Velocity for
        // other entities is dropped, and the method returns in both cases.
        if (type == PacketType.Play.Server.ENTITY_VELOCITY) {
            WrapperPlayServerEntityVelocity velocity = new WrapperPlayServerEntityVelocity(event);
            if (velocity.getEntityId() == state.entityId()) {
                state.velocity().record(new VelocityEntry(
                    toVec(velocity.getVelocity()), state.latency().nextIdToIssue(), System.nanoTime()));
            }
            return;
        }

        if (type == PacketType.Play.Server.SPAWN_ENTITY) {
            WrapperPlayServerSpawnEntity spawn = new WrapperPlayServerSpawnEntity(event);
            // Only player spawns pass their UUID to the tracker (null if the packet has none);
            // every other entity type is stored with a null UUID.
            state.entities().spawn(spawn.getEntityId(), toVec(spawn.getPosition()),
                IMMOBILE_TYPES.contains(spawn.getEntityType()),
                spawn.getEntityType() == EntityTypes.PLAYER ? spawn.getUUID().orElse(null) : null);
            return;
        }
        // Position sync always carries an absolute position and angles, so it goes straight to
        // absolute.
        if (type == PacketType.Play.Server.ENTITY_POSITION_SYNC) {
            WrapperPlayServerEntityPositionSync sync = new WrapperPlayServerEntityPositionSync(event);
            state.entities().absolute(sync.getId(), toVec(sync.getValues().getPosition()),
                sync.getValues().getYaw(), sync.getValues().getPitch());
            return;
        }
        if (type == PacketType.Play.Server.ENTITY_TELEPORT) {
            WrapperPlayServerEntityTeleport teleport = new WrapperPlayServerEntityTeleport(event);
            // Without relative flags the teleport is a plain absolute placement. With flags,
            // whether each of X, Y and Z is relative is passed to teleport alongside the raw
            // position.
            RelativeFlag flags = teleport.getRelativeFlags();
            if (flags == null) {
                state.entities().absolute(teleport.getEntityId(), toVec(teleport.getPosition()),
                    teleport.getYaw(), teleport.getPitch());
            } else {
                state.entities().teleport(teleport.getEntityId(), toVec(teleport.getPosition()),
                    flags.has(RelativeFlag.X), flags.has(RelativeFlag.Y), flags.has(RelativeFlag.Z),
                    teleport.getYaw(), teleport.getPitch());
            }
            return;
        }
        if (type == PacketType.Play.Server.ENTITY_RELATIVE_MOVE) {
            WrapperPlayServerEntityRelativeMove move = new WrapperPlayServerEntityRelativeMove(event);
            // Deltas are forwarded as the wrapper decodes them; this packet type carries no
            // rotation.
            state.entities().relative(move.getEntityId(), move.getDeltaX(), move.getDeltaY(), move.getDeltaZ());
            return;
        }
        if (type == PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION) {
            WrapperPlayServerEntityRelativeMoveAndRotation move = new WrapperPlayServerEntityRelativeMoveAndRotation(event);
            state.entities().relative(move.getEntityId(), move.getDeltaX(), move.getDeltaY(), move.getDeltaZ(),
                move.getYaw(), move.getPitch());
            return;
        }
        if (type == PacketType.Play.Server.ENTITY_ROTATION) {
            WrapperPlayServerEntityRotation look = new WrapperPlayServerEntityRotation(event);
            state.entities().look(look.getEntityId(), look.getYaw(), look.getPitch());
            return;
        }
        if (type == PacketType.Play.Server.ENTITY_HEAD_LOOK) {
            WrapperPlayServerEntityHeadLook head = new WrapperPlayServerEntityHeadLook(event);
            // Only ever carries a yaw; pitch is untouched.
            state.entities().look(head.getEntityId(), head.getHeadYaw(), Float.NaN);
            return;
        }
        if (type == PacketType.Play.Server.DESTROY_ENTITIES) {
            WrapperPlayServerDestroyEntities destroy = new WrapperPlayServerDestroyEntities(event);
            // Each listed id is forgotten in turn; an empty id list changes nothing.
            for (int id : destroy.getEntityIds()) {
                state.entities().forget(id);
            }
            return;
        }

        // Hurt animation: recorded as a hurt event (kind 0).
        if (type == PacketType.Play.Server.HURT_ANIMATION) {
            WrapperPlayServerHurtAnimation hurt = new WrapperPlayServerHurtAnimation(event);
            // The entity id is normalized so that hurts to the player and hurts to other entities
            // land under different ids in the trace.
            state.trace().noteEvent(new TraceEvent(System.currentTimeMillis(), TraceEvent.KIND_HURT,
                normalizeEntityId(state, hurt.getEntityId()), 0.0f));
            return;
        }

        // Entity status: 3 is recorded as a death (kind 1), 2 as a hurt (kind 0).
        if (type == PacketType.Play.Server.ENTITY_STATUS) {
            WrapperPlayServerEntityStatus status = new WrapperPlayServerEntityStatus(event);
            // Status codes other than 2 and 3 record nothing, but they still end processing of
            // this packet.
            if (status.getStatus() == 3) {
                state.trace().noteEvent(new TraceEvent(System.currentTimeMillis(), TraceEvent.KIND_DEATH,
                    normalizeEntityId(state, status.getEntityId()), 0.0f));
            } else if (status.getStatus() == 2) {
                state.trace().noteEvent(new TraceEvent(System.currentTimeMillis(), TraceEvent.KIND_HURT,
                    normalizeEntityId(state, status.getEntityId()), 0.0f));
            }
            return;
        }

        // The player's own health, recorded as a health event (kind 2).
        if (type == PacketType.Play.Server.UPDATE_HEALTH) {
            WrapperPlayServerUpdateHealth health = new WrapperPlayServerUpdateHealth(event);
            // One timestamp is shared, so a fatal health update yields a health event and a death
            // event with the same time.
            long now = System.currentTimeMillis();
            state.trace().noteEvent(new TraceEvent(now, TraceEvent.KIND_HEALTH, TraceEvent.SELF, health.getHealth()));
            // A health update that leaves the player at zero also counts as their death.
            if (health.getHealth() <= 0.0f) {
                state.trace().noteEvent(new TraceEvent(now, TraceEvent.KIND_DEATH, TraceEvent.SELF, 0.0f));
            }
            return;
        }

        // A server teleport marks the new position and grants a short grace.
        if (type == PacketType.Play.Server.PLAYER_POSITION_AND_LOOK) {
            WrapperPlayServerPlayerPositionAndLook teleport = new WrapperPlayServerPlayerPositionAndLook(event);
            // The teleport target becomes the tracked position. grantGrace(20) makes predict store
            // INVALID while inGrace holds, so the jump to the new spot is never judged as a move.
            // Outbound types not matched above fall through with no effect.
            state.movement().markTeleport(new Vec3(teleport.getX(), teleport.getY(), teleport.getZ()));
            state.grantGrace(20);
        }
    }

    private PlayerState stateOf(UUID uuid) {
        // A null UUID short-circuits before the lookup function is ever applied.
        return uuid == null ? null : states.apply(uuid);
    }

    /**
     * The entity id as the trace records it: the player's own id becomes -1.
     */
    private static int normalizeEntityId(PlayerState state, int entityId) {
        // For example, if the player's entity id is 42, an event for 42 is stored as SELF while an
        // event for 17 stays 17.
        return entityId == state.entityId() ? TraceEvent.SELF : entityId;
    }

    /**
     * Handles pongs, swings, attacks and flying packets in that order; each earlier case returns,
     * so pongs, swings and attacks never update movement or record a frame.
     */
    private void track(PlayerState state, PacketReceiveEvent event, PacketContext context) {
        Object type = event.getPacketType();

        if (type == PacketType.Play.Client.PONG) {
            WrapperPlayClientPong pong = new WrapperPlayClientPong(event);
            // The latency tracker is acknowledged first, so lastAcknowledgedId already reflects
            // this pong when it is passed on to the velocity tracker.
            state.latency().acknowledge(pong.getId());
            state.velocity().acknowledge(state.latency().lastAcknowledgedId());
            return;
        }

        if (type == PacketType.Play.Client.ANIMATION) {
            // The noted swing later reaches a frame through takeSwing in recordFrame.
            state.trace().noteSwing();
            return;
        }

        // A melee attack: record the attacked entity in the trace.
        int attacked = PacketCheck.attackedEntityId(context);
        // The attacked entity id is noted here and later reaches a frame through takeAttack in
        // recordFrame.
        if (attacked != PacketCheck.NOT_AN_ATTACK) {
            state.trace().noteAttack(attacked);
            return;
        }

        // A flying packet type other than the three named below carries neither position nor
        // rotation; it skips both updates but still records a frame.
        if (!WrapperPlayClientPlayerFlying.isFlying(event.getPacketType())) {
            return;
        }

        boolean hasPosition = type == PacketType.Play.Client.PLAYER_POSITION
            || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
        boolean hasRotation = type == PacketType.Play.Client.PLAYER_ROTATION
            || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;

        // Rotation is applied before position, so the ground probe and the prediction both read
        // this packet's yaw and pitch through MoveStates.
        if (hasRotation) {
            if (type == PacketType.Play.Client.PLAYER_ROTATION) {
                WrapperPlayClientPlayerRotation rotation = new WrapperPlayClientPlayerRotation(event);
                state.rotation().update(rotation.getYaw(), rotation.getPitch());
            } else {
                WrapperPlayClientPlayerPositionAndRotation rotation = new WrapperPlayClientPlayerPositionAndRotation(event);
                state.rotation().update(rotation.getYaw(), rotation.getPitch());
            }
        }

        if (hasPosition) {
            position(state, type, event);
        }

        // The frame is recorded after the rotation and position updates, so it shows the state
        // this packet produced.
        recordFrame(state);
    }

    private void position(PlayerState state, Object type, PacketReceiveEvent event) {
        // Only PLAYER_POSITION and PLAYER_POSITION_AND_ROTATION reach this method, so every type
        // other than the first uses the combined wrapper.
        Vector3d rawPosition = type == PacketType.Play.Client.PLAYER_POSITION
            ? new WrapperPlayClientPlayerPosition(event).getPosition()
            : new WrapperPlayClientPlayerPositionAndRotation(event).getPosition();
        Vec3 newPosition = toVec(rawPosition);

        // Captured before update replaces it; prediction starts from this position.
        Vec3 previousPosition = state.movement().position();

        // Without a world snapshot from the last 250 ms, ground is unknown and nothing is predicted.
        WorldSnapshot worldSnapshot = state.world();
        // A stale or absent snapshot still moves the tracked position, but with UNKNOWN ground,
        // which also blocks prediction on the next two moves.
        if (worldSnapshot == null || worldSnapshot.olderThan(250_000_000L, System.nanoTime())) {
            state.movement().update(newPosition, MovementTracker.Ground.UNKNOWN);
            state.lastPrediction(Prediction.INVALID);
            return;
        }

        // These are read before update shifts them. Prediction needs ground known on both the last
        // move and the one before, because it seeds from the older move's ground flag and carries
        // into the newer one's.
        boolean lastMoveGroundKnown = state.movement().groundKnown();
        boolean moveBeforeGroundKnown = state.movement().previousGroundKnown();
        boolean previousServerOnGround = state.movement().previousServerOnGround();

        // Ground for the new position comes from resolveGround against the same snapshot that
        // prediction will use.
        state.movement().update(newPosition, resolveGround(state, newPosition, worldSnapshot));
        if (lastMoveGroundKnown && moveBeforeGroundKnown) {
            predict(state, previousPosition, previousServerOnGround, worldSnapshot);
        } else {
            state.lastPrediction(Prediction.INVALID);
        }
    }

    private void recordFrame(PlayerState state) {
        MovementTracker movement = state.movement();
        if (!movement.everPositioned()) {
            return; // no position yet — nothing physical to record
        }
        EnvironmentTracker environment = state.environment();
        // A bitmask built by OR-ing in each TraceFrame flag whose condition holds for the current
        // movement, environment and swing state.
        int flags = 0;
        if (movement.serverOnGround()) {
            flags |= TraceFrame.FLAG_ON_GROUND;
        }
        if (movement.groundKnown()) {
            flags |= TraceFrame.FLAG_GROUND_KNOWN;
        }
        if (movement.lastUpdateDiscontinuous()) {
            flags |= TraceFrame.FLAG_TELEPORT;
        }
        if (environment.sprinting()) {
            flags |= TraceFrame.FLAG_SPRINTING;
        }
        if (environment.sneaking()) {
            flags |= TraceFrame.FLAG_SNEAKING;
        }
        if (environment.gliding()) {
            flags |= TraceFrame.FLAG_GLIDING;
        }
        if (environment.flying()) {
            flags |= TraceFrame.FLAG_FLYING;
        }
        if (environment.inWater()) {
            flags |= TraceFrame.FLAG_IN_WATER;
        }
        if (environment.inLava()) {
            flags |= TraceFrame.FLAG_IN_LAVA;
        }
        if (environment.onClimbable()) {
            flags |= TraceFrame.FLAG_CLIMBING;
        }
        if (environment.usingItem()) {
            flags |= TraceFrame.FLAG_USING_ITEM;
        }
        if (environment.insideVehicle()) {
            flags |= TraceFrame.FLAG_IN_VEHICLE;
        }
        if (environment.riptiding()) {
            flags |= TraceFrame.FLAG_RIPTIDING;
        }
        // Swings noted from ANIMATION packets reach the frame only through takeSwing; takeAttack
        // below does the same for the attacked entity id.
        if (state.trace().takeSwing()) {
            flags |= TraceFrame.FLAG_SWUNG;
        }

        Prediction prediction = state.lastPrediction();
        Vec3 position = movement.position();
        long now = System.currentTimeMillis();
        // Offset and tolerance are NaN when the prediction is invalid, so frames without a
        // prediction can be told apart from a zero error. The smoothed round trip is rounded to
        // whole milliseconds; for example, 47.6 ms becomes 48.
        state.trace().record(new TraceFrame(
            now, position.x(), position.y(), position.z(),
            state.rotation().yaw(), state.rotation().pitch(),
            prediction.valid() ? (float) prediction.offset() : Float.NaN,
            prediction.valid() ? (float) prediction.tolerance() : Float.NaN,
            (int) Math.round(state.latency().smoothedRoundTripMillis()),
            movement.airTicks(), flags, state.trace().takeAttack()
        ));
        // The world observation uses the same timestamp and position as the frame just recorded.
        state.trace().observeWorld(state.world(), position, now);
    }

    /**
     * Predict this move from the previous position and store the result; the
     * prediction is invalid during grace or when the world reader hit uncaptured blocks.
     */
    private void predict(PlayerState state, Vec3 previousPosition, boolean onGround, WorldSnapshot worldSnapshot) {
        // Grace comes from server teleports (see onPacketSend); no prediction is attempted while
        // it holds.
        if (state.inGrace()) {
            state.lastPrediction(Prediction.INVALID);
            return;
        }
        // The velocity carried into this move is simulated from the previous position and delta,
        // seeded with the ground flag of the move before last; the resulting state then uses the
        // last move's ground flag.
        MoveState input = MoveStates.carried(state, previousPosition, state.movement().previousDelta(),
            onGround, state.movement().previousServerOnGround());
        WorldSnapshot.Reader blockView = worldSnapshot.reader();
        // The prediction is compared against the new position, which update has already stored.
        Prediction result = predictor.predict(state, input, state.movement().position(), blockView);
        // sawUncaptured is checked only after predict, because the reader notes uncaptured blocks
        // while the prediction reads through it.
        state.lastPrediction(blockView.sawUncaptured() ? Prediction.INVALID : result);
    }

    private MovementTracker.Ground resolveGround(PlayerState state, Vec3 position, WorldSnapshot worldSnapshot) {
        // Probe for a block just below the player's bounding box.
        MoveState probe = MoveStates.from(state, position, Vec3.ZERO, false);
        WorldSnapshot.Reader blockView = worldSnapshot.reader();
        if (blockView.collidesWith(probe.boundingBox().offset(0.0, -0.001, 0.0))) {
            return MovementTracker.Ground.GROUND;
        }
        // With no collision, ground is AIR only if every block the reader touched was captured;
        // otherwise the absence of support can't be confirmed, so the result is UNKNOWN.
        return blockView.sawUncaptured() ? MovementTracker.Ground.UNKNOWN : MovementTracker.Ground.AIR;
    }

    private static Vec3 toVec(Vector3d v) {
        return new Vec3(v.getX(), v.getY(), v.getZ());
    }
}
