/* Stand-in for Bukkit's NamespacedKey: a namespace and a key, e.g. minecraft:sharpness. */
package org.bukkit;

import java.io.Serializable;

public record NamespacedKey(String namespace, String key) implements Serializable {
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
