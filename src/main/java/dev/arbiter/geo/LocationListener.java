package dev.arbiter.geo;

import dev.arbiter.net.PlayerNetworks;
import dev.arbiter.store.ViolationStore;

import java.net.InetAddress;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Records where players connect from, so the dashboard can show them on a map
 * and alerts can name a country.
 *
 * <p>Runs at {@link EventPriority#MONITOR}: it observes allowed logins and
 * changes nothing about them.
 */
public final class LocationListener implements Listener {

    private final ViolationStore store;
    private final Supplier<CountryDatabase> database;
    private final Supplier<String> serverId;
    private final ForwardingCheck forwarding;
    private final PlayerNetworks networks;
    private final Supplier<Boolean> enabled;
    /** Whether player addresses may be stored. */
    private final Supplier<Boolean> storeAddresses;
    private final Logger logger;

    public LocationListener(ViolationStore store, Supplier<CountryDatabase> database, Supplier<String> serverId,
            ForwardingCheck forwarding, PlayerNetworks networks, Supplier<Boolean> enabled, Supplier<Boolean> storeAddresses,
            Logger logger) {
        this.store = store;
        this.database = database;
        this.serverId = serverId;
        this.forwarding = forwarding;
        this.networks = networks;
        this.enabled = enabled;
        this.storeAddresses = storeAddresses;
        this.logger = logger;
    }

    /**
     * Denied logins return early, so they are neither stored nor counted by the forwarding check.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLogin(PlayerLoginEvent event) {
        // Both suppliers are read on every login, so a change to either takes effect on the next
        // one.
        if (!Boolean.TRUE.equals(enabled.get()) || event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            return;
        }
        try {
            InetAddress address = event.getAddress();
            // The forwarding check decides whether the reported address can be
            // used to look up a country at all.
            boolean usable = forwarding.record(address, socketAddress(event), logger);
            // An unusable address still records the login, with null country and address.
            String country = usable ? database.get().lookup(address) : null;
            // The address is kept only if it is usable, keyable by the networks helper and storing
            // is enabled.
            String ip = usable && networks.isKeyable(address) && Boolean.TRUE.equals(storeAddresses.get())
                    ? address.getHostAddress() : null;
            store.recordLogin(event.getPlayer().getUniqueId(), event.getPlayer().getName(),
                    serverId.get(), ip, country, Countries.continent(country), System.currentTimeMillis());
        } catch (Exception e) {
            // A failed location record must never break the login.
            logger.fine("Could not record login location: " + e.getMessage());
        }
    }

    /**
     * The address of the connection's socket, or {@code null} where the server
     * does not provide {@link PlayerLoginEvent#getRealAddress()}.
     */
    private static InetAddress socketAddress(PlayerLoginEvent event) {
        try {
            return event.getRealAddress();
        } catch (NoSuchMethodError spigot) {
            return null;
        }
    }
}
