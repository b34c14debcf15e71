/* The stand-in server's world (Bukkit's World): flat, solid stone below y=64 (bedrock at the bottom), air above. */
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

final class FlatWorld implements World {
    private final String name;
    private final Map<List<Integer>, Block> blocks = new ConcurrentHashMap<>();

    FlatWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new WorldBlock(this, x, y, z,
                y >= 64 ? Material.AIR : y <= -64 ? Material.BEDROCK : Material.STONE));
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public BlockData getBlockData(int x, int y, int z) {
        return getBlockAt(x, y, z).getBlockData();
    }

    /** The whole world is always loaded. */
    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // This stub always gives true, unlike Bukkit, which gives false for a chunk that is not
        // loaded.
        return true;
    }

    /** Logs the drop; the item lies there as a quarter-block entity. */
    @Override
    public Item dropItemNaturally(Location at, ItemStack item) {
        Logger.getLogger("").info("Dropped " + item.getAmount() + " " + item.getType() + " at "
                + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
        // Bukkit scatters a natural drop randomly near the location; this stub places it exactly
        // there.
        return new Dropped(OnlinePlayer.ENTITY_IDS.incrementAndGet(), new BoundingBox(at.getX() - 0.125, at.getY(),
                at.getZ() - 0.125, at.getX() + 0.125, at.getY() + 0.25, at.getZ() + 0.125));
    }

    private record Dropped(int getEntityId, BoundingBox getBoundingBox) implements Item {
    }
}
