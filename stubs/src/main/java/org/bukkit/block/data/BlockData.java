/* Stand-in for Bukkit's BlockData: a block's material and state, e.g. minecraft:stone. */
package org.bukkit.block.data;

import java.util.Locale;
import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData other && other.material == material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }
}
