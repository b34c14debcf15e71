package dev.arbiter.util;

import dev.arbiter.config.MessagePrefix;

import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Delivers text written with & colour codes, &#rrggbb included, to players
 * and the console.
 */
public final class Messenger {
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    private Messenger() {}

    /** Sends the text, line breaks and all; null sends nothing, "" an empty line. */
    public static void send(CommandSender to, String ampText) {
        if (ampText != null) {
            to.sendMessage(colour(ampText));
        }
    }

    /** Sends the component where the server speaks Adventure (Paper), the fallback text elsewhere. */
    public static void send(CommandSender to, Component component, String ampFallback) {
        try {
            to.sendMessage(component);
        } catch (NoSuchMethodError | NoClassDefFoundError spigot) {
            send(to, ampFallback);
        }
    }

    /** Sends the text behind the shared SERVER label. */
    public static void sendPrefixed(CommandSender to, String ampText) {
        send(to, MessagePrefix.apply(ampText, "&e&lSERVER &8\u00bb "));
    }

    /** Kicks with the text as the screen. Main thread only. */
    public static void kick(Player player, String ampText) {
        player.kickPlayer(colour(ampText));
    }

    /** Shows the text above the hotbar where the server can (Paper). */
    public static void actionBar(Player player, String ampText) {
        try {
            player.sendActionBar(Text.component(ampText));
        } catch (NoSuchMethodError | NoClassDefFoundError spigot) {
            // Spigot has no Adventure action bar; the chat notice carries the same progress.
        }
    }

    /** Refuses the login with the text as the screen. */
    public static void disallow(PlayerLoginEvent event, PlayerLoginEvent.Result result, String ampText) {
        event.disallow(result, colour(ampText));
    }

    /** & codes to § codes; &#rrggbb becomes the §x§r§r§g§g§b§b form. */
    private static String colour(String ampText) {
        String expanded = HEX.matcher(ampText).replaceAll(m -> "&x" + m.group(1).replaceAll("(.)", "&$1"));
        return ChatColor.translateAlternateColorCodes('&', expanded);
    }
}
