package dev.arbiter.punishment;

import dev.arbiter.net.NetworkKey;
import dev.arbiter.net.PlayerNetworks;
import dev.arbiter.punishment.external.ExternalPunishments;
import dev.arbiter.punishment.external.ExternalStanding;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.sync.SyncBus;
import dev.arbiter.util.Messenger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Network-wide mutes and bans: one record punishes a whole connection and every
 * account seen on it. Mutes answer the chat gate; bans answer the login gate.
 */
public final class NetworkPunishments {

    /**
     * Caps the accounts fetched per network, so at most 64 accounts there are banned, notified or
     * unbanned.
     */
    private static final int MAX_ACCOUNTS = 64;

    private final ViolationStore store;
    private final PlayerNetworks networks;
    private final MuteRegistry mutes;
    private final ExternalPunishments external;
    private final Server server;
    private final SyncBus syncBus;
    private final Consumer<Runnable> mainThread;
    private final Logger logger;

    public NetworkPunishments(ViolationStore store, PlayerNetworks networks,
                              MuteRegistry mutes, ExternalPunishments external,
                              Server server, SyncBus syncBus, Consumer<Runnable> mainThread, Logger logger) {
        this.store = store;
        this.networks = networks;
        this.mutes = mutes;
        this.external = external;
        this.server = server;
        this.syncBus = syncBus;
        this.mainThread = mainThread;
        this.logger = logger;
    }

    /**
     * The connection to punish a player under: the live measurement when they are
     * on the network now, otherwise the first recorded network that is not ignored.
     * Null when nothing usable was ever seen, in which case the caller must refuse
     * rather than punish an address everyone shares.
     */
    public String punishableNetwork(UUID uuid) {
        // A live network is returned as it is; only stored networks are filtered through the
        // ignore list.
        String live = networks.of(uuid);
        if (live != null) {
            return live;
        }
        for (String known : store.networksOf(uuid)) {
            if (!networks.isIgnored(known)) {
                return known;
            }
        }
        return null;
    }

    // ---- mutes ----

    /** Mutes the origin's connection. Returns false when nothing usable was seen. */
    public boolean mute(UUID origin, String originName, long durationSeconds, String reason, String source) {
        String network = punishableNetwork(origin);
        if (network == null) {
            logger.warning("Cannot mute " + originName + ": no usable address on record. Behind a proxy"
                    + " this means IP forwarding is off, so every player looks the same.");
            return false;
        }
        long now = System.currentTimeMillis();
        // The store keeps 0 for permanent; muteUntil turns that into Long.MAX_VALUE in memory.
        long expires = durationSeconds <= 0 ? 0 : now + durationSeconds * 1000L;
        store.recordNetworkPunishment(new ViolationStore.NetworkPunishment(
                network, "MUTE", expires, reason, now, source, originName));
        // Writing the cache directly lets the chat gate see the mute without reading the store.
        mutes.muteUntil(network, expires);
        // Each account on the network is notified with the duration, not the absolute expiry.
        for (UUID member : accountsOn(network)) {
            syncBus.publishMute(member, durationSeconds);
        }
        return true;
    }

    public void unmute(UUID origin) {
        // Clear every network the player is known on, not just the live one.
        for (String network : everyNetwork(origin)) {
            mutes.unmute(network);
            for (UUID member : accountsOn(network)) {
                syncBus.publishUnmute(member);
            }
            store.clearNetworkPunishment(network, "MUTE");
        }
        // The origin itself is notified even if no network was found for it.
        syncBus.publishUnmute(origin);
    }

    private List<String> everyNetwork(UUID uuid) {
        // LinkedHashSet keeps the live network first and drops a stored copy of it.
        LinkedHashSet<String> found = new LinkedHashSet<>();
        String live = networks.of(uuid);
        if (live != null) {
            found.add(live);
        }
        found.addAll(store.networksOf(uuid));
        return List.copyOf(found);
    }

    /** Whether the player's connection is muted, by network or by an external plugin. */
    public boolean muted(Player player) {
        String network = networks.of(player);
        // An own mute short-circuits, so the external plugin is consulted only when there is none.
        return liveMute(network) != null || externalStanding(network, player).muted();
    }

    public long muteRemaining(Player player) {
        long now = System.currentTimeMillis();
        String network = networks.of(player);
        ViolationStore.NetworkPunishment own = liveMute(network);
        long remaining = own == null ? 0 : own.remainingSeconds(now);
        // A permanent mute reports 0, the same as no mute, so callers need muted() to tell them
        // apart.
        if (own != null && own.permanent()) {
            return 0;
        }
        ExternalStanding standing = externalStanding(network, player);
        if (standing.muted()) {
            // A non-positive external expiry counts as permanent and also reports 0.
            if (standing.expires() <= 0) {
                return 0;
            }
            // With both mutes finite the longer one wins, e.g. own 120 s and external 300 s gives
            // 300.
            remaining = Math.max(remaining, standing.remainingSeconds(now));
        }
        return remaining;
    }

    private ExternalStanding externalStanding(String network, Player player) {
        if (external == null) {
            return ExternalStanding.NONE;
        }
        return external.standingOn(network, player.getUniqueId(), player.getName(), networks.addressOf(player));
    }

    private ViolationStore.NetworkPunishment liveMute(String network) {
        if (network == null) {
            return null;
        }
        // The cache answers first; a hit is rebuilt into a record with source "cache" and a blank
        // reason.
        if (mutes.isMuted(network)) {
            long remaining = mutes.remainingSeconds(network);
            return new ViolationStore.NetworkPunishment(network, "MUTE",
                    remaining <= 0 ? 0 : System.currentTimeMillis() + remaining * 1000L, "", 0, "cache", "");
        }
        ViolationStore.NetworkPunishment stored = store.networkPunishment(network, "MUTE");
        if (stored != null) {
            // On a cache miss a stored record warms the cache, so later checks stay in memory.
            mutes.muteUntil(network, stored.expires());
        }
        return stored;
    }

    // ---- bans ----

    /**
     * Bans the origin's whole network and every account recorded on it, then kicks
     * anyone online there. Returns false when the origin never left a usable address.
     */
    public boolean ban(UUID origin, String originName, long durationSeconds, String reason,
                       String kickMessage, String source) {
        String network = punishableNetwork(origin);
        if (network == null) {
            logger.warning("Cannot ban " + originName + ": no usable address on record. Behind a proxy this"
                    + " means IP forwarding is off, so every player looks the same.");
            return false;
        }
        long now = System.currentTimeMillis();
        long expires = durationSeconds <= 0 ? 0 : now + durationSeconds * 1000L;
        store.recordNetworkPunishment(new ViolationStore.NetworkPunishment(
                network, "BAN", expires, reason, now, source, originName));
        // Each account on the network also gets its own ban record.
        List<ViolationStore.SharedAddress> household = householdOn(network);
        // distinct adds the origin even when the household listing lacks it, so the origin always
        // gets its own ban record.
        for (UUID member : distinct(household, origin)) {
            store.recordBan(member, nameOf(member, household), expires, reason);
            syncBus.publishBan(member);
        }
        // Records are written before the kick is scheduled, so a player who reconnects meets the
        // stored ban.
        kickNetwork(network, kickMessage);
        return true;
    }

    public void unban(UUID origin) {
        // Every network the player is known on, revoked together.
        for (String network : everyNetwork(origin)) {
            for (UUID member : accountsOn(network)) {
                store.removeBan(member);
            }
            store.clearNetworkPunishment(network, "BAN");
        }
        // The origin's own ban is removed even when no network is known for it.
        store.removeBan(origin);
    }

    /**
     * The ban a joining connection is under: its own network's record if one
     * exists, otherwise a ban reported by the external punishment plugin, or null.
     */
    public ViolationStore.NetworkPunishment banOn(InetAddress address, UUID joining, String name) {
        // An address that yields no network key is never blocked here.
        String network = networks.keyOf(address);
        if (network == null) {
            return null;
        }
        // The network's own record takes precedence; the external plugin is asked only without
        // one.
        ViolationStore.NetworkPunishment own = store.networkPunishment(network, "BAN");
        if (own != null) {
            return own;
        }
        if (external == null) {
            return null;
        }
        ExternalStanding standing = external.standingOn(network, joining, name, NetworkKey.normalize(address));
        if (!standing.banned()) {
            return null;
        }
        // Negative external expiries clamp to 0, the permanent marker; the issued time is now.
        return new ViolationStore.NetworkPunishment(network, "BAN",
                Math.max(0, standing.expires()), standing.reason(), System.currentTimeMillis(),
                standing.source(), name);
    }

    /** Mute counterpart of {@link #banOn}, so a connection muted elsewhere stays muted here. */
    public ViolationStore.NetworkPunishment muteOn(InetAddress address, UUID joining, String name) {
        String network = networks.keyOf(address);
        if (network == null) {
            return null;
        }
        ViolationStore.NetworkPunishment stored = store.networkPunishment(network, "MUTE");
        if (stored != null) {
            // Warms the cache so the chat gate answers from memory after the join; an external
            // mute is returned but not cached.
            mutes.muteUntil(network, stored.expires());
            return stored;
        }
        if (external == null) {
            return null;
        }
        ExternalStanding standing = external.standingOn(network, joining, name, NetworkKey.normalize(address));
        if (!standing.muted()) {
            return null;
        }
        return new ViolationStore.NetworkPunishment(network, "MUTE",
                Math.max(0, standing.expires()), standing.reason(), System.currentTimeMillis(),
                standing.source(), name);
    }

    /** Kicks everyone online on the network, on the main thread. */
    private void kickNetwork(String network, String kickMessage) {
        // Player lookups and kicks go through the main thread, since the ban may be issued from
        // another thread.
        mainThread.accept(() -> {
            for (Player online : server.getOnlinePlayers()) {
                // Only players whose live network matches are kicked.
                if (network.equals(networks.of(online))) {
                    Messenger.kick(online, kickMessage);
                }
            }
        });
    }

    private List<ViolationStore.SharedAddress> householdOn(String network) {
        // A null network returns an empty list without a store query.
        return network == null ? List.of() : store.playersOnNetworks(List.of(network), null, 0, MAX_ACCOUNTS);
    }

    public List<UUID> accountsOn(String network) {
        return distinct(householdOn(network), null);
    }

    /**
     * Keeps first-seen order; the linear contains is bounded by MAX_ACCOUNTS plus one.
     */
    private static List<UUID> distinct(List<ViolationStore.SharedAddress> sightings, UUID also) {
        List<UUID> out = new ArrayList<>();
        for (ViolationStore.SharedAddress record : sightings) {
            if (!out.contains(record.uuid())) {
                out.add(record.uuid());
            }
        }
        if (also != null && !out.contains(also)) {
            out.add(also);
        }
        return out;
    }

    /**
     * Other accounts seen on any network this player was seen on, including the
     * live one.
     */
    public List<ViolationStore.SharedAddress> altsOf(UUID uuid, long since, int limit) {
        List<String> own = new ArrayList<>(store.networksOf(uuid));
        String live = networks.of(uuid);
        // The live network is added when not yet recorded, so accounts seen there now are
        // included.
        if (live != null && !own.contains(live)) {
            own.add(live);
        }
        return store.playersOnNetworks(own, uuid, since, limit);
    }

    private String nameOf(UUID uuid, List<ViolationStore.SharedAddress> household) {
        // Name lookup order: online name, a non-blank name from the household, the stored
        // last-known name, then the UUID text.
        Player online = server.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        for (ViolationStore.SharedAddress record : household) {
            if (record.uuid().equals(uuid) && record.name() != null && !record.name().isBlank()) {
                return record.name();
            }
        }
        String stored = store.lastKnownName(uuid);
        return stored != null ? stored : uuid.toString();
    }

    /**
     * A network identity for display: the address without any prefix length,
     * masked unless {@code full} is set.
     */
    public static String maskedNetwork(String network, boolean full) {
        if (network == null) {
            return "unknown";
        }
        String ip = network.contains("/") ? network.substring(0, network.indexOf('/')) : network;
        return full ? ip : NetworkKey.mask(ip, 2, 3, "*");
    }
}
