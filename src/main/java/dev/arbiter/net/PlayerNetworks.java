package dev.arbiter.net;

import dev.arbiter.geo.CountryDatabase;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * The live address of each player online, and the network key punishments
 * file it under. An address that cannot tell players apart (loopback, a
 * private or shared range, or one the operator ignores) has no key, so
 * nothing is ever held against an address everyone behind a proxy shares.
 */
public final class PlayerNetworks {
    private final Map<UUID, InetAddress> live = new ConcurrentHashMap<>();
    private volatile List<IpRange> ignored = List.of();

    /** Replaces the ranges that are never treated as a player's own. */
    public void configure(List<IpRange> ignored) {
        this.ignored = List.copyOf(ignored);
    }

    public void remember(UUID uuid, InetAddress address) {
        if (address != null) {
            live.put(uuid, address);
        }
    }

    public void forget(UUID uuid) {
        live.remove(uuid);
    }

    /** The network key of the player's live address; null when unknown or unusable. */
    public String of(UUID uuid) {
        return keyOf(live.get(uuid));
    }

    public String of(Player player) {
        return keyOf(address(player));
    }

    /** The player's live address as text, for other plugins' address records. */
    public String addressOf(Player player) {
        InetAddress address = address(player);
        return address == null ? null : NetworkKey.normalize(address);
    }

    /** The network key for the address, the same as {@link NetworkKey#of} gives; null when it is not keyable. */
    public String keyOf(InetAddress address) {
        return isKeyable(address) ? NetworkKey.of(NetworkKey.normalize(address)) : null;
    }

    /** Whether the address is public and outside every ignored range. */
    public boolean isKeyable(InetAddress address) {
        return address != null && CountryDatabase.isPublic(address) && !inIgnored(address);
    }

    /** Whether the network key's address lies in an ignored range. */
    public boolean isIgnored(String network) {
        InetAddress address = CountryDatabase.literalAddress(network.split("/")[0]);
        return address != null && inIgnored(address);
    }

    private boolean inIgnored(InetAddress address) {
        for (IpRange range : ignored) {
            if (range.contains(address)) {
                return true;
            }
        }
        return false;
    }

    /** The remembered address, else the one the connection reports (players online before a reload). */
    private InetAddress address(Player player) {
        InetAddress remembered = live.get(player.getUniqueId());
        InetSocketAddress socket = remembered == null ? player.getAddress() : null;
        return socket == null ? remembered : socket.getAddress();
    }
}
