package dev.arbiter.command;

import dev.arbiter.ArbiterPlugin;
import dev.arbiter.alt.AltSettings;
import dev.arbiter.anticheat.AlertPreferences;
import dev.arbiter.central.Consent;
import dev.arbiter.punishment.NetworkPunishments;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.update.JarReloader;
import dev.arbiter.util.Messenger;
import dev.arbiter.util.Text;
import dev.arbiter.web.AnticheatStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /arbiter} — the slim command surface. Day-to-day moderation is in the
 * web panel; the command handles consent, panel access, account linking, web
 * port, reloads, item records, alts, alerts and ownership claims.
 */
public final class ArbiterCommand implements CommandExecutor, TabCompleter {

  private static final String ADMIN = "arbiter.admin";
  private static final String PANEL = "arbiter.panel";
  private static final String OWNER = "arbiter.owner";
  private static final String ALERTS = "arbiter.anticheat.alerts";
  private static final String VERBOSE = "arbiter.anticheat.verbose";

  private final ArbiterPlugin plugin;

  public ArbiterCommand(ArbiterPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Until the terms are accepted, the whole command surface funnels into the
    // consent prompt.
    if (!plugin.consent().granted()) {
      // The consent check comes before every permission check, so until the terms are accepted no
      // other subcommand runs, whatever the sender holds. Returning true keeps Bukkit from also
      // printing the plugin.yml usage text.
      awaitingConsent(sender, args);
      return true;
    }

    // Staff alerts are not admin-gated: either alert permission is enough.
    if (args.length > 0 && args[0].equalsIgnoreCase("alerts") && receivesAlerts(sender)) {
      alerts(sender, args);
      return true;
    }

    // Claiming ownership is not admin-gated either; the owner permission is enough.
    if (args.length > 0 && args[0].equalsIgnoreCase("owner")
        && sender.hasPermission(OWNER)) {
      claimOwner(sender);
      return true;
    }

    // Linking is open to anyone with the panel permission.
    if (args.length > 0 && args[0].equalsIgnoreCase("link")
        && sender.hasPermission(PANEL)) {
      link(sender);
      return true;
    }

    // Only alerts, owner and link get past this point without arbiter.admin, and only when the
    // sender holds their own permission.
    if (!sender.hasPermission(ADMIN)) {
      Messenger.sendPrefixed(sender, "&cYou do not have permission to use this command.");
      return true;
    }
    if (args.length == 0) { usage(sender); return true; }
    // Locale.ROOT keeps lower-casing the same under every server locale.
    switch (args[0].toLowerCase(Locale.ROOT)) {
      case "consent" -> consent(sender);
      case "panel"  -> panel(sender);
      case "link"   -> link(sender);
      case "port"   -> port(sender, args);
      case "reload" -> reload(sender, args);
      case "items"  -> items(sender, args);
      case "alts"   -> alts(sender, args);
      case "alerts" -> alerts(sender, args);
      case "owner"  -> claimOwner(sender);
      default       -> usage(sender);
    }
    return true;
  }

  /** Whether the sender holds either anticheat alert permission. */
  private static boolean receivesAlerts(CommandSender sender) {
    return sender.hasPermission(ALERTS) || sender.hasPermission(VERBOSE);
  }

  /** Who may accept the terms: an operator, or anyone granted {@code arbiter.admin}. */
  private static boolean mayConsent(CommandSender sender) {
    return sender.isOp() || sender.hasPermission(ADMIN);
  }

  /**
   * What {@code /arbiter} does before the terms are accepted: the only way to
   * start Arbiter is to agree to them.
   */
  private void awaitingConsent(CommandSender sender, String[] args) {
    if (!mayConsent(sender)) {
      // Everyone else gets the same short answer.
      Messenger.sendPrefixed(sender, "&7Arbiter is not running yet.");
      Messenger.send(sender, "  &8An operator has to accept its terms before it starts.");
      return;
    }

    // Both words are needed. A bare "/arbiter consent" before acceptance just shows the terms and
    // the prompt again.
    if (args.length > 1 && args[0].equalsIgnoreCase("consent") && args[1].equalsIgnoreCase("accept")) {
      accept(sender);
      return;
    }

    // Restate the floor and offer the answer in the chat it was just asked in.
    Messenger.sendPrefixed(sender, "&7Arbiter is not running yet. &8It moderates nothing and has sent nothing.");
    terms(sender);

    // A button for a player, the literal command for the console: a console
    // cannot click anything, and /arbiter consent accept works from anywhere.
    Component agree = Component.text("[ I agree — start Arbiter ]")
        .color(TextColor.fromHexString("#ffaa00"))
        .decorate(TextDecoration.BOLD)
        .clickEvent(ClickEvent.runCommand("/arbiter consent accept"))
        .hoverEvent(HoverEvent.showText(Text.component(
            "&fAccepts the terms above and starts Arbiter")));
    Messenger.send(sender, Component.text("  ").append(agree),
        "  &#ffaa00&l/arbiter consent accept");
    Messenger.send(sender, "  &8Or type &7/arbiter consent accept&8. Arbiter starts on the spot.");
  }

  private void accept(CommandSender sender) {
    // The acceptance is saved before anything starts. If saving fails, startNow is never called,
    // so Arbiter never runs on an answer that was not stored.
    if (!plugin.consent().accept(sender.getName())) {
      Messenger.sendPrefixed(sender, "&cYour answer could not be saved, so Arbiter has not started.");
      Messenger.send(sender, "  &7The console says what went wrong with the plugin folder.");
      return;
    }
    Messenger.sendPrefixed(sender, "&aTerms accepted. &7Starting Arbiter…");
    if (!plugin.startNow()) {
      Messenger.sendPrefixed(sender, "&cArbiter could not start. &7The console says what failed.");
      return;
    }
    Messenger.sendPrefixed(sender, "&aArbiter is running.");
    Messenger.send(sender, "  &7Anticheat: &f" + anticheatLine());
    Messenger.send(sender, "  &7Open the control panel with &f/arbiter panel&7.");
  }

  private void consent(CommandSender sender) {
    String by = plugin.consent().acceptedBy();
    String on = plugin.consent().acceptedOn();
    // With by "Console" and on blank, who is " by &fConsole&7". With by blank, the date is dropped
    // too, and who is empty.
    String who = by.isBlank() ? "" : " by &f" + by + "&7" + (on.isBlank() ? "" : " on &f" + on + "&7");
    Messenger.sendPrefixed(sender, "&7Arbiter's terms were accepted" + who + ".");
    terms(sender);
  }

  private void terms(CommandSender sender) {
    for (String line : Consent.terms()) {
      // Blank term lines are sent empty, without indent or colour, so they only space the
      // paragraphs.
      Messenger.send(sender, line.isEmpty() ? "" : "  &7" + line);
    }
  }

  /** Turn your own detection alerts on or off. A player switch only — see {@link AlertPreferences}. */
  private void alerts(CommandSender sender, String[] args) {
    // Preferences are keyed by player UUID, so the console is turned away.
    if (!(sender instanceof Player player)) {
      Messenger.sendPrefixed(sender, "&cRun /arbiter alerts in-game — the console has no alerts to switch.");
      return;
    }
    AlertPreferences prefs = plugin.alertPreferences();
    boolean on;
    if (args.length > 1) {
      Boolean wanted = parseState(args[1]);
      if (wanted == null) {
        Messenger.sendPrefixed(sender, "&7Usage: &f/arbiter alerts [on|off]");
        Messenger.send(sender, "  &8Run it bare to flip whichever way you are set now.");
        return;
      }
      // An explicit word sets the state and also records it for the reply. A bare command toggles
      // it instead.
      prefs.set(player.getUniqueId(), on = wanted);
    } else {
      on = prefs.toggle(player.getUniqueId());
    }
    if (on) {
      Messenger.sendPrefixed(sender, "&aAnticheat alerts on. &7You will see detections again.");
    } else {
      Messenger.sendPrefixed(sender, "&eAnticheat alerts off. &7Detections still happen and are"
          + " still recorded — you just won't be told.");
      Messenger.send(sender, "  &8Turn them back on with &7/arbiter alerts on&8.");
    }
  }

  /**
   * This returns null for any word outside the two sets, and the caller shows usage for null.
   * Matching ignores case.
   */
  private static Boolean parseState(String word) {
    return switch (word.toLowerCase(Locale.ROOT)) {
      case "on", "true", "yes", "enable", "enabled" -> Boolean.TRUE;
      case "off", "false", "no", "disable", "disabled" -> Boolean.FALSE;
      default -> null;
    };
  }

  private void reload(CommandSender sender, String[] args) {
    if (args.length > 1 && args[1].equalsIgnoreCase("jar")) {
      reloadJar(sender);
      return;
    }
    // The mode is read after reload(), so the message shows the reloaded value.
    plugin.reload();
    Messenger.sendPrefixed(sender, "&aConfiguration reloaded. &7Mode: &f"
        + Text.titleCase(plugin.pipeline().settings().mode().name().toLowerCase(Locale.ROOT)) + "&7.");
    // State what anticheat is actually running after the reload.
    Messenger.send(sender, "  &7Anticheat: &f" + anticheatLine());

    // A config reload does not load new code: point out a different jar on disk.
    String pending = JarReloader.pendingVersion(plugin);
    // A null result means there is no different jar on disk, and nothing more is said.
    if (pending != null) {
      Messenger.sendPrefixed(sender, "&eA different jar is on disk (&f" + pending
          + "&e). Config was reloaded, but that code is not running yet.");
      Messenger.send(sender, "  &7Run &f/arbiter reload jar&7 to load it now, or restart the server.");
    }
  }

  /** One line describing the anticheat as it actually is, counts included. */
  private String anticheatLine() {
    AnticheatStatus status = plugin.anticheatStatus();
    if (!status.armed()) return "Off &8— " + status.reason();
    // One tracked player reads "Watching 1 player". Zero or several read, for example, "Watching 0
    // players" or "Watching 3 players".
    return "Watching " + status.tracked() + " player" + (status.tracked() == 1 ? "" : "s")
        + (status.punishing() ? " &8— &fpunishing" : " &8— &7alerts only");
  }

  /** Swap the on-disk jar in without a restart (see {@link JarReloader}). */
  private void reloadJar(CommandSender sender) {
    // The version is read before the reload, so the unsupported and rolled-back messages name the
    // code that is still running.
    String before = plugin.getDescription().getVersion();
    JarReloader.Outcome outcome =
        JarReloader.reload(plugin, plugin.getLogger());

    // Point the console at the messages when the reload did not finish cleanly.
    if (!outcome.harmless() && outcome.result() != JarReloader.Result.RELOADED) {
      plugin.getLogger().warning("Jar reload did not complete cleanly — see the messages above.");
    }

    switch (outcome.result()) {
      case UNSUPPORTED -> {
        Messenger.sendPrefixed(sender, "&e" + outcome.detail());
        Messenger.send(sender, "  &7Still on &f" + before + "&7, still moderating. Nothing was disabled.");
      }
      case ALREADY_CURRENT -> Messenger.sendPrefixed(sender, "&7" + outcome.detail());
      case RELOADED -> {
        Messenger.sendPrefixed(sender, "&a" + outcome.detail() + " &7Verified running.");
      }
      case ROLLED_BACK -> {
        Messenger.sendPrefixed(sender, "&e" + outcome.detail());
        Messenger.send(sender, "  &7Still on &f" + before + "&7. Nothing was lost.");
      }
      case FAILED -> {
        Messenger.sendPrefixed(sender, "&c" + outcome.detail());
      }
    }
  }

  private void panel(CommandSender sender) {
    Component link = Component.text("[ Open the Arbiter Panel ]")
        .color(TextColor.fromHexString("#ffaa00"))
        .decorate(TextDecoration.BOLD)
        .clickEvent(ClickEvent.openUrl(plugin.panelUrl()))
        .hoverEvent(HoverEvent.showText(Text.component("&fClick to open the Arbiter control panel")));
    Messenger.sendPrefixed(sender, "&7Manage everything from the web panel.");
    Messenger.send(sender, Component.text("  ").append(link), "  &#ffaa00&l" + plugin.panelUrl());
    Messenger.send(sender, "  &7Sign in with your Arbiter account. Not linked yet? Run &f/arbiter link&7.");
  }

  /** Generate a one-time code to bind this Minecraft account to an Arbiter account. */
  private void link(CommandSender sender) {
    if (!(sender instanceof Player player)) {
      Messenger.sendPrefixed(sender, "&cRun /arbiter link in-game to link your account.");
      return;
    }
    Messenger.sendPrefixed(sender, "&7Generating your link code…");
    // mintCode contacts the account service, so it runs off the main thread. The reply is sent
    // from a runTask back on the main thread. A null code is the only failure signal, and it is
    // reported as the service being unreachable.
    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
      String code = plugin.centralClient().mintCode(player.getUniqueId().toString(), player.getName());
      plugin.getServer().getScheduler().runTask(plugin, () -> {
        if (code == null) {
          Messenger.sendPrefixed(sender, "&cCould not reach the Arbiter account service. Please try again shortly.");
          return;
        }
        Component codeLine = Component.text("  " + code)
            .color(TextColor.fromHexString("#ffaa00"))
            .decorate(TextDecoration.BOLD)
            .clickEvent(ClickEvent.copyToClipboard(code))
            .hoverEvent(HoverEvent.showText(Text.component("&7Click to copy")));
        // The code is entered on the panel, not here — make that obvious too.
        String url = plugin.panelUrl();
        Component enterLine = Component.text("[ Enter it on the panel ]")
            .color(TextColor.fromHexString("#ffaa00"))
            .decorate(TextDecoration.BOLD)
            .clickEvent(ClickEvent.openUrl(url))
            .hoverEvent(HoverEvent.showText(Text.component("&fOpens " + url)));

        Messenger.sendPrefixed(sender, "&7Link your account");
        Messenger.send(sender, "  &7Sign in and enter this code:");
        Messenger.send(sender, codeLine, "  &#ffaa00&l" + code);
        Messenger.send(sender, Component.text("  ").append(enterLine), "  &#ffaa00&l" + url);
        Messenger.send(sender, "  &8Already on the panel with another server? The Servers tab takes the same code.");
        Messenger.send(sender, "  &8The code can be used once and expires in 10 minutes.");
      });
    });
  }

  /** Claim this server's panel for the sender's linked account. */
  private void claimOwner(CommandSender sender) {
    if (!(sender instanceof Player player)) {
      Messenger.sendPrefixed(sender, "&cRun /arbiter owner in-game — it claims ownership for your linked account.");
      return;
    }
    Messenger.sendPrefixed(sender, "&7Claiming ownership…");
    // This uses the same off-thread pattern as link. A false result is always reported as "no
    // linked account", whatever the cause.
    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
      boolean ok = plugin.centralClient().claimOwner(player.getUniqueId().toString());
      plugin.getServer().getScheduler().runTask(plugin, () -> Messenger.sendPrefixed(sender, ok
          ? "&aYou now own this server's panel. &7Manage who else can use it under Managers."
          : "&cNo linked account was found for you. Run &f/arbiter link&c first."));
    });
  }

  private void port(CommandSender sender, String[] args) {
    if (args.length < 2) {
      Messenger.sendPrefixed(sender, "&7Usage: &f/arbiter port <1-65535>");
      Messenger.send(sender, "  &8Sets the panel's port — useful on hosts that only expose certain ports.");
      return;
    }
    int port;
    // Only the number format is checked here. Values such as "-1" or "70000" still parse, and the
    // text setWebPort returns is shown as it is.
    try { port = Integer.parseInt(args[1]); }
    catch (NumberFormatException e) {
      Messenger.sendPrefixed(sender, "&c\"" + args[1] + "\" is not a valid port number.");
      return;
    }
    Messenger.sendPrefixed(sender, "&7" + plugin.setWebPort(port));
  }

  /** {@code /arbiter alts <player>} — other accounts that have shared this one's address. */
  private void alts(CommandSender sender, String[] args) {
    if (args.length < 2) {
      Messenger.sendPrefixed(sender, "&7Usage: &f/arbiter alts <player>");
      return;
    }
    String name = args[1];
    // Looking up a player by name is deprecated in Bukkit, hence the suppression.
    @SuppressWarnings("deprecation")
    OfflinePlayer target = plugin.getServer().getOfflinePlayer(name);
    if (target.getUniqueId() == null || plugin.store().lastKnownName(target.getUniqueId()) == null) {
      Messenger.sendPrefixed(sender, "&cNo player called \"" + name + "\".");
      return;
    }
    // The UUID is taken on the main thread, so the async task works only from it and the name.
    UUID uuid = target.getUniqueId();
    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
      // The masking mode and the shared-network window come from the alt settings.
      AltSettings settings = plugin.altSettings();
      List<ViolationStore.SharedAddress> matches =
          plugin.punishments().altsOf(uuid, settings.since(System.currentTimeMillis()), 32);
      String network = plugin.punishments().punishableNetwork(uuid);
      // Addresses are shown in full when masking is off or the sender holds arbiter.viewip.
      // Otherwise each network goes through the masked form.
      boolean full = !settings.maskAddresses() || sender.hasPermission("arbiter.viewip");
      Messenger.sendPrefixed(sender,
          "&f" + name + " &7on &f" + NetworkPunishments.maskedNetwork(network, full) + "&7:");
      if (matches.isEmpty()) {
        Messenger.send(sender, "  &7No other account has used this address.");
        return;
      }
      // Show each account once, even if it matched on more than one address.
      List<UUID> seen = new ArrayList<>();
      // The same account can match on several addresses. Only its first match is listed, with that
      // match's address.
      for (ViolationStore.SharedAddress match : matches) {
        if (seen.contains(match.uuid())) continue;
        seen.add(match.uuid());
        Messenger.send(sender, "  &8▸ &f" + match.name()
            + " &8(" + NetworkPunishments.maskedNetwork(match.ip(), full) + "&8)");
      }
    });
  }

  /**
   * Illegal-item records: how many are held, and a confirmed purge. Deciding
   * what happens to each item is done on the panel.
   */
  private void items(CommandSender sender, String[] args) {
    // The purge destroys data for good, so it is held behind an explicit "confirm".
    long held = plugin.store().countDeletedItems(
        new ViolationStore.ItemFilter(0L, null, null, null, null));
    if (args.length >= 2 && args[1].equalsIgnoreCase("purge")) {
      if (args.length >= 3 && args[2].equalsIgnoreCase("confirm")) {
        int removed = plugin.store().purgeDeletedItems();
        Messenger.sendPrefixed(sender, "&aForgot " + removed + " illegal item record(s).");
        plugin.getLogger().info(sender.getName() + " purged " + removed + " illegal item record(s).");
        return;
      }
      Messenger.sendPrefixed(sender, "&eThis forgets all " + held + " item(s) and cannot be undone.");
      Messenger.send(sender, "  &7Nothing is handed back, and any queued return is cancelled.");
      Messenger.send(sender, "  &7Run &f/arbiter items purge confirm&7 if that is what you want.");
      return;
    }
    Messenger.sendPrefixed(sender, "&7Illegal items on record: &f" + held + "&7.");
    Messenger.send(sender, "  &7Judge them on the panel's Illegal Items tab.");
    // The purge hint appears only when there is something to purge.
    if (held > 0) {
      Messenger.send(sender, "  &f/arbiter items purge confirm &8— &7forget all " + held + ", permanently");
    }
  }

  private void usage(CommandSender sender) {
    Messenger.sendPrefixed(sender, "&7Arbiter &8— &7AI-powered chat moderation");
    Messenger.send(sender, "  &7All moderation and configuration is handled in the web panel.");
    Messenger.send(sender, "  &f/arbiter panel &8— &7open the control panel");
    Messenger.send(sender, "  &f/arbiter link &8— &7link your account to this server");
    Messenger.send(sender, "  &f/arbiter port <n> &8— &7change the panel's port");
    Messenger.send(sender, "  &f/arbiter reload &8— &7reload configuration from disk");
    Messenger.send(sender, "  &f/arbiter reload jar &8— &7load the jar on disk without restarting");
    Messenger.send(sender, "  &f/arbiter items &8— &7how much illegal-item history is on record");
    Messenger.send(sender, "  &f/arbiter alts <player> &8— &7accounts sharing their address");
    Messenger.send(sender, "  &f/arbiter alerts &8— &7switch your own anticheat alerts on or off");
    Messenger.send(sender, "  &f/arbiter owner &8— &7claim this server's panel, if its owner is lost");
    Messenger.send(sender, "  &f/arbiter consent &8— &7what Arbiter sends off this server, and who agreed to it");
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    // Mirror the onCommand gate.
    if (!plugin.consent().granted()) {
      // Tab completion mirrors the consent gate. Senders who cannot consent get no suggestions,
      // and the others are only offered "consent accept".
      if (!mayConsent(sender)) return List.of();
      if (args.length == 1) return prefix(List.of("consent"), args[0]);
      if (args.length == 2 && args[0].equalsIgnoreCase("consent")) return prefix(List.of("accept"), args[1]);
      return List.of();
    }

    if (args.length == 1) {
      // Linking/ownership are reachable without the admin gate (see onCommand),
      // so they are offered to whoever can actually run them.
      List<String> options = new ArrayList<>();
      if (sender.hasPermission(ADMIN)) {
        options.addAll(List.of("panel", "link", "port", "reload", "items", "alts", "consent"));
      }
      if (sender.hasPermission(OWNER)) options.add("owner");
      // Players-with-panel-access may only link; bare `link` covers them.
      if (!sender.hasPermission(ADMIN) && sender.hasPermission(PANEL)) {
        options.add("link");
      }
      // Offer `alerts` to exactly the people onCommand will let run it.
      if (receivesAlerts(sender)) options.add("alerts");
      return prefix(options, args[0]);
    }
    // `alerts` takes its own sub-words and is reachable by people the admin gate
    // would turn away, so it is resolved before that gate below.
    if (args.length == 2 && args[0].equalsIgnoreCase("alerts") && receivesAlerts(sender)) {
      return prefix(List.of("on", "off"), args[1]);
    }
    if (!sender.hasPermission(ADMIN)) return List.of();
    if (args.length == 2 && args[0].equalsIgnoreCase("reload")) {
      return prefix(List.of("jar"), args[1]);
    }
    if (args.length == 2 && args[0].equalsIgnoreCase("items")) return prefix(List.of("purge"), args[1]);
    // Nothing is suggested after "items purge", so "confirm" is never filled in for the user.
    if (args.length == 3 && args[0].equalsIgnoreCase("items")) return List.of();
    if (args.length == 2 && args[0].equalsIgnoreCase("alts")) {
      List<String> online = new ArrayList<>();
      for (Player p : plugin.getServer().getOnlinePlayers()) online.add(p.getName());
      return prefix(online, args[1]);
    }
    return List.of();
  }

  /**
   * Matching ignores case but returns each option with its own case. An empty typed word matches
   * every option.
   */
  private List<String> prefix(List<String> options, String typed) {
    String lower = typed.toLowerCase(Locale.ROOT);
    List<String> out = new ArrayList<>();
    for (String o : options) if (o.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(o);
    return out;
  }
}
