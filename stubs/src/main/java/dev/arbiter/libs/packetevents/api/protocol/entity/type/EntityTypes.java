/* Stand-in for the server's packet layer: the entity types in use. */
package dev.arbiter.libs.packetevents.api.protocol.entity.type;

public enum EntityTypes implements EntityType {
    END_CRYSTAL, PAINTING, ITEM_FRAME, GLOW_ITEM_FRAME, LEASH_KNOT, MARKER, PLAYER
}
