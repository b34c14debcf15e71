package dev.arbiter.panel;

import dev.arbiter.items.ItemApproval;
import dev.arbiter.items.ItemReturns;
import dev.arbiter.items.ItemSerialization;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.util.Durations;
import dev.arbiter.util.Messenger;
import dev.arbiter.util.ServerName;
import dev.arbiter.util.Text;
import dev.arbiter.web.LiveFeed;
import dev.arbiter.web.PanelActions;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongFunction;

import org.bukkit.BanList;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@link PanelActions} — the panel's control of its own server's players, applied on
 * the main thread and journaled.
 *
 * <p>Panel actions are recorded under the {@code "staff"} category, announced on the live
 * feed and, unless they revoke a punishment, reported to Discord.
 */
public final class PanelActionsService implements PanelActions {
    private final PanelHost host;

    public PanelActionsService(PanelHost host) {
        this.host = host;
    }

    // ── player actions (panel Players card) ────────────────────────────────

    /** Actions that undo a punishment rather than levy one. */
    private static final Set<String> REVOCATIONS = Set.of("unmute", "unban", "clear");
    /** Journal category for panel actions. */
    private static final String STAFF_CATEGORY = "staff";

    @Override
    public String execute(String action, UUID uuid, String name, long durationSeconds, String reason) {
        // A null or blank reason becomes "Staff action" in the result, journal, feed and Discord
        // report.
        String r = reason == null || reason.isBlank() ? "Staff action" : reason;
        String pname = resolveName(uuid, name);
        // Mute and tempban fall back to a default length when none was given.
        long duration = effectiveDuration(action, durationSeconds);
        try {
            // Blocks for up to 5 seconds. A timeout or a thrown exception lands in the catch
            // below, and nothing is announced, recorded or reported.
            String result = host.callSync(
                    () -> doAction(action, uuid, pname, duration, r),
                    5L);
            // An unknown action, a kick of a player not online here and a mute or ban with no
            // usable address did nothing, so they skip the live feed, journal and Discord steps
            // below.
            if (!result.startsWith("unknown action") && !result.startsWith("could not ")
                    && !result.endsWith(" is not online here")) {
                announce(action, uuid, pname, duration, r);
                record(action, uuid, pname, duration, r);
                // Revocations are not reported to Discord.
                if (!REVOCATIONS.contains(action)) {
                    host.discord().punished(action, pname, uuid, r, duration, "Staff");
                }
            }
            return result;
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    // ── bulk item returns ───────────────────────────────────────────────────

    /**
     * Return {@code ids} directly, on the main thread. A player who is online gets their items
     * now; one who is not is queued for their next login.
     */
    @Override
    public String revertItems(List<Long> ids) {
        return summarise(ids, this::revertItem);
    }

    /**
     * Cancel {@code ids} — undo the order to return them. Addressed by the deleted-item record.
     */
    @Override
    public String cancelItemReturns(List<Long> ids) {
        return summarise(ids, this::cancelItemReturn);
    }

    private Outcome revertItem(long id) {
        // Both the return and its queueing are keyed by the deleted-item id, not by the player.
        ViolationStore.DeletedItem item = host.store().deletedItem(id);
        if (item == null) {
            return Outcome.failed("no deleted item with that id");
        }
        if (item.reverted()) {
            return Outcome.failed("already returned");
        }
        ItemStack stack = ItemSerialization.deserialize(item.itemData());
        if (stack == null) {
            return Outcome.failed("the stored item could not be read back");
        }
        String what = Text.friendlyName(item.material());
        String who = resolveName(item.uuid(), item.name());
        try {
            // One main-thread hop both checks whether the player is online and gives the item.
            boolean gave = host.callSync(() -> giveBack(item.uuid(), stack), 5L);
            if (gave) {
                // The item is marked reverted only after it is actually in the player's hands. A
                // queued return is left unmarked.
                host.store().markItemReverted(id);
                return Outcome.did("returned", what + " to " + who);
            }
            // queuedAt is 0 when no return is pending. A positive value means one is already
            // queued for the player's login.
            if (item.queuedAt() > 0) {
                // Already waiting on the player's next login; don't queue a second copy.
                return Outcome.failed(what + " is already waiting for " + who);
            }
            if (!host.store().queueItemReturn(id, System.currentTimeMillis())) {
                return Outcome.failed("could not queue " + what + " for " + who);
            }
            return Outcome.did("queued", what + " for " + who + ", who is offline");
        } catch (Exception e) {
            return Outcome.failed("error: " + e.getMessage());
        }
    }

    private Outcome cancelItemReturn(long id) {
        ViolationStore.DeletedItem item = host.store().deletedItem(id);
        if (item == null) {
            return Outcome.failed("no deleted item with that id");
        }
        // The store reports false when no return was queued for this item.
        if (!host.store().cancelItemReturn(id)) {
            return Outcome.failed("nothing was waiting to go back");
        }
        return Outcome.did("cancelled", "the return of " + Text.friendlyName(item.material())
                + " to " + resolveName(item.uuid(), item.name()));
    }

    /** What one item did — {@code verb} is null when nothing was done, and {@code detail} says why. */
    private record Outcome(String verb, String detail) {
        static Outcome did(String verb, String detail) {
            return new Outcome(verb, detail);
        }

        static Outcome failed(String detail) {
            return new Outcome(null, detail);
        }

        boolean ok() {
            return verb != null;
        }
    }

    /**
     * Apply {@code each} to every id and summarise the results as a sentence. A single id
     * reads as that one outcome; several are counted per verb.
     */
    private String summarise(List<Long> ids, LongFunction<Outcome> each) {
        // A null or empty list returns before any store access.
        if (ids == null || ids.isEmpty()) {
            return "nothing to do";
        }
        List<Outcome> outcomes = new ArrayList<>(ids.size());
        for (long id : ids) {
            outcomes.add(each.apply(id));
        }
        // One id gives a full sentence, such as "returned Diamond Sword to Steve", or only the
        // failure reason.
        if (outcomes.size() == 1) {
            Outcome only = outcomes.get(0);
            return only.ok() ? only.verb() + " " + only.detail() : only.detail();
        }
        // The LinkedHashMap keeps verbs in first-seen order. For example, three ids with two given
        // back and one already done read "2 returned, 1 skipped (already returned)".
        Map<String, Long> byVerb = new LinkedHashMap<>();
        for (Outcome outcome : outcomes) {
            if (outcome.ok()) {
                byVerb.merge(outcome.verb(), 1L, Long::sum);
            }
        }
        List<String> parts = new ArrayList<>();
        byVerb.forEach((verb, count) -> parts.add(count + " " + verb));
        List<Outcome> failures = outcomes.stream().filter(o -> !o.ok()).toList();
        if (!failures.isEmpty()) {
            // Count the failures and name only the first one's reason.
            parts.add(failures.size() + " skipped (" + failures.get(0).detail() + ")");
        }
        return String.join(", ", parts);
    }

    /** Main thread only. Reports whether the player was online and got the item. */
    private boolean giveBack(UUID uuid, ItemStack stack) {
        Player online = host.server().getPlayer(uuid);
        if (online == null) {
            return false;
        }
        // The item is stamped before it is given, so the returned copy carries the approval mark.
        ItemReturns.give(online, ItemApproval.stamp(stack));
        return true;
    }

    /**
     * A usable name for {@code uuid}: the requested one, else the stored last-known name, else
     * the server's cached name, else the UUID itself.
     */
    private String resolveName(UUID uuid, String requested) {
        // A requested name equal to the UUID string counts as no name, so the lookups below still
        // get a chance.
        if (requested != null && !requested.isBlank() && !requested.equals(uuid.toString())) {
            return requested;
        }
        String stored = host.store().lastKnownName(uuid);
        if (stored != null && !stored.isBlank()) {
            return stored;
        }
        String cached = host.server().getOfflinePlayer(uuid).getName();
        return cached != null && !cached.isBlank() ? cached : uuid.toString();
    }

    /**
     * The duration an action applies, in seconds. Without a requested length a mute lasts ten
     * minutes and a tempban a day; other actions take none.
     */
    private static long effectiveDuration(String action, long requested) {
        // A zero or negative request falls back to the default. For example, a mute with 0 lasts
        // 600 s (10 min), and a tempban lasts 86400 s (1 day).
        if (requested > 0) {
            return requested;
        }
        return switch (action) {
            case "mute" -> 600;
            case "tempban" -> 86400;
            default -> 0;
        };
    }

    /**
     * Journal what this server did, under the staff category.
     *
     * @param durationSeconds the action's effective duration
     */
    private void record(String action, UUID uuid, String name, long durationSeconds, String reason) {
        // Called after the in-world action, so a store failure here must not turn the result into
        // an error.
        try {
            host.store().logDecision(new ViolationStore.AuditEntry(uuid, name, reason,
                    action.toUpperCase(Locale.ROOT),
                    // Revocations carry no duration.
                    REVOCATIONS.contains(action) ? 0 : durationSeconds,
                    0,
                    0,
                    STAFF_CATEGORY,
                    System.currentTimeMillis(),
                    null));
        } catch (RuntimeException failure) {
            // The action already happened in-world; a missing journal row is only logged.
            host.logger().warning("Could not record " + action + " for " + name + ": " + failure.getMessage());
        }
    }

    /** Publish a panel action to the live feed. */
    private void announce(String action, UUID uuid, String name, long durationSeconds, String reason) {
        String server = ServerName.of(host.config());
        String verb = action.toUpperCase(Locale.ROOT);
        // Revocations go out as revoked events rather than punishments.
        host.feed().publish(REVOCATIONS.contains(action)
                ? LiveFeed.FeedEvent.revoked(uuid, name, server, verb, reason, STAFF_CATEGORY)
                : LiveFeed.FeedEvent.punishment(uuid, name, server, verb, durationSeconds, STAFF_CATEGORY, reason, "staff"));
    }

    private String doAction(String action, UUID uuid, String pname, long duration, String reason) {
        // Looked up once on the main thread. It is null when the player is not on this server, and
        // warn, mute and ban still proceed in that case.
        Player online = host.server().getPlayer(uuid);
        switch (action) {
            case "warn" -> {
                if (online != null) {
                    Messenger.sendPrefixed(online, "&e" + reason);
                }
                return "warned " + pname;
            }
            case "mute" -> {
                if (!host.punishments().mute(uuid, pname, duration, reason, "panel")) {
                    return noAddress(pname, "mute");
                }
                if (online != null) {
                    Messenger.send(online, host.messages().get("punishment.mute",
                            "category", "staff",
                            "duration", Durations.formatWords(duration),
                            "progress", ""));
                }
                return "muted " + pname + " for " + Durations.format(duration) + household(uuid);
            }
            case "unmute" -> {
                host.punishments().unmute(uuid);
                return "unmuted " + pname + household(uuid);
            }
            case "kick" -> {
                if (online == null) {
                    return pname + " is not online here";
                }
                Messenger.kick(online, "&4" + reason);
                return "kicked " + pname;
            }
            case "tempban" -> {
                // Seconds to epoch milliseconds. For example, 86400 s adds 86,400,000 ms.
                long expires = System.currentTimeMillis() + duration * 1000L;
                if (!host.punishments().ban(uuid, pname, duration, "Arbiter: " + reason, "&4" + reason, "panel")) {
                    return noAddress(pname, "ban");
                }
                // When resolveName fell back to the UUID string there is no real name, so no name
                // ban is added.
                if (!pname.equals(uuid.toString())) {
                    host.server().getBanList(BanList.Type.NAME).addBan(pname, reason, new Date(expires), "Arbiter panel");
                }
                return "banned " + pname + " for " + Durations.format(duration) + household(uuid);
            }
            case "ban" -> {
                // Duration 0 marks a permanent ban, matching the null expiry of the name ban
                // below.
                if (!host.punishments().ban(uuid, pname, 0, "Arbiter: " + reason, "&4" + reason, "panel")) {
                    return noAddress(pname, "ban");
                }
                if (!pname.equals(uuid.toString())) {
                    host.server().getBanList(BanList.Type.NAME).addBan(pname, reason, null, "Arbiter panel");
                }
                return "banned " + pname + household(uuid);
            }
            case "unban" -> {
                host.punishments().unban(uuid);
                host.server().getBanList(BanList.Type.NAME).pardon(pname);
                return "unbanned " + pname + household(uuid);
            }
            // Clear lifts both mute and ban, wipes the player's stored record, and pardons the
            // name ban.
            case "clear" -> {
                host.punishments().unmute(uuid);
                host.punishments().unban(uuid);
                host.store().clear(uuid);
                host.server().getBanList(BanList.Type.NAME).pardon(pname);
                return "cleared " + pname;
            }
            default -> {
                return "unknown action: " + action;
            }
        }
    }

    /**
     * A note for an action's result naming how many other accounts share the player's address;
     * empty when there are none.
     */
    private String household(UUID uuid) {
        String network = host.punishments().punishableNetwork(uuid);
        int accounts = host.punishments().accountsOn(network).size();
        // The count includes the player, so 1 or fewer means nobody else. For example, 3 accounts
        // give "(and 2 accounts on the same address)".
        if (accounts <= 1) {
            return "";
        }
        int others = accounts - 1;
        return " (and " + others + (others == 1 ? " account" : " accounts") + " on the same address)";
    }

    private static String noAddress(String pname, String verb) {
        return "could not " + verb + " " + pname + ": no usable address on record. "
                + "If this server is behind a proxy, turn on IP forwarding — without it every "
                + "player looks identical.";
    }

}
