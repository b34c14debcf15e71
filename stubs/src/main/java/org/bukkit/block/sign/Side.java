/* Stand-in for Bukkit's Side: the two faces of a sign. */
package org.bukkit.block.sign;

public enum Side {
    FRONT,
    BACK
}
