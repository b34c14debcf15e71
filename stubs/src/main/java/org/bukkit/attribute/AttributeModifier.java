/* Stand-in for Bukkit's AttributeModifier: an amount an item adds to an attribute. */
package org.bukkit.attribute;

import java.io.Serializable;

public final class AttributeModifier implements Serializable {
    private final double amount;

    public AttributeModifier(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }
}
