/* Stand-in for Bukkit's PotionMeta: a potion's custom effects. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.potion.PotionEffect;

public final class PotionMeta extends ItemMeta {
    private final List<PotionEffect> effects = new ArrayList<>();

    public List<PotionEffect> getCustomEffects() {
        return List.copyOf(effects);
    }

    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        return effects.add(effect);
    }
}
