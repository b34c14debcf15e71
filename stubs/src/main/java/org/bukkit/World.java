/* Stand-in for Bukkit's World: one flat world, solid stone below y=64 (bedrock at the bottom), air above. */
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final Map<List<Integer>, Block> blocks = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z,
                y >= 64 ? Material.AIR : y <= -64 ? Material.BEDROCK : Material.STONE));
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public BlockData getBlockData(int x, int y, int z) {
        return getBlockAt(x, y, z).getBlockData();
    }

    /** The whole world is always loaded. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    public void dropItemNaturally(Location at, ItemStack item) {
        Logger.getLogger("").info("Dropped " + item.getAmount() + " " + item.getType() + " at "
                + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
    }
}
