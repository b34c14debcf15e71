/* Stand-in for Bukkit's VoxelShape: a block's collision boxes, relative to the block's corner. */
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape {
    Collection<BoundingBox> getBoundingBoxes();
}
