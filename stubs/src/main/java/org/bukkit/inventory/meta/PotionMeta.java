/* Stand-in for Bukkit's PotionMeta: a potion's custom effects. */
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.potion.PotionEffect;

public interface PotionMeta extends ItemMeta {
    List<PotionEffect> getCustomEffects();
}
