package dev.arbiter.anticheat.physics;

import java.util.ArrayList;
import java.util.List;

/**
 * The block shapes in a window around a player, captured on the main thread and read from packet
 * threads; immutable once built. A null cell was not captured; shapes hold world coordinates.
 */
public final class WorldSnapshot {

    /** Receives one captured cell with its block coordinates. */
    @FunctionalInterface
    public interface CellVisitor {
        void visit(int x, int y, int z, BlockShape shape);
    }

    private final int minX, minY, minZ, sizeX, sizeY, sizeZ;
    private final BlockShape[] cells;
    private final long stamp;

    public WorldSnapshot(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ,
                         BlockShape[] cells, long stampNanos) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = cells;
        this.stamp = stampNanos;
    }

    /** The {@link System#nanoTime()} of the capture. */
    public long stamp() {
        return stamp;
    }

    public boolean olderThan(long maxAgeNanos, long nowNanos) {
        return nowNanos - stamp > maxAgeNanos;
    }

    public Reader reader() {
        return new Reader();
    }

    public void forEachCaptured(CellVisitor visitor) {
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    BlockShape shape = cells[x + sizeX * (z + sizeZ * y)];
                    if (shape != null) visitor.visit(minX + x, minY + y, minZ + z, shape);
                }
            }
        }
    }

    /** The cell at a block position, or null outside the window. */
    private BlockShape cell(int x, int y, int z) {
        x -= minX;
        y -= minY;
        z -= minZ;
        if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) return null;
        return cells[x + sizeX * (z + sizeZ * y)];
    }

    /** One view for a prediction or probe; it remembers whether it read any uncaptured cell. */
    public final class Reader implements Blocks {
        private boolean sawUncaptured;

        @Override
        public List<Box> collisionsIn(Box region) {
            List<Box> out = new ArrayList<>();
            // One row below as well: fences and walls rise above their own cell.
            for (int y = (int) Math.floor(region.minY()) - 1; y <= (int) Math.floor(region.maxY()); y++) {
                for (int x = (int) Math.floor(region.minX()); x <= (int) Math.floor(region.maxX()); x++) {
                    for (int z = (int) Math.floor(region.minZ()); z <= (int) Math.floor(region.maxZ()); z++) {
                        BlockShape shape = cell(x, y, z);
                        if (shape == null) {
                            sawUncaptured = true;
                            continue;
                        }
                        for (Box box : shape.collisions()) {
                            if (box.intersects(region)) out.add(box);
                        }
                    }
                }
            }
            return out;
        }

        public boolean collidesWith(Box box) {
            return !collisionsIn(box).isEmpty();
        }

        public boolean sawUncaptured() {
            return sawUncaptured;
        }
    }
}
