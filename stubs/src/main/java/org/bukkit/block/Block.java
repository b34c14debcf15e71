/* Stand-in for Bukkit's Block: one block of a world (the stand-in server's are standin.WorldBlock). */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.VoxelShape;

public interface Block {
    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    VoxelShape getCollisionShape();

    Location getLocation();

    Block getRelative(int dx, int dy, int dz);

    /** A copy of the block's state; a sign's is a {@link Sign}. */
    BlockState getState();
}
