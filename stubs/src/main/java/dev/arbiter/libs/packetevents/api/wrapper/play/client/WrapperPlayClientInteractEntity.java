/* Stand-in for the server's packet layer: using an entity; fields: entity id, action. */
package dev.arbiter.libs.packetevents.api.wrapper.play.client;

import dev.arbiter.libs.packetevents.api.event.PacketReceiveEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayClientInteractEntity extends PacketWrapper {

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        super(event);
    }

    public int getEntityId() {
        return (int) values[0];
    }

    public InteractAction getAction() {
        return (InteractAction) values[1];
    }

    public enum InteractAction {
        ATTACK
    }
}
