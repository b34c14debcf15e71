package dev.arbiter.config;

import java.util.Locale;

/** What Arbiter does with what it finds: record it, name the punishment, or apply it. */
public enum Mode {
    MONITOR, DRY_RUN, ENFORCE;

    /** The mode a config value names, any case, with "-" or " " for "_"; the fallback otherwise. */
    public static Mode parse(String value, Mode fallback) {
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
