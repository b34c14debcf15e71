/* Stand-in for Bukkit's Keyed: a thing with a namespaced key. */
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
