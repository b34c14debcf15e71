/* One block of the stand-in world (Bukkit's Block), with the text on both faces of a sign placed there. */
package standin;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

final class WorldBlock implements Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private volatile Material type;
    /** The front's lines, then the back's. */
    private String[][] lines = {{"", "", "", ""}, {"", "", "", ""}};

    WorldBlock(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public void setType(Material type) {
        this.type = type;
    }

    @Override
    public BlockData getBlockData() {
        return new Data(type);
    }

    /** The full cube for a solid block, else nothing. */
    @Override
    public VoxelShape getCollisionShape() {
        List<BoundingBox> boxes = type.isSolid() ? List.of(new BoundingBox(0, 0, 0, 1, 1, 1)) : List.of();
        return () -> boxes;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    /** A plain block's state has nothing to write back. */
    @Override
    public BlockState getState() {
        return type.name().endsWith("_SIGN") ? new SignState() : (force, applyPhysics) -> true;
    }

    private record Data(Material getMaterial) implements BlockData {
        @Override
        public String getAsString() {
            return "minecraft:" + getMaterial.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The sign's lines as they were; update writes them to the block and logs them, the back's
     * only when it has text.
     */
    private final class SignState implements Sign {
        private final String[][] lines = {WorldBlock.this.lines[0].clone(), WorldBlock.this.lines[1].clone()};

        @Override
        public SignSide getSide(Side side) {
            return (index, line) -> lines[side.ordinal()][index] = line;
        }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            WorldBlock.this.lines = new String[][] {lines[0].clone(), lines[1].clone()};
            String back = String.join("|", lines[1]);
            Logger.getLogger("").info("Sign at " + x + " " + y + " " + z + " reads: " + String.join("|", lines[0])
                    + (back.replace("|", "").isEmpty() ? "" : ", back: " + back));
            return true;
        }
    }
}
