/* Stand-in for Bukkit's World: blocks by position (the stand-in server's is standin.FlatWorld). */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    BlockData getBlockData(int x, int y, int z);

    boolean isChunkLoaded(int chunkX, int chunkZ);

    /** Drops the item on the ground there, as a block breaking would. */
    Item dropItemNaturally(Location location, ItemStack item);
}
