/* Stand-in for Bukkit's EventPriority: the priorities in use; handlers run from NORMAL to MONITOR. */
package org.bukkit.event;

public enum EventPriority { NORMAL, HIGH, MONITOR }
