/* Stand-in for Bukkit's Permissible: something that holds permissions and may be an operator. */
package org.bukkit.permissions;

public interface Permissible {
    boolean isOp();

    boolean hasPermission(String node);
}
