/* Stand-in for Bukkit's static facade over the running server. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Set by the stand-in server when it starts. */
    public static void setServer(Server running) {
        server = running;
    }

    public static String getName() {
        // Fixed here, where Bukkit asks the running server for its name.
        return "Stand-in";
    }

    public static String getVersion() {
        return server.getBukkitVersion();
    }

    /** Players are known by offline UUIDs here. */
    public static boolean getOnlineMode() {
        // Always false in this stub; Bukkit asks the server's settings.
        return false;
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static BanList<String> getBanList(BanList.Type type) {
        return server.getBanList(type);
    }
}
