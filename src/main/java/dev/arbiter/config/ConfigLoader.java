/*
 * Turns a Bukkit YAML configuration into the objects the moderation code runs on: per-category
 * rules, the score mode, the chat and anticheat ladders, the decay rate, the instant duration, the
 * command templates and the pre-filter. Each loader is a static method with no shared state.
 * Loaders that can reject entries append readable notes to a caller-owned problems list instead of
 * throwing, so a bad entry falls back to a default rather than stopping the load. Both ladders
 * pass through loadLadder, are then filtered by ChatLadder or AnticheatLadder, and fall back to
 * built-in defaults when nothing usable remains.
 */
package dev.arbiter.config;

import dev.arbiter.decision.AnticheatLadder;
import dev.arbiter.decision.ChatLadder;
import dev.arbiter.decision.LadderStep;
import dev.arbiter.decision.PunishmentAction;
import dev.arbiter.filter.PreFilter;
import dev.arbiter.inference.Category;
import dev.arbiter.rules.Rule;
import dev.arbiter.rules.RuleEngine;
import dev.arbiter.util.Durations;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigLoader {
    private ConfigLoader() {}

    /**
     * Loops over every Category, so the map has an entry for each category even when the file has
     * no rules section. A category is enabled only when its section exists and says enabled: true.
     * Defaults are threshold 0.85, weight 1.0 and instant NONE, so an enabled rule that sets only
     * threshold 0.7 becomes Rule(true, 0.7, 1.0, the parsed NONE).
     */
    public static Map<Category, Rule> loadRules(FileConfiguration cfg, List<String> problems) {
        Map<Category, Rule> rules = new EnumMap<>(Category.class);
        ConfigurationSection section = cfg.getConfigurationSection("rules");
        for (Category category : Category.values()) {
            // A missing rules section makes section null; checking it here turns every category
            // into a disabled rule instead of failing.
            ConfigurationSection r = section == null ? null : section.getConfigurationSection(category.key());
            if (r == null || !r.getBoolean("enabled", false)) {
                rules.put(category, Rule.disabled());
            } else {
                PunishmentAction instant = PunishmentAction.parse(r.getString("instant", "NONE"));
                // A rule may only do what chat can do; anything else is reported
                // and dropped to NONE.
                if (!ChatLadder.permitted(instant)) {
                    // The message names the category key and the parsed action, so the notice says
                    // exactly which instant action was dropped.
                    problems.add("rules.yml " + category.key() + ": instant " + instant
                            + " is not something chat issues — ignored."
                            + " Chat warns and mutes; removing somebody from the server"
                            + " is a staff decision.");
                    instant = PunishmentAction.NONE;
                }
                rules.put(category, new Rule(
                        true,
                        r.getDouble("threshold", 0.85),
                        r.getDouble("weight", 1.0),
                        instant));
            }
        }
        return rules;
    }

    /**
     * Only a case-insensitive "MAX" selects MAX: "max" gives MAX, while "Maximum", a typo or an
     * absent key all give SUM.
     */
    public static RuleEngine.ScoreMode loadScoreMode(FileConfiguration cfg) {
        return "MAX".equalsIgnoreCase(cfg.getString("score-mode", "SUM"))
                ? RuleEngine.ScoreMode.MAX : RuleEngine.ScoreMode.SUM;
    }

    public static List<LadderStep> loadLadder(FileConfiguration cfg, String path) {
        List<LadderStep> ladder = new ArrayList<>();
        for (Map<?, ?> raw : cfg.getMapList(path)) {
            double at = toDouble(raw.get("at"), 0);
            PunishmentAction action = PunishmentAction.parse(String.valueOf(raw.get("action")));
            long duration = Durations.parse(raw.get("duration") == null ? "" : String.valueOf(raw.get("duration")));
            ladder.add(new LadderStep(at, action, duration));
        }
        return ladder;
    }

    /**
     * The chat ladder. Reads {@code chat.ladder}; the bare {@code ladder} key
     * is accepted as well. If the file names rungs but none of them can stand,
     * the chat gets the built-in ladder rather than none.
     */
    public static List<LadderStep> loadChatLadder(FileConfiguration cfg, List<String> problems) {
        // The bare key is read only when chat.ladder yields no entries, so a non-empty chat.ladder
        // whose rungs are all rejected does not fall through to it.
        List<LadderStep> configured = loadLadder(cfg, "chat.ladder");
        if (configured.isEmpty()) {
            configured = loadLadder(cfg, "ladder");
        }
        if (configured.isEmpty()) {
            // When nothing is configured at all, the defaults apply silently, with no problem
            // note, unlike the rejected case below.
            return ChatLadder.defaults();
        }
        List<LadderStep> kept = ChatLadder.filter(configured, problems);
        if (kept.isEmpty()) {
            problems.add("punishments.yml chat.ladder: no usable rung was left,"
                    + " so the built-in warn-then-mute ladder is in use."
                    + " Chat is not going unmoderated.");
            return ChatLadder.defaults();
        }
        return kept;
    }

    /**
     * The anticheat ladder. No fallback to the chat ladder — see
     * {@link AnticheatLadder}.
     */
    public static List<LadderStep> loadAnticheatLadder(FileConfiguration cfg, List<String> problems) {
        // Only anticheat.ladder is read; there is no second key to try.
        List<LadderStep> configured = loadLadder(cfg, "anticheat.ladder");
        if (configured.isEmpty()) {
            return AnticheatLadder.defaults();
        }
        List<LadderStep> kept = AnticheatLadder.filter(configured, problems);
        if (kept.isEmpty()) {
            problems.add("punishments.yml anticheat.ladder: no usable rung was left,"
                    + " so the built-in warn-then-ban ladder is in use."
                    + " The anticheat is not running unpunished.");
            return AnticheatLadder.defaults();
        }
        return kept;
    }

    /**
     * An absent key gives 1.0.
     */
    public static double loadDecayPerHour(FileConfiguration cfg) {
        return cfg.getDouble("decay.points-per-hour", 1.0);
    }

    /**
     * The "10m" default is passed as text through the same Durations.parse used for ladder
     * durations.
     */
    public static long loadInstantDefaultDuration(FileConfiguration cfg) {
        return Durations.parse(cfg.getString("instant-default-duration", "10m"));
    }

    /**
     * The result always holds exactly these five keys; a missing commands section or key maps to
     * an empty string, not to an absent entry.
     */
    public static Map<String, String> loadCommandTemplates(FileConfiguration cfg) {
        Map<String, String> templates = new HashMap<>();
        ConfigurationSection section = cfg.getConfigurationSection("commands");
        for (String key : new String[]{"warn", "mute", "kick", "ban", "tempban"}) {
            templates.put(key, section == null ? "" : section.getString(key, ""));
        }
        return templates;
    }

    public static PreFilter loadPreFilter(FileConfiguration cfg, List<String> problems) {
        Set<String> words = new HashSet<>();
        // Blank entries are skipped. Each word is lowercased with Locale.ROOT so the result does
        // not depend on the server's locale, then trimmed.
        for (String w : cfg.getStringList("word-list")) {
            if (w != null && !w.isBlank()) {
                words.add(w.toLowerCase(Locale.ROOT).trim());
            }
        }
        // A missing key reads as "hate"; a key that fromKey does not recognise also ends up as
        // HATE.
        Category wordCategory = Category.fromKey(cfg.getString("word-category", "hate"));
        if (wordCategory == null) {
            wordCategory = Category.HATE;
        }
        double wordScore = cfg.getDouble("word-score", 1.0);

        List<PreFilter.Signal> signals = new ArrayList<>();
        // Entries without a regex are skipped without any report. An unknown category becomes SPAM
        // and a missing score becomes 0.5. Patterns compile case-insensitively, and only a compile
        // failure adds a problem note.
        for (Map<?, ?> raw : cfg.getMapList("patterns")) {
            Object regex = raw.get("regex");
            if (regex == null) {
                continue;
            }
            Category category = Category.fromKey(String.valueOf(raw.get("category")));
            if (category == null) {
                category = Category.SPAM;
            }
            double score = toDouble(raw.get("score"), 0.5);
            try {
                signals.add(new PreFilter.Signal(Pattern.compile(String.valueOf(regex), Pattern.CASE_INSENSITIVE),
                        category, score));
            } catch (RuntimeException invalid) {
                // Invalid regex: skip and report rather than refuse to load.
                problems.add("filters.yml patterns: " + regex + " is not a valid expression — ignored.");
            }
        }

        // Obfuscation roots; the defaults apply unless roots are configured or
        // obfuscation is disabled.
        List<PreFilter.Root> roots = new ArrayList<>();
        boolean obfEnabled = !cfg.isSet("obfuscation.enabled") || cfg.getBoolean("obfuscation.enabled");
        if (obfEnabled) {
            List<Map<?, ?>> configured = cfg.getMapList("obfuscation.roots");
            if (configured.isEmpty()) {
                roots.addAll(defaultRoots());
            } else {
                for (Map<?, ?> raw : configured) {
                    // Entries without a root are skipped; an unknown category becomes TOXICITY and
                    // a missing score becomes 0.9.
                    Object text = raw.get("root");
                    if (text == null) {
                        continue;
                    }
                    Category category = Category.fromKey(String.valueOf(raw.get("category")));
                    if (category == null) {
                        category = Category.TOXICITY;
                    }
                    roots.add(new PreFilter.Root(String.valueOf(text), category,
                            toDouble(raw.get("score"), 0.9)));
                }
            }
        }

        // Terms to never treat as obfuscated. Unset falls back to the defaults;
        // an explicit (even empty) list replaces them wholesale.
        Set<String> allow = new HashSet<>();
        if (cfg.isSet("obfuscation.allow")) {
            for (String w : cfg.getStringList("obfuscation.allow")) {
                if (w != null && !w.isBlank()) {
                    // Allow terms are trimmed but not lowercased, unlike word-list entries.
                    allow.add(w.trim());
                }
            }
        } else {
            allow.addAll(DEFAULT_ALLOW);
        }

        // The word set, signals, roots and allow set are built fresh on each call and handed to
        // the new PreFilter.
        return new PreFilter(words, wordCategory, wordScore, signals, roots, allow);
    }

    /**
     * Builds a new list on every call, so each PreFilter gets its own copy. Scores run from 0.85
     * to 0.98, and each root carries a fixed category.
     */
    private static List<PreFilter.Root> defaultRoots() {
        List<PreFilter.Root> r = new ArrayList<>();
        r.add(new PreFilter.Root("fuck", Category.TOXICITY, 0.9));
        r.add(new PreFilter.Root("cunt", Category.TOXICITY, 0.95));
        r.add(new PreFilter.Root("bitch", Category.TOXICITY, 0.9));
        r.add(new PreFilter.Root("asshole", Category.TOXICITY, 0.85));
        r.add(new PreFilter.Root("dickhead", Category.HARASSMENT, 0.85));
        r.add(new PreFilter.Root("whore", Category.SEXUAL, 0.85));
        r.add(new PreFilter.Root("slut", Category.SEXUAL, 0.85));
        r.add(new PreFilter.Root("retard", Category.HATE, 0.9));
        r.add(new PreFilter.Root("faggot", Category.HATE, 0.95));
        r.add(new PreFilter.Root("nigger", Category.HATE, 0.98));
        r.add(new PreFilter.Root("kys", Category.HARASSMENT, 0.98));
        r.add(new PreFilter.Root("killyourself", Category.HARASSMENT, 0.98));
        // Cheat / hack language.
        r.add(new PreFilter.Root("killaura", Category.CHEATING, 0.85));
        r.add(new PreFilter.Root("aimbot", Category.CHEATING, 0.85));
        r.add(new PreFilter.Root("hackedclient", Category.CHEATING, 0.9));
        r.add(new PreFilter.Root("ghostclient", Category.CHEATING, 0.9));
        return r;
    }

    // Real words and place names that merely contain the shape of a root.
    private static final List<String> DEFAULT_ALLOW = List.of(
            // Country names and their forms.
            "nigeria", "nigerian", "nigerien", "niger",
            "snigger", "sniggering",
            // Place names whose parts are swears.
            "scunthorpe", "penistone", "clitheroe", "cockburn", "cockfosters",
            "lightwater",
            // Ordinary words that merely look like roots of other things.
            "assassin", "assassinate", "assess", "assessment", "asset",
            "assign", "assignment", "assist", "assistant", "associate",
            "association", "assume", "assumption", "assure",
            "parse", "sparse", "coarse", "hoarse", "arsenal", "arsenic",
            "analysis", "analyst", "analyse", "analyze",
            "canal", "banal", "cocktail", "cockpit", "cockroach",
            "peacock", "shuttlecock", "hancock", "cockatoo",
            "dickens", "titan", "titanium", "title",
            "cumulative", "shiitake", "shitake", "hoedown");

    /**
     * A Number is used as is; anything else is parsed from its toString. Null or unparsable text
     * gives the fallback: the string "0.7" gives 0.7, Integer 2 gives 2.0, and "high" gives the
     * fallback.
     */
    private static double toDouble(Object o, double fallback) {
        if (o instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return o == null ? fallback : Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
