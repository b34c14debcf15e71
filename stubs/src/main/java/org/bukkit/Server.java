/* Stand-in for Bukkit's Server: its players, bans, commands, plug-ins and scheduler (the stand-in server is standin.GameServer). */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getBukkitVersion();

    double[] getTPS();

    String getIp();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    ConsoleCommandSender getConsoleSender();

    BanList<String> getBanList(BanList.Type type);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    PluginCommand getPluginCommand(String name);

    /** Runs a command line (no leading slash) as the sender, as typed on a real server. */
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
