/* Stand-in for Bukkit's Item: an item stack lying on the ground. */
package org.bukkit.entity;

public interface Item extends Entity {
}
