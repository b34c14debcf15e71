package dev.arbiter.libs.packetevents.api;

import dev.arbiter.libs.packetevents.api.event.EventManager;
import dev.arbiter.libs.packetevents.api.injector.ChannelInjector;
import dev.arbiter.libs.packetevents.api.manager.InternalPacketListener;
import dev.arbiter.libs.packetevents.api.manager.player.PlayerManager;
import dev.arbiter.libs.packetevents.api.manager.protocol.ProtocolManager;
import dev.arbiter.libs.packetevents.api.manager.server.ServerManager;
import dev.arbiter.libs.packetevents.api.netty.NettyManager;
import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketType;
import dev.arbiter.libs.packetevents.api.protocol.world.states.WrappedBlockState;
import dev.arbiter.libs.packetevents.api.settings.PacketEventsSettings;
import dev.arbiter.libs.packetevents.api.util.LogManager;
import dev.arbiter.libs.packetevents.api.util.PEVersion;
import dev.arbiter.libs.packetevents.api.util.PEVersions;
import dev.arbiter.libs.packetevents.api.util.adventure.AdventureConversionInjector;
import dev.arbiter.libs.packetevents.api.util.logger.JulLegacyLogManager;
import dev.arbiter.libs.packetevents.api.util.mappings.SynchronizedRegistriesHandler;
import dev.arbiter.libs.packetevents.api.util.updatechecker.UpdateChecker;

import java.util.logging.Logger;

/**
 * T is the platform plugin type returned by getPlugin.
 */
public abstract class PacketEventsAPI<T> {

    private final EventManager eventManager = new EventManager();
    private final PacketEventsSettings settings = new PacketEventsSettings();
    private final UpdateChecker updateChecker = new UpdateChecker();
    private final LogManager logManager = LogManager.construct(this);

    public EventManager getEventManager() {
        return eventManager;
    }

    public PacketEventsSettings getSettings() {
        return settings;
    }

    /**
     * Get the update checker.
     *
     * @return Update Checker
     */
    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    /**
     * Returns the version of packetevents in use.
     *
     * @return the current version
     */
    public PEVersion getVersion() {
        // This is a fixed constant, not read from the running plugin.
        return PEVersions.CURRENT;
    }

    /**
     * Gives access to a {@link Logger} for this API implementation
     * <p>
     * deprecated use {@link #getLogManager()} instead
     *
     * @return Logger used by this API implementation
     */
    @Deprecated
    public Logger getLogger() {
        return JulLegacyLogManager.getLogger();
    }

    /**
     * Returns the {@link LogManager} instance to use for logging.
     *
     * @return the LogManager
     */
    public LogManager getLogManager() {
        return logManager;
    }

    /**
     * Called to load packetevents
     */
    public void load() {
        // The internal listener is registered last, so it is only present once every preparation
        // step has returned without throwing.
        getLogManager().info("Loading packetevents...");
        WrappedBlockState.ensureLoad(); // Ensure WrappedBlockState classes are loaded, and generators start their execution.
        SynchronizedRegistriesHandler.init();
        PacketType.prepare();

        AdventureConversionInjector.inject();
        registerInternalListener();
    }

    /**
     * Register the internal packet listener
     */
    protected void registerInternalListener() {
        // Protected, so a platform subclass can register a different internal listener.
        getEventManager().registerListener(new InternalPacketListener());
    }

    /**
     * Is packetevents loaded?
     */
    public abstract boolean isLoaded();

    /**
     * Initialize packetevents
     */
    public abstract void init();

    /**
     * Is packetevents initialized?
     *
     * @return {@code true} if it has been initialized successfully, {@code false} if not
     */
    public abstract boolean isInitialized();

    /**
     * Call this to terminate packetevents ONLY when the plugin that is using packetevents is being shut down.
     */
    public void terminate() {
        // Any Throwable from uninjecting, including Errors, is only logged, so listeners are still
        // unregistered and Adventure is still uninjected.
        try {
            getInjector().uninject();
        } catch (Throwable throwable) {
            getLogManager().warn("Failed to uninject during termination, this error can be ignored on shutdown", throwable);
        }

        // Every listener is removed, including ones registered by other code.
        getEventManager().unregisterAllListeners();
        AdventureConversionInjector.uninject();
    }

    /**
     * Returns whether packetevents is terminated or not.
     *
     * @return Whether it is terminated.
     */
    public abstract boolean isTerminated();

    /**
     * Returns the platform-specific plugin that is using PacketEvents.
     *
     * @return platform-specific Plugin
     */
    public abstract T getPlugin();

    /**
     * Returns the {@link ServerManager}
     *
     * @return ServerManager
     */
    public abstract ServerManager getServerManager();

    /**
     * Returns the {@link ProtocolManager}
     *
     * @return ProtocolManager
     */
    public abstract ProtocolManager getProtocolManager();

    /**
     * Returns the {@link PlayerManager}
     *
     * @return PlayerManager
     */
    public abstract PlayerManager getPlayerManager();

    /**
     * Returns the {@link NettyManager}
     *
     * @return NettyManager
     */
    public abstract NettyManager getNettyManager();

    /**
     * Returns the {@link ChannelInjector} which handles PacketEvents' implementation of pipeline injection.
     *
     * @return The {@link ChannelInjector}
     */
    public abstract ChannelInjector getInjector();
}
