package dev.arbiter.panel;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Resolves a player's primary group from whichever ranks plugin the server runs,
 * without depending on it. Vault and LuckPerms are both reached reflectively, so
 * either (or neither) may simply be absent.
 *
 * <p>Vault is consulted first; LuckPerms's native API is the fallback for a server
 * that runs LuckPerms without Vault.
 */
public final class Ranks {

    private Ranks() {}

    /** Where {@link #ranks} found them: "Vault", "LuckPerms", or empty when neither is available. */
    public static String source(Server server) {
        if (vault(server) != null) {
            return "Vault";
        }
        return luckPerms() != null ? "LuckPerms" : "";
    }

    /**
     * Primary group for each member that has one. Members without a rank are simply
     * absent from the map.
     */
    public static Map<UUID, String> ranks(Server server, Iterable<UUID> uuids) {
        // Insertion order keeps the members in the order the iterable supplied them.
        Map<UUID, String> out = new LinkedHashMap<>();
        // The provider is resolved once per call and reused for every member.
        Object vault = vault(server);
        // LuckPerms is only looked up when Vault is missing, so Vault wins whenever both are
        // installed. This matches the order in source().
        Object luck = vault == null ? luckPerms() : null;
        // With neither plugin present the map is returned empty and the UUIDs are never iterated.
        if (vault == null && luck == null) {
            return out;
        }
        for (UUID uuid : uuids) {
            String rank;
            if (vault != null) {
                rank = viaVault(server, vault, uuid);
            } else {
                rank = viaLuckPerms(luck, uuid);
            }
            // "default" is not reported as a rank.
            if (rank != null && !rank.isBlank() && !"default".equalsIgnoreCase(rank)) {
                out.put(uuid, rank);
            }
        }
        return out;
    }

    /** The Vault {@code Permission} provider, or {@code null} if Vault isn't installed. */
    private static Object vault(Server server) {
        try {
            Class<?> api = Class.forName("net.milkbowl.vault.permission.Permission");
            RegisteredServiceProvider<?> reg = server.getServicesManager().getRegistration(api);
            return reg == null ? null : reg.getProvider();
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    /** Tries the OfflinePlayer signature of {@code getPrimaryGroup} first, then the name one. */
    private static String viaVault(Server server, Object provider, UUID uuid) {
        OfflinePlayer player = server.getOfflinePlayer(uuid);
        String name = player.getName();

        // (world, player) -> group, OfflinePlayer flavour first.
        Object[][] attempts = {
            {OfflinePlayer.class, player},
            {String.class, name},
        };
        for (Object[] attempt : attempts) {
            // The name is null for a player the server has no record of; that shape is then
            // skipped rather than invoked with null.
            if (attempt[1] == null) {
                continue;
            }
            try {
                // Only public methods are found. The first parameter is the world, which is always
                // passed as null.
                Method m = provider.getClass().getMethod("getPrimaryGroup", String.class, (Class<?>) attempt[0]);
                Object rank = m.invoke(provider, (String) null, attempt[1]);
                // A blank or non-String result falls through to the next shape instead of being
                // returned.
                if (rank instanceof String s && !s.isBlank()) {
                    return s;
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                // Try the next shape.
            }
        }
        return null;
    }

    /** The LuckPerms API instance, or {@code null} if it isn't installed. */
    private static Object luckPerms() {
        try {
            return Class.forName("net.luckperms.api.LuckPermsProvider").getMethod("get").invoke(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    private static String viaLuckPerms(Object api, UUID uuid) {
        try {
            Object users = api.getClass().getMethod("getUserManager").invoke(api);
            Object user = users.getClass().getMethod("getUser", UUID.class).invoke(users, uuid);
            if (user == null) {
                return null; // user not loaded in LuckPerms
            }
            Object rank = user.getClass().getMethod("getPrimaryGroup").invoke(user);
            // Any non-String result is reported as no rank.
            return rank instanceof String s ? s : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }
}
