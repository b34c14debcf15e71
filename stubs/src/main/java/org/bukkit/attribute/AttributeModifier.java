/* Stand-in for Bukkit's AttributeModifier: an amount an item adds to an attribute; nothing on the stand-in server gives an item one. */
package org.bukkit.attribute;

public class AttributeModifier {
    private final double amount;

    public AttributeModifier(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }
}
