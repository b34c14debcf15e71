/* Stand-in for the server's packet layer: an entity coming into view; fields: entity id, UUID, type, position. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.protocol.entity.type.EntityType;
import dev.arbiter.libs.packetevents.api.util.Vector3d;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

import java.util.Optional;
import java.util.UUID;

public final class WrapperPlayServerSpawnEntity extends PacketWrapper {

    /**
     * Fields come from the event's values array in this stub, whereas packetevents decodes them
     * from the packet's bytes.
     */
    public WrapperPlayServerSpawnEntity(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return (int) values[0];
    }

    public Optional<UUID> getUUID() {
        return Optional.ofNullable((UUID) values[1]);
    }

    public EntityType getEntityType() {
        return (EntityType) values[2];
    }

    public Vector3d getPosition() {
        return (Vector3d) values[3];
    }
}
