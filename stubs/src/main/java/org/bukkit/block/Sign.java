/* Stand-in for Bukkit's Sign: a sign's four lines; update writes them to the block and logs them. */
package org.bukkit.block;

import java.util.logging.Logger;

public final class Sign extends BlockState {
    private final String[] lines;

    Sign(Block block) {
        super(block);
        lines = block.lines.clone();
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    public boolean update(boolean force, boolean applyPhysics) {
        block.lines = lines.clone();
        Logger.getLogger("").info("Sign at " + block.getLocation().getBlockX() + " " + block.getLocation().getBlockY()
                + " " + block.getLocation().getBlockZ() + " reads: " + String.join("|", lines));
        return true;
    }
}
