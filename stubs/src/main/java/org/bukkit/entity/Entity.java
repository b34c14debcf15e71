/* Stand-in for Bukkit's Entity: something with an id and a box in a world. */
package org.bukkit.entity;

import org.bukkit.util.BoundingBox;

public interface Entity {
    BoundingBox getBoundingBox();

    int getEntityId();
}
