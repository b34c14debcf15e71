/*
 * Flags accounts that join on an address they have shared with other accounts, and alerts staff
 * chat and, optionally, the console. The join handler filters on the event thread: disabled
 * alerts, exempt or ignored players, unforwarded addresses and players with no address all stop it
 * there. The ledger lookup, de-duplication and delivery then run through the async consumer. One
 * settings snapshot is taken per join, so a reload during the lookup does not mix old and new
 * thresholds.
 */
package dev.arbiter.alt;

import dev.arbiter.config.Messages;
import dev.arbiter.geo.ForwardingCheck;
import dev.arbiter.net.PlayerNetworks;
import dev.arbiter.punishment.NetworkPunishments;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.util.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Tells staff when an account joins on an address it has shared with another account.
 *
 * <p>It reads the address ledger, raises nothing and punishes nothing: it surfaces a
 * correlation for a human to weigh.
 */
public final class AltWatch implements Listener {

    /** Upper bound on the accounts fetched per lookup. */
    private static final int LOOKUP_LIMIT = 32;

    private final NetworkPunishments punishments;
    private final PlayerNetworks networks;
    /**
     * A supplier rather than a fixed instance, so each alert formats with whatever message set it
     * returns at that moment.
     */
    private final Supplier<Messages> messages;
    private final ForwardingCheck forwarding;
    private final Server server;
    /** Where blocking work goes. */
    private final Consumer<Runnable> async;
    private final Logger logger;

    /**
     * Replaced as a whole record by configure, so a reader sees either the old settings or the new
     * ones, never a mix of fields.
     */
    private final AtomicReference<AltSettings> settings = new AtomicReference<>(AltSettings.defaults());

    public static final String ALERTS = "arbiter.alts";
    public static final String VIEW_IP = "arbiter.viewip";
    public static final String EXEMPT = "arbiter.altsexempt";

    public AltWatch(NetworkPunishments punishments, PlayerNetworks networks, Supplier<Messages> messages,
                    ForwardingCheck forwarding, Server server, Consumer<Runnable> async, Logger logger) {
        this.punishments = punishments;
        this.networks = networks;
        this.messages = messages;
        this.forwarding = forwarding;
        this.server = server;
        this.async = async;
        this.logger = logger;
    }

    public void configure(AltSettings updated) {
        this.settings.set(updated);
    }

    public AltSettings settings() {
        return settings.get();
    }

    /**
     * MONITOR runs after every other priority and only reads the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Read once and captured by the async task below, so the threshold, lookback and masking
        // used for this join all come from the same settings.
        final AltSettings config = settings.get();
        final Player player = event.getPlayer();
        if (!config.enabled() || player.hasPermission(EXEMPT) || config.ignores(player.getName())) {
            return;
        }

        // Without forwarding every account reports the proxy's own address, so shared
        // addresses would tie them all together.
        if (forwarding.state() == ForwardingCheck.State.NOT_FORWARDED) {
            return;
        }

        // The cheap address-dependent half stays on the event thread; only the lookup blocks.
        final String network = networks.of(player);
        // A null network means there is no address to compare, so there is nothing to report.
        if (network == null) {
            return;
        }

        async.accept(() -> {
            final List<ViolationStore.SharedAddress> alts = report(player.getUniqueId(), config);
            // With minimum 2, a join that finds one distinct alt stays quiet, and two distinct
            // alts trigger the alert; the count is taken after ignored names and duplicates are
            // removed.
            if (alts.size() >= config.minimum()) {
                deliver(player, network, alts, config);
            }
        });
    }

    /** Shared-address accounts, minus ignored names, one entry per account. */
    private List<ViolationStore.SharedAddress> report(UUID uuid, AltSettings config) {
        // Ignored names are dropped before counting, so an ignored alt never helps reach the
        // minimum.
        final List<ViolationStore.SharedAddress> found = new ArrayList<>();
        final List<UUID> seen = new ArrayList<>();
        // The cutoff is taken when the lookup runs, not when the player joined; a lookback of 0
        // gives cutoff 0, which since() uses to mean no cutoff. At most LOOKUP_LIMIT rows come
        // back, so the count cannot exceed 32.
        for (ViolationStore.SharedAddress alt : punishments.altsOf(uuid, config.since(System.currentTimeMillis()), LOOKUP_LIMIT)) {
            if (config.ignores(alt.name())) {
                continue;
            }
            // Only the first row per account is kept, so one account seen on several addresses
            // counts once.
            if (!seen.contains(alt.uuid())) {
                seen.add(alt.uuid());
                found.add(alt);
            }
        }
        return found;
    }

    private void deliver(Player joining, String network, List<ViolationStore.SharedAddress> alts, AltSettings config) {
        if (config.console()) {
            // The console line passes the full size as the limit, so it names every alt, while
            // staff chat is capped at maxListed.
            logger.info(joining.getName() + " shares " + NetworkPunishments.maskedNetwork(network, true)
                    + " with " + alts.size() + (alts.size() == 1 ? " account: " : " accounts: ") + names(alts, alts.size()));
        }

        for (Player viewer : server.getOnlinePlayers()) {
            if (!viewer.hasPermission(ALERTS)) {
                continue;
            }
            // Masked unless the viewer is trusted to see it. The console is always unmasked above.
            final boolean full = !config.maskAddresses() || viewer.hasPermission(VIEW_IP);
            Messenger.send(viewer, messages.get().get("staff.alts",
                    "player", joining.getName(),
                    "ip", NetworkPunishments.maskedNetwork(network, full),
                    "count", Integer.toString(alts.size()),
                    "alts", names(alts, config.maxListed())));
        }
    }

    /**
     * With limit 5 and 8 alts, this gives the first five names followed by "and 3 more". With 3
     * alts, it gives just the three names. An empty list gives an empty string.
     */
    private static String names(List<ViolationStore.SharedAddress> alts, int limit) {
        final List<String> shown = new ArrayList<>();
        for (int i = 0; i < Math.min(limit, alts.size()); i++) {
            shown.add(alts.get(i).name());
        }
        final String listed = String.join(", ", shown);
        final int rest = alts.size() - shown.size();
        return rest > 0 ? listed + " and " + rest + " more" : listed;
    }
}
