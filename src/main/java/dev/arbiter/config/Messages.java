package dev.arbiter.config;

import dev.arbiter.util.Text;

import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Renders messages.yml player-facing text. Keys use placeholders like {name}/{category}.
 */
public final class Messages {
    private static final String DEFAULT_BRANDING = "&8Arbiter by Example Studio";
    private final FileConfiguration cfg;
    private final String supportUrl;

    public Messages(FileConfiguration cfg, String supportUrl) {
        this.cfg = cfg;
        // A null or padded URL is normalised, so support() only has to test for empty.
        this.supportUrl = supportUrl == null ? "" : supportUrl.trim();
    }

    public String get(String key, String... replacements) {
        return getOr(key, "", replacements);
    }

    public String getOr(String key, String fallback, String... replacements) {
        // An unset key uses the fallback. The get() variant therefore yields an empty string for
        // unset keys.
        String value = cfg.isSet(key) ? cfg.getString(key, "") : fallback;
        value = value.replace("{branding}", cfg.getString("branding", DEFAULT_BRANDING));
        value = value.replace("{support}", support());
        // Replacements come as name/value pairs. A trailing name with no value is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String name = replacements[i];
            String rep = replacements[i + 1];
            // {action} and {mode} are always title-cased. {category} is only
            // title-cased when it is short and not a comma-separated list.
            if (name.equals("action") || name.equals("mode")) {
                rep = Text.titleCase(rep);
            } else if (name.equals("category")
                    && rep != null && rep.length() <= 24 && rep.indexOf(',') < 0) {
                rep = Text.titleCase(rep);
            }
            value = value.replace("{" + name + "}", rep);
        }
        // Replacement values above may themselves carry "&" colour codes;
        // callers translate the full string with them.
        return tidy(LEFTOVER.matcher(value).replaceAll(""));
    }

    private String support() {
        if (supportUrl.isEmpty()) {
            return "";
        }
        // The support line is itself a template. {url} is filled here, before the message's own
        // placeholders.
        return cfg.getString("support", "&7Did we make a mistake? Contact us: &f{url}")
                .replace("{url}", supportUrl);
    }

    /**
     * A placeholder that nothing filled is blanked. This runs after the
     * placeholders are filled, so it finds only the unfilled ones.
     */
    private static final Pattern LEFTOVER =
            Pattern.compile("\\{[a-z][a-z0-9-]*\\}");

    /**
     * Drops every blank line from a multi-line message, so a line emptied by a
     * blanked placeholder is not left hanging.
     */
    private static String tidy(String value) {
        // A single-line message is returned as it is, even when blank.
        if (value.indexOf('\n') < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        // Lines holding only whitespace are removed too. The remaining lines keep their order.
        for (String line : value.split("\n", -1)) {
            if (line.strip().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }
}
