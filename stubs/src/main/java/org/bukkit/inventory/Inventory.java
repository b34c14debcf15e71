/* Stand-in for Bukkit's Inventory: a row of item slots (the stand-in server's are standin.Slots). */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    ItemStack[] getContents();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    /** The first empty storage slot, or -1. */
    int firstEmpty();

    /**
     * Tops up similar stacks, then fills empty slots, up to the max stack size.
     *
     * @return what did not fit, by the index of the given item
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
