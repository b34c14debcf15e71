/* Stand-in for Bukkit's EnchantmentStorageMeta: the enchantments an enchanted book holds. */
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
    Map<Enchantment, Integer> getStoredEnchants();

    /** @return whether the meta changed; false for a level past the maximum unless that restriction is ignored */
    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
}
