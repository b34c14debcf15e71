/*
 * Handles what checks report through FlagSink. For a passed check, raise either runs the decision
 * engine and may punish, or records the flag with no action. In both cases it notes evidence,
 * writes an audit entry and alerts staff. Verbose and blind lines go to the console when
 * verboseConsole is set, and verbose lines also go to opted-in staff. Anything touching players
 * runs in tasks scheduled on the server's main thread. Who receives chat lines depends on both a
 * permission node and the player's AlertPreferences toggle.
 */
package dev.arbiter.anticheat;

import dev.arbiter.anticheat.check.BaseCheck;
import dev.arbiter.anticheat.check.CheckInfo;
import dev.arbiter.anticheat.check.CheckResult;
import dev.arbiter.anticheat.check.FlagSink;
import dev.arbiter.anticheat.evidence.EvidenceStore;
import dev.arbiter.anticheat.profile.PlayerState;
import dev.arbiter.config.Messages;
import dev.arbiter.decision.Decision;
import dev.arbiter.decision.DecisionEngine;
import dev.arbiter.decision.PunishmentAction;
import dev.arbiter.inference.Category;
import dev.arbiter.notify.DiscordNotifier;
import dev.arbiter.punishment.NetworkPunishments;
import dev.arbiter.punishment.PunishmentProvider;
import dev.arbiter.rules.RuleEvaluation;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.util.Messenger;
import dev.arbiter.util.Text;

import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs the decision for a passed check, emits a verbose line about any other that fired,
 * and delivers every outcome to staff.
 */
public final class AnticheatPipeline implements FlagSink {

    /** Source recorded with bans raised here. */
    private static final String SOURCE = "anticheat";

    private final Plugin plugin;
    private final DecisionEngine decisions;
    private final PunishmentProvider punishment;
    private final NetworkPunishments punishments;
    private final ViolationStore store;
    private final EvidenceStore evidence;
    /**
     * Turns an evidence incident id into the replay link handed to Discord with a punishment.
     */
    private final Function<String, String> replayLink;
    private final AlertPreferences preferences;
    private final Messages messages;
    private final DiscordNotifier discord;
    private final Logger log;
    /**
     * When false, every raise takes the record-only path, so no decision is made and nobody is
     * punished.
     */
    private final boolean punishmentEnabled;
    private final boolean verboseConsole;

    public AnticheatPipeline(Plugin plugin, DecisionEngine decisions, PunishmentProvider punishment,
                             NetworkPunishments punishments, ViolationStore store,
                             EvidenceStore evidence, Function<String, String> replayLink,
                             AlertPreferences preferences,
                             Messages messages, DiscordNotifier discord,
                             Logger log, boolean punishmentEnabled, boolean verboseConsole) {
        this.plugin = plugin;
        this.decisions = decisions;
        this.punishment = punishment;
        this.punishments = punishments;
        this.store = store;
        this.evidence = evidence;
        this.replayLink = replayLink;
        this.preferences = preferences;
        this.messages = messages;
        this.discord = discord;
        this.log = log;
        this.punishmentEnabled = punishmentEnabled;
        this.verboseConsole = verboseConsole;
    }

    @Override
    public void raise(PlayerState state, BaseCheck check, CheckResult result, int streak, boolean punishable,
                      boolean tellStaff, double required) {
        final CheckInfo info = check.info();
        // A confidence of 0.873 and a streak of 3 give "(87% confident, 3 in a row)" followed by
        // the check's details.
        final String detail = info.name() + " (" + Math.round(result.confidence() * 100) + "% confident, "
                + streak + " in a row) " + result.details();
        final long now = System.currentTimeMillis();

        // Experimental checks, punishment being disabled and a non-punishable flag each force the
        // record-only path below.
        if (!check.experimental() && punishmentEnabled && punishable) {
            // The check's points enter the engine as a hacking evaluation; the engine's
            // accumulated total and chosen action come back in the decision.
            final Decision decision = decisions.decide(state.uuid(),
                    new RuleEvaluation(check.points(), true, PunishmentAction.NONE, Category.HACKING), now);
            // The evidence entry is written first because its incident id is needed by both the
            // audit entry and the replay link.
            final String incident = evidence.noteRaise(state, info, result, streak,
                    tellStaff, required, decision.action().name(), decision.totalPoints(),
                    serverTps(), now);
            store.logDecision(new ViolationStore.AuditEntry(state.uuid(), state.name(), detail,
                    decision.action().name(), decision.durationSeconds(), result.confidence(),
                    decision.totalPoints(), Category.HACKING.key(), now, incident));
            alert(state, detail, check.alertEnabled(), tellStaff);
            // Staff are alerted before the punishment task is scheduled; a non-actionable decision
            // still leaves the audit and alert in place.
            if (decision.actionable()) {
                applyOnMainThread(state, decision, replayLink.apply(incident));
            }
            return;
        }

        // Not punishable here: recorded and reported without a decision.
        final String incident = evidence.noteRaise(state, info, result, streak, tellStaff,
                required, PunishmentAction.NONE.name(), 0.0, serverTps(), now);
        // Recorded as action NONE with zero duration and zero points, so this flag adds nothing to
        // the decision engine's totals.
        store.logDecision(new ViolationStore.AuditEntry(state.uuid(), state.name(), detail,
                PunishmentAction.NONE.name(), 0L, result.confidence(), 0.0,
                Category.HACKING.key(), now, incident));
        alert(state, detail, check.alertEnabled(), tellStaff);
    }

    @Override
    public void verbose(PlayerState state, CheckInfo info, CheckResult result, double required) {
        // The console line does not depend on who is online; the chat line below is only built if
        // some player would receive it.
        if (verboseConsole) {
            log.info("[verbose] " + state.name() + " " + info.name() + " "
                    + Math.round(result.confidence() * 100) + "%/" + Math.round(required * 100) + "% "
                    + result.details());
        }
        if (!hasVerboseListeners()) {
            return;
        }
        // Confidence 0.456 against required 0.6 shows as "46%/60%".
        final String line = "&e&lSERVER &8» &8[V] &7" + state.name() + " &b" + info.name() + " &8"
                + Math.round(result.confidence() * 100) + "%/" + Math.round(required * 100) + "% "
                + result.details();
        // Listeners are checked again on the main thread, because players may have logged out or
        // toggled alerts since the first check.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (listening(online, "arbiter.anticheat.verbose")) Messenger.send(online, line);
            }
        });
    }

    @Override
    public void blind(PlayerState state, CheckInfo info, String reason) {
        if (verboseConsole) {
            log.info("[verbose] " + state.name() + " " + info.name() + " did not run — " + reason);
        }
    }

    @Override
    public double serverTps() {
        try {
            final double[] tps = Bukkit.getServer().getTPS();
            // The first reading is capped at 20, so a value above 20 reports 20; an empty array
            // also reads as 20.
            return tps.length == 0 ? 20.0 : Math.min(20.0, tps[0]);
        } catch (NoSuchMethodError e) {
            return 20.0; // servers without getTPS get a flat reading
        }
    }

    /** Whether any online player would see a verbose line — decides if anyone pays for one. */
    private boolean hasVerboseListeners() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (listening(online, "arbiter.anticheat.verbose")) return true;
        }
        return false;
    }

    /** Holds the node and has not switched it off with {@code /arbiter alerts}. */
    private boolean listening(Player player, String node) {
        // Both conditions must hold: holding the node alone is not enough once the player has
        // toggled alerts off.
        return player.hasPermission(node) && preferences.enabled(player.getUniqueId());
    }

    private void alert(PlayerState state, String detail, boolean enabled, boolean tellStaff) {
        // A check with alerts disabled produces neither the console line nor the chat line,
        // although raise has already recorded it.
        if (!enabled) {
            return;
        }
        // To the console before the staff check: watching the log does not depend on
        // who happens to be online at the time.
        final String line = "&f" + state.name() + " &7flagged &c" + detail;
        log.info(Text.plain(line));
        if (!tellStaff) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (listening(online, "arbiter.anticheat.alerts"))
                    Messenger.sendPrefixed(online, line);
            }
        });
    }

    private void applyOnMainThread(PlayerState state, Decision decision, String replayUrl) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player is looked up again on the main thread; if they have already left, nothing
            // is applied and no Discord notice is sent.
            final Player player = Bukkit.getPlayer(state.uuid());
            if (player == null) {
                return;
            }
            final UUID uuid = player.getUniqueId();
            final String name = player.getName();
            final String reason = "Arbiter: " + Category.HACKING.key();
            final String category = Category.HACKING.reason();
            final PunishmentAction action = decision.action();

            // Every outcome goes to Discord, warnings included.
            discord.punished(action.name(), name, uuid, Category.HACKING.reason(),
                    decision.durationSeconds(), "Anticheat", replayUrl);
            // The Discord notice above goes out before this switch, so warnings and other actions
            // are reported even though they do nothing else here.
            switch (action) {
                case BAN -> {
                    final String screen = messages.get("punishment.ban", "category", category);
                    // A false return means the network ban could not be tied to an address; the
                    // console is warned, but the player is still banned on the next line.
                    if (!punishments.ban(uuid, name, decision.durationSeconds(),
                            reason, screen, SOURCE)) {
                        unenforceable(name);
                    }
                    punishment.ban(player, decision.durationSeconds(), screen);
                }
                // A warning is kept only in the audit entry and the Discord notice; the player is
                // told nothing.
                case WARN -> log.fine("Warned " + name + " silently — recorded, not announced.");
                default -> { }
            }
        });
    }

    private void unenforceable(String name) {
        log.warning("The ban on " + name + " is not held against an address, so it will not follow "
                + "them to another account. This server sees no usable player addresses — behind a "
                + "proxy, that means IP forwarding is off at one end or the other.");
    }
}
