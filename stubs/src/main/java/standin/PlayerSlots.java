/* A player's inventory on the stand-in server (Bukkit's PlayerInventory): slots 0-35 storage and hotbar, 36-39 armor (boots first), 40 off hand. */
package standin;

import java.util.Arrays;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class PlayerSlots extends Slots implements PlayerInventory {
    PlayerSlots() {
        super(41, 36);
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(36);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(40);
    }

    @Override
    public int getHeldItemSlot() {
        return 0;
    }
}
