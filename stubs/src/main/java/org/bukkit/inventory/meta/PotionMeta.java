/* Stand-in for Bukkit's PotionMeta: a potion's custom effects, which nothing on the stand-in server adds. */
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.potion.PotionEffect;

public final class PotionMeta extends ItemMeta {
    public List<PotionEffect> getCustomEffects() {
        return List.of();
    }
}
