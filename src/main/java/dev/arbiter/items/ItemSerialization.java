package dev.arbiter.items;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Turns a stack into text for the deleted-item record and back, with all of its meta.
 */
public final class ItemSerialization {

    private ItemSerialization() {
    }

    public static String serialize(ItemStack stack) {
        return Base64.getEncoder().encodeToString(stack.serializeAsBytes());
    }

    /** Null when {@code data} is missing or cannot be read back as an item. */
    public static ItemStack deserialize(String data) {
        try {
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
