/*
 * When a player joins, gives back items that staff queued for return. The store lookup runs on the
 * async executor; if anything is waiting, delivery moves to the sync executor. There each stored
 * item is deserialised, stamped by ItemApproval, given to the player and marked reverted, while
 * unreadable entries are cancelled. One summary message then lists what was returned, and give
 * places a stack in the inventory.
 */
package dev.arbiter.items;

import dev.arbiter.config.Messages;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.util.Messenger;
import dev.arbiter.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public final class ItemReturns implements Listener {

    /**
     * Fallback template used when the messages lack player.items-returned; deliver fills in its
     * placeholders.
     */
    private static final String RETURNED_MESSAGE =
            "&e&lSERVER &8» &aStaff returned &f{count} &aitem{plural} to you: &f{items}";

    private final ViolationStore store;
    private final Supplier<Messages> messages;
    private final Server server;
    /**
     * Store reads and writes are passed to async, and player and inventory work to sync.
     */
    private final Consumer<Runnable> async;
    private final Consumer<Runnable> sync;
    private final Logger logger;

    public ItemReturns(ViolationStore store, Supplier<Messages> messages, Server server,
                       Consumer<Runnable> async, Consumer<Runnable> sync, Logger logger) {
        this.store = store;
        this.messages = messages;
        this.server = server;
        this.async = async;
        this.sync = sync;
        this.logger = logger;
    }

    /**
     * MONITOR priority runs this after other join handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Only the UUID crosses threads; deliver looks the player up again on the sync side.
        UUID uuid = event.getPlayer().getUniqueId();
        // Look up queued returns asynchronously, then hand them over on the sync side.
        async.accept(() -> {
            List<ViolationStore.DeletedItem> waiting = store.queuedReturns(uuid);
            if (waiting.isEmpty()) {
                return;
            }
            sync.accept(() -> deliver(uuid, waiting));
        });
    }

    private void deliver(UUID uuid, List<ViolationStore.DeletedItem> waiting) {
        Player player = server.getPlayer(uuid);
        // The player may have left before delivery; nothing is marked here, so their entries stay
        // as they were in the store.
        if (player == null) {
            return;
        }

        List<String> given = new ArrayList<>();
        for (ViolationStore.DeletedItem item : waiting) {
            ItemStack stack = ItemSerialization.deserialize(item.itemData());
            if (stack == null) {
                logger.warning("Queued return " + item.id() + " could not be read back; dropping it");
                // The cancellation is a store write, so it goes back to the async side.
                async.accept(() -> store.cancelItemReturn(item.id()));
                continue;
            }

            give(player, ItemApproval.stamp(stack));
            given.add(Text.friendlyName(item.material()));
            // An item is marked reverted only after it has been handed over.
            async.accept(() -> store.markItemReverted(item.id()));
        }
        if (given.isEmpty()) {
            return;
        }

        // With two items, count is "2", plural is "s", and the names are joined with ", ".
        String line = messages.get().getOr("player.items-returned", RETURNED_MESSAGE,
                "count", Integer.toString(given.size()),
                "plural", given.size() == 1 ? "" : "s",
                "items", String.join(", ", given));
        // A blank configured template suppresses the message.
        if (!line.isBlank()) {
            Messenger.send(player, line);
        }
    }

    /** Hands a stack back, dropping any overflow at the player's location rather than losing it. */
    public static void give(Player player, ItemStack stack) {
        // addItem returns the stacks that did not fit; an empty result means everything fit and
        // nothing is dropped.
        for (ItemStack overflow : player.getInventory().addItem(stack).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), overflow);
        }
    }
}
