/* Stand-in for Bukkit's VoxelShape: a block's collision boxes, relative to the block's corner. */
package org.bukkit.util;

import java.util.Collection;

public final class VoxelShape {
    private final Collection<BoundingBox> boxes;

    public VoxelShape(Collection<BoundingBox> boxes) {
        this.boxes = boxes;
    }

    public Collection<BoundingBox> getBoundingBoxes() {
        return boxes;
    }
}
