/* Stand-in for Bukkit's Attribute: the player attributes, with their vanilla base values. */
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MOVEMENT_SPEED(0.1), JUMP_STRENGTH(0.42), GRAVITY(0.08), SCALE(1), STEP_HEIGHT(0.6);

    final double base;

    Attribute(double base) {
        this.base = base;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
