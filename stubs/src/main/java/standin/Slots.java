/* An inventory on the stand-in server (Bukkit's Inventory): a row of item slots. */
package standin;

import java.util.HashMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

class Slots implements Inventory {
    private final ItemStack[] slots;
    private final int storage;

    Slots(int size) {
        this(size, size);
    }

    /** @param storage how many of the first slots {@link #addItem} fills */
    Slots(int size, int storage) {
        slots = new ItemStack[size];
        this.storage = storage;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < storage; slot++) {
            if (slots[slot] == null || slots[slot].getType().isAir()) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount();
            for (int slot = 0; slot < storage && amount > 0; slot++) {
                if (slots[slot] != null && slots[slot].isSimilar(item)) {
                    amount -= top(slots[slot], amount);
                }
            }
            for (int slot = firstEmpty(); slot >= 0 && amount > 0; slot = firstEmpty()) {
                slots[slot] = item.clone();
                slots[slot].setAmount(0);
                amount -= top(slots[slot], amount);
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    private static int top(ItemStack stack, int amount) {
        // Only the item's own max stack size limits a slot here. Bukkit also limits it to the
        // inventory's maximum stack size.
        int moved = Math.max(0, Math.min(amount, stack.getMaxStackSize() - stack.getAmount()));
        stack.setAmount(stack.getAmount() + moved);
        return moved;
    }
}
