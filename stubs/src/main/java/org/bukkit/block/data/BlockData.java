/* Stand-in for Bukkit's BlockData: a block's material and state, e.g. minecraft:stone. */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();

    String getAsString();
}
