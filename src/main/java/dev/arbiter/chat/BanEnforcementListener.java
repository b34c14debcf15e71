package dev.arbiter.chat;

import dev.arbiter.config.Messages;
import dev.arbiter.net.PlayerNetworks;
import dev.arbiter.punishment.NetworkPunishments;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.util.Durations;
import dev.arbiter.util.Messenger;

import java.net.InetAddress;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Enforces bans and mutes at login and records where each player connects from:
 * <ul>
 *   <li><b>At login</b>, denies the connection if a ban applies to the player's identity or address.</li>
 *   <li><b>At login</b>, applies any live mute on the player or their address, so a muted player is silent
 *       the moment they join.</li>
 *   <li>Remembers each player's address while they are connected.</li>
 * </ul>
 */
public final class BanEnforcementListener implements Listener {

    private final ViolationStore store;
    private final NetworkPunishments punishments;
    private final PlayerNetworks networks;
    private final Supplier<Messages> messages;
    /**
     * Read on every login, so switching network mode takes effect without re-registering the
     * listener; a null value counts as off.
     */
    private final Supplier<Boolean> networkMode;

    public BanEnforcementListener(ViolationStore store, NetworkPunishments punishments,
                                  PlayerNetworks networks, Supplier<Messages> messages, Supplier<Boolean> networkMode) {
        this.store = store;
        this.punishments = punishments;
        this.networks = networks;
        this.messages = messages;
        this.networkMode = networkMode;
    }

    /**
     * Denies the login of a banned player. The kick reason names the category and, for a temporary ban,
     * how long remains.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onLogin(PlayerLoginEvent event) {
        InetAddress address = event.getAddress();
        Player player = event.getPlayer();
        // Recorded before any ban check, so the address is stored whether or not this login is
        // then denied.
        networks.remember(player.getUniqueId(), address);

        // Covers the player's identity, name and connecting address in one lookup; null means no
        // ban applies.
        ViolationStore.NetworkPunishment ban =
                punishments.banOn(address, player.getUniqueId(), player.getName());
        if (ban != null) {
            Messenger.disallow(event, PlayerLoginEvent.Result.KICK_BANNED, kickMessage(ban));
            // Returning here skips the store check and the mute step for a player who is already
            // refused.
            return;
        }

        // In network mode the store's ban record is checked as well.
        if (Boolean.TRUE.equals(networkMode.get()) && store.isBanned(player.getUniqueId())) {
            Messenger.disallow(event, PlayerLoginEvent.Result.KICK_BANNED,
                    messages.get().get("punishment.ban", "category", "chat"));
            // Returning keeps a refused player from having a mute applied.
            return;
        }

        // The player is admitted; carry any live mute across so they cannot speak.
        punishments.muteOn(address, player.getUniqueId(), player.getName());
    }

    /** Forget the address on disconnect so it is not retained beyond the connection. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // MONITOR runs after every other priority, so other quit handlers still see the remembered
        // address.
        networks.forget(event.getPlayer().getUniqueId());
    }

    private String kickMessage(ViolationStore.NetworkPunishment ban) {
        // A null or blank reason falls back to "chat", the same category the store-ban message
        // uses.
        String category = ban.reason() == null || ban.reason().isBlank() ? "chat" : ban.reason();
        if (ban.permanent()) {
            return messages.get().get("punishment.ban", "category", category);
        }
        // The remaining time is measured against the current clock at the moment of login.
        return messages.get().get("punishment.tempban",
                "category", category,
                "duration", Durations.formatWords(ban.remainingSeconds(System.currentTimeMillis())));
    }
}
