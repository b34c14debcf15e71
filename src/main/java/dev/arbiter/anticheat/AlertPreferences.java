package dev.arbiter.anticheat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Which staff have switched their own anticheat alerts off.
 *
 * <p>This is a preference, not a permission: it only decides who is currently being told.
 * Stored as a bare UUID per line.
 */
public final class AlertPreferences {

    private static final String FILE = "anticheat-alerts.txt";

    private static final String HEADER = "# Staff who have switched their own anticheat alerts off with /arbiter alerts.\n"
            + "# One account UUID per line. Deleting a line turns that player's alerts back on;\n"
            + "# deleting the file turns everyone's back on. Nothing here grants or removes a\n"
            + "# permission — it only decides who is currently being told.\n";

    private final Path file;
    private final Logger log;
    /** Where file writes go; off the caller's thread. */
    private final Consumer<Runnable> async;

    /**
     * Concurrent, so enabled() needs no lock while the set is changing.
     */
    private final Set<UUID> muted = ConcurrentHashMap.newKeySet();

    public AlertPreferences(File dataFolder, Consumer<Runnable> async, Logger log) {
        this.file = new File(dataFolder, FILE).toPath();
        this.async = async;
        this.log = log;
        load();
    }

    /** Whether this account is currently being shown verdicts and verbose lines. */
    public boolean enabled(UUID uuid) {
        return !muted.contains(uuid);
    }

    /**
     * Flip the account's choice.
     *
     * <p>The in-memory set changes at once; only the file catches up behind it.
     *
     * @return the state after the toggle, i.e. whether alerts are now enabled
     */
    public boolean toggle(UUID uuid) {
        // If remove succeeds, the account was muted and is now enabled. Otherwise add mutes it,
        // and its true result makes the answer false.
        final boolean nowEnabled = muted.remove(uuid) || !muted.add(uuid);
        save();
        return nowEnabled;
    }

    /** Set a specific state, for callers that are not a toggle. */
    public boolean set(UUID uuid, boolean enabled) {
        // Returns whether anything changed; an unchanged state skips the file write.
        final boolean changed = enabled ? muted.remove(uuid) : muted.add(uuid);
        if (changed) {
            save();
        }
        return changed;
    }

    private void load() {
        // No file means nobody is muted.
        if (!Files.isRegularFile(file)) {
            return;
        }
        final List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable file leaves alerts on for everyone.
            log.warning("Could not read " + FILE + " (" + e.getMessage() + ") — anticheat alerts start switched on for everyone.");
            return;
        }
        for (String line : lines) {
            final String entry = line.strip();
            // Blank lines and the # header are skipped. An unreadable entry is logged and the rest
            // still load.
            if (entry.isEmpty() || entry.startsWith("#")) {
                continue;
            }
            try {
                muted.add(UUID.fromString(entry));
            } catch (IllegalArgumentException e) {
                log.warning("Ignoring an unreadable entry in " + FILE + ": " + entry);
            }
        }
    }

    private void save() {
        // The set is copied on the caller's thread, so the queued write holds the state as of this
        // change.
        final List<String> snapshot = new ArrayList<>();
        for (UUID uuid : muted) {
            snapshot.add(uuid.toString());
        }
        async.accept(() -> write(snapshot));
    }

    private synchronized void write(List<String> entries) {
        // The full content goes to a sibling .tmp first and only then replaces the file, so a
        // failed write leaves the previous list in place.
        final Path temporary = file.resolveSibling(FILE + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            // Every header line starts with #, so load() skips it; an empty set writes just the
            // header and one line separator.
            Files.writeString(temporary, HEADER + String.join(System.lineSeparator(), entries) + System.lineSeparator(),
                    StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.warning("Could not save " + FILE + ": " + e.getMessage());
        }
    }
}
