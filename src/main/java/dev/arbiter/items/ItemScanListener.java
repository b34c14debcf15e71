/*
 * Checks what a player carries when they join and when they quit, against the current item policy:
 * the main inventory always, and the ender chest only when the policy asks for it. Each stack that
 * is present and not approved is turned into an ItemInspection (enchantments with their level, max
 * level, whether they apply and what they conflict with; custom potion effects; attribute
 * modifiers), and IllegalItems turns that into reasons. A stack with any reason becomes a Finding,
 * and its slot is cleared when the policy deletes. The findings then feed an optional staff alert
 * and an optional console line, and are always handed to the async runner to be stored.
 */
package dev.arbiter.items;

import com.google.common.collect.Multimap;

import dev.arbiter.config.Messages;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.util.Messenger;
import dev.arbiter.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

/**
 * Scans what a player is carrying when they join and when they leave.
 *
 * <p>Whether an illegal item is removed is the operator's choice ({@code items.action: delete}).
 * The record is written either way.
 */
public final class ItemScanListener implements Listener {

  /** Findings named in the staff alert before the rest collapse to a count. */
  private static final int LISTED = 4;

  /**
   * Online players holding this permission receive the staff alert built in alert.
   */
  public static final String ALERTS = "arbiter.items";
  /**
   * Holders are skipped before anything is read; this is checked ahead of the policy's per-name
   * ignore list.
   */
  public static final String EXEMPT = "arbiter.itemsexempt";

  private final ViolationStore store;
  private final Supplier<Messages> messages;
  private final Server server;
  /**
   * Runs the store writes off the calling thread; persist hands it a single task per scan.
   */
  private final Consumer<Runnable> async;
  private final Supplier<String> serverId;
  private final Logger logger;
  /**
   * Starts from ItemPolicy.defaults(), so a scan that runs before configure still has a policy.
   * configure replaces it as a whole.
   */
  private final AtomicReference<ItemPolicy> settings = new AtomicReference<>(ItemPolicy.defaults());

  public ItemScanListener(
      ViolationStore store,
      Supplier<Messages> messages,
      Server server,
      Consumer<Runnable> async,
      Supplier<String> serverId,
      Logger logger) {
    this.store = store;
    this.messages = messages;
    this.server = server;
    this.async = async;
    this.serverId = serverId;
    this.logger = logger;
  }

  /**
   * The policy is published before the names are checked, so scans already use it while the
   * warnings are still being logged.
   */
  public void configure(ItemPolicy updated) {
    settings.set(updated);

    // A value that names no material is left in place and only warned about.
    for (String name : updated.bannedMaterials()) {
      if (Material.getMaterial(name) == null) {
        logger.warning("items.banned-materials: no item named " + name);
      }
    }
  }

  public ItemPolicy settings() {
    return settings.get();
  }

  /**
   * MONITOR handlers run last, so the scan sees the inventory as the other listeners left it.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    scan(event.getPlayer(), true);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    scan(event.getPlayer(), false);
  }

  // ===== The sweep =====

  private void scan(Player player, boolean joining) {
    // Read once, so the sweep, the alert text and the console line all use the same policy even if
    // configure runs meanwhile.
    ItemPolicy policy = settings.get();
    if (!policy.enabled()) {
      return;
    }
    if (player.hasPermission(EXEMPT) || policy.ignores(player.getName())) {
      return;
    }

    List<Finding> findings = new ArrayList<>();
    // The source label is stored with each record to say which inventory the slot number refers
    // to.
    sweep(player.getInventory(), "INVENTORY", policy, findings);
    if (policy.scanEnderChest()) {
      sweep(player.getEnderChest(), "ENDER_CHEST", policy, findings);
    }
    // With no findings there is nothing to alert, log or store.
    if (findings.isEmpty()) {
      return;
    }

    if (policy.alertStaff()) {
      alert(player, joining, findings, policy);
    }
    if (policy.console()) {
      logger.info(
          player.getName()
              + (joining ? " joined" : " left")
              + " carrying "
              + findings.size()
              + " illegal item(s)"
              + (policy.delete() ? ", deleted: " : ": ")
              + plain(findings, findings.size()));
    }
    // Runs whatever the alert and console flags say; only the delete flag changes what happens to
    // the items themselves.
    persist(player, findings);
  }

  /** Walks one inventory, collecting findings and removing them when {@code delete} is on. */
  private void sweep(Inventory inventory, String source, ItemPolicy policy, List<Finding> findings) {
    // The array index is recorded as the slot and is passed back to setItem, so the stored slot is
    // the position that was cleared.
    ItemStack[] contents = inventory.getContents();
    for (int slot = 0; slot < contents.length; slot++) {
      ItemStack item = contents[slot];
      if (item == null || item.getType().isAir()) {
        continue;
      }
      // Approved stacks are never inspected, so no reason can flag them.
      if (ItemApproval.approved(item)) {
        continue;
      }
      List<String> reasons = IllegalItems.reasons(inspect(item), policy);
      if (reasons.isEmpty()) {
        continue;
      }
      // The stack is serialized before its slot is cleared, so the record keeps the item data even
      // when delete is on.
      findings.add(
          new Finding(
              source,
              slot,
              item.getType().name(),
              item.getAmount(),
              reasons,
              ItemSerialization.serialize(item)));
      if (policy.delete()) {
        inventory.setItem(slot, null);
      }
    }
  }

  private ItemInspection inspect(ItemStack item) {
    ItemMeta meta = item.getItemMeta();
    // Books keep their enchantments in stored meta, not as item enchantments. For a book, every
    // stored enchantment therefore counts as applicable.
    boolean book = meta instanceof EnchantmentStorageMeta;
    List<ItemInspection.EffectView> effects = effects(meta);

    List<ItemInspection.AttributeView> attributes = attributes(meta);
    Map<Enchantment, Integer> enchants =
        book ? ((EnchantmentStorageMeta) meta).getStoredEnchants() : item.getEnchantments();
    List<Enchantment> present = new ArrayList<>(enchants.keySet());

    List<ItemInspection.EnchantView> views = new ArrayList<>(present.size());
    for (Enchantment enchant : present) {
      // The keys come from this same map, so the default of 0 is never used in practice.
      int level = enchants.getOrDefault(enchant, 0);
      boolean applicable = book || canEnchant(enchant, item);
      List<String> conflicts = new ArrayList<>();
      // Pairs are checked in both directions, and the identity check skips the enchantment itself.
      // With A and B conflicting, A's view lists B and B's view lists A.
      for (Enchantment other : present) {
        if (other != enchant && conflicts(enchant, other)) {
          conflicts.add(key(other));
        }
      }
      views.add(
          new ItemInspection.EnchantView(
              key(enchant), level, enchant.getMaxLevel(), applicable, conflicts));
    }

    return new ItemInspection(
        item.getType().name(), item.getAmount(), item.getMaxStackSize(), views, effects, attributes);
  }

  /** A potion's custom effects; anything that is not a potion has none. */
  private static List<ItemInspection.EffectView> effects(ItemMeta meta) {
    // A null meta fails instanceof as well, so stacks with no meta give an empty list.
    if (!(meta instanceof PotionMeta potion)) {
      return List.of();
    }
    try {
      List<PotionEffect> custom = potion.getCustomEffects();
      List<ItemInspection.EffectView> views = new ArrayList<>(custom.size());
      for (PotionEffect effect : custom) {
        views.add(
            new ItemInspection.EffectView(
                key(effect.getType()), effect.getAmplifier(), effect.getDuration()));
      }
      return views;
    } catch (RuntimeException | LinkageError e) {
      return List.of();
    }
  }

  /** Every attribute the stack changes, flattened out of the meta's multimap. */
  private static List<ItemInspection.AttributeView> attributes(ItemMeta meta) {
    if (meta == null || !meta.hasAttributeModifiers()) {
      return List.of();
    }
    // Reading the modifiers may fail; that is treated as having none.
    try {
      Multimap<Attribute, AttributeModifier> modifiers = meta.getAttributeModifiers();
      if (modifiers == null) {
        return List.of();
      }
      List<ItemInspection.AttributeView> views = new ArrayList<>(modifiers.size());
      // entries() yields one pair per modifier, so an attribute with two modifiers produces two
      // views.
      for (Map.Entry<Attribute, AttributeModifier> entry : modifiers.entries()) {
        views.add(new ItemInspection.AttributeView(key(entry.getKey()), entry.getValue().getAmount()));
      }
      return views;
    } catch (RuntimeException | LinkageError e) {
      return List.of();
    }
  }

  private static String key(Keyed keyed) {
    // Keeps only the key part of the namespaced key; for example, minecraft:sharpness becomes
    // sharpness.
    return keyed.getKey().getKey();
  }

  private void persist(Player player, List<Finding> findings) {
    UUID uuid = player.getUniqueId();
    String name = player.getName();
    String serverName = serverId.get();
    // Every record from one scan shares this timestamp.
    long now = System.currentTimeMillis();
    // The player values and an immutable copy of the findings are taken here on the calling
    // thread, before the task runs elsewhere.
    List<Finding> snapshot = List.copyOf(findings);
    async.accept(
        () -> {
          for (Finding f : snapshot) {
            store.recordDeletedItem(
                new ViolationStore.DeletedItem(
                    0L,
                    uuid,
                    name,
                    serverName,
                    f.source(),
                    f.slot(),
                    f.material(),
                    f.amount(),
                    String.join("; ", f.reasons()),
                    f.data(),
                    now,
                    false,
                    0L));
          }
        });
  }

  // ===== Alerting =====

  private void alert(Player player, boolean joining, List<Finding> findings, ItemPolicy policy) {
    // The alert names at most LISTED findings, while the console line in scan names all of them.
    String message =
        messages.get().get(
            "staff.illegal-item",
            "player",
            player.getName(),
            "where",
            joining ? "joined" : "left",
            "count",
            Integer.toString(findings.size()),
            "action",
            policy.delete() ? "deleted" : "flagged",
            "items",
            plain(findings, LISTED));
    for (Player viewer : server.getOnlinePlayers()) {
      if (viewer.hasPermission(ALERTS)) {
        Messenger.send(viewer, message);
      }
    }
  }

  /** Names up to {@code limit} findings with their first reason; the rest become a count. */
  private static String plain(List<Finding> findings, int limit) {
    // Each finding has at least one reason, because sweep only adds stacks with reasons, so get(0)
    // is always filled. With 6 findings and a limit of 4, four are named and the text ends with "
    // and 2 more".
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < Math.min(limit, findings.size()); i++) {
      Finding f = findings.get(i);
      shown.add(Text.friendlyName(f.material()) + " (" + f.reasons().get(0) + ")");
    }
    String listed = String.join(", ", shown);
    int rest = findings.size() - shown.size();
    return rest > 0 ? listed + " and " + rest + " more" : listed;
  }

  /** An exception from {@code canEnchantItem} counts as not applicable. */
  private static boolean canEnchant(Enchantment enchant, ItemStack item) {
    try {
      return enchant.canEnchantItem(item);
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * An exception counts as no conflict, so that enchantment is left out of the other's conflict
   * list.
   */
  private static boolean conflicts(Enchantment a, Enchantment b) {
    try {
      return a.conflictsWith(b);
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** One illegal item, as found and (when {@code delete} is on) already removed. */
  private record Finding(
      String source, int slot, String material, int amount, List<String> reasons, String data) {}
}
