/* Stand-in for Bukkit's AttributeInstance: an entity's value of an attribute. */
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
