/* Stand-in for Bukkit's AttributeModifier: an amount an item adds to an attribute. */
package org.bukkit.attribute;

public final class AttributeModifier {
    private final double amount;

    public AttributeModifier(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }
}
