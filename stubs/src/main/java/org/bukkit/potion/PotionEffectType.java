/* Stand-in for Bukkit's PotionEffectType: a few effect types, with their legacy names. */
package org.bukkit.potion;

import java.io.Serializable;
import java.lang.reflect.Field;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed, Serializable {
    public static final PotionEffectType LEVITATION = new PotionEffectType("levitation", "LEVITATION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling", "SLOW_FALLING");

    private final NamespacedKey key;
    private final String name;

    private PotionEffectType(String key, String name) {
        this.key = NamespacedKey.minecraft(key);
        this.name = name;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** Reads back as the constant of the same key. */
    private Object readResolve() throws IllegalAccessException {
        for (Field field : PotionEffectType.class.getFields()) {
            if (field.get(null) instanceof PotionEffectType constant && constant.key.equals(key)) {
                return constant;
            }
        }
        throw new IllegalStateException("unknown: " + key);
    }
}
