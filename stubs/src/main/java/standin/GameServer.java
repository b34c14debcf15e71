/* The stand-in server (Bukkit's Server): its players, world, bans, commands, plug-ins and scheduler. */
package standin;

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
import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;

final class GameServer implements Server {
    private static final Logger LOG = Logger.getLogger("");

    private final Plugins pluginManager = new Plugins(this);
    private final Scheduler scheduler = new Scheduler();
    /** No plug-in on the stand-in server offers a service. */
    private final ServicesManager services = new ServicesManager() {
        @Override
        public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            return null;
        }
    };
    private final ConsoleSender console = new ConsoleSender(this);
    private final NameBans nameBans = new NameBans();
    private final FlatWorld world = new FlatWorld("world");
    private final Map<UUID, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Each player's inventory and ender chest, kept from quit to the next join as a server's player data. */
    private final Map<UUID, PlayerSlots> inventories = new ConcurrentHashMap<>();
    private final Map<UUID, Inventory> enderChests = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Consumer<String> out;

    /** @param out where every line a player or the console receives is printed */
    GameServer(Consumer<String> out) {
        this.out = out;
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public double[] getTPS() {
        return new double[] {20, 20, 20};
    }

    @Override
    public String getIp() {
        return "";
    }

    @Override
    public Plugins getPluginManager() {
        return pluginManager;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public ConsoleSender getConsoleSender() {
        return console;
    }

    @Override
    public NameBans getBanList(BanList.Type type) {
        return nameBans;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayer(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new Offline(id, names.get(id));
    }

    /** Ids are offline-mode style: derived from the name, so stable per name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        return player != null ? player : new Offline(UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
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
        UUID id = getOfflinePlayer(name).getUniqueId();
        OnlinePlayer player = new OnlinePlayer(this, id, name, new InetSocketAddress(address, 0), world,
                inventories.computeIfAbsent(id, k -> new PlayerSlots()), enderChests.computeIfAbsent(id, k -> new Slots(27)));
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
