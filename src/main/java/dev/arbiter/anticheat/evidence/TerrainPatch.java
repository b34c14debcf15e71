package dev.arbiter.anticheat.evidence;

import dev.arbiter.anticheat.physics.Box;
import dev.arbiter.anticheat.physics.WorldSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A palette-compressed sample of the terrain around a player. Only cells with
 * collision boxes are stored, each with a shape and a material palette index.
 */
public final class TerrainPatch {
    /**
     * cells, shapes and materials are parallel arrays: entry i of each describes one cell.
     */
    private final long[] cells;    // packed block positions
    private final short[] shapes;  // palette index
    private final short[] materials; // material palette index
    private final int seq;

    private TerrainPatch(long[] cells, short[] shapes, short[] materials, int seq) {
        this.cells = cells;
        this.shapes = shapes;
        this.materials = materials;
        this.seq = seq;
    }

    public static int packIndices(short shape, short material) {
        // material is masked so its sign extension cannot overwrite the shape half. For example,
        // packIndices(3, 5) = 0x00030005.
        return (shape << 16) | (material & 0xFFFF);
    }

    /**
     * The unsigned shift brings the top half down before narrowing to short.
     */
    public static short shapeIndex(int packed) { return (short) (packed >>> 16); }

    public static short materialIndex(int packed) { return (short) (packed & 0xFFFF); }

    /**
     * Captures the solid cells the snapshot saw, registering unseen shapes and
     * materials in the shared palettes. Shapes are stored relative to their cell.
     */
    public static TerrainPatch capture(WorldSnapshot snapshot, List<List<Box>> palette,
                                       Map<List<Box>, Short> paletteIndex,
                                       List<String> materialPalette,
                                       Map<String, Short> materialIndex, int seq) {
        List<long[]> found = new ArrayList<>();
        snapshot.forEachCaptured((x, y, z, shape) -> {
            if (shape.collisions().isEmpty()) return; // cells without collision boxes are skipped
            // Boxes are offset to cell-local coordinates, so equal shapes at different positions
            // share one palette entry through List equality.
            List<Box> relative = new ArrayList<>(shape.collisions().size());
            for (Box b : shape.collisions()) relative.add(b.offset(-x, -y, -z));
            // The list is used as a map key, so it must not be changed after insertion.
            Short index = paletteIndex.get(relative);
            if (index == null) {
                index = (short) palette.size();
                palette.add(relative);
                paletteIndex.put(relative, index);
            }
            Short material = materialIndex.get(shape.material());
            if (material == null) {
                material = (short) materialPalette.size();
                materialPalette.add(shape.material());
                materialIndex.put(shape.material(), material);
            }
            // The shape and material indices widen to long here and are narrowed back to short
            // below.
            found.add(new long[] {pack(x, y, z), index, material});
        });
        long[] cells = new long[found.size()];
        short[] shapes = new short[found.size()];
        short[] materials = new short[found.size()];
        for (int i = 0; i < found.size(); i++) {
            cells[i] = found.get(i)[0];
            shapes[i] = (short) found.get(i)[1];
            materials[i] = (short) found.get(i)[2];
        }
        return new TerrainPatch(cells, shapes, materials, seq);
    }

    /** Unions this patch into a merged cell map using the shared palette. */
    public void mergeInto(Map<Long, Integer> merged, List<List<Box>> sourcePalette,
                          List<String> sourceMaterials, List<List<Box>> palette,
                          Map<List<Box>, Short> paletteIndex, List<String> materialPalette,
                          Map<String, Short> materialIndex) {
        for (int i = 0; i < cells.length; i++) {
            // The first value merged for a cell is kept, so the caller's merge order decides which
            // patch wins.
            if (merged.containsKey(cells[i])) continue;
            // shapes[i] and materials[i] index the palettes this patch was captured with, not the
            // target ones.
            List<Box> shape = sourcePalette.get(shapes[i]);
            Short index = paletteIndex.get(shape);
            if (index == null) {
                index = (short) palette.size();
                palette.add(shape);
                paletteIndex.put(shape, index);
            }
            String material = sourceMaterials.get(materials[i]);
            Short mat = materialIndex.get(material);
            if (mat == null) {
                mat = (short) materialPalette.size();
                materialPalette.add(material);
                materialIndex.put(material, mat);
            }
            merged.put(cells[i], packIndices(index, mat));
        }
    }

    public int cellCount() { return cells.length; }

    public int seq() { return seq; }

    public static Map<List<Box>, Short> newPaletteIndex() { return new HashMap<>(); }

    public static Map<String, Short> newMaterialIndex() { return new HashMap<>(); }

    // 26 bits x + 26 bits z + 12 bits y, each sign-extended on unpack: x/z cover
    // about +-33M and y covers -2048..2047.
    public static long pack(int x, int y, int z) {
        // x occupies bits 38-63, z bits 12-37 and y bits 0-11. Out-of-range values wrap silently.
        // y = -64 is stored as 0xFC0.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    public static int unpackX(long key) { return (int) (key >> 38); }

    /**
     * Shifting the 12-bit field to the top and back with an arithmetic shift sign-extends it, so
     * 0xFFF reads back as -1.
     */
    public static int unpackY(long key) { return (int) (key << 52 >> 52); }

    public static int unpackZ(long key) { return (int) (key << 26 >> 38); }
}
