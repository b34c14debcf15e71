/* Stand-in for the server's packet layer: a look; fields: yaw, pitch. */
package dev.arbiter.libs.packetevents.api.wrapper.play.client;

import dev.arbiter.libs.packetevents.api.event.PacketReceiveEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayClientPlayerRotation extends PacketWrapper {

    public WrapperPlayClientPlayerRotation(PacketReceiveEvent event) {
        super(event);
    }

    public float getYaw() {
        return (float) values[0];
    }

    public float getPitch() {
        return (float) values[1];
    }
}
