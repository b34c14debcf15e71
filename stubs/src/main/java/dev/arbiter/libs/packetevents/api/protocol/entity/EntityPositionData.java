/* Stand-in for the server's packet layer: an entity's synced position and look (the stand-in server sends no position sync). */
package dev.arbiter.libs.packetevents.api.protocol.entity;

import dev.arbiter.libs.packetevents.api.util.Vector3d;

public interface EntityPositionData {

    Vector3d getPosition();

    float getYaw();

    float getPitch();
}
