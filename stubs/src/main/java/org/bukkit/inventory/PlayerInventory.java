/* Stand-in for Bukkit's PlayerInventory: slots 0-35 storage and hotbar, 36-39 armor (boots first), 40 off hand. */
package org.bukkit.inventory;

import java.util.Arrays;

public final class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(41, 36);
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    public ItemStack getBoots() {
        return getItem(36);
    }

    public ItemStack getItemInOffHand() {
        return getItem(40);
    }

    public int getHeldItemSlot() {
        return 0;
    }
}
