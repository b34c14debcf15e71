/* Stand-in for Bukkit's AttributeInstance: an entity's value of an attribute (its base value here). */
package org.bukkit.attribute;

public final class AttributeInstance {
    private final Attribute attribute;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
    }

    public double getValue() {
        return attribute.base;
    }
}
