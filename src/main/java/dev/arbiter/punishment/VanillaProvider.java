package dev.arbiter.punishment;

import dev.arbiter.util.Messenger;
import dev.arbiter.util.Text;

import java.util.Date;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Default provider using only the Bukkit API. Warnings and mutes are messages;
 * bans go on the vanilla name ban list and kick the player.
 */
public final class VanillaProvider implements PunishmentProvider {

    private static final String SOURCE = "Arbiter";

    @Override
    public void warn(Player player, String reason) {
        Messenger.send(player, reason);
    }

    @Override
    public void mute(Player player, long durationSeconds, String reason) {
        // The duration is ignored; the player only receives the reason.
        Messenger.send(player, reason);
    }

    @Override
    public void kick(Player player, String reason) {
        Messenger.kick(player, reason);
    }

    @Override
    public void ban(Player player, long durationSeconds, String reason) {
        // A null expiry makes the ban permanent; 3600 seconds at now = t gives t + 3,600,000 ms.
        Date expires = durationSeconds <= 0 ? null : new Date(System.currentTimeMillis() + durationSeconds * 1000L);
        // This is a name ban, not an address ban, and it records the plain text of the reason.
        Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), Text.plain(reason), expires, SOURCE);
        // The kick comes after the ban is added, so an immediate reconnect is refused.
        Messenger.kick(player, reason);
    }
}
