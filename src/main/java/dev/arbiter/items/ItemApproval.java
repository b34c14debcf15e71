package dev.arbiter.items;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Marks the items staff hand back, so the join and leave scans pass them from then on.
 */
public final class ItemApproval {

    /** Kept on the item itself, so the mark survives restarts, trades and storage. */
    private static final NamespacedKey KEY = new NamespacedKey("arbiter", "approved");

    private ItemApproval() {
    }

    /** Stamps {@code stack} in place and returns it; a stack without meta is returned unchanged. */
    public static ItemStack stamp(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(KEY, PersistentDataType.BYTE, (byte) 1);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    public static boolean approved(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(KEY, PersistentDataType.BYTE);
    }
}
