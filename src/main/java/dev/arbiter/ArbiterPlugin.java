package dev.arbiter;

import ai.onnxruntime.OrtEnvironment;

import dev.arbiter.alt.AltSettings;
import dev.arbiter.alt.AltWatch;
import dev.arbiter.anticheat.AlertPreferences;
import dev.arbiter.anticheat.AnticheatPipeline;
import dev.arbiter.anticheat.AnticheatService;
import dev.arbiter.anticheat.evidence.EvidenceStore;
import dev.arbiter.anticheat.evidence.PlayerSnapshot;
import dev.arbiter.central.CentralClient;
import dev.arbiter.central.CentralReporter;
import dev.arbiter.central.CommandRelay;
import dev.arbiter.central.Consent;
import dev.arbiter.central.ServerIdentity;
import dev.arbiter.chat.BanEnforcementListener;
import dev.arbiter.chat.ChatListener;
import dev.arbiter.chat.PaperChatListener;
import dev.arbiter.chat.WritingListener;
import dev.arbiter.command.ArbiterCommand;
import dev.arbiter.config.ConfigLoader;
import dev.arbiter.config.Messages;
import dev.arbiter.config.Mode;
import dev.arbiter.config.PrefixMigration;
import dev.arbiter.decision.DecisionEngine;
import dev.arbiter.decision.LadderStep;
import dev.arbiter.filter.LanguageDetector;
import dev.arbiter.filter.PreFilter;
import dev.arbiter.filter.Spam;
import dev.arbiter.geo.CountryDatabase;
import dev.arbiter.geo.EssentialsImport;
import dev.arbiter.geo.EssentialsUserdata;
import dev.arbiter.geo.ForwardingCheck;
import dev.arbiter.geo.LocationListener;
import dev.arbiter.inference.Category;
import dev.arbiter.inference.InferenceProvider;
import dev.arbiter.inference.InferenceProviders;
import dev.arbiter.items.ItemPolicy;
import dev.arbiter.items.ItemReturns;
import dev.arbiter.items.ItemScanListener;
import dev.arbiter.libs.packetevents.api.PacketEvents;
import dev.arbiter.libs.packetevents.impl.factory.spigot.SpigotPacketEventsBuilder;
import dev.arbiter.net.PlayerNetworks;
import dev.arbiter.notify.BanBulletin;
import dev.arbiter.notify.DiscordNotifier;
import dev.arbiter.panel.ChatAssistant;
import dev.arbiter.panel.PanelActionsService;
import dev.arbiter.panel.PanelAdminService;
import dev.arbiter.panel.PanelHost;
import dev.arbiter.pipeline.ModerationPipeline;
import dev.arbiter.pipeline.PipelineSettings;
import dev.arbiter.punishment.MuteRegistry;
import dev.arbiter.punishment.NetworkPunishments;
import dev.arbiter.punishment.PunishmentProvider;
import dev.arbiter.punishment.PunishmentProviders;
import dev.arbiter.punishment.external.ExternalPunishments;
import dev.arbiter.punishment.external.ImportedPunishment;
import dev.arbiter.review.AiReviewer;
import dev.arbiter.review.ChatReview;
import dev.arbiter.rules.Rule;
import dev.arbiter.rules.RuleEngine;
import dev.arbiter.store.PointScope;
import dev.arbiter.store.StoreFactory;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.sync.SyncBus;
import dev.arbiter.sync.SyncBuses;
import dev.arbiter.sync.SyncListener;
import dev.arbiter.traffic.PingSampler;
import dev.arbiter.traffic.TrafficMonitor;
import dev.arbiter.update.JarInfo;
import dev.arbiter.util.Downloads;
import dev.arbiter.util.Durations;
import dev.arbiter.util.Messenger;
import dev.arbiter.util.Net;
import dev.arbiter.util.ServerName;
import dev.arbiter.web.AnticheatStatus;
import dev.arbiter.web.LiveFeed;
import dev.arbiter.web.NetworkLiveFeed;
import dev.arbiter.web.SupabaseAuth;
import dev.arbiter.web.WebEvents;
import dev.arbiter.web.WebServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

/**
 * Arbiter entry point: load config, build the neural inference provider, rule
 * engine, punishment provider and pipeline, then wire the chat listener for
 * the detected server platform.
 */
public final class ArbiterPlugin extends JavaPlugin implements PanelHost {

    /**
     * These are the files start() ensures exist, with config.yml coming from saveDefaultConfig, so
     * the panel never opens a file that is absent.
     */
    private static final List<String> EDITABLE_FILES =
            List.of("config.yml", "rules.yml", "punishments.yml", "filters.yml", "messages.yml");

    /** Starter rules for the AI review, used when the config list is empty. */
    private static final List<String> DEFAULT_AI_RULES = List.of(
            "No begging for items, ranks, or money.",
            "No harassment, personal attacks, or bullying.",
            "No advertising other servers, Discord invites, or social links.",
            "No promoting, selling, or sharing hacked clients, cheats, or exploits.");

    /**
     * Identifies this plugin to bStats and is read only by startMetrics.
     */
    private static final int BSTATS_PLUGIN_ID = 32877;

    /**
     * Held in an AtomicReference because rebuild() swaps in a whole new pipeline. Listeners are
     * given pipeline::get, so they pick up the new one on their next message without being
     * registered again.
     */
    private final AtomicReference<ModerationPipeline> pipeline = new AtomicReference<>();
    private final MuteRegistry mutes = new MuteRegistry();
    private final PlayerNetworks playerNetworks = new PlayerNetworks();
    /**
     * Built once and passed into every rebuilt pipeline, so spam state carries over a reload.
     */
    private final Spam spam = new Spam();

    private ViolationStore store;
    private SyncBus syncBus;
    private NetworkPunishments punishments;
    private ExternalPunishments externalPunishments;
    private AltWatch altWatch;
    private ItemScanListener itemScan;
    private BanBulletin bulletin;
    /**
     * Starts as a no-op so nothing fails if something publishes before startWebPanel replaces it.
     */
    private LiveFeed feed = LiveFeed.NOOP;
    private WebServer webServer;
    private WebEvents webEvents;
    private InferenceProvider inference;
    private Messages messages;
    private AiReviewer aiReviewer;
    private WritingListener writingListener;
    private CentralReporter central;        // optional outbound publisher to the platform
    private ServerIdentity identity;
    private CentralClient centralClient;      // talks to the hosted platform
    private CommandRelay commandRelay;

    private ChatAssistant assistant;          // in-panel AI assistant
    private PanelAdminService admin;
    private PanelActionsService panelActions;
    private TrafficMonitor traffic;           // deployment-wide live count (optional)
    private PingSampler pings;
    private final ForwardingCheck forwarding = new ForwardingCheck();
    /** Swapped in wholesale when a download lands, so loading never blocks a startup. */
    private final AtomicReference<CountryDatabase> countries =
            new AtomicReference<>(CountryDatabase.empty());
    /** One provisioning run at a time, even across reloads. */
    private final AtomicBoolean provisioningGeo = new AtomicBoolean();
    /** Looked up in the background so the panel address can show it. */
    private volatile String publicIp;
    /**
     * Set by registerChatListener.
     */
    private String chatHook = "unknown";    // shown in the startup summary

    // The detector is built only when anticheat is enabled and the packet layer is up.
    private AnticheatService anticheat;
    private AnticheatPipeline anticheatSink;
    private EvidenceStore anticheatEvidence;
    /** Set once the packet layer has loaded in {@link #loadPacketLayer()}. */
    private boolean packetLayerLoaded;
    /** The packet layer installs itself into the server and can only start once. */
    private boolean packetLayerInitialised;
    /** Why the detector is not running when switched on but unable to arm. Null
     *  means there is nothing to report. */
    private volatile String anticheatBlocked;

    private Consent consent;
    private boolean started;

    @Override
    public void onLoad() {
        // Runs first so Consent reads a config that has its defaults on disk.
        saveDefaultConfig();
        consent = new Consent(getDataFolder(), getConfig(), getLogger());
        if (!consent.granted()) {
            return;
        }
        // Without consent the layer is not loaded here; startNow loads it once consent is given.
        loadPacketLayer();
    }

    /** Loaded this early so its classes are ready once a player connects. It installs
     *  nothing into the server until the packet layer is initialised, which {@link
     *  #start()} leaves to the anticheat to do. */
    private void loadPacketLayer() {
        // Reached from both onLoad and startNow, so the API is built and loaded at most once.
        if (packetLayerLoaded) {
            return;
        }
        try {
            PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
            PacketEvents.getAPI().load();
            packetLayerLoaded = true;
        } catch (RuntimeException | LinkageError failure) {
            getLogger().warning("Packet layer unavailable, anticheat will not arm: "
                    + failure.getMessage());
        }
    }

    @Override
    public void onEnable() {
        JarInfo.rememberLoaded(getFile());
        // saveDefaultConfig writes the bundled file only when none exists, so repeating it after
        // onLoad is harmless.
        saveDefaultConfig();
        // Normally created in onLoad, and built here only if that did not happen.
        if (consent == null) {
            consent = new Consent(getDataFolder(), getConfig(), getLogger());
        }

        // Registered before the consent check, so the command exists while the plugin waits.
        // startNow brings the rest up later.
        registerCommand();

        if (!consent.granted()) {
            consent.logNotice();
            return;
        }

        // start() returns false when storage or the web panel fails, and the plugin then disables
        // itself.
        if (!start()) {
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /** Bring the plugin up. Safe to call once; idempotent on repeat. */
    private boolean start() {
        // started is set only at the very end of a successful run, so a start that returned false
        // is not treated as done.
        if (started) {
            return true;
        }
        // These are written out before PrefixMigration and rebuild() read them, so a first start
        // always has every file on disk.
        saveResourceIfMissing("rules.yml");
        saveResourceIfMissing("punishments.yml");
        saveResourceIfMissing("filters.yml");
        saveResourceIfMissing("messages.yml");
        PrefixMigration.run(getDataFolder(), getLogger());

        try {
            // Everything built below takes the store, so a failure here stops startup before
            // anything else is created.
            store = StoreFactory.create(getConfig(), getDataFolder(), getLogger());
        } catch (Exception e) {
            getLogger().severe("Storage init failed: " + e.getMessage() + " — disabling");
            return false;
        }

        // The evidence store is built up front and handed to the detector whenever
        // it arms; stale incidents are closed on a fixed timer.
        anticheatEvidence = new EvidenceStore(store, this::takeSnapshot);
        // Runs every 100 ticks, which is 5 seconds, with the first run also at 5 seconds. It is
        // async because a snapshot is moved to the main thread by takeSnapshot.
        getServer().getScheduler().runTaskTimerAsynchronously(this,
                () -> anticheatEvidence.closeStale(System.currentTimeMillis()), 100L, 100L);

        // RemoteEvents reads punishments, messages and webEvents when an event arrives, not when
        // it is constructed.
        syncBus = SyncBuses.create(getConfig(), new RemoteEvents(), getLogger());
        externalPunishments = ExternalPunishments.detect(store, getLogger());
        punishments = new NetworkPunishments(store, playerNetworks, mutes, externalPunishments,
                getServer(), syncBus,
                r -> getServer().getScheduler().runTask(this, r), getLogger());
        assistant = new ChatAssistant(this);
        panelActions = new PanelActionsService(this);
        admin = new PanelAdminService(this, EDITABLE_FILES);

        // Identity is created before anything that talks to the platform.
        identity = new ServerIdentity(getDataFolder());
        centralClient = new CentralClient(getConfig().getString("central.url", "https://your-project.supabase.example"),
                getConfig().getString("central.key", "YOUR_SUPABASE_PUBLISHABLE_KEY"), identity, getLogger());

        // Needs store, syncBus, identity, panelActions, admin and anticheatEvidence to be set
        // already, since the panel is built from them. It also replaces feed, which the wrapper
        // further down builds on.
        if (!startWebPanel()) {
            return false;
        }

        // Reviewer is started (or shut down) by rebuild() to match ai-review.enabled.
        aiReviewer = new AiReviewer(
                new ReviewGenerator(), new ReviewSink(),
                getConfig().getInt("ai-review.max-queue", 16), getLogger());

        // Live stats for the hosted platform's network page.
        central = new CentralReporter(store, () -> ServerName.of(getConfig()),
                () -> pipeline() == null ? "?" : pipeline().settings().mode().name().toLowerCase(),
                getDescription().getVersion(),
                () -> getServer().getOnlinePlayers().size(),
                // Cutoff three traffic intervals back.
                () -> System.currentTimeMillis() - trafficIntervalSeconds() * 3 * 1000L,
                getConfig().getInt("central.interval-seconds", 60),
                centralClient,
                getLogger());

        // Same buffer, two destinations: the local live feed and the network page.
        LiveFeed baseFeed = feed;
        // Wraps the NetworkLiveFeed that startWebPanel installed, so this must come after both
        // startWebPanel and the central reporter. Chat entries go to both places; FeedEvents stay
        // local.
        feed = new LiveFeed() {
            @Override public void publish(ViolationStore.ChatEntry entry) {
                baseFeed.publish(entry);
                central.publish(entry);
            }
            @Override public void publish(FeedEvent event) { baseFeed.publish(event); }
        };

        // Built before rebuild(), which hands it to the AnticheatPipeline.
        alertPreferences = new AlertPreferences(getDataFolder(), this::runAsync, getLogger());

        // Built before rebuild(), because configureDiscord returns early while the notifier is
        // null.
        discord = new DiscordNotifier(getLogger());

        rebuild();
        registerChatListener();

        // Monitor command args, signs and book pages alongside chat
        writingListener = new WritingListener(pipeline::get, punishments, this::messages, this::runAsync,
                r -> getServer().getScheduler().runTask(this, r));
        // The rebuild() call above ran while writingListener was still null, so that pass returned
        // early; this call is what first configures it, and later reloads configure it through
        // rebuild().
        configureWriting();
        getServer().getPluginManager().registerEvents(writingListener, this);

        // Enforce active bans at login
        getServer().getPluginManager().registerEvents(new BanEnforcementListener(
                store, punishments, playerNetworks, this::messages,
                () -> getConfig().getBoolean("network.enabled", false)), this);

        // Report alts at join
        altWatch = new AltWatch(punishments, playerNetworks, this::messages, forwarding,
                getServer(), this::runAsync, getLogger());
        // Like configureWriting, the rebuild() pass above found altWatch null and only configured
        // playerNetworks, so the detector first gets its settings here.
        applyAltSettings(getConfig());
        getServer().getPluginManager().registerEvents(altWatch, this);

        // Scan the items players bring on
        itemScan = new ItemScanListener(store, this::messages, getServer(), this::runAsync,
                () -> ServerName.of(getConfig()), getLogger());
        // The rebuild() pass ran before itemScan existed, so the first ItemPolicy is applied here;
        // reloads apply later ones through rebuild().
        applyItemSettings(getConfig());
        getServer().getPluginManager().registerEvents(itemScan, this);

        // Hand stored items back to players
        getServer().getPluginManager().registerEvents(new ItemReturns(
                store, this::messages, getServer(), this::runAsync,
                r -> getServer().getScheduler().runTask(this, r), getLogger()), this);

        bulletin = new BanBulletin(this, store, this::messages);
        // The rebuild() pass ran before bulletin existed, so this is where it is first configured.
        applyBulletinSettings(getConfig());

        startTrafficMonitor();
        startLocationTracking();
        startMetrics();

        // Reaches the panel through a supplier, so it always uses the current webServer field.
        commandRelay = new CommandRelay(() -> webServer, centralClient,
                getConfig().getInt("central.command-poll-seconds", 4), getLogger());

        logStartupSummary();

        ensureNeuralModel(); // one-time async download; swaps the engine when ready
        started = true;
        return true;
    }

    /** Wired up in both paths so the command works whether or not consent is granted. */
    private void registerCommand() {
        ArbiterCommand command = new ArbiterCommand(this);
        PluginCommand cmd = getCommand("arbiter");
        if (cmd != null) {
            cmd.setExecutor(command);
            cmd.setTabCompleter(command);
        }
    }

    /** How data collection is disclosed. */
    public Consent consent() {
        return consent;
    }

    /**
     * Bring the plugin up now that the server has accepted the user's consent.
     *
     * @return {@code true} once Arbiter is running
     */
    public boolean startNow() {
        loadPacketLayer();
        if (start()) {
            return true;
        }
        getServer().getPluginManager().disablePlugin(this);
        return false;
    }

    /** An administrator should know what the plugin just did and where it is running. */
    private void logStartupSummary() {
        // The pipeline is set by rebuild() above. This switch has no default, so adding a Mode
        // constant stops it compiling until a line is added here.
        String modeLine = switch (pipeline.get().settings().mode()) {
            case MONITOR -> "Monitor (observing only, no punishments)";
            case DRY_RUN -> "Dry run (logging intended actions, applying none)";
            case ENFORCE -> "Enforce (warnings, mutes, and bans active)";
        };
        String storage = getConfig().getString("storage.type", "sqlite").toUpperCase(Locale.ROOT);
        boolean aiReview = getConfig().getBoolean("ai-review.enabled", true);
        boolean metrics = getConfig().getBoolean("metrics.enabled", true);
        boolean network = getConfig().getBoolean("network.enabled", false);

        List<String> lines = new ArrayList<>();
        lines.add("Enabled — v" + getDescription().getVersion() + ".");
        lines.add(row("Mode", modeLine));
        lines.add(row("Engine", inference.id()));
        lines.add(row("Chat hook", chatHook));
        lines.add(row("Storage", storage));
        lines.add(row("AI review", aiReview ? "On" : "Off"));
        lines.add(row("Punishments", "By address" + (externalPunishments.any()
                ? ", reading " + externalPunishments.describe() : "")));
        lines.add(row("Alt reports", getConfig().getBoolean("alts.enabled", true) ? "On" : "Off"));
        if (network) {
            lines.add(row("Network", "On (server-id: " + ServerName.of(getConfig())
                    + (ServerName.chosen(getConfig()) ? ""
                    : " — unnamed") + ")"));
        }
        lines.add(row("Metrics", metrics ? "On (bStats)" : "Off"));
        lines.add(row("Web panel", panelUrl()));
        lines.add(row("Access", "Account sign-in; link in-game with /arbiter link"));
        lines.add(row("Instance", identity.instanceId()));

        for (String line : lines) {
            getLogger().info(line);
        }
        if (network && !ServerName.chosen(getConfig())) {
            getLogger().warning("This server has no name of its own, so its history is logged as \""
                    + ServerName.of(getConfig()) + "\" — the same name every other "
                    + "unnamed backend uses. Name it under Settings > Multi-Server Network in the "
                    + "panel, or set network.server-id in config.yml.");
        }
    }

    private static String row(String label, String value) {
        // Pads labels to 11 columns so the values line up; "Punishments" and "Alt reports" are
        // exactly 11 characters.
        return String.format("  %-11s %s", label, value);
    }

    /** Shared by the samplers and the staleness cutoffs. */
    private int trafficIntervalSeconds() {
        // Floored at 10 seconds, so a configured 5 becomes 10.
        return Math.max(10, getConfig().getInt("traffic.interval-seconds", 60));
    }

    /**
     * Whole-deployment live count. Samples asynchronously on a fixed cadence.
     */
    private void startTrafficMonitor() {
        // Retention is at least one day. The default 14 days is 14 × 86,400,000 = 1,209,600,000
        // ms, computed in long arithmetic.
        long retentionMillis = Math.max(1, getConfig().getInt("traffic.retention-days", 14)) * 86_400_000L;
        traffic = new TrafficMonitor(store, () -> ServerName.of(getConfig()),
                () -> getServer().getOnlinePlayers().size(), retentionMillis);
        getServer().getPluginManager().registerEvents(traffic, this);

        // Async repeating tasks: sampling never touches the main server thread.
        long ticks = trafficIntervalSeconds() * 20L;
        getServer().getScheduler().runTaskTimerAsynchronously(this, traffic::sample, ticks, ticks);
        startPingSampler(ticks);
    }

    /**
     * Pings are collected on the main thread and flushed to the store asynchronously,
     * so the main thread never waits on the database.
     */
    private void startPingSampler(long ticks) {
        pings = new PingSampler(store, () -> ServerName.of(getConfig()),
                this::onlinePings, () -> true);
        // Collecting reads players, so it runs on the main thread. Each flush starts 10 ticks
        // after a collect, so a 1,200-tick cycle collects at 1,200 and flushes at 1,210.
        getServer().getScheduler().runTaskTimer(this, pings::collect, ticks, ticks);
        getServer().getScheduler().runTaskTimerAsynchronously(this, pings::flush, ticks + 10L, ticks);
    }

    private List<PingSampler.Reading> onlinePings() {
        List<PingSampler.Reading> readings = new ArrayList<>();
        for (Player player : getServer().getOnlinePlayers()) {
            readings.add(new PingSampler.Reading(player.getUniqueId(), ping(player)));
        }
        return readings;
    }

    /** {@code 0} on a server jar without {@code Player#getPing}. */
    private static int ping(Player player) {
        try {
            // Servers whose jar has no Player#getPing throw NoSuchMethodError here, and their
            // reading is 0.
            return player.getPing();
        } catch (NoSuchMethodError older) {
            return 0;
        }
    }

    /** Migration imports are opt-in. */
    private boolean importsEnabled(String source) {
        return getConfig().getBoolean("tracking.import." + source, false);
    }

    private void startLocationTracking() {
        getServer().getPluginManager().registerEvents(new LocationListener(
                store, countries::get, () -> ServerName.of(getConfig()),
                forwarding, playerNetworks,
                () -> true,
                () -> true,
                getLogger()), this);

        // Prune addresses not seen for 90 days.
        getServer().getScheduler().runTaskTimerAsynchronously(this,
                () -> store.pruneAddresses(System.currentTimeMillis() - 90L * 24 * 3_600_000L),
                1_200L, 72_000L);
    }

    /** Fetch the IP database in the background; nobody waits on it at enable time. */
    private void maybeProvisionGeo() {
        // Skips the run when ranges are already loaded, or when another run holds the flag. The
        // flag is cleared in finally, so a failed download can be tried again on the next rebuild.
        if (!countries.get().isEmpty() || !provisioningGeo.compareAndSet(false, true)) {
            return;
        }
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                // The import runs second because it returns early until the country database is
                // filled in.
                ensureCountryDatabase();
                importEssentialsLocations();
            } finally {
                provisioningGeo.set(false);
            }
        });
    }

    private static final String GEO_IPV4_URL =
            "https://raw.githubusercontent.com/sapics/ip-location-db/main/dbip-country/dbip-country-ipv4.csv";
    private static final String GEO_IPV6_URL =
            "https://raw.githubusercontent.com/sapics/ip-location-db/main/dbip-country/dbip-country-ipv6.csv";

    private void ensureCountryDatabase() {
        File dir = new File(getDataFolder(), "geo");
        File v4 = new File(dir, "dbip-country-ipv4.csv");
        File v6 = new File(dir, "dbip-country-ipv6.csv");

        // Both files are downloaded again when either one is absent.
        if (!v4.isFile() || !v6.isFile()) {
            if (!getConfig().getBoolean("tracking.auto-download", true)) {
                getLogger().info("No country database and tracking.auto-download is off — "
                        + "the player map stays empty. Put the DB-IP CSVs in " + dir
                        + " to fill it in.");
                return;
            }
            try {
                // exists() is checked first because mkdirs() also returns false when the directory
                // is already there.
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IllegalStateException("could not create " + dir);
                }
                getLogger().info("Downloading the IP-to-country database (~29MB, first run only)…");
                Downloads.to(GEO_IPV4_URL, v4);
                Downloads.to(GEO_IPV6_URL, v6);
            } catch (Exception e) {
                getLogger().warning("Country database download failed (" + e.getMessage()
                        + "). The player map stays empty; will retry next start.");
                return;
            }
        }

        // The ranges are loaded whether they were just downloaded or already on disk. Readers use
        // countries::get, so they see the new database as soon as it is set.
        countries.set(CountryDatabase.load(dir.toPath(), getLogger()));
        getLogger().info("Player map ready — " + countries.get().size() + " address ranges loaded.");
    }

    /**
     * One-shot import of Essentials userdata, skipped until the country database is
     * loaded and the import is switched on.
     */
    private void importEssentialsLocations() {
        if (countries.get().isEmpty() || !importsEnabled("essentials")) {
            return;
        }
        File marker = EssentialsUserdata.marker(getDataFolder());
        List<EssentialsImport.UserRecord> records =
                EssentialsUserdata.read(getDataFolder().getParentFile(), marker, getLogger());
        // An empty read returns before the marker is touched, so the import is tried again on the
        // next provisioning run.
        if (records.isEmpty()) {
            return;
        }
        var result = new EssentialsImport(store, countries::get,
                () -> ServerName.of(getConfig()),
                () -> true).run(records);
        // Only marked done once it has actually run.
        EssentialsUserdata.touch(marker, getLogger());
        getLogger().info(EssentialsImport.describe(result));
    }

    /** bStats metrics; turned off with metrics.enabled. */
    private void startMetrics() {
        if (!getConfig().getBoolean("metrics.enabled", true)) {
            return;
        }
        // bStats asks for chart values later, on its own schedule, so each value is read through a
        // supplier that tolerates null fields.
        Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
        metrics.addCustomChart(new SimplePie("mode",
                () -> pipeline() == null ? "unknown" : pipeline().settings().mode().name().toLowerCase(Locale.ROOT)));
        metrics.addCustomChart(new SimplePie("inference_provider",
                () -> inference == null ? "unknown" : inference.id()));
        metrics.addCustomChart(new SimplePie("storage",
                () -> getConfig().getString("storage.type", "sqlite").toLowerCase(Locale.ROOT)));
        metrics.addCustomChart(new SimplePie("network_mode",
                () -> getConfig().getBoolean("network.enabled", false) ? "network" : "single"));
        metrics.addCustomChart(new SimplePie("ai_review",
                () -> getConfig().getBoolean("ai-review.enabled", true) ? "on" : "off"));
    }

    /** Read the webhook + which enforcement rungs to announce (reloadable). */
    private void configureDiscord(FileConfiguration config) {
        if (discord == null) {
            return;
        }
        Set<String> rungs = new LinkedHashSet<>();
        // Every rung is off unless it is set. The LinkedHashSet keeps the rungs in ladder order.
        for (String rung : List.of("warn", "mute", "kick", "tempban", "ban")) {
            if (config.getBoolean("discord.notify." + rung, false)) {
                rungs.add(rung);
            }
        }
        discord.configure(config.getString("discord.webhook-url", ""), rungs,
                ServerName.of(config));
    }

    /** Discord webhook announcer (reloadable). */
    private DiscordNotifier discord;

    @Override
    public DiscordNotifier discord() {
        return discord;
    }

    /** Apply command/sign/book monitoring from config (reloadable). */
    private void configureWriting() {
        if (writingListener == null) {
            return;
        }
        List<String> cmds = getConfig().getStringList("monitor.commands");
        // An empty list means the defaults, not no commands, so emptying the list does not switch
        // command monitoring off.
        if (cmds.isEmpty()) {
            cmds = DEFAULT_MONITOR_COMMANDS;
        }
        writingListener.configure(cmds,
                getConfig().getBoolean("monitor.skip-first-arg", true),
                getConfig().getBoolean("monitor.signs", true),
                getConfig().getBoolean("monitor.books", true));
    }

    /** Common chat-channel commands whose tail argument is a player message. */
    private static final List<String> DEFAULT_MONITOR_COMMANDS = List.of(
            "msg", "tell", "w", "whisper", "m", "pm", "dm", "r", "reply",
            "message", "t", "mail", "emsg", "etell", "me");

    /**
     * Downloads the neural model on first run (auto-download) and reloads so the
     * inference engine switches to ONNX once it is in place. Runs off the main
     * thread; the engine keeps the rules provider until the reload.
     */
    private void ensureNeuralModel() {
        // The provider defaults to "onnx"; any other provider never downloads the model.
        if (!"onnx".equalsIgnoreCase(getConfig().getString("inference.provider", "onnx"))) {
            return;
        }
        File dir = new File(getDataFolder(), "model");
        File model = new File(dir, "model.onnx");
        File vocab = new File(dir, "vocab.txt");
        if (model.isFile() && vocab.isFile()) {
            return;
        }
        if (!getConfig().getBoolean("inference.onnx.auto-download", true)) {
            return;
        }

        // Test for a usable runtime before downloading ~110MB. Where the ONNX
        // native libs aren't loadable, skip the download and stay on the rules
        // engine. Catches Throwable: a native load can surface as an Error.
        try {
            // Getting the environment is what loads the ONNX native libraries, so a host that
            // cannot run them fails here before any download starts.
            OrtEnvironment.getEnvironment();
        } catch (Throwable t) {
            getLogger().warning("The AI runtime can't start on this host ("
                    + t.getClass().getSimpleName() + ") — staying on the rules engine. "
                    + "This is common on managed/locked-down hosting.");
            return;
        }

        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IllegalStateException("could not create " + dir);
                }
                getLogger().info("Downloading the AI model (~110MB, first run only)…");
                Downloads.to(VOCAB_URL, vocab);
                Downloads.to(MODEL_URL, model);
                getLogger().info("AI model ready — activating neural moderation.");
                // The downloads finish on an async thread, but reload() rebuilds listeners and the
                // pipeline, so it is sent back to the main thread.
                getServer().getScheduler().runTask(this, this::reload);
            } catch (Exception e) {
                getLogger().warning("AI model download failed (" + e.getMessage()
                        + "). Staying on the rules engine; will retry next start.");
                if (model.exists() && model.length() < 1_000_000) {
                    model.delete(); // a partial download must not be mistaken for success
                }
            }
        });
    }

    private static final String MODEL_URL =
            "https://huggingface.co/Xenova/toxic-bert/resolve/main/onnx/model_quantized.onnx";
    private static final String VOCAB_URL =
            "https://huggingface.co/Xenova/toxic-bert/resolve/main/vocab.txt";

    @Override
    public void onDisable() {
        // Every step is null-checked because onDisable also runs when start() never ran, for
        // example without consent or after a failed start.
        if (bulletin != null) {
            bulletin.stop();
        }
        if (anticheat != null) {
            // The detector stops before the packet layer it depends on is terminated.
            anticheat.stop();
            anticheat = null;
        }
        // Terminated whenever the packet layer was loaded.
        if (packetLayerLoaded) {
            // Terminated even when init never ran, because load() alone has already been called on
            // the API.
            PacketEvents.getAPI().terminate();
        }
        if (traffic != null) {
            // Pending samples are written before store.close() further down.
            traffic.flush();
        }
        if (pings != null) {
            pings.flush();
        }
        if (commandRelay != null) {
            // Shut down before the web server, because the relay reaches the panel through its
            // webServer supplier.
            commandRelay.shutdown();
        }
        if (central != null) {
            central.shutdown(); // before the store closes under it
        }
        if (aiReviewer != null) {
            aiReviewer.shutdown();
        }
        if (assistant != null) {
            assistant.close();
        }
        if (webServer != null) {
            webServer.stop(); // close before the store, which it reads from
        }
        if (anticheatEvidence != null) {
            anticheatEvidence.closeAll();
        }
        if (inference != null) {
            inference.close(); // releases the ONNX OrtSession if one is loaded
        }
        if (syncBus != null) {
            // Closed after the things that publish through it, and before the store.
            syncBus.close();
        }
        if (store != null) {
            store.close();
        }
    }

    /**
     * Start the bundled web panel. Sign-in goes through Supabase accounts.
     *
     * @return {@code true} once the panel is listening
     */
    private boolean startWebPanel() {
        webEvents = new WebEvents();
        // The syncBus::publishChat reference binds to the current syncBus as it is evaluated and
        // throws if it is null, so the bus must be built before this runs.
        feed = new NetworkLiveFeed(webEvents, syncBus::publishChat);

        String host = getConfig().getString("web.host", "0.0.0.0");
        int port = getConfig().getInt("web.port", 8085);

        // Stale after three traffic intervals, so 60-second sampling gives 180,000 ms.
        long trafficStaleMillis = trafficIntervalSeconds() * 3 * 1000L;
        SupabaseAuth auth = new SupabaseAuth(getConfig().getString("central.url", "https://your-project.supabase.example"),
                getConfig().getString("central.key", "YOUR_SUPABASE_PUBLISHABLE_KEY"), identity.instanceId(), getLogger());
        WebServer web = new WebServer(store, webEvents, panelActions, admin,
                () -> pipeline() == null ? "?" : pipeline().settings().mode().name().toLowerCase(),
                auth, identity.instanceId(),
                getDescription().getVersion(), () -> ServerName.of(getConfig()),
                loadWebResource("web/index.html"), loadWebResource("web/global.html"),
                loadWebResource("web/replay.html"), loadWebResource("web/replay.js"),
                this::replayShareUrl, trafficStaleMillis,
                forwarding, () -> !countries.get().isEmpty(), () -> true,
                this::anticheatStatus,
                () -> anticheat == null ? Map.of() : anticheat.checkStates(),
                anticheatEvidence,
                this::importedPunishments, getLogger());
        try {
            web.start(host, port);
            // Assigned only after start() succeeds, so after a failed bind setWebPort reports that
            // the panel is not running.
            webServer = web;
            // Off the enable path, and allowed to fail — panelUrl() then falls back
            // to the server's own address.
            getServer().getScheduler().runTaskAsynchronously(this, () -> {
                String ip = Net.publicIp();
                if (ip != null) {
                    // Written only when the lookup answered. It is volatile because panelUrl reads
                    // it from other threads.
                    publicIp = ip;
                }
            });
            return true;
        } catch (Exception e) {
            // The panel is required, so a failed bind stops startup.
            getLogger().severe("Web panel failed to start on " + host + ":" + port + " — " + e.getMessage()
                    + ". The panel is required, so Arbiter is shutting down. Free the port or set"
                    + " a different web.host/web.port in config.yml.");
            return false;
        }
    }

    /** The client for the hosted platform. */
    public CentralClient centralClient() {
        return centralClient;
    }

    /**
     * Reads the player on the main thread and hands the snapshot to {@code into},
     * or {@code null} when the player is offline.
     */
    private void takeSnapshot(UUID uuid, Consumer<PlayerSnapshot> into) {
        // Bukkit's player and inventory API is read on the main thread. The consumer runs there
        // too, and gets null when the player is no longer online.
        getServer().getScheduler().runTask(this, () -> {
            Player player = getServer().getPlayer(uuid);
            into.accept(player == null ? null : snapshotOf(player));
        });
    }

    private static PlayerSnapshot snapshotOf(Player player) {
        List<PlayerSnapshot.Item> main = new ArrayList<>();
        PlayerInventory inventory = player.getInventory();
        // Slots 0 to 35 are the storage grid and hotbar. Armor and off hand sit above 35 in the
        // player inventory, so they are read separately below.
        for (int slot = 0; slot < 36; slot++) {
            addItem(main, slot, inventory.getItem(slot));
        }
        List<PlayerSnapshot.Item> armor = new ArrayList<>();
        ItemStack[] worn = inventory.getArmorContents();
        for (int piece = 0; piece < worn.length; piece++) {
            // The index is the position in the armor array, not an inventory slot number.
            addItem(armor, piece, worn[piece]);
        }
        List<PlayerSnapshot.Item> ender = new ArrayList<>();
        ItemStack[] chest = player.getEnderChest().getContents();
        for (int slot = 0; slot < chest.length; slot++) {
            addItem(ender, slot, chest[slot]);
        }
        List<PlayerSnapshot.Item> off = new ArrayList<>(1);
        addItem(off, 0, inventory.getItemInOffHand());

        List<PlayerSnapshot.Effect> effects = new ArrayList<>();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            effects.add(new PlayerSnapshot.Effect(effect.getType().getKey().getKey(),
                    effect.getAmplifier(),
                    effect.isInfinite() ? -1 : effect.getDuration() / 20));
        }
        // The off hand is null rather than an empty item when nothing real is held there.
        return new PlayerSnapshot(main, armor, off.isEmpty() ? null : off.get(0), ender, effects,
                inventory.getHeldItemSlot(), player.getHealth(), player.getFoodLevel(),
                player.getGameMode().name().toLowerCase(Locale.ROOT),
                player.getWalkSpeed(), player.isFlying(), player.getAllowFlight());
    }

    private static void addItem(List<PlayerSnapshot.Item> into, int slot,
                                ItemStack stack) {
        // Empty and air stacks are skipped, so slot numbers in each list can have gaps.
        if (stack == null || stack.getType().isAir()) {
            return;
        }
        List<String> enchants = new ArrayList<>();
        stack.getEnchantments().forEach((enchant, level) ->
                enchants.add(enchant.getKey().getKey() + " " + level));
        // Color codes are stripped, so the name is stored as plain text.
        String name = stack.hasItemMeta() && stack.getItemMeta().hasDisplayName()
                ? ChatColor.stripColor(stack.getItemMeta().getDisplayName()) : null;
        into.add(new PlayerSnapshot.Item(slot, stack.getType().name().toLowerCase(Locale.ROOT),
                stack.getAmount(), name, enchants));
    }

    /** Called on panel requests, so the token is only minted when someone asks to share. */
    private String replayShareUrl(String incidentId) {
        // A null token gives a null link, and no URL is built.
        String token = anticheatEvidence.share(incidentId);
        if (token == null) {
            return null;
        }
        String base = panelUrl();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/replay?r=" + token;
    }

    /**
     * Re-bind the panel to a new port at runtime and persist it to config, so the
     * operator picks a port with nothing more than a console command.
     *
     * <p>A bind that fails leaves the old listener standing, so a typo never takes
     * the panel down.
     *
     * @return a line to send to whoever ran the command
     */
    public String setWebPort(int port) {
        // Checked before the running listener is touched.
        if (port < 1 || port > 65535) {
            return "The port must be between 1 and 65535.";
        }
        if (webServer == null) {
            return "The web panel is not running.";
        }
        String host = getConfig().getString("web.host", "0.0.0.0");
        try {
            webServer.restart(host, port);
        } catch (Exception e) {
            return "Could not bind to port " + port + " (" + e.getMessage()
                    + "). The panel is still on its previous port; please choose a different one.";
        }
        // Saved only after the restart succeeds, so the config never records a port that failed to
        // bind.
        getConfig().set("web.port", port);
        saveConfig();
        return "The web panel is now on port " + port + ". Open it at " + panelUrl();
    }

    /**
     * Load a bundled web asset off the classpath, falling back to reading the
     * plugin jar directly.
     */
    private byte[] loadWebResource(String path) {
        // getResource returns null for an absent entry, and any failure falls through to reading
        // the jar directly.
        try {
            try (InputStream in = getResource(path)) {
                if (in != null) {
                    return in.readAllBytes();
                }
            }
        } catch (Exception ignored) {
            // Fall through to the jar we already hold.
        }
        try (ZipFile zip = new ZipFile(getFile())) {
            ZipEntry entry = zip.getEntry(path);
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    return in.readAllBytes();
                }
            }
            getLogger().warning(path + " not found in the plugin jar");
        } catch (Exception e) {
            getLogger().warning("Could not read " + path + ": " + e.getMessage());
        }
        // Null is what WebServer receives when the asset cannot be read either way.
        return null;
    }

    /**
     * Where the panel is reachable - the explicitly configured address when one is
     * set, otherwise the server's own.
     */
    public String panelUrl() {
        // When web.public-url is set it is returned exactly as written, so it has to include the
        // scheme and port itself.
        String url = getConfig().getString("web.public-url", "").trim();
        if (!url.isBlank()) {
            return url;
        }
        int port = getConfig().getInt("web.port", 8085);
        String host = getConfig().getString("web.host", "0.0.0.0").trim();
        // "0.0.0.0" is a bind-everything address, not a place you can visit.
        if (host.isBlank() || host.equals("0.0.0.0")) {
            String ip = publicIp;
            if (ip == null || ip.isBlank()) {
                // Fall back to the server's configured IP, then localhost.
                ip = getServer().getIp();
            }
            host = (ip != null && !ip.isBlank()) ? ip : "localhost";
        }
        return "http://" + host + ":" + port;
    }


    /** Mute/unmute propagated from another backend — apply locally, never re-broadcast. */
    private final class RemoteEvents implements SyncListener {
        @Override
        public void onRemoteMute(UUID uuid, long durationSeconds) {
            mutes.mute(punishments.punishableNetwork(uuid), durationSeconds);
        }

        @Override
        public void onRemoteUnmute(UUID uuid) {
            mutes.unmute(punishments.punishableNetwork(uuid));
        }

        @Override
        public void onRemoteBan(UUID uuid) {
            // A ban elsewhere on the network: enforce locally if that player is here.
            getServer().getScheduler().runTask(ArbiterPlugin.this, () -> {
                Player online = getServer().getPlayer(uuid);
                if (online != null) {
                    Messenger.kick(online,
                            messages.get("punishment.ban", "category", "chat"));
                }
            });
        }

        @Override
        public void onRemoteChat(String json) {
            // Another backend's chat — republish to this node's web panel so the
            // network feed shows all servers, without re-broadcasting it.
            if (webEvents != null) {
                webEvents.publishRaw(json);
            }
        }
    }

    /** Adapts the in-panel assistant to the AI reviewer's generator contract. */
    private final class ReviewGenerator implements AiReviewer.Generator {
        @Override public boolean ready() { return assistant.ready(); }

        @Override
        public String generate(String system, List<String[]> turns, int maxTokens) throws Exception {
            return assistant.generate(system, turns, maxTokens);
        }
    }

    /** Lands a review verdict back on the main thread, where Bukkit expects it. */
    private final class ReviewSink implements AiReviewer.Sink {
        @Override
        public void violation(UUID uuid, String name, String message, String rule,
                              String reason, String action) {
            // The reviewer calls back off the main thread. Punishing and messaging are moved onto
            // the main thread here.
            getServer().getScheduler().runTask(ArbiterPlugin.this, () ->
                    applyAiViolation(uuid, name, message, rule, action, reason));
        }
    }

    /** Mute length for an AI review verdict. */
    private static final long AI_MUTE_SECONDS = 600;

    /** Apply an AI review verdict to the player — runs on the main thread. */
    private void applyAiViolation(UUID uuid, String name, String message,
                                  String rule, String action, String reason) {
        // An empty or absent rule name is shown as "the rules".
        String label = (rule == null || rule.isBlank()) ? "the rules" : rule;
        // Only a mute has a length; every other action is logged with 0 seconds. 600 seconds shows
        // as a ten-minute mute.
        long secs = action.equals("mute") ? AI_MUTE_SECONDS : 0;

        // Logged to the audit trail like any other decision.
        store.logDecision(new ViolationStore.AuditEntry(uuid, name, message,
                action.toUpperCase(Locale.ROOT), secs, 0.0, 0.0,
                "ai:" + label, System.currentTimeMillis(), null));

        Player online = getServer().getPlayer(uuid);
        ModerationPipeline pipe = pipeline();
        // The progress text is empty when no pipeline exists.
        String progress = pipe == null ? "" : pipe.progressFor(uuid);

        // Any action other than "mute" or "kick" is handled as a warning. A mute is applied even
        // to an offline player, while a kick or warning only reaches a player who is online.
        switch (action) {
            case "mute" -> {
                punishments.mute(uuid, name, secs, "Arbiter: " + label, "ai-review");
                if (online != null) {
                    Messenger.send(online,
                            messages.get("punishment.mute", "category", label,
                                    "duration", Durations.formatWords(secs),
                                    "progress", progress));
                }
            }
            case "kick" -> {
                if (online != null) {
                    Messenger.kick(online,
                            messages.get("punishment.kick", "category", label, "progress", progress));
                }
            }
            default -> { // warn
                if (online != null) {
                    Messenger.send(online,
                            messages.get("punishment.warn", "category", label, "progress", progress));
                }
            }
        }

        // Staff loop, mirroring the chat moderation flow.
        if (pipe != null) {
            pipe.alertReview(uuid, name, message, label, action);
        }
        getLogger().info("AI review: " + name + " -> " + action + " [" + label + "] " + reason);
    }

    @Override
    public void reload() {
        reloadConfig();                 // re-reads config.yml; the other files are read in rebuild()
        closeAndRebuild();
    }

    /** Build inference, pipeline, reviewer, and listeners from the current config. */
    private void rebuild() {
        // All five files are read from disk again on each rebuild, so editing them takes effect on
        // the next reload without a restart.
        FileConfiguration config = getConfig();
        FileConfiguration rulesCfg = load("rules.yml");
        FileConfiguration punishCfg = load("punishments.yml");
        FileConfiguration filtersCfg = load("filters.yml");
        messages = new Messages(load("messages.yml"), config.getString("support-url", ""));

        // Pluggable inference engine — the core never branches on which one.
        String providerType = config.getString("inference.provider", "onnx");
        Path modelDir = new File(getDataFolder(), "model").toPath();
        int onnxMaxLen = config.getInt("inference.onnx.max-length", 256);
        // Built fresh on every rebuild. closeAndRebuild closes the previous engine before this
        // line replaces it.
        inference = InferenceProviders.build(providerType, modelDir, onnxMaxLen, getLogger());

        // Rules and both escalation ladders report into one problems list.
        List<String> ladderProblems = new ArrayList<>();
        Map<Category, Rule> rules =
                ConfigLoader.loadRules(rulesCfg, ladderProblems);
        RuleEngine ruleEngine = new RuleEngine(rules, ConfigLoader.loadScoreMode(rulesCfg));

        List<LadderStep> ladder =
                ConfigLoader.loadChatLadder(punishCfg, ladderProblems);
        DecisionEngine decisionEngine = new DecisionEngine(store,
                PointScope.CHAT, ladder,
                ConfigLoader.loadDecayPerHour(punishCfg),
                ConfigLoader.loadInstantDefaultDuration(punishCfg),
                punishCfg.getBoolean("always-warn-first", true));
        // Anticheat has its own ladder and decay rate, falling back to chat's decay.
        List<LadderStep> anticheatLadder =
                ConfigLoader.loadAnticheatLadder(punishCfg, ladderProblems);
        // Printed here, once per rebuild, rather than per application.
        ladderProblems.forEach(getLogger()::warning);
        DecisionEngine anticheatDecisions = new DecisionEngine(store,
                PointScope.ANTICHEAT, anticheatLadder,
                punishCfg.getDouble("anticheat.decay.points-per-hour",
                        ConfigLoader.loadDecayPerHour(punishCfg)),
                ConfigLoader.loadInstantDefaultDuration(punishCfg),
                false);

        List<String> filterProblems = new ArrayList<>();
        PreFilter preFilter = ConfigLoader.loadPreFilter(filtersCfg, filterProblems);
        filterProblems.forEach(getLogger()::warning);
        Map<String, String> templates = ConfigLoader.loadCommandTemplates(punishCfg);
        PunishmentProvider punishment = PunishmentProviders.build(
                getServer(), punishCfg.getString("provider", "auto"), templates, getLogger());

        PipelineSettings settings = new PipelineSettings(
                Mode.parse(config.getString("mode", "monitor"), Mode.MONITOR),
                config.getInt("min-length", 2),
                config.getBoolean("inference.use-model", true),
                config.getDouble("inference.prefilter-short-circuit", 0.95),
                config.getBoolean("inference.cache", true),
                config.getBoolean("hide-flagged", true),
                config.getString("permissions.exempt", "arbiter.bypass"),
                config.getString("permissions.notify", "arbiter.notify"),
                config.getBoolean("notice.player", true),
                false,
                config.getBoolean("notice.staff", true),
                config.getBoolean("notice.staff-message", true),
                config.getBoolean("notice.action-bar", true),
                ServerName.of(config)
        );

        if (aiReviewer != null) {
            List<String> aiRules = config.getStringList("ai-review.rules");
            if (aiRules.isEmpty()) {
                aiRules = DEFAULT_AI_RULES;
            }
            aiReviewer.reconfigure(
                    config.getBoolean("ai-review.enabled", true),
                    aiRules,
                    config.getString("ai-review.action", "warn"),
                    config.getInt("ai-review.context-messages", 8));
            // Reviews need the on-device model, so start loading it now rather than
            // on the first flagged message.
            if (aiReviewer.isEnabled()) {
                assistant.ensureLoaded();
            }
        }

        configureWriting();
        // Runs on every rebuild, so a reload retries the country download while the database is
        // still empty.
        maybeProvisionGeo();
        configureDiscord(config);
        // Until the reviewer exists, reviews are a no-op.
        ChatReview review = aiReviewer == null
                ? ChatReview.NOOP : aiReviewer;
        LanguageDetector language =
                new LanguageDetector(config.getString("chat.language", "en"));
        applyAltSettings(config);
        applyItemSettings(config);
        applyBulletinSettings(config);
        // A message already being processed finishes on the old pipeline. Listeners holding
        // pipeline::get see this one from their next call.
        pipeline.set(new ModerationPipeline(settings, preFilter, spam, language,
                inference, ruleEngine, decisionEngine, punishment, punishments, store, messages,
                feed, review, r -> getServer().getScheduler().runTask(this, r),
                this::notifyStaff, discord, getLogger()));

        // The detector only punishes in ENFORCE mode with anticheat.punish on. In monitor and
        // dry-run modes it never punishes, whatever anticheat.punish says.
        boolean anticheatPunishes = settings.mode() == Mode.ENFORCE
                && getConfig().getBoolean("anticheat.punish", false);
        // Rebuilt on every rebuild with the current decisions, provider and messages.
        // applyAnticheat then hands it to any detector already running.
        anticheatSink = new AnticheatPipeline(this, anticheatDecisions, punishment,
                punishments, store, anticheatEvidence, this::replayShareUrl, alertPreferences,
                messages, discord, getLogger(), anticheatPunishes,
                getConfig().getBoolean("anticheat.verbose-console", false));
        applyAnticheat();
    }

    /** Reconcile the running detector with {@code anticheat.enabled}. */
    private void applyAnticheat() {
        // When the switch is off, any old blocked reason is cleared so the status shows only
        // "switched off".
        if (!getConfig().getBoolean("anticheat.enabled", false)) {
            anticheatBlocked = null;
            if (anticheat != null) {
                anticheat.stop();
                anticheat = null;
                getLogger().info("Anticheat stood down — switched off in the configuration.");
            }
            return;
        }
        // A detector that is already running is not restarted on reload. It gets the freshly built
        // sink and the new config section in place.
        if (anticheat == null) {
            startAnticheat();
        } else {
            anticheat.sink(anticheatSink);
            anticheat.configure(anticheatConfig());
        }
    }

    /**
     * What the panel shows against the switch. Computed live: {@link #reload()}
     * changes it without going through {@link #start()} or {@link #onDisable()}.
     */
    public AnticheatStatus anticheatStatus() {
        if (!getConfig().getBoolean("anticheat.enabled", false)) {
            return AnticheatStatus.off("Switched off. Turn it on under Anticheat settings.");
        }
        if (!packetLayerLoaded) {
            return AnticheatStatus.off(
                    "The packet layer could not load on this server, so nothing can be watched.");
        }
        if (anticheat == null) {
            String blocked = anticheatBlocked;
            if (blocked != null) {
                return AnticheatStatus.off(blocked);
            }
            return AnticheatStatus.off("Switched on, but it could not arm — most often because "
                    + "this server is older than Minecraft 1.21, which the movement checks require. "
                    + "The console says which.");
        }
        ModerationPipeline pipe = pipeline.get();
        boolean punishing = pipe != null
                && pipe.settings().mode() == Mode.ENFORCE
                && getConfig().getBoolean("anticheat.punish", false);
        return new AnticheatStatus(true, punishing, "", anticheat.trackedPlayers());
    }

    private ConfigurationSection anticheatConfig() {
        ConfigurationSection section =
                getConfig().getConfigurationSection("anticheat");
        // Without a section, an empty one is created in memory so the detector always gets a
        // section. Nothing is saved to disk here.
        return section == null ? getConfig().createSection("anticheat") : section;
    }

    /**
     * Everything that needs the packet layer is started here rather than in {@link
     * #start()}, so a failing optional feature never costs the server its boot.
     */
    private void startAnticheat() {
        if (!packetLayerLoaded) {
            anticheatBlocked = "The packet layer could not load on this server, so nothing can be watched.";
            getLogger().warning(
                    "Anticheat enabled in config but the packet layer failed to load.");
            return;
        }
        // The init step runs at most once per server lifetime. The flag survives reloads, so a
        // later reload only builds a new detector on top of the already-started layer.
        if (!packetLayerInitialised) {
            // The layer installs itself into the server, so it is only started while
            // nobody is connected; otherwise it waits for the next restart.
            if (!getServer().getOnlinePlayers().isEmpty()) {
                anticheatBlocked = "Switched on, but the packet layer can only start while nobody is "
                        + "connected. It will arm on the next restart.";
                getLogger().warning("Anticheat cannot start with players online — the packet layer "
                        + "has to install itself before anyone connects. It will arm on the next "
                        + "restart.");
                return;
            }
            try {
                PacketEvents.getAPI().init();
                packetLayerInitialised = true;
            } catch (RuntimeException | LinkageError failure) {
                anticheatBlocked = "The packet layer failed to start: " + failure.getMessage();
                getLogger().warning("Anticheat disabled, packet layer init failed: "
                        + failure.getMessage());
                return;
            }
        }
        anticheatBlocked = null;
        anticheat = new AnticheatService(this, anticheatSink, getLogger());
        // A false start leaves anticheatBlocked null, so the panel falls back to the generic
        // "could not arm" message in anticheatStatus.
        if (!anticheat.start(anticheatConfig())) {
            anticheat = null;
        }
    }

    private void registerChatListener() {
        PluginManager pm = getServer().getPluginManager();
        try {
            // This probes for Paper's chat event class. Exactly one chat listener is registered:
            // Paper's when the class exists, Spigot's otherwise.
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            pm.registerEvents(new PaperChatListener(pipeline::get, punishments, this::messages), this);
            chatHook = "Paper AsyncChatEvent";
        } catch (ClassNotFoundException e) {
            pm.registerEvents(new ChatListener(pipeline::get, punishments, this::messages), this);
            chatHook = "Spigot AsyncPlayerChatEvent";
        }
    }

    @Override
    public void notifyStaff(String coloredMessage) {
        ModerationPipeline pipe = pipeline.get();
        // Before a pipeline exists, this falls back to the same node that permissions.notify
        // defaults to.
        String node = pipe == null ? "arbiter.notify" : pipe.settings().notifyPermission();
        for (Player p : getServer().getOnlinePlayers()) {
            if (p.hasPermission(node)) {
                Messenger.send(p, coloredMessage);
            }
        }
    }

    @Override
    public ViolationStore store() {
        return store;
    }

    @Override
    public NetworkPunishments punishments() {
        return punishments;
    }

    /** Push the alt settings into the detector — called on start and on reload. */
    private void applyAltSettings(FileConfiguration config) {
        AltSettings settings = AltSettings.from(config);
        // The ignored ranges reach playerNetworks even while altWatch is still null, so they apply
        // from the first rebuild.
        playerNetworks.configure(settings.ignoredRanges());
        if (altWatch != null) {
            altWatch.configure(settings);
        }
    }

    /** Apply the item scanner's knobs from config — called on start and on reload. */
    private void applyItemSettings(FileConfiguration config) {
        if (itemScan != null) {
            itemScan.configure(ItemPolicy.from(config));
        }
    }

    /** Apply the broadcast settings from config — called on start and on reload. */
    private void applyBulletinSettings(FileConfiguration config) {
        if (bulletin != null) {
            bulletin.configure(
                    config.getBoolean("bulletin.broadcast", true),
                    config.getInt("bulletin.interval-minutes", 60),
                    config.getInt("bulletin.lookback-days", 7));
        }
    }

    /** Bans filed through another plugin, shown read-only in the panel. */
    public List<ImportedPunishment> importedPunishments(int limit) {
        // Returns nothing unless external.import is switched on, which is off by default.
        if (externalPunishments == null || !getConfig().getBoolean("external.import", false)) {
            return List.of();
        }
        // Clamps the limit to 1..500, so 0 becomes 1 and 1000 becomes 500.
        return externalPunishments.imported(Math.max(1, Math.min(limit, 500)));
    }

    private AlertPreferences alertPreferences;

    /** Per-staffer quiet switches for anticheat alerts. */
    public AlertPreferences alertPreferences() {
        return alertPreferences;
    }

    public AltSettings altSettings() {
        // Defaults are returned until the alt detector has been built.
        return altWatch == null ? AltSettings.defaults() : altWatch.settings();
    }

    @Override
    public Messages messages() {
        return messages;
    }

    public ModerationPipeline pipeline() {
        return pipeline.get();
    }

    @Override
    public LiveFeed feed() {
        return feed;
    }

    @Override
    public FileConfiguration config() {
        return getConfig();
    }

    @Override
    public FileConfiguration loadFile(String name) {
        return load(name);
    }

    @Override
    public File dataFolder() {
        return getDataFolder();
    }

    @Override
    public void restoreDefault(String file) {
        // Overwrites the user's copy with the one bundled in the jar.
        saveResource(file, true);
    }

    @Override
    public void closeAndRebuild() {
        // Release the old inference engine (ONNX session) before rebuilding.
        if (inference != null) {
            // The old engine is closed before rebuild() builds its replacement, so the ONNX
            // session is never held twice. During the first rebuild from start() the field is
            // still null.
            inference.close();
        }
        rebuild();
    }

    @Override
    public <T> T callSync(Callable<T> task, long timeoutSeconds)
            throws Exception {
        // Blocks the calling thread until the main thread runs the task or the timeout expires.
        // Calling this from the main thread can only time out, because the queued task cannot run
        // while the main thread is waiting.
        return getServer().getScheduler().callSyncMethod(this, task)
                .get(timeoutSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void runAsync(Runnable task) {
        getServer().getScheduler().runTaskAsynchronously(this, task);
    }

    @Override
    public Server server() {
        return getServer();
    }

    @Override
    public Logger logger() {
        return getLogger();
    }

    private FileConfiguration load(String name) {
        // Bukkit returns an empty configuration for a file that cannot be read, so every getter
        // then falls back to its coded default.
        return YamlConfiguration.loadConfiguration(new File(getDataFolder(), name));
    }

    private void saveResourceIfMissing(String name) {
        // Checked first so a user's edited copy is never touched, and so saveResource does not log
        // its "already exists" warning.
        if (!new File(getDataFolder(), name).exists()) {
            saveResource(name, false);
        }
    }
}
