/* Stand-in for Bukkit's Attribute: the player attributes the plug-in reads. */
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MOVEMENT_SPEED, JUMP_STRENGTH, GRAVITY, SCALE, STEP_HEIGHT;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
