package dev.arbiter.anticheat.check;

import dev.arbiter.anticheat.packet.PacketContext;
import dev.arbiter.anticheat.profile.PlayerState;
import dev.arbiter.libs.packetevents.api.event.PacketReceiveEvent;
import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketType;
import dev.arbiter.libs.packetevents.api.wrapper.play.client.WrapperPlayClientAttack;
import dev.arbiter.libs.packetevents.api.wrapper.play.client.WrapperPlayClientInteractEntity;

/** A check that examines received packets. */
public abstract class PacketCheck extends BaseCheck {

    protected PacketCheck(CheckInfo info, FlagSink sink) {
        super(info, sink);
    }

    /**
     * Inspect one packet from a known player, unless the check is disabled, the
     * player is exempt, or the check does not apply to them.
     */
    public final void handle(PacketContext context) {
        // A disabled check neither clears streaks nor counts a skip.
        if (!enabled()) {
            return;
        }

        final PlayerState state = context.state();
        // interrupt, not just skip: a streak left standing across the exemption would
        // otherwise be continued afterwards.
        if (state.exempt()) {
            interrupt(state);
            skip(state, "player-exempt");
            return;
        }

        // Exemption is tested first, so an exempt player is counted under player-exempt even where
        // the check would not apply.
        if (!applies(state)) {
            interrupt(state); // see above
            skip(state, "does-not-apply");
            return;
        }

        // The only path that reaches inspect.
        inspect(state, context);
    }

    /**
     * Whether this check has any usable signal for inspecting this player at all.
     *
     * <p>Returning false is counted as a skip, distinct from "ran, found nothing
     * suspicious": see {@link #skip}. A subclass that does not override this always
     * applies.
     */
    public boolean applies(PlayerState state) {
        return true;
    }

    /** React to one packet. Hand results to {@code evaluate(...)}. */
    protected abstract void inspect(PlayerState state, PacketContext context);

    protected static boolean isFlying(PacketContext context) {
        final PacketReceiveEvent event = event(context);
        if (event == null) {
            return false;
        }
        final Object type = event.getPacketType();
        // Any movement packet counts, including rotation-only and plain flying packets that carry
        // no position.
        return type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION
                || type == PacketType.Play.Client.PLAYER_ROTATION
                || type == PacketType.Play.Client.PLAYER_FLYING;
    }

    /** Whether this packet carries a client position. */
    protected static boolean isPositionUpdate(PacketContext context) {
        final PacketReceiveEvent event = event(context);
        if (event == null) {
            return false;
        }
        final Object type = event.getPacketType();
        return type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }

    /**
     * The target entity of an attack, or {@link #NOT_AN_ATTACK} if this packet is not
     * one. Both the attack packet and an interact-entity packet with the attack
     * action count.
     */
    public static final int NOT_AN_ATTACK = -1;

    /**
     * A missing event, or an interact-entity packet with any action other than attack, gives
     * NOT_AN_ATTACK.
     */
    public static int attackedEntityId(PacketContext context) {
        final PacketReceiveEvent event = event(context);
        if (event == null) {
            return NOT_AN_ATTACK;
        }
        final Object type = event.getPacketType();
        if (type == PacketType.Play.Client.ATTACK) {
            return new WrapperPlayClientAttack(event).getEntityId();
        }
        if (type == PacketType.Play.Client.INTERACT_ENTITY) {
            final WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);
            return wrapper.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK
                    ? wrapper.getEntityId() : NOT_AN_ATTACK;
        }
        return NOT_AN_ATTACK;
    }

    /** Whether this is a received packet of the given type. */
    protected static boolean isType(PacketContext context, Object packetType) {
        final PacketReceiveEvent event = event(context);
        return event != null && event.getPacketType() == packetType;
    }

    /**
     * Every caller treats a null here as not a received packet, answering false or NOT_AN_ATTACK.
     */
    protected static PacketReceiveEvent event(PacketContext context) {
        return context.nativeEvent(PacketReceiveEvent.class);
    }
}
