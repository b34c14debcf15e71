package dev.arbiter.punishment;

import dev.arbiter.util.Durations;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Issues punishments by dispatching a configured command as the console. This
 * lets a hand-written command or another plugin's command (Essentials, LiteBans,
 * AdvancedBan, ...) carry out the action without binding to its API.
 *
 * <p>Placeholders in the template: {@code {player}}, {@code {reason}},
 * {@code {duration}} (human readable) and {@code {duration_seconds}}. A missing
 * template makes the action a no-op.</p>
 */
public final class CommandProvider implements PunishmentProvider {

    private final Map<String, String> templates;

    public CommandProvider(Map<String, String> templates) {
        this.templates = templates;
    }

    /**
     * Warn and kick carry no duration and pass zero for both duration placeholders.
     */
    @Override public void warn(Player player, String reason) { dispatch("warn", player, 0, reason); }
    @Override public void mute(Player player, long durationSeconds, String reason) { dispatch("mute", player, durationSeconds, reason); }
    @Override public void kick(Player player, String reason) { dispatch("kick", player, 0, reason); }

    @Override
    public void ban(Player player, long durationSeconds, String reason) {
        // A positive duration selects the "tempban" template and zero or less selects "ban", so
        // timed and permanent bans can map to different commands.
        dispatch(durationSeconds > 0 ? "tempban" : "ban", player, durationSeconds, reason);
    }

    private void dispatch(String key, Player player, long durationSeconds, String reason) {
        String template = templates.get(key);
        // A missing or blank template for this action means the action does nothing.
        if (template == null || template.isBlank()) {
            return;
        }
        String command = template
                .replace("{player}", player.getName())
                .replace("{reason}", reason)
                .replace("{duration}", Durations.format(durationSeconds))
                .replace("{duration_seconds}", Long.toString(durationSeconds));
        // The command runs as the console, so it is not limited by the punished player's
        // permissions.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }
}
