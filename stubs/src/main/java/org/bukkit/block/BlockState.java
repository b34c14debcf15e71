/* Stand-in for Bukkit's BlockState: a copy of a block's state, written back by update. */
package org.bukkit.block;

public class BlockState {
    final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    /** Writes this state back to the block. */
    public boolean update(boolean force, boolean applyPhysics) {
        return true;
    }
}
