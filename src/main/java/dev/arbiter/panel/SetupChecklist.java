package dev.arbiter.panel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.arbiter.util.ServerName;
import dev.arbiter.util.Text;

import java.util.Locale;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The panel's setup checklist, built from the main config, rules, filters and
 * punishments files.
 */
public final class SetupChecklist {

    /**
     * The host supplies the config, file loading and the server, and is read again on each
     * checklistJson call, so the result reflects the files as they are at that moment.
     */
    private final PanelHost host;

    public SetupChecklist(PanelHost host) {
        this.host = host;
    }

    /** JSON checklist generated from the live config — "ok" / "todo" / "optional". */
    public String checklistJson() {
        FileConfiguration cfg = host.config();
        FileConfiguration rules = host.loadFile("rules.yml");
        FileConfiguration filters = host.loadFile("filters.yml");
        FileConfiguration punish = host.loadFile("punishments.yml");

        // An unset mode counts as "monitor", and lowercasing with Locale.ROOT lets "Enforce"
        // match. Any other value, such as "monitor", leaves the enforcement item as to-do and is
        // shown title-cased in its detail.
        String mode = cfg.getString("mode", "monitor").toLowerCase(Locale.ROOT);
        boolean enforce = mode.equals("enforce");
        // True if any one of the toxicity, harassment or hate categories is on; a missing key
        // counts as off.
        boolean badLang = rules.getBoolean("rules.toxicity.enabled", false)
                || rules.getBoolean("rules.harassment.enabled", false)
                || rules.getBoolean("rules.hate.enabled", false);
        boolean ads = rules.getBoolean("rules.advertising.enabled", false);
        boolean words = !filters.getStringList("word-list").isEmpty();
        // Unlike the rule categories, AI review and warn-first count as on when their keys are
        // absent, so a fresh config marks both items "ok".
        boolean aiOn = cfg.getBoolean("ai-review.enabled", true);
        boolean warnFirst = punish.getBoolean("always-warn-first", true);
        boolean anyRule = badLang || ads
                || rules.getBoolean("rules.threats.enabled", false)
                || rules.getBoolean("rules.sexual.enabled", false)
                || rules.getBoolean("rules.spam.enabled", false);

        // Items appear in the JSON array in the order they are added below.
        JsonArray items = new JsonArray();
        items.add(checkItem("Choose what gets caught",
                anyRule ? "Rules are active. Adjust which categories are enforced and how strict each one is."
                        : "No categories are enabled. Turn on the ones you want caught and set how strict each is.",
                anyRule ? "ok" : "todo", "Category Rules"));
        items.add(checkItem("Enable enforcement",
                enforce ? "Arbiter is enforcing: rule violations are warned and muted."
                        : "Currently in " + Text.titleCase(mode) + " mode, so nothing is punished yet. Switch to Enforce once you're satisfied with the rules.",
                enforce ? "ok" : "todo", "Enforcement"));
        items.add(checkItem("Filter inappropriate language",
                badLang ? "Profanity, harassment, and hate speech are being detected."
                        : "No language categories are enabled. Turn on the ones you want caught.",
                badLang ? "ok" : "todo", "Category Rules"));
        items.add(checkItem("Block advertising",
                ads ? "Server IPs, Discord invites, links, and server promotion are blocked."
                        : "Advertising is not being blocked yet.",
                ads ? "ok" : "todo", "Category Rules"));
        // Always reported as done; no setting is read for it.
        items.add(checkItem("Link your account",
                "The panel is secured by Arbiter accounts. Run /arbiter link in-game to connect your account as an admin.",
                "ok", "Web Panel"));
        items.add(serverNameItem(cfg));
        items.add(checkItem("Add custom banned phrases",
                words ? "Your custom phrase list is active alongside the AI."
                        : "Optional. The AI already catches most inappropriate language; add only the words and phrases you never want used.",
                words ? "ok" : "optional", "Banned Phrases"));
        items.add(checkItem("Add custom AI rules",
                aiOn ? "AI review is enabled and enforcing your rules using chat context. Edit the rule list to add your own."
                        : "AI review is disabled. Enable it to enforce plain-English rules (such as \"no begging\") using context.",
                aiOn ? "ok" : "optional", "AI Review"));
        items.add(checkItem("Warn players before punishing",
                warnFirst ? "Players always receive a warning before their first mute."
                        : "Disabled. Players can be punished on a first offence.",
                warnFirst ? "ok" : "optional", "Enforcement"));
        // Absent key means the permission item is included.
        if (cfg.getBoolean("notice.permission-warnings", true)) {
            items.add(permissionItem());
        }

        JsonObject root = new JsonObject();
        root.add("items", items);
        // The Gson instance is built per call and prints compact JSON.
        return new Gson().toJson(root);
    }

    /**
     * Whether this server has a chosen name: done when named, to-do when it shares a
     * network database unnamed, optional otherwise.
     */
    private static JsonObject serverNameItem(FileConfiguration cfg) {
        boolean named = ServerName.chosen(cfg);
        boolean network = cfg.getBoolean("network.enabled", false);
        if (named) {
            return checkItem("Name this server",
                    "Logging as \"" + ServerName.of(cfg)
                            + "\". That name is what the panel shows wherever it says which server something happened on.",
                    "ok", "Multi-Server Network");
        }
        if (network) {
            return checkItem("Name this server",
                    "This server has no name, so its history is filed under \"" + ServerName.of(cfg)
                            + "\" — and so is every other unnamed server sharing this database. Give each one a different name before their records run together.",
                    "todo", "Multi-Server Network");
        }
        return checkItem("Name this server",
                "Optional while this is the only server. Naming it now means the panel says where something happened the day you add a second one.",
                "optional", "Multi-Server Network");
    }

    /**
     * Checks that each of Arbiter's permission nodes is held by someone online, and
     * for any that aren't, suggests a grant command in the detected manager's syntax.
     */
    private JsonObject permissionItem() {
        Server server = host.server();
        PermissionCheck.Manager manager = PermissionCheck.detect(server);
        boolean vault = PermissionCheck.vaultPresent(server);

        if (manager == null && !vault) {
            return checkItem("Grant Arbiter's permissions",
                    "No permissions plugin found, so only operators hold arbiter.admin and arbiter.notify, and arbiter.bypass can't be granted to anyone. Install a permissions plugin (LuckPerms is the usual choice) to give staff alerts and moderation exemption to a rank rather than to op.",
                    "todo", "Chat Alerts");
        }

        // When only Vault is found, the text names "Vault", and each grant suggestion below falls
        // back to "/op <player>" because there is no manager syntax to use.
        String found = manager != null ? manager.name() : "Vault";
        if (!PermissionCheck.canTell(server)) {
            return checkItem("Grant Arbiter's permissions",
                    found + " is installed. With nobody online, Arbiter can't see who holds which node — check back while a member of staff is on. The nodes are arbiter.admin, arbiter.notify (staff alerts) and arbiter.bypass (exemption from moderation).",
                    "optional", "Chat Alerts");
        }

        // Collects one sentence per unheld node, separated by two spaces, each giving the node,
        // its consequence and a grant command for a "staff" group.
        StringBuilder missing = new StringBuilder();
        int unassigned = 0;
        for (PermissionCheck.Status status : PermissionCheck.statuses(server)) {
            if (status.held()) {
                continue;
            }
            // Counts unheld nodes for the summary. With two unheld, the text reads "2 of Arbiter's
            // 3 nodes are held by nobody online" followed by both entries.
            unassigned++;
            if (missing.length() > 0) {
                missing.append("  ");
            }
            missing.append(status.node().node()).append(" — ").append(status.node().consequence())
                    .append(" Grant it with ")
                    .append(manager != null ? manager.grant("staff", status.node().node()) : "/op <player>").append(".");
        }
        // Reached only when every status reports held, so the item is "ok".
        if (unassigned == 0) {
            return checkItem("Grant Arbiter's permissions",
                    "All three nodes are assigned via " + found + ": admin access, staff alerts and moderation exemption are all reaching someone.",
                    "ok", "Chat Alerts");
        }
        return checkItem("Grant Arbiter's permissions",
                found + " is installed, but " + unassigned + " of Arbiter's 3 nodes "
                        + (unassigned == 1 ? "is" : "are") + " held by nobody online. " + missing,
                "todo", "Chat Alerts");
    }

    /**
     * Every item carries the same four keys in the same order, which is the shape the panel
     * receives.
     */
    private static JsonObject checkItem(String title, String detail, String status, String group) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("detail", detail);
        o.addProperty("status", status);
        o.addProperty("group", group);
        return o;
    }
}
