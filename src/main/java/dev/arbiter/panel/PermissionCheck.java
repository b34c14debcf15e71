package dev.arbiter.panel;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;

/**
 * Checks whether anyone holds the permission nodes Arbiter answers to, and detects the
 * installed permission manager so the panel can show how to grant them.
 */
public final class PermissionCheck {

    /**
     * Static helpers only. This class is never instantiated.
     */
    private PermissionCheck() {}

    /** A permission node Arbiter reads, and what goes wrong for whoever is missing it. */
    public enum Node {
        ADMIN("arbiter.admin", "Nobody can run /arbiter. It defaults to op, so opped owners still have it."),
        NOTIFY("arbiter.notify", "Staff receive no alerts when a message is flagged. It defaults to op, so ranked staff who aren't opped get nothing."),
        BYPASS("arbiter.bypass", "Nobody is exempt, so staff and admins are moderated like everyone else. " +
                "This node defaults to nobody on purpose — it does nothing until you grant it.");

        private final String node;
        private final String consequence;

        Node(String node, String consequence) {
            this.node = node;
            this.consequence = consequence;
        }

        public String node() {
            return node;
        }

        public String consequence() {
            return consequence;
        }
    }

    /** One node's verdict: whether anyone holds it. */
    public record Status(Node node, boolean held) {}

    /**
     * A permission manager with a command for granting a node to a group. {@code grantTemplate}
     * fills {@code {group}} and {@code {node}}.
     */
    public record Manager(String plugin, String name, String grantTemplate) {
        /**
         * Every placeholder occurrence is replaced. For example, LuckPerms with ("mod",
         * "arbiter.notify") gives "/lp group mod permission set arbiter.notify true".
         */
        public String grant(String group, String node) {
            return grantTemplate
                    .replace("{group}", group)
                    .replace("{node}", node);
        }
    }

    /**
     * Order matters: detect returns the first entry whose plugin is installed. The first field is
     * the plugin lookup name, the second is the display name.
     */
    private static final List<Manager> MANAGERS = List.of(
            new Manager("LuckPerms", "LuckPerms", "/lp group {group} permission set {node} true"),
            new Manager("PermissionsEx", "PermissionsEx", "/pex group {group} add {node}"),
            new Manager("UltraPermissions", "Ultra Permissions", "/up group {group} addpermission {node}"),
            new Manager("GroupManager", "GroupManager", "/mangaddp {group} {node}"),
            new Manager("zPermissions", "zPermissions", "/permissions group {group} set {node} true"),
            new Manager("PowerRanks", "PowerRanks", "/pr user addperm {group} {node}"),
            new Manager("Privileges", "Privileges", "/priv group {group} permission add {node}"),
            new Manager("bPermissions", "bPermissions", "/perm group {group} addperm {node}")
    );

    /** First known permission manager installed on the server, or {@code null} if none is found. */
    public static Manager detect(Server server) {
        for (Manager manager : MANAGERS) {
            if (server.getPluginManager().getPlugin(manager.plugin()) != null) {
                return manager;
            }
        }
        return null;
    }

    /** Whether Vault is installed. */
    public static boolean vaultPresent(Server server) {
        return server.getPluginManager().getPlugin("Vault") != null;
    }

    /**
     * Whether any player holds the node, checking the node's subscribed players first and then
     * everyone online.
     */
    private static boolean held(Server server, String node) {
        // Subscriptions can include non-player permissibles, which are skipped. Only a player
        // holding the node counts.
        for (Permissible p : server.getPluginManager().getPermissionSubscriptions(node)) {
            if (p instanceof Player player && player.hasPermission(node)) {
                return true;
            }
        }
        // Online players may hold the node without being subscribed to it.
        for (Player player : server.getOnlinePlayers()) {
            // Offline players are never checked, so false only means no subscribed or online
            // player holds the node.
            if (player.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }

    /** Every node Arbiter reads, with whether anyone holds it right now. */
    public static List<Status> statuses(Server server) {
        List<Status> out = new ArrayList<>();
        // One status per node, in enum declaration order.
        for (Node node : Node.values()) {
            out.add(new Status(node, held(server, node.node())));
        }
        return out;
    }

    /** Whether any player is online to check against. */
    public static boolean canTell(Server server) {
        // With nobody online, held() can only see subscribed players, so a "not held" verdict says
        // little.
        return !server.getOnlinePlayers().isEmpty();
    }
}
