package dev.arbiter.anticheat;

import dev.arbiter.anticheat.check.BaseCheck;
import dev.arbiter.anticheat.check.CheckInfo;
import dev.arbiter.anticheat.check.CheckResult;
import dev.arbiter.anticheat.check.FlagSink;
import dev.arbiter.anticheat.check.PacketCheck;
import dev.arbiter.anticheat.check.combat.KillAura;
import dev.arbiter.anticheat.check.combat.Reach;
import dev.arbiter.anticheat.check.movement.Flight;
import dev.arbiter.anticheat.check.movement.Speed;
import dev.arbiter.anticheat.packet.PacketRouter;
import dev.arbiter.anticheat.predict.PredictSettings;
import dev.arbiter.anticheat.predict.Predictor;
import dev.arbiter.anticheat.profile.Connection;
import dev.arbiter.anticheat.profile.Platforms;
import dev.arbiter.anticheat.profile.PlayerState;
import dev.arbiter.libs.packetevents.api.PacketEvents;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerPing;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The anticheat's lifecycle owner. {@link #start} registers the packet layer and
 * the tick loop; {@link #stop} unregisters them and drops all tracked state. When
 * the anticheat cannot start, it logs why and reports false instead of throwing.
 */
public final class AnticheatService implements Listener {

    /** Lowest supported Minecraft 1.x minor version; older servers disable the anticheat. */
    private static final int MINIMUM_MINOR = 21;

    /** Ticks of movement forgiveness after the server rewrites a player's position. */
    private static final int TELEPORT_GRACE_TICKS = 20;
    /** How often the check activity report runs, in ticks. */
    private static final int INERTNESS_SWEEP_TICKS = 20 * 60;

    /**
     * Healthy checks are only summarised on every this-many sweeps, unless
     * verbose console output is enabled.
     */
    private static final int QUIET_SUMMARY_SWEEPS = 5;

    /** Grace applied when a player respawns. */
    private static final int RESPAWN_GRACE_TICKS = 40;
    /** Grace added when a player joins, to absorb the terrain arriving around them. */
    private static final int JOIN_GRACE_TICKS = 60;

    private final Plugin plugin;
    private final Logger log;
    private volatile FlagSink sink;
    /** What the checks are built with: hands each flag to the sink in force at that moment. */
    private final FlagSink current = new FlagSink() {
        @Override
        public void raise(PlayerState state, BaseCheck check, CheckResult result, int streakLength,
                          boolean punishable, boolean tellStaff, double required) {
            sink.raise(state, check, result, streakLength, punishable, tellStaff, required);
        }

        @Override
        public void verbose(PlayerState state, CheckInfo check, CheckResult result, double required) {
            sink.verbose(state, check, result, required);
        }

        @Override
        public void blind(PlayerState state, CheckInfo check, String reason) {
            sink.blind(state, check, reason);
        }

        @Override
        public double serverTps() {
            return sink.serverTps();
        }
    };

    private final Map<UUID, PlayerState> states = new ConcurrentHashMap<>();
    private final WorldCapture capture = new WorldCapture();
    private final Predictor predictor = new Predictor(PredictSettings.defaults());

    private volatile List<PacketCheck> checks = List.of();
    private volatile boolean running;
    private BukkitTask tickTask;
    private PacketRouter router;
    private int rotationHistory = 40;
    private long ticks;
    /** Whether the activity report keeps console-logging when a check is healthy. */
    private volatile boolean verboseConsole;
    private int maximumPendingTransactions = 60;
    private int latencySamples = 20;

    public AnticheatService(Plugin plugin, FlagSink sink, Logger log) {
        this.plugin = plugin;
        this.sink = sink;
        this.log = log;
    }

    /**
     * Brings the anticheat online. Returns false — after logging why — if it cannot
     * start, so the caller can record that state truthfully.
     */
    public boolean start(ConfigurationSection config) {
        if (!supportedVersion()) {
            log.warning("Anticheat disabled: needs Minecraft 1." + MINIMUM_MINOR + " or newer (running "
                    + Bukkit.getBukkitVersion() + "). The rest of Arbiter is unaffected.");
            return false;
        }
        if (PacketEvents.getAPI() == null) {
            log.warning("Anticheat disabled: packet layer unavailable.");
            return false;
        }

        configure(config);
        router = new PacketRouter(states::get, () -> checks, predictor, log, () -> verboseConsole);
        PacketEvents.getAPI().getEventManager().registerListener(router);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        running = true;

        // Attach to players who were already online.
        for (Player player : Bukkit.getOnlinePlayers()) {
            register(player);
        }
        log.info("Anticheat armed with " + checks.size() + " checks.");
        return true;
    }

    public void stop() {
        running = false;
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        if (router != null && PacketEvents.getAPI() != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(router);
            router = null;
        }
        HandlerList.unregisterAll(this);
        states.clear();
    }

    /** Points flags at a different sink without restarting the packet layer. */
    public void sink(FlagSink replacement) {
        this.sink = replacement;
    }

    /** Applies configuration and rebuilds the check list. */
    public void configure(ConfigurationSection config) {
        rotationHistory = config.getInt("rotation-history", 40);
        maximumPendingTransactions = config.getInt("maximum-pending-transactions", 60);
        latencySamples = config.getInt("latency-samples", 20);
        verboseConsole = config.getBoolean("verbose-console", false);
        predictor.apply(PredictSettings.defaults());

        List<PacketCheck> built = List.of(
                new Speed(current),
                new Flight(current),
                new KillAura(current),
                new Reach(current));

        // Staff alerts and per-check tuning, applied on every reload.
        double staffConfidence = config.getDouble("staff-alerts.confidence", 0.9);
        int staffStreak = config.getInt("staff-alerts.streak", 10);
        var checkConfig = config.getConfigurationSection("checks");
        for (BaseCheck check : built) {
            // An absent section leaves every check on its own defaults.
            check.configure(new SectionSettings(checkConfig == null
                    ? null : checkConfig.getConfigurationSection(check.info().qualifiedId())));
            check.configureStaffAlerts(staffConfidence, staffStreak);
            check.configurationWarnings().forEach(log::warning);
        }
        checks = built;
    }

    public Map<String, Boolean> checkStates() {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (BaseCheck check : checks) {
            out.put(check.info().qualifiedId(), check.enabled());
        }
        return out;
    }

    public int trackedPlayers() {
        return states.size();
    }

    // ------------------------------------------------------------ lifecycle

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        register(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        states.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        PlayerState state = states.get(event.getPlayer().getUniqueId());
        if (state != null) {
            state.grantGrace(TELEPORT_GRACE_TICKS);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        PlayerState state = states.get(event.getPlayer().getUniqueId());
        if (state != null) {
            state.reset();
            state.grantGrace(RESPAWN_GRACE_TICKS);
        }
    }

    private void register(Player player) {
        Connection connection = Platforms.resolve(player.getUniqueId());
        PlayerState state = new PlayerState(player.getUniqueId(), player.getName(), connection,
                rotationHistory, maximumPendingTransactions, latencySamples);
        state.entityId(player.getEntityId());
        state.grantGrace(JOIN_GRACE_TICKS);
        states.put(player.getUniqueId(), state);
    }

    private void tick() {
        if (!running) {
            return;
        }
        // Periodically re-report each check's activity for the life of the process.
        if (++ticks % INERTNESS_SWEEP_TICKS == 0) {
            long sweep = ticks / INERTNESS_SWEEP_TICKS;
            for (BaseCheck check : checks) {
                check.inertnessReport().ifPresent(log::warning);
                if (check.mostlyBlind()) {
                    // Goes out every sweep no matter what `verbose-console` says.
                    log.warning("Anticheat: " + check.activityReport());
                } else if (verboseConsole || sweep % QUIET_SUMMARY_SWEEPS == 0) {
                    log.info("Anticheat: " + check.activityReport());
                }
            }
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerState state = states.get(player.getUniqueId());
            if (state == null) {
                continue; // not registered yet
            }
            try {
                capture.capture(player, state);
                PlayerSync.apply(player, state);
                issueTransaction(player, state);
            } catch (RuntimeException failure) {
                // One player's failure must not stop the rest of the tick.
                log.log(Level.FINE, "Anticheat tick failed for " + player.getName(), failure);
            }
        }
    }

    /** Sends a ping for the latency tracker; an id of zero means none is issued. */
    private void issueTransaction(Player player, PlayerState state) {
        int id = state.latency().issue();
        if (id != 0) {
            PacketEvents.getAPI().getPlayerManager().sendPacketSilently(player, new WrapperPlayServerPing(id));
        }
    }

    private static boolean supportedVersion() {
        String version = Bukkit.getBukkitVersion();
        try {
            String[] parts = version.split("-")[0].split("\\.");
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major > 1 || minor >= MINIMUM_MINOR;
        } catch (RuntimeException unparseable) {
            return false;
        }
    }
}
