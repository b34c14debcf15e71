package dev.arbiter.anticheat.check;

/** Read access to one check's parsed configuration. */
public interface CheckSettings {

    /**
     * Callers pass their default as the fallback and still range-check what comes back.
     */
    boolean getBoolean(String key, boolean fallback);

    int getInt(String key, int fallback);

    double getDouble(String key, double fallback);
}
