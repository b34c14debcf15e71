/* Stand-in for the server's packet layer: builds the packet API for a plug-in. */
package dev.arbiter.libs.packetevents.impl.factory.spigot;

import dev.arbiter.libs.packetevents.api.PacketEventsAPI;
import dev.arbiter.libs.packetevents.api.event.PacketReceiveEvent;
import dev.arbiter.libs.packetevents.api.injector.ChannelInjector;
import dev.arbiter.libs.packetevents.api.manager.player.PlayerManager;
import dev.arbiter.libs.packetevents.api.manager.protocol.ProtocolManager;
import dev.arbiter.libs.packetevents.api.manager.server.ServerManager;
import dev.arbiter.libs.packetevents.api.netty.NettyManager;
import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketType;
import dev.arbiter.libs.packetevents.api.protocol.player.User;
import dev.arbiter.libs.packetevents.api.wrapper.play.server.WrapperPlayServerPing;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class SpigotPacketEventsBuilder {

    private SpigotPacketEventsBuilder() {
    }

    /** Nothing is hooked into the network: the stand-in server hands packets to the event manager. */
    public static PacketEventsAPI<Plugin> build(Plugin plugin) {
        return new PacketEventsAPI<>() {
            private boolean loaded;
            private boolean initialized;
            private boolean terminated;

            /** The stand-in client answers each ping at once with a pong of the same id. */
            private final PlayerManager players = (player, packet) -> {
                // Packets other than pings are dropped here, where PacketEvents would write them
                // to the player's connection.
                if (packet instanceof WrapperPlayServerPing ping) {
                    getEventManager().callEvent(new PacketReceiveEvent(
                            new User(((Player) player).getUniqueId()), PacketType.Play.Client.PONG, ping.getId()));
                }
            };

            @Override
            public void load() {
                super.load();
                loaded = true;
            }

            @Override
            public boolean isLoaded() {
                return loaded;
            }

            @Override
            public void init() {
                // Only sets the flag, without PacketEvents' own start-up work.
                initialized = true;
            }

            @Override
            public boolean isInitialized() {
                return initialized;
            }

            @Override
            public void terminate() {
                super.terminate();
                terminated = true;
            }

            @Override
            public boolean isTerminated() {
                return terminated;
            }

            @Override
            public Plugin getPlugin() {
                return plugin;
            }

            @Override
            public ServerManager getServerManager() {
                // The stub returns null, unlike PacketEvents, which gives a working manager; so do
                // the protocol and Netty managers.
                return null;
            }

            @Override
            public ProtocolManager getProtocolManager() {
                return null;
            }

            @Override
            public PlayerManager getPlayerManager() {
                return players;
            }

            @Override
            public NettyManager getNettyManager() {
                return null;
            }

            @Override
            public ChannelInjector getInjector() {
                return () -> { };
            }
        };
    }
}
