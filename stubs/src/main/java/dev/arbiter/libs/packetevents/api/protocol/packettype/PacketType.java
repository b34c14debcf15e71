/* Stand-in for the server's packet layer: the play packet types in use. */
package dev.arbiter.libs.packetevents.api.protocol.packettype;

public final class PacketType {

    private PacketType() {
    }

    /** Nothing to prepare: the constants are plain enums. */
    public static void prepare() {
    }

    public static final class Play {

        private Play() {
        }

        public enum Client implements PacketTypeCommon {
            PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION, PLAYER_ROTATION, PLAYER_FLYING,
            ATTACK, INTERACT_ENTITY, ANIMATION, PONG
        }

        public enum Server implements PacketTypeCommon {
            ENTITY_VELOCITY, SPAWN_ENTITY, ENTITY_POSITION_SYNC, ENTITY_TELEPORT, ENTITY_RELATIVE_MOVE,
            ENTITY_RELATIVE_MOVE_AND_ROTATION, ENTITY_ROTATION, ENTITY_HEAD_LOOK, DESTROY_ENTITIES,
            HURT_ANIMATION, ENTITY_STATUS, UPDATE_HEALTH, PLAYER_POSITION_AND_LOOK
        }
    }
}
