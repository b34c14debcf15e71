/* Stand-in for Bukkit's PotionEffectType: the kind of a potion effect (none exists on the stand-in server). */
package org.bukkit.potion;

import org.bukkit.Keyed;

public abstract class PotionEffectType implements Keyed {
    public abstract String getName();
}
