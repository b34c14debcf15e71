/* Stand-in for Bukkit's Entity: something with a place and a box in a world. */
package org.bukkit.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public interface Entity {
    Location getLocation();

    World getWorld();

    List<Entity> getNearbyEntities(double x, double y, double z);

    BoundingBox getBoundingBox();

    int getEntityId();

    boolean isInsideVehicle();
}
