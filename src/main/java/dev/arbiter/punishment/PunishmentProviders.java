/*
 * Picks a PunishmentProvider from a configured type string, with null treated as auto.
 * Auto-detection returns the command-template provider only when a listed plugin is installed and
 * at least one template is non-blank; otherwise it returns vanilla. Explicit types map directly,
 * and unknown ones fall back to vanilla with a warning.
 */
package dev.arbiter.punishment;

import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * Selects the punishment provider. Auto-detection uses the command templates
 * when a known punishment plugin is present and templates are configured,
 * otherwise vanilla.
 */
public final class PunishmentProviders {

    private PunishmentProviders() {
    }

    public static PunishmentProvider build(Server server, String type,
                                           Map<String, String> commands, Logger logger) {
        // Case and surrounding spaces are ignored, so " Auto " selects auto-detection.
        String key = type == null ? "auto" : type.toLowerCase().trim();
        // The map must be non-null; a map whose values are all null or blank counts as having no
        // templates.
        boolean hasTemplates = commands.values().stream().anyMatch(v -> v != null && !v.isBlank());

        if (key.equals("auto")) {
            String detected = detect(server);
            if (detected != null && hasTemplates) {
                logger.fine("Detected " + detected + "; using command-template provider");
                return new CommandProvider(commands);
            }
            if (detected != null) {
                logger.fine("Detected " + detected + " but no command templates configured; using vanilla."
                        + " Set punishments.yml commands to integrate.");
            }
            return new VanillaProvider();
        }

        PunishmentProvider provider;
        switch (key) {
            // Chosen even with no templates set, in which case each action does nothing.
            case "command" -> provider = new CommandProvider(commands);
            case "vanilla" -> provider = new VanillaProvider();
            case "essentials", "litebans", "advancedban" -> {
                logger.fine("'" + key + "' handled via command templates");
                provider = new CommandProvider(commands);
            }
            default -> {
                logger.warning("Unknown punishment provider '" + type + "', using vanilla");
                provider = new VanillaProvider();
            }
        }
        return provider;
    }

    private static String detect(Server server) {
        // Order sets precedence: with LiteBans and Essentials both installed, LiteBans is
        // reported; only the log text depends on which name is found.
        for (String name : new String[]{"LiteBans", "Essentials", "AdvancedBan"}) {
            if (server.getPluginManager().getPlugin(name) != null) {
                return name;
            }
        }
        return null;
    }
}
