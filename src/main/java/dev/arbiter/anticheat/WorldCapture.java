package dev.arbiter.anticheat;

import dev.arbiter.anticheat.math.Vec3;
import dev.arbiter.anticheat.physics.BlockShape;
import dev.arbiter.anticheat.physics.Box;
import dev.arbiter.anticheat.physics.WorldSnapshot;
import dev.arbiter.anticheat.profile.PlayerState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * Re-snapshots world geometry in a small window around each player, every tick.
 *
 * <p>The window is anchored to the player's tracked position once one exists, and
 * to the server's location before that.
 *
 * <p>Cells in chunks that are not loaded are left empty (null) rather than read.
 */
public final class WorldCapture {

    /** Blocks captured on each horizontal side of the anchor. */
    private static final int HORIZONTAL_RADIUS = 4;

    /** Blocks captured below the anchor. */
    private static final int BELOW = 6;

    /** Blocks captured above the anchor block. */
    private static final int ABOVE = 5;

    public void capture(Player player, PlayerState state) {
        Location serverLocation = player.getLocation();
        World world = serverLocation.getWorld();
        if (world == null) {
            return;
        }
        // Anchor on the tracked position when there is one; the server location
        // only until then.
        Vec3 anchor = state.movement().everPositioned()
                ? state.movement().position()
                : new Vec3(serverLocation.getX(), serverLocation.getY(), serverLocation.getZ());
        int baseX = (int) Math.floor(anchor.x());
        int baseY = (int) Math.floor(anchor.y());
        int baseZ = (int) Math.floor(anchor.z());
        int minX = baseX - HORIZONTAL_RADIUS;
        int minY = baseY - BELOW;
        int minZ = baseZ - HORIZONTAL_RADIUS;
        int sizeX = HORIZONTAL_RADIUS * 2 + 1;
        int sizeY = BELOW + 1 + ABOVE;
        int sizeZ = HORIZONTAL_RADIUS * 2 + 1;
        BlockShape[] cells = new BlockShape[sizeX * sizeY * sizeZ];

        for (int x = minX; x < minX + sizeX; x++) {
            for (int z = minZ; z < minZ + sizeZ; z++) {
                // Reading blocks in an unloaded chunk would load it.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    continue;
                }
                for (int y = minY; y < minY + sizeY; y++) {
                    cells[(x - minX) + sizeX * ((z - minZ) + sizeZ * (y - minY))] = describe(world, x, y, z);
                }
            }
        }

        state.world(new WorldSnapshot(minX, minY, minZ, sizeX, sizeY, sizeZ, cells, System.nanoTime()));
    }

    /** Collision boxes relative to the block origin, memoized per block data. */
    private static final Map<BlockData, List<Box>> SHAPES = new ConcurrentHashMap<>();

    /**
     * Materials whose collision shape cannot be keyed on block data alone; they
     * are read fresh on every capture.
     */
    private static final Set<Material> CONTEXT_DEPENDENT = contextDependent();

    private static Set<Material> contextDependent() {
        Set<Material> out = EnumSet.of(
                Material.MOVING_PISTON, Material.BAMBOO,
                Material.BAMBOO_SAPLING, Material.POINTED_DRIPSTONE);
        // Every shulker box colour, matched by name.
        for (Material material : Material.values()) {
            if (material.name().endsWith("SHULKER_BOX")) {
                out.add(material);
            }
        }
        return out;
    }

    private static BlockShape describe(World world, int x, int y, int z) {
        BlockData data = world.getBlockData(x, y, z);
        Material material = data.getMaterial();
        if (material.isAir()) {
            return BlockShape.AIR;
        }

        // Powder snow is left as an unknown cell.
        if (material == Material.POWDER_SNOW) {
            return null;
        }

        String name = material.name().toLowerCase(Locale.ROOT);
        if (CONTEXT_DEPENDENT.contains(material)) {
            // Fresh read at exact coordinates, never memoized.
            List<Box> absolute = offset(relativeCollisions(world.getBlockAt(x, y, z)), x, y, z);
            return absolute.isEmpty() ? BlockShape.AIR : new BlockShape(absolute, true, name);
        }

        List<Box> relative = SHAPES.get(data);
        if (relative == null) {
            relative = List.copyOf(relativeCollisions(world.getBlockAt(x, y, z)));
            SHAPES.put(data, relative);
        }
        return relative.isEmpty() ? BlockShape.AIR : new BlockShape(offset(relative, x, y, z), true, name);
    }

    /** Converts a block's collision shape into boxes relative to the block origin. */
    private static List<Box> relativeCollisions(Block block) {
        List<Box> boxes = new ArrayList<>(2);
        for (BoundingBox shape : block.getCollisionShape().getBoundingBoxes()) {
            boxes.add(new Box(shape.getMinX(), shape.getMinY(), shape.getMinZ(),
                    shape.getMaxX(), shape.getMaxY(), shape.getMaxZ()));
        }
        return boxes;
    }

    private static List<Box> offset(List<Box> relative, int x, int y, int z) {
        List<Box> boxes = new ArrayList<>(relative.size());
        for (Box box : relative) {
            boxes.add(new Box(box.minX() + x, box.minY() + y, box.minZ() + z,
                    box.maxX() + x, box.maxY() + y, box.maxZ() + z));
        }
        return boxes;
    }
}
