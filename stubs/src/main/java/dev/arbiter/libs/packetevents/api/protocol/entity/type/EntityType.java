/* Stand-in for the server's packet layer: the type of a spawned entity. */
package dev.arbiter.libs.packetevents.api.protocol.entity.type;

public interface EntityType {
}
