package dev.arbiter.store;

/**
 * Which point system a record belongs to. Chat and anti-cheat points are kept
 * in separate tables.
 */
public enum PointScope {

    /**
     * Each scope writes to its own table, so chat points and anti-cheat points never mix.
     */
    CHAT("arbiter_points"),
    ANTICHEAT("arbiter_anticheat_points");

    private final String table;

    PointScope(String table) {
        this.table = table;
    }

    /** Table name. Fixed at compile time, so safe to splice into SQL. */
    public String table() {
        return table;
    }
}
