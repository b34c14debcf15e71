package dev.arbiter.central;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The operator's agreement to what Arbiter sends off this server. Nothing starts until it is
 * given with {@code /arbiter consent accept}. The answer is kept in a file of its own, so
 * restarts, reloads and a settings reset leave it standing.
 */
public final class Consent {

    private static final String FILE = "consent.yml";

    private static final List<String> TERMS = List.of(
            "Arbiter moderates chat and watches for cheats here. To do that it sends off this server:",
            "",
            "- server name, mode, version, players online and chat lines to the Arbiter platform,"
                    + " which shows them on its network page and passes panel requests back;",
            "- link codes, ownership claims and panel sign-in checks to the Arbiter account service;",
            "- one lookup of this server's public address, for the panel link;",
            "- downloads of the AI model and the IP-to-country database;",
            "- anonymous usage figures to bStats while metrics.enabled is on;",
            "- punishment notices to Discord when a webhook is set.",
            "",
            "Players' chat, names and addresses stay in this server's own database.");

    private final File file;
    private final Logger logger;
    private String acceptedBy;
    private String acceptedOn;

    /** @param config not read: no setting stands in for the answer */
    public Consent(File dataFolder, FileConfiguration config, Logger logger) {
        this.file = new File(dataFolder, FILE);
        this.logger = logger;
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file);
        acceptedBy = saved.getString("accepted-by", "");
        acceptedOn = saved.getString("accepted-on", "");
    }

    public boolean granted() {
        return !acceptedBy.isEmpty();
    }

    /** Tells the console that nothing runs yet, and how to start it. */
    public void logNotice() {
        logger.warning("Arbiter is not running: its terms have not been accepted. Nothing is moderated"
                + " and nothing has been sent.");
        logger.warning("Read them with /arbiter consent; an operator (or this console) starts Arbiter"
                + " with /arbiter consent accept.");
    }

    /** Saves the answer; false, with the reason logged, when it could not be written. */
    public boolean accept(String by) {
        YamlConfiguration saved = new YamlConfiguration();
        String on = LocalDate.now().toString();
        saved.set("accepted-by", by);
        saved.set("accepted-on", on);
        try {
            saved.save(file);
        } catch (IOException e) {
            logger.severe("Could not save the consent answer to " + file + ": " + e.getMessage());
            return false;
        }
        acceptedBy = by;
        acceptedOn = on;
        logger.info("Terms accepted by " + by + ".");
        return true;
    }

    public String acceptedBy() {
        return acceptedBy;
    }

    public String acceptedOn() {
        return acceptedOn;
    }

    /** What Arbiter sends off this server; blank lines part the paragraphs. */
    public static List<String> terms() {
        return TERMS;
    }
}
