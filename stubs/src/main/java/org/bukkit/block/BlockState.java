/* Stand-in for Bukkit's BlockState: a copy of a block's state; a sign's (Sign) is written back by its update. */
package org.bukkit.block;

public class BlockState {
    final Block block;

    BlockState(Block block) {
        this.block = block;
    }
}
