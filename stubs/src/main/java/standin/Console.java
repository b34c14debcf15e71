/* The stand-in server's console: starts the server on a folder, loads its plug-ins and runs typed lines. */
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server's console. {@code java -jar stubs/target/stand-in-server.jar [DIR [JAR ...]]}
 * copies each JAR into DIR/plugins (DIR defaults to {@code run}), starts the server on DIR and reads
 * lines from standard input until {@code stop} or the end of input.
 *
 * <p>A server folder holds {@code plugins/*.jar}; a plug-in's data folder is {@code plugins/<Name>/}.
 * The jars are loaded as a server does: plugin.yml, a class loader each, onLoad then onEnable in
 * softdepend order. With the system property {@code standin.spigot=true} the server acts as Spigot:
 * plug-ins cannot see Paper's API and chat fires AsyncPlayerChatEvent instead of AsyncChatEvent.
 *
 * <p>Lines: {@code join NAME [IP]}, {@code quit NAME}, {@code chat NAME TEXT}, {@code run NAME /COMMAND ARGS},
 * {@code sign NAME LINE|LINE|LINE|LINE} (a sign in front of the player; {@code signback} writes its back), {@code book NAME PAGE|PAGE...},
 * {@code give NAME MATERIAL [AMOUNT] [ENCHANTMENT:LEVEL ...]} (the stack as given, into the first empty slot),
 * {@code tab NAME /COMMAND ARGS} (prints the tab completions), {@code ping NAME MS} (the player's latency),
 * {@code op NAME}, {@code deop NAME}, {@code perm NAME NODE} (grants the node), {@code move NAME X Y Z [YAW PITCH]},
 * {@code look NAME YAW PITCH}, {@code swing NAME}, {@code attack NAME TARGET}, {@code tp NAME X Y Z} (packets, see
 * {@link Packets}), {@code platform start [PORT]}, {@code platform user EMAIL PASSWORD} (the hosted-platform
 * stand-in, see {@link Platform}), {@code stop}; any other line is a server command run by the
 * console, e.g. {@code arbiter consent accept}.
 *
 * <p>Output, one line each, colour codes stripped: {@code [NAME] text} sent to a player,
 * {@code [NAME actionbar] text}, {@code [NAME kicked] text} (the kick screen), {@code [NAME tab] a b c},
 * {@code [console] text} sent to the console, and log records as {@code [INFO] [Plugin] text} or, for the
 * server's own, {@code [INFO] text} (then the stack trace, if any). The server logs
 * {@code NAME joined the game}, {@code NAME left the game}, {@code NAME issued server command: /...},
 * {@code Sign at X Y Z reads: a|b|c|d[, back: e|f|g|h]}, {@code Done: N plug-in(s) enabled} and, for a jar it cannot load,
 * {@code Could not load 'JAR' in folder 'plugins': REASON}.
 *
 * <p>Tests drive it in-process: {@link #start}, {@link #line}, {@link #mark}, {@link #await}, {@link #close}.
 */
public final class Console implements AutoCloseable {
    private static final Logger LOG = Logger.getLogger("");
    private static final Formatter FORMAT = new SimpleFormatter();

    private final GameServer server = new GameServer(this::print);
    private final boolean spigot = Boolean.getBoolean("standin.spigot");
    private final List<String> output = new ArrayList<>();
    private int mark;
    private volatile boolean closed;
    private Platform platform;
    private final Handler log = new Handler() {
        @Override
        public void publish(LogRecord record) {
            String name = record.getLoggerName();
            String tag = "[" + record.getLevel() + "] " + (name == null || name.isEmpty() ? "" : "[" + name + "] ");
            String message = FORMAT.formatMessage(record);
            for (String line : ChatColor.stripColor(message == null ? "" : message).split("\n")) {
                print(tag + line);
            }
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                trace.toString().lines().forEach(Console.this::print);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private Console() {
        Bukkit.setServer(server);
        for (Handler handler : LOG.getHandlers()) {
            LOG.removeHandler(handler);
        }
        LOG.addHandler(log);
    }

    /** Starts a server on the folder, loading and enabling the jars in its plugins folder. */
    public static Console start(Path dir) throws Exception {
        Console console = new Console();
        console.onMain(() -> {
            console.load(dir.resolve("plugins"));
            return null;
        });
        return console;
    }

    private <T> T onMain(Callable<T> task) throws Exception {
        try {
            return server.getScheduler().callSyncMethod(null, task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private void load(Path folder) throws Exception {
        Files.createDirectories(folder);
        List<Plugin> loaded = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path jar : files.filter(f -> f.toString().endsWith(".jar")).sorted().toList()) {
                try {
                    loaded.add(server.getPluginManager().loadPlugin(jar.toFile()));
                } catch (InvalidPluginException | InvalidDescriptionException e) {
                    LOG.log(Level.SEVERE, "Could not load '" + jar.getFileName() + "' in folder 'plugins': "
                            + e.getMessage(), e);
                }
            }
        }
        List<Plugin> order = new ArrayList<>();
        while (!loaded.isEmpty()) {
            // The first plug-in none of whose soft dependencies is still waiting; on a cycle, the first.
            Plugin next = loaded.stream().filter(p -> p.getDescription().getSoftDepend().stream()
                    .noneMatch(d -> loaded.stream().anyMatch(o -> o.getName().equals(d)))).findFirst().orElse(loaded.get(0));
            loaded.remove(next);
            order.add(next);
        }
        for (Plugin plugin : order) {
            plugin.getLogger().info("Loading " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                ((JavaPlugin) plugin).onLoad();
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error initializing " + plugin.getName() + " (Is it up to date?)", e);
            }
        }
        order.forEach(server.getPluginManager()::enablePlugin);
        LOG.info("Done: " + Arrays.stream(server.getPluginManager().getPlugins()).filter(Plugin::isEnabled).count()
                + " plug-in(s) enabled");
    }

    /**
     * Runs the line as if typed, returning once the main thread has handled it (and, for chat, once
     * the chat event and its broadcast are done).
     */
    public void line(String line) {
        if (line.trim().equals("stop")) {
            close();
            return;
        }
        try {
            Future<?> after = onMain(() -> handle(line.trim()));
            if (after != null) {
                after.get();
            }
        } catch (Exception e) {
            server.getConsoleSender().sendMessage("Could not run '" + line + "': " + e);
        }
    }

    private Future<?> handle(String line) throws Exception {
        String[] words = line.split(" ", 3);
        String name = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "op", "deop" -> {
                server.setOp(server.getOfflinePlayer(name).getUniqueId(), words[0].equals("op"));
                say("Made " + name + (words[0].equals("op") ? " a server operator" : " no longer a server operator"));
            }
            case "perm" -> {
                server.grant(server.getOfflinePlayer(name).getUniqueId(), rest);
                say("Granted " + rest + " to " + name);
            }
            case "join" -> Packets.joined(server, server.join(name, rest.isEmpty() ? "127.0.0.1" : rest));
            case "platform" -> platform(name, rest);
            case "quit", "chat", "run", "sign", "signback", "book", "give", "tab", "ping", "move", "look", "swing", "attack", "tp" -> {
                Player player = server.getPlayer(name);
                if (player == null) {
                    say(name + " is not online");
                } else if (words[0].equals("chat")) {
                    return CompletableFuture.runAsync(() -> chat(player, rest));
                } else {
                    act(words[0], player, rest);
                }
            }
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
        return null;
    }

    /** {@code platform start [PORT]} starts the hosted-platform stand-in; {@code platform user EMAIL PASSWORD} adds an account. */
    private void platform(String verb, String rest) throws IOException {
        if (verb.equals("start")) {
            platform = Platform.start(rest.isEmpty() ? 0 : Integer.parseInt(rest));
            say("Platform stand-in at " + platform.url() + " (set central.url to it)");
        } else {
            String[] account = rest.split(" ");
            platform.addUser(account[0], account[1]);
            say("Added the platform account " + account[0]);
        }
    }

    private void act(String verb, Player player, String rest) throws ReflectiveOperationException {
        switch (verb) {
            case "quit" -> {
                server.quit(player);
                Packets.left(server, player);
            }
            case "move", "look", "swing", "attack", "tp" -> Packets.act(server, verb, player, rest.split(" "));
            case "run" -> {
                String command = rest.startsWith("/") ? rest : "/" + rest;
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, command);
                if (!call(event)) {
                    LOG.info(player.getName() + " issued server command: " + command);
                    server.dispatchCommand(player, command.substring(1));
                }
            }
            case "sign", "signback" -> sign(player, rest, verb.equals("sign") ? Side.FRONT : Side.BACK);
            case "book" -> {
                Meta.Book book = new Meta.Book();
                book.setPages(List.of(rest.split("\\|")));
                call(new PlayerEditBookEvent(player, book));
            }
            case "give" -> give(player, rest.split(" "));
            case "ping" -> ((OnlinePlayer) player).setPing(Integer.parseInt(rest));
            default -> {
                String[] words = rest.replaceFirst("^/", "").split(" ", -1);
                PluginCommand command = server.getPluginCommand(words[0]);
                server.print(player.getName() + " tab", command == null ? ""
                        : String.join(" ", command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length))));
            }
        }
    }

    /** Fires the chat event off the main thread; an uncancelled message goes to every player. */
    private void chat(Player player, String text) {
        boolean cancelled = call(spigot
                ? new AsyncPlayerChatEvent(player, text) : new AsyncChatEvent(player, Component.text(text)));
        if (!cancelled) {
            server.getOnlinePlayers().forEach(p -> p.sendMessage("<" + player.getName() + "> " + text));
        }
    }

    private void sign(Player player, String text, Side side) {
        Location at = player.getLocation();
        Block block = at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ() + 1);
        block.setType(Material.OAK_SIGN);
        String[] lines = Arrays.copyOf(text.split("\\|", 4), 4);
        Arrays.setAll(lines, i -> lines[i] == null ? "" : lines[i]);
        if (!call(new SignChangeEvent(block, player, lines, side))) {
            Sign sign = (Sign) block.getState();
            for (int i = 0; i < 4; i++) {
                sign.getSide(side).setLine(i, lines[i]);
            }
            sign.update(true, false);
        }
    }

    private void give(Player player, String[] args) throws ReflectiveOperationException {
        Material material = Material.matchMaterial(args[0]);
        if (material == null) {
            say("Unknown item: " + args[0]);
            return;
        }
        boolean counted = args.length > 1 && args[1].matches("\\d+");
        ItemStack item = new ItemStack(material, counted ? Integer.parseInt(args[1]) : 1);
        ItemMeta meta = item.getItemMeta();
        for (int i = counted ? 2 : 1; i < args.length; i++) {
            String[] enchant = args[i].split(":");
            Enchantment enchantment = (Enchantment) Enchantment.class.getField(enchant[0].toUpperCase(Locale.ROOT)).get(null);
            int level = Integer.parseInt(enchant[1]);
            if (meta instanceof EnchantmentStorageMeta book) {
                book.addStoredEnchant(enchantment, level, true);
                item.setItemMeta(book);
            } else {
                item.addUnsafeEnchantment(enchantment, level);
            }
        }
        int slot = player.getInventory().firstEmpty();
        if (slot < 0) {
            say(player.getName() + "'s inventory is full");
            return;
        }
        player.getInventory().setItem(slot, item);
        say("Gave " + item.getAmount() + " " + material + " to " + player.getName());
    }

    /** @return whether the event was cancelled */
    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    private void say(String text) {
        server.getConsoleSender().sendMessage(text);
    }

    private synchronized void print(String line) {
        System.out.println(line);
        output.add(line);
        notifyAll();
    }

    /** Takes a mark: later {@link #await}s look only at output printed from now on. */
    public synchronized void mark() {
        mark = output.size();
    }

    /**
     * Waits for the first output line since the mark (the start, until one is taken) in which the
     * pattern is found; the mark stays where it is.
     *
     * @return the line, or null when none came within the timeout
     */
    public synchronized String await(String regex, Duration timeout) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long end = System.nanoTime() + timeout.toNanos();
        while (true) {
            for (int i = mark; i < output.size(); i++) {
                if (pattern.matcher(output.get(i)).find()) {
                    return output.get(i);
                }
            }
            long left = end - System.nanoTime();
            if (left <= 0) {
                return null;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
    }

    /** Stops the server: disables the plug-ins, last loaded first, then stops its threads. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            onMain(() -> {
                List<Plugin> plugins = Arrays.asList(server.getPluginManager().getPlugins());
                for (int i = plugins.size() - 1; i >= 0; i--) {
                    server.getPluginManager().disablePlugin(plugins.get(i));
                }
                return null;
            });
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Could not stop the plug-ins", e);
        }
        server.getScheduler().shutdown();
        if (platform != null) {
            platform.stop();
        }
        LOG.info("Server stopped");
        LOG.removeHandler(log);
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "run");
        Files.createDirectories(dir.resolve("plugins"));
        for (int i = 1; i < args.length; i++) {
            Path jar = Path.of(args[i]);
            Files.copy(jar, dir.resolve("plugins").resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        Console console = start(dir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!console.closed && (line = in.readLine()) != null) {
            if (!line.isBlank()) {
                console.line(line);
            }
        }
        console.close();
        System.exit(0);
    }
}
