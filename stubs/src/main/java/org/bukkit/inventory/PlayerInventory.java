/* Stand-in for Bukkit's PlayerInventory: a player's storage and hotbar, armor and off hand. */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();

    ItemStack getBoots();

    ItemStack getItemInOffHand();

    int getHeldItemSlot();
}
