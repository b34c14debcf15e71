package dev.arbiter.panel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.arbiter.util.ServerName;
import dev.arbiter.web.PanelAdmin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * {@link PanelAdmin} — the panel's control of Arbiter itself.
 *
 * <p>Work that touches the server runs on the main thread through {@link PanelHost#callSync},
 * which marshals the work there and blocks for the reply.
 */
public final class PanelAdminService implements PanelAdmin {
    /**
     * Config roots the settings reset leaves alone: panel access and its sign-in platform,
     * storage, network and tracking settings.
     */
    private static final List<String> KEPT_ON_RESET =
            List.of("web", "central", "storage", "network", "tracking");
    private final PanelHost host;
    /** The YAML files the panel exposes for editing. Fixed at construction. */
    private final List<String> editableFiles;
    /** Typed settings form for the main config. */
    private final SettingsForm settings;
    /** Setup checklist. */
    private final SetupChecklist checklist;

    /** Most UUIDs looked up per {@link #ranksJson} request; further ones are ignored. */
    private static final int RANK_LOOKUP_CAP = 200;

    /**
     * @param editableFiles the YAML files exposed for editing
     */
    public PanelAdminService(PanelHost host, List<String> editableFiles) {
        this.host = host;
        this.editableFiles = editableFiles;
        this.settings = new SettingsForm(host);
        this.checklist = new SetupChecklist(host);
    }

    // ── file editor ──────────────────────────────────────────────────────

    @Override
    public List<String> configFiles() {
        return editableFiles;
    }

    @Override
    public String readConfig(String file) {
        // A listed file that does not exist yet reads as "". An unlisted file or a read error
        // gives null.
        if (!editableFiles.contains(file)) return null;  // never serve an absolute path / traversal
        File f = new File(host.dataFolder(), file);
        try {
            return f.exists() ? Files.readString(f.toPath()) : "";
        } catch (Exception e) {
            host.logger().warning("Panel could not read " + file + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public String writeConfig(String file, String content) {
        if (!editableFiles.contains(file)) {
            return "unknown file";
        }
        // Refuse syntactically-invalid YAML before it hits disk. loadFromString parses without I/O.
        try {
            new YamlConfiguration().loadFromString(content);
        } catch (InvalidConfigurationException e) {
            // Only the first line of the parser's message is kept. The limit of 2 leaves the rest
            // of the message unsplit.
            String msg = e.getMessage() == null ? "parse error" : e.getMessage().split("\\R", 2)[0];
            return "invalid YAML: " + msg;
        }
        try {
            // The write, reload and staff notice run together on the main thread. An empty string
            // means success.
            return host.callSync(() -> {
                Files.writeString(new File(host.dataFolder(), file).toPath(), content);
                host.reload();
                host.notifyStaff("&e&lSERVER &8» &eConfig edited via the web panel\n&8 • &7file: &f" + file);
                return "";
            }, 15);
        } catch (Exception e) {
            return "save failed: " + e.getMessage();
        }
    }

    @Override
    public String renameServer(String from, String to) {
        // A null target is treated as blank and rejected below.
        String target = to == null ? "" : to.trim();
        if (from == null || from.isBlank() || target.isBlank()) return "from and to required";
        // The 64-character limit applies to the trimmed name.
        if (target.length() > 64) return "name too long (max 64)";
        try {
            return host.callSync(() -> {
                int rows = host.store().renameServer(from, target);
                // If this instance is the server being renamed, update its own id too.
                String note = "";
                // Compared against this instance's id before the config is changed, so only a
                // rename of this server touches the local config.
                if (from.equals(ServerName.of(host.config()))) {
                    host.config().set("network.server-id", target);
                    host.saveConfig();
                    host.closeAndRebuild();
                    note = ", and set this instance's id";
                }
                host.notifyStaff("&e&lSERVER &8» &eServer renamed via the web panel\n&8 • &7&f" + from
                        + " &7-> &f" + target + "\n&8 • &7" + rows + " logged message"
                        + (rows == 1 ? "" : "s") + " updated");
                return "renamed " + rows + " logged message" + (rows == 1 ? "" : "s") + note;
            }, 15);
        } catch (Exception e) {
            return "rename failed: " + e.getMessage();
        }
    }

    // ── typed settings form ─────────────────────────────────────────────

    @Override
    public String settingsJson() {
        return settings.settingsJson();
    }

    @Override
    public String applySettings(String body) {
        return settings.applySettings(body);
    }

    @Override
    public String checklistJson() {
        return checklist.checklistJson();
    }

    @Override
    public String ranksJson(String uuidsCsv) {
        List<UUID> uuids = new ArrayList<>();
        for (String raw : uuidsCsv.split(",")) {
            String trimmed = raw.trim();
            // Blank and malformed ids do not count toward the cap. After 200 valid ids the rest
            // are skipped, not rejected.
            if (trimmed.isEmpty() || uuids.size() >= RANK_LOOKUP_CAP) continue;
            try {
                uuids.add(UUID.fromString(trimmed));
            } catch (IllegalArgumentException ignored) {
                // skip junk ids rather than fail the whole batch
            }
        }
        JsonObject root = new JsonObject();
        root.addProperty("source", Ranks.source(host.server()));
        JsonObject ranks = new JsonObject();
        for (Map.Entry<UUID, String> e : Ranks.ranks(host.server(), uuids).entrySet()) {
            ranks.addProperty(e.getKey().toString(), e.getValue());
        }
        root.add("ranks", ranks);
        return new Gson().toJson(root);
    }

    // ── fresh start ─────────────────────────────────────────────────────

    @Override
    public String resetSettings() {
        try {
            return host.callSync(() -> {
                // 1. Capture the kept settings (panel, storage, network, tracking).
                Map<String, Object> carried = carriedOver();
                // 2. Overwrite every editable file with the shipped default.
                for (String file : editableFiles) {
                    host.restoreDefault(file);
                }
                // 3. Re-read the clean defaults, re-apply the carried-over keys, and
                //    write/rebuild — so they persist across restart.
                host.reload();
                carried.forEach((path, value) -> host.config().set(path, value));
                host.saveConfig();
                host.closeAndRebuild();
                // 4. Wipe every player's points.
                int cleared = host.store().resetAllPoints();
                host.notifyStaff("&e&lSERVER &8» &eSettings reset to defaults via the web panel\n&8 • "
                        + "&7rules, ladder, filters, banned phrases and messages are back to how Arbiter ships\n&8 • "
                        + "&7points cleared for " + cleared + " player" + (cleared == 1 ? "" : "s")
                        + "\n&8 • &7panel access, storage, network and player-location settings kept");
                return "";
            }, 20);
        } catch (Exception e) {
            return "reset failed: " + e.getMessage();
        }
    }

    /**
     * The {@link #KEPT_ON_RESET} leaf paths and their current in-memory values, snapshotted before
     * a reset. Walks each root section recursively; a root that is not a section is taken as a
     * single value. Applied back over the freshly-restored defaults, they survive
     * {@link #resetSettings}.
     */
    private Map<String, Object> carriedOver() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String root : KEPT_ON_RESET) {
            ConfigurationSection section = host.config().getConfigurationSection(root);
            if (section == null) {
                Object value = host.config().get(root);
                if (value != null) out.put(root, value);
                continue;
            }
            // getKeys(true) also returns the intermediate section paths. Only leaves are copied,
            // as full paths such as "web.port".
            for (String leaf : section.getKeys(true)) {
                if (!section.isConfigurationSection(leaf)) {
                    out.put(root + "." + leaf, section.get(leaf));
                }
            }
        }
        return out;
    }

}
