/* Stand-in for Bukkit's Server: the stand-in server's players, world, bans, commands, plug-ins and scheduler. */
package org.bukkit;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private static final Logger LOG = Logger.getLogger("");

    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager services = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final BanList<String> nameBans = new BanList<>();
    private final World world = new World("world");
    private final Map<UUID, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Consumer<String> out;

    /** @param out where every line a player or the console receives is printed */
    public Server(Consumer<String> out) {
        this.out = out;
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public double[] getTPS() {
        return new double[] {20, 20, 20};
    }

    public String getIp() {
        return "";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return services;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public BanList<String> getBanList(BanList.Type type) {
        return nameBans;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public Player getPlayer(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new Offline(id, names.get(id));
    }

    /** Ids are offline-mode style: derived from the name, so stable per name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        return player != null ? player : new Offline(UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (no leading slash) as the sender, as typed on a real server. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // What the stand-in's own classes and console drive; plug-ins do not call these.

    /** The registered plug-in commands by lower-case name. */
    public Map<String, PluginCommand> getCommandMap() {
        return commands;
    }

    /** Prints text a receiver got, one line each, colour codes stripped, as "[who] line". */
    public void print(String who, String text) {
        for (String line : ChatColor.stripColor(text).split("\n")) {
            out.accept("[" + who + "] " + line);
        }
    }

    public boolean isOp(UUID id) {
        return ops.contains(id);
    }

    public void setOp(UUID id, boolean op) {
        if (op) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    public boolean isGranted(UUID id, String node) {
        return granted.getOrDefault(id, Set.of()).contains(node);
    }

    public void grant(UUID id, String node) {
        granted.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(node);
    }

    /**
     * Logs a player in from the address: a name ban refuses the login before the login event,
     * whose handlers may refuse it too (then the kick screen is printed); else the player joins.
     *
     * @return the joined player, or null when refused
     */
    public Player join(String name, String ip) throws UnknownHostException {
        Player old = getPlayer(name);
        if (old != null) {
            old.kickPlayer("You logged in from another location");
        }
        InetAddress address = InetAddress.getByName(ip);
        Player player = new Player(this, getOfflinePlayer(name).getUniqueId(), name,
                new InetSocketAddress(address, 0), world);
        names.put(player.getUniqueId(), name);
        PlayerLoginEvent login = new PlayerLoginEvent(player, address, address);
        BanEntry<String> ban = nameBans.getBanEntry(name);
        if (ban != null) {
            login.disallow(PlayerLoginEvent.Result.KICK_BANNED,
                    "You are banned from this server.\nReason: " + ban.getReason());
        }
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print(name + " kicked", login.getKickMessage());
            return null;
        }
        online.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        LOG.info(name + " joined the game");
        return player;
    }

    /** Takes an online player off the server, firing the quit event first. */
    public void quit(Player player) {
        if (online.containsKey(player.getUniqueId())) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            online.remove(player.getUniqueId());
            LOG.info(player.getName() + " left the game");
        }
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
    }
}
