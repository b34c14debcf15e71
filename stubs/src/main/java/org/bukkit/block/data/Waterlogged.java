/* Stand-in for Bukkit's Waterlogged: block data that can hold water (no block in the flat world does). */
package org.bukkit.block.data;

public interface Waterlogged {
    boolean isWaterlogged();
}
