/*
 * Builds the JSON the web panel's settings editor renders, and writes a submitted form back to the
 * YAML files. settingsJson walks SettingsCatalog.GROUPS in order, emitting a plain field group or
 * a table group for each, then appends a messages group built from messages.yml. applySettings
 * parses the body, rejects unknown banned items before anything is loaded, then runs the whole
 * write inside host.callSync: plain fields, message keys, then each table editor through its apply
 * helper, all sharing one per-save file cache and touched set. Field keys take the form
 * "file::path" in both directions, which is how a submitted value finds its place again.
 */
package dev.arbiter.panel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.arbiter.items.ItemPolicy;
import dev.arbiter.web.CheckCatalog;
import dev.arbiter.web.RulePolicy;
import dev.arbiter.web.SettingsCatalog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The web panel's settings: builds the grouped JSON catalogue the editor renders, and
 * {@code apply} writes a submitted field map back to the YAML files.
 */
public final class SettingsForm {

    /**
     * Supplies everything outside this class that the form needs: the cached config tree, module
     * file loading, the data folder, synchronous execution, reload and staff notification.
     */
    private final PanelHost host;

    public SettingsForm(PanelHost host) {
        this.host = host;
    }

    /**
     * Result shape is {"groups":[...]}, with the catalogue groups in their declared order and the
     * messages group always last; a group with no editor is rendered as plain fields, otherwise as
     * a table.
     */
    public String settingsJson() {
        JsonObject root = new JsonObject();
        JsonArray groups = new JsonArray();
        for (SettingsCatalog.Group g : SettingsCatalog.GROUPS) {
            groups.add(g.editor() == null ? plainGroupJson(g) : tableGroupJson(g));
        }
        groups.add(messagesGroupJson());
        root.add("groups", groups);
        return new Gson().toJson(root);
    }

    /**
     * Each field's key is "file::path", the same string apply rebuilds to look the value up, so
     * changing the format here must be mirrored there.
     */
    private JsonObject plainGroupJson(SettingsCatalog.Group g) {
        JsonObject go = new JsonObject();
        go.addProperty("tab", g.tab());
        go.addProperty("title", g.title());
        go.addProperty("help", g.help());
        if (g.showIf() != null) go.addProperty("showIf", g.showIf());
        JsonArray fs = new JsonArray();
        for (SettingsCatalog.Field fld : g.fields()) {
            // cfgRead is called once per field, so for a module file the host loads it again for
            // every field of the group.
            FileConfiguration c = cfgRead(fld.file());
            JsonObject fo = new JsonObject();
            fo.addProperty("key", fld.file() + "::" + fld.path());
            fo.addProperty("type", fld.type());
            fo.addProperty("label", fld.label());
            fo.addProperty("help", fld.help());
            if (fld.showIf() != null) fo.addProperty("showIf", fld.showIf());
            if (!fld.options().isEmpty()) fo.add("options", Json.strArray(fld.options()));
            // A secret's current value never leaves the server: the editor gets an empty value
            // plus a "set" flag, e.g. a stored "abc" yields value "" and set true, while a missing
            // or blank one yields set false.
            if (fld.secret()) {
                String cur = c.getString(fld.path(), "");
                fo.addProperty("value", "");
                fo.addProperty("secret", true);
                fo.addProperty("set", cur != null && !cur.isBlank());
            } else {
                addValue(fo, c, fld.path(), fld.type());
            }
            fs.add(fo);
        }
        go.add("fields", fs);
        return go;
    }

    /**
     * The columns describe each row's schema, "value" carries the current rows from tableValue,
     * and only the rules and checks editors get extra vocabulary alongside.
     */
    private JsonObject tableGroupJson(SettingsCatalog.Group g) {
        JsonObject go = new JsonObject();
        go.addProperty("tab", g.tab());
        go.addProperty("title", g.title());
        go.addProperty("help", g.help());
        go.addProperty("editor", g.editor());
        go.addProperty("addable", g.addable());
        if (g.showIf() != null) go.addProperty("showIf", g.showIf());
        JsonArray cols = new JsonArray();
        for (SettingsCatalog.Column cc : g.columns()) {
            JsonObject co = new JsonObject();
            co.addProperty("key", cc.key());
            co.addProperty("type", cc.type());
            co.addProperty("label", cc.label());
            if (cc.options() != null) co.add("options", Json.strArray(cc.options()));
            cols.add(co);
        }
        go.add("columns", cols);
        go.add("value", tableValue(g));
        if ("rules".equals(g.editor())) {
            go.add("policy", rulePolicyJson());
        }
        if ("checks".equals(g.editor())) {
            go.add("catalog", checkCatalogJson());
        }
        return go;
    }

    /**
     * Ships the detector catalogue ({@link CheckCatalog}) whole: description, levels and parameter
     * schema for every check.
     */
    private JsonObject checkCatalogJson() {
        // Checks are keyed by id, so a later catalogue entry with the same id replaces an earlier
        // one in the output object.
        JsonObject out = new JsonObject();
        for (CheckCatalog.Check c : CheckCatalog.CHECKS) {
            JsonObject co = new JsonObject();
            co.addProperty("name", c.name());
            co.addProperty("category", c.category());
            co.addProperty("about", c.about());
            co.addProperty("risk", c.risk());
            co.addProperty("experimental", c.experimental());
            JsonArray levels = new JsonArray();
            for (CheckCatalog.Level l : CheckCatalog.levels(c)) {
                JsonObject lo = new JsonObject();
                lo.addProperty("id", l.id());
                lo.addProperty("label", l.label());
                lo.addProperty("help", l.help());
                levels.add(lo);
            }
            co.add("levels", levels);
            JsonArray params = new JsonArray();
            for (CheckCatalog.Param p : c.params()) {
                JsonObject po = new JsonObject();
                po.addProperty("key", p.key());
                po.addProperty("type", p.type());
                po.addProperty("label", p.label());
                po.addProperty("help", p.help());
                params.add(po);
            }
            co.add("params", params);
            out.add(c.id(), co);
        }
        return out;
    }

    /**
     * The automation policy as UI vocabulary: the consequences, and per category its description,
     * severity and levels.
     */
    private JsonObject rulePolicyJson() {
        // Categories come from SettingsCatalog.CATEGORIES, the same list tableValue and applyRules
        // iterate, so the policy, the rows and the accepted submissions line up by category name.
        JsonObject out = new JsonObject();
        JsonArray consequences = new JsonArray();
        for (RulePolicy.Consequence c : RulePolicy.CONSEQUENCES) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id());
            o.addProperty("label", c.label());
            o.addProperty("help", c.help());
            o.addProperty("useWeight", c.useWeight());
            o.addProperty("instant", c.instant());
            consequences.add(o);
        }
        out.add("consequences", consequences);

        JsonObject categories = new JsonObject();
        for (String cat : SettingsCatalog.CATEGORIES) {
            JsonObject co = new JsonObject();
            co.addProperty("about", RulePolicy.about(cat));
            co.addProperty("severity", RulePolicy.severity(cat));
            JsonArray levels = new JsonArray();
            for (RulePolicy.Level l : RulePolicy.levels(cat)) {
                JsonObject lo = new JsonObject();
                lo.addProperty("id", l.id());
                lo.addProperty("label", l.label());
                lo.addProperty("help", l.help());
                lo.addProperty("threshold", l.threshold());
                levels.add(lo);
            }
            co.add("levels", levels);
            categories.add(cat, co);
        }
        out.add("categories", categories);
        return out;
    }

    /**
     * An editor name not handled below leaves the array empty; rows produced here are the shapes
     * the apply helpers read back.
     */
    private JsonArray tableValue(SettingsCatalog.Group g) {
        JsonArray arr = new JsonArray();
        FileConfiguration c = cfgRead(g.file());
        switch (g.editor()) {
            case "ladder" -> {
                // Ladder rows are read from the group's own path; the Json helpers convert
                // whatever the YAML map holds for "at", "action" and "duration".
                for (Map<?, ?> m : c.getMapList(g.path())) {
                    JsonObject r = new JsonObject();
                    r.addProperty("at", Json.asInt(m.get("at")));
                    r.addProperty("action", Json.asStr(m.get("action")));
                    r.addProperty("duration", Json.asStr(m.get("duration")));
                    arr.add(r);
                }
            }
            // Every string list becomes rows of {"value": w}, the exact object form rowValue
            // accepts on the way back in.
            case "words", "airules", "monitorcmds", "banneditems", "itemignored" -> {
                for (String w : c.getStringList(g.path())) {
                    JsonObject r = new JsonObject();
                    r.addProperty("value", w);
                    arr.add(r);
                }
            }
            // One row is produced per catalogue check whether or not the config mentions it;
            // absent keys fall back to the catalogue's points and confidence, and enabled defaults
            // to true.
            case "checks" -> {
                for (CheckCatalog.Check check : CheckCatalog.CHECKS) {
                    String base = "anticheat.checks." + check.id() + ".";
                    double confidence = c.getDouble(base + "min-confidence", check.minConfidence());
                    JsonObject r = new JsonObject();
                    r.addProperty("check", check.id());
                    r.addProperty("enabled", c.getBoolean(base + "enabled", true));
                    // The named level is derived from the effective confidence, so the editor
                    // shows the level matching what is stored rather than a stored level name.
                    r.addProperty("level", CheckCatalog.levelOf(check, confidence));
                    r.addProperty("points", c.getDouble(base + "points", check.points()));
                    r.addProperty("minConfidence", confidence);
                    JsonObject params = new JsonObject();
                    for (CheckCatalog.Param p : check.params()) {
                        String path = base + p.key();
                        // Any type other than "int" or "string" is read as a double, and the
                        // fallback text is parsed to that type, so a fallback that does not parse
                        // throws here.
                        switch (p.type()) {
                            case "int" -> params.addProperty(p.key(),
                                    c.getInt(path, Integer.parseInt(p.fallback())));
                            case "string" -> params.addProperty(p.key(),
                                    c.getString(path, p.fallback()));
                            default -> params.addProperty(p.key(),
                                    c.getDouble(path, Double.parseDouble(p.fallback())));
                        }
                    }
                    r.add("params", params);
                    arr.add(r);
                }
            }
            // One row per known category; enabled defaults to false and the other fields fall back
            // to the category's starting values from RulePolicy.starting.
            case "rules" -> {
                for (String cat : SettingsCatalog.CATEGORIES) {
                    RulePolicy.Starting d = RulePolicy.starting(cat);
                    JsonObject r = new JsonObject();
                    r.addProperty("category", cat);
                    r.addProperty("enabled", c.getBoolean("rules." + cat + ".enabled", false));
                    r.addProperty("threshold", c.getDouble("rules." + cat + ".threshold", d.threshold()));
                    r.addProperty("weight", c.getInt("rules." + cat + ".weight", d.weight()));
                    r.addProperty("instant", c.getString("rules." + cat + ".instant", d.instant()));
                    arr.add(r);
                }
            }
            default -> { }
        }
        return arr;
    }

    /**
     * getKeys(true) walks every nested path, so sections appear as keys too; the isString check
     * keeps only string leaves, e.g. "chat.muted" becomes the field "messages.yml::chat.muted".
     */
    private JsonObject messagesGroupJson() {
        FileConfiguration m = cfgRead("messages.yml");
        JsonObject go = new JsonObject();
        go.addProperty("tab", "Messages");
        go.addProperty("title", "Messages");
        go.addProperty("help", "Player and staff text. Uses & colour codes; placeholders stay in {braces}.");
        JsonArray fs = new JsonArray();
        for (String key : m.getKeys(true)) {
            if (!m.isString(key)) continue;
            JsonObject fo = new JsonObject();
            fo.addProperty("key", "messages.yml::" + key);
            fo.addProperty("type", "string");
            fo.addProperty("label", key);
            fo.addProperty("help", "");
            fo.addProperty("value", m.getString(key, ""));
            fs.add(fo);
        }
        go.add("fields", fs);
        return go;
    }

    /**
     * Returns an empty string on success, otherwise a human-readable error starting with "bad
     * request", "no item named" or "save failed".
     */
    public String applySettings(String body) {
        return apply(body);
    }

    private String apply(String body) {
        JsonObject root;
        try {
            // Malformed JSON or a top level that is not an object throws and is reported as a bad
            // request without touching any file.
            root = JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            return "bad request: " + e.getMessage();
        }
        // Checked before anything is written: an unknown banned item rejects the whole save.
        String unknownItems = unknownBannedItems(root);
        if (unknownItems != null) {
            return unknownItems;
        }
        try {
            // The whole save runs as one task handed to host.callSync, and any exception thrown
            // inside it, including a failed file write, comes back through the catch below as
            // "save failed: …".
            return host.callSync(() -> {
                // A missing or non-object "values" or "arrays" section is treated as empty, so a
                // body of {} saves nothing but still triggers the save and reload steps.
                JsonObject values = root.has("values") && root.get("values").isJsonObject()
                        ? root.getAsJsonObject("values") : new JsonObject();
                JsonObject arrays = root.has("arrays") && root.get("arrays").isJsonObject()
                        ? root.getAsJsonObject("arrays") : new JsonObject();
                // loaded caches each non-config file once per save so every helper edits the same
                // in-memory copy; touched collects the files that must be written afterwards.
                Map<String, FileConfiguration> loaded = new HashMap<>();
                Set<String> touched = new HashSet<>();
                // A plain-English summary of what actually changed, announced to staff afterwards.
                List<String> changes = new ArrayList<>();
                // A one-element array lets the lambda increment the count, since captured locals
                // must be effectively final.
                int[] messageChanges = {0};

                // Table groups are skipped here because their data arrives under "arrays", not
                // "values".
                for (SettingsCatalog.Group g : SettingsCatalog.GROUPS) {
                    if (g.editor() != null) continue;
                    for (SettingsCatalog.Field fld : g.fields()) {
                        String key = fld.file() + "::" + fld.path();
                        // Absent or null keys leave the stored value alone, so a partial
                        // submission only changes what it carries.
                        if (!values.has(key) || values.get(key).isJsonNull()) continue;
                        JsonElement el = values.get(key);
                        FileConfiguration c = fileFor(fld.file(), loaded);
                        if (fld.secret()) {
                            String v = el.getAsString();
                            // A blank secret means "keep the current one", matching settingsJson,
                            // which always sends secrets as empty strings.
                            if (v == null || v.isBlank()) continue;
                            c.set(fld.path(), v);
                            changes.add(fld.label() + " updated");
                        } else {
                            // The change line is computed before the set, since afterwards the old
                            // value is no longer readable.
                            String diff = scalarChange(c, fld, el);
                            c.set(fld.path(), Json.coerce(el, fld.type()));
                            if (diff != null) changes.add(diff);
                        }
                        touched.add(fld.file());
                    }
                }
                // Message keys are taken from the submission itself rather than from a catalogue,
                // and only values that differ from the stored text are counted.
                for (Map.Entry<String, JsonElement> e : values.entrySet()) {
                    if (!e.getKey().startsWith("messages.yml::") || e.getValue().isJsonNull()) continue;
                    FileConfiguration c = fileFor("messages.yml", loaded);
                    String path = e.getKey().substring("messages.yml::".length());
                    String next = e.getValue().getAsString();
                    if (!next.equals(c.getString(path, ""))) messageChanges[0]++;
                    c.set(path, next);
                    touched.add("messages.yml");
                }
                // Each helper writes its list whenever the section is present but reports true
                // only when the stored value actually differed, so the summary lists real changes
                // only.
                if (applyLadder(arrays, loaded, touched)) changes.add("punishment ladder");
                if (applyStringList(arrays, "words", "filters.yml", "word-list", loaded, touched)) changes.add("banned phrases");
                if (applyRules(arrays, loaded, touched)) changes.add("category rules");
                if (applyChecks(arrays, loaded, touched)) changes.add("anticheat checks");
                if (applyStringList(arrays, "airules", "config.yml", "ai-review.rules", loaded, touched)) changes.add("AI review rules");
                if (applyStringList(arrays, "monitorcmds", "config.yml", "monitor.commands", loaded, touched)) changes.add("monitored commands");
                if (applyMaterialList(arrays, "banneditems", "items.banned-materials", loaded, touched)) changes.add("banned items");
                if (applyStringList(arrays, "itemignored", "config.yml", "items.ignored-players", loaded, touched)) changes.add("item scan ignored players");
                if (messageChanges[0] > 0) {
                    // Produces "1 message" for a single change and, say, "3 messages" for three.
                    changes.add(messageChanges[0] + " message" + (messageChanges[0] == 1 ? "" : "s"));
                }

                // Persist the cached config tree, then every other touched file.
                if (touched.contains("config.yml")) host.saveConfig();
                for (String name : touched) {
                    if (name.equals("config.yml")) continue;
                    // Entries in loaded come from YamlConfiguration.loadConfiguration; a failed
                    // save throws and surfaces as "save failed".
                    if (loaded.get(name) instanceof YamlConfiguration yc) {
                        yc.save(new File(host.dataFolder(), name));
                    }
                }
                // Only a real change is announced, so a no-op save stays quiet.
                host.reload();
                if (!changes.isEmpty()) {
                    announce("Settings changed via the web panel", changes);
                }
                return "";
            }, 20L);
        } catch (Exception e) {
            // Catches exceptions from the synchronous task, including parse errors on individual
            // values and file write failures.
            return "save failed: " + e.getMessage();
        }
    }

    /** A human line for a scalar change, or null when the value did not actually move. */
    private static String scalarChange(FileConfiguration c, SettingsCatalog.Field fld, JsonElement el) {
        return switch (fld.type()) {
            case "bool" -> {
                boolean o = c.getBoolean(fld.path()), n = el.getAsBoolean();
                yield o == n ? null : fld.label() + ": " + (o ? "on" : "off") + " -> " + (n ? "on" : "off");
            }
            case "int" -> {
                int o = c.getInt(fld.path()), n = el.getAsInt();
                yield o == n ? null : fld.label() + ": " + o + " -> " + n;
            }
            case "double" -> {
                double o = c.getDouble(fld.path()), n = el.getAsDouble();
                yield Math.abs(o - n) < 1e-9 ? null : fld.label() + ": " + trimNum(o) + " -> " + trimNum(n);
            }
            default -> {
                String o = c.getString(fld.path(), ""), n = el.getAsString();
                yield o.equals(n) ? null : fld.label() + ": \"" + o + "\" -> \"" + n + "\"";
            }
        };
    }

    /**
     * Caps the bullet list at six lines; nine changes give six bullets followed by "and 3 more…",
     * all using & colour codes.
     */
    private void announce(String heading, List<String> changes) {
        StringBuilder sb = new StringBuilder("&e&lSERVER &8\u00bb &e").append(heading);
        int cap = Math.min(changes.size(), 6);
        for (int i = 0; i < cap; i++) sb.append("\n&8 \u2022 &7").append(changes.get(i));
        if (changes.size() > cap) sb.append("\n&8 \u2022 &7and ").append(changes.size() - cap).append(" more\u2026");
        host.notifyStaff(sb.toString());
    }

    /**
     * Whole numbers print without a decimal part, e.g. 3.0 becomes "3" while 2.5 stays "2.5".
     */
    private static String trimNum(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /**
     * Lists are compared by their string forms, so element order, map key order and number
     * formatting all matter; a null current list is treated as empty, e.g. "[]" against "[]"
     * counts as equal.
     */
    private static boolean sameList(List<?> current, List<?> next) {
        return String.valueOf(current == null ? List.of() : current).equals(String.valueOf(next));
    }

    /**
     * Non-object rows are skipped; a missing "at" becomes 0, a missing action "warn", and a blank
     * duration is left out of the map entirely.
     */
    private boolean applyLadder(JsonObject arrays, Map<String, FileConfiguration> loaded, Set<String> touched) {
        if (!arrays.has("ladder") || !arrays.get("ladder").isJsonArray()) return false;
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : arrays.getAsJsonArray("ladder")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("at", Json.getInt(o, "at", 0));
            m.put("action", Json.getStr(o, "action", "warn"));
            String d = Json.getStr(o, "duration", "");
            if (!d.isBlank()) m.put("duration", d);
            list.add(m);
        }
        // The path comes from the first catalogue group using the ladder editor, falling back to
        // "chat.ladder", while the file is always punishments.yml.
        String path = SettingsCatalog.GROUPS.stream().filter(g -> "ladder".equals(g.editor()))
                .map(SettingsCatalog.Group::path).findFirst().orElse("chat.ladder");
        FileConfiguration c = fileFor("punishments.yml", loaded);
        // Compared against the stored maps before overwriting, so resubmitting the same ladder
        // reports no change.
        boolean changed = !sameList(c.getMapList(path), list);
        c.set(path, list);
        touched.add("punishments.yml");
        return changed;
    }

    /**
     * Accepts either a {"value": ...} object row or a bare primitive; anything else counts as
     * blank and is dropped by callers.
     */
    private static String rowValue(JsonElement e) {
        return e.isJsonObject() ? Json.getStr(e.getAsJsonObject(), "value", "")
                : e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /**
     * Blank rows are dropped and the rest trimmed, e.g. ["  spam ", ""] is stored as ["spam"]; the
     * file and path are supplied by the caller.
     */
    private boolean applyStringList(JsonObject arrays, String id, String file, String path,
                                    Map<String, FileConfiguration> loaded, Set<String> touched) {
        if (!arrays.has(id) || !arrays.get(id).isJsonArray()) return false;
        List<String> list = new ArrayList<>();
        for (JsonElement e : arrays.getAsJsonArray(id)) {
            String w = rowValue(e);
            if (!w.isBlank()) list.add(w.trim());
        }
        FileConfiguration c = fileFor(file, loaded);
        boolean changed = !sameList(c.getStringList(path), list);
        c.set(path, list);
        touched.add(file);
        return changed;
    }

    /**
     * Every banned-item row is resolved before anything is written: rows that name no known item
     * are reported back and nothing is saved.
     */
    private static String unknownBannedItems(JsonObject root) {
        JsonObject arrays = root.has("arrays") && root.get("arrays").isJsonObject()
                ? root.getAsJsonObject("arrays") : new JsonObject();
        if (!arrays.has("banneditems") || !arrays.get("banneditems").isJsonArray()) return null;
        List<String> unknown = new ArrayList<>();
        for (JsonElement e : arrays.getAsJsonArray("banneditems")) {
            String raw = rowValue(e);
            // A row is an error only when it is non-blank, has a non-empty canonical form, and
            // neither the raw nor the canonical name matches a Material; rows whose canonical form
            // is empty are not reported, and applyMaterialList drops them.
            if (!raw.isBlank() && !ItemPolicy.canonicalMaterial(raw).isEmpty()
                    && materialFor(raw) == null) {
                unknown.add("\"" + raw.trim() + "\"");
            }
        }
        if (unknown.isEmpty()) return null;
        // Lists every offending row in one message, e.g. "no item named \"foo\", \"bar\"".
        return "no item named " + String.join(", ", unknown) + " \u2014 fix the Banned Items row and save again";
    }

    /**
     * Enum-backed list (one normalised name per row). Resolved through {@link Material} first,
     * falling back to the canonical name, and dropped when that is empty.
     */
    private boolean applyMaterialList(JsonObject arrays, String id, String path,
                                      Map<String, FileConfiguration> loaded, Set<String> touched) {
        if (!arrays.has(id) || !arrays.get(id).isJsonArray()) return false;
        List<String> list = new ArrayList<>();
        for (JsonElement e : arrays.getAsJsonArray(id)) {
            String raw = rowValue(e);
            if (raw.isBlank()) continue;
            Material material = materialFor(raw);
            String name = material != null ? material.name() : ItemPolicy.canonicalMaterial(raw);
            if (!name.isEmpty()) list.add(name);
        }
        FileConfiguration c = fileFor("config.yml", loaded);
        // The stored list is canonicalised before comparing, so an unchanged list counts as unchanged.
        List<String> current = c.getStringList(path).stream().map(ItemPolicy::canonicalMaterial)
                .filter(name -> !name.isEmpty()).toList();
        boolean changed = !sameList(current, list);
        c.set(path, list);
        touched.add("config.yml");
        return changed;
    }

    /** Matches the raw name first, then its canonical form. */
    private static Material materialFor(String raw) {
        // matchMaterial returns null when nothing matches, in which case the canonical form gets a
        // second try.
        Material material = Material.matchMaterial(raw);
        return material != null ? material : Material.matchMaterial(ItemPolicy.canonicalMaterial(raw));
    }

    /**
     * Writes {@code anticheat.checks.<check>.*} for every submitted row of a known
     * {@link CheckCatalog} check.
     */
    private boolean applyChecks(JsonObject arrays, Map<String, FileConfiguration> loaded, Set<String> touched) {
        // Rows naming an unknown check id are skipped; the rest have enabled, points and
        // min-confidence written, plus any catalogue parameter present and non-null in the row.
        if (!arrays.has("checks") || !arrays.get("checks").isJsonArray()) return false;
        FileConfiguration c = fileFor("config.yml", loaded);
        boolean changed = false;
        for (JsonElement e : arrays.getAsJsonArray("checks")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            CheckCatalog.Check check = CheckCatalog.byId(Json.getStr(o, "check", ""));
            if (check == null) continue;
            String base = "anticheat.checks." + check.id() + ".";
            // A missing "enabled" means disabled, unlike tableValue, where a missing config key
            // reads as enabled.
            boolean enabled = o.has("enabled") && o.get("enabled").getAsBoolean();
            double points = Json.getDbl(o, "points", check.points());
            double confidence = Json.getDbl(o, "minConfidence", check.minConfidence());
            // Without a "level" key the row is treated as "balanced"; if no catalogue level has
            // the given id, the submitted confidence stays.
            String level = Json.getStr(o, "level", "balanced");
            // A matching named level overrides the submitted confidence.
            for (CheckCatalog.Level candidate : CheckCatalog.levels(check)) {
                if (candidate.id().equals(level)) confidence = candidate.minConfidence();
            }
            // Compared with the same catalogue defaults tableValue uses, so a row echoing
            // displayed defaults counts as unchanged.
            if (c.getBoolean(base + "enabled", true) != enabled
                    || Math.abs(c.getDouble(base + "points", check.points()) - points) > 1e-9
                    || Math.abs(c.getDouble(base + "min-confidence", check.minConfidence()) - confidence) > 1e-9) {
                changed = true;
            }
            c.set(base + "enabled", enabled);
            c.set(base + "points", points);
            c.set(base + "min-confidence", confidence);
            JsonObject params = o.has("params") && o.get("params").isJsonObject()
                    ? o.getAsJsonObject("params") : new JsonObject();
            for (CheckCatalog.Param p : check.params()) {
                if (!params.has(p.key()) || params.get(p.key()).isJsonNull()) continue;
                String path = base + p.key();
                switch (p.type()) {
                    case "int" -> {
                        int next = Json.getInt(params, p.key(), Integer.parseInt(p.fallback()));
                        // The |= keeps changed true once any parameter of any row has differed.
                        changed |= c.getInt(path, Integer.parseInt(p.fallback())) != next;
                        c.set(path, next);
                    }
                    case "string" -> {
                        String next = Json.getStr(params, p.key(), p.fallback());
                        changed |= !next.equals(c.getString(path, p.fallback()));
                        c.set(path, next);
                    }
                    default -> {
                        double next = Json.getDbl(params, p.key(), Double.parseDouble(p.fallback()));
                        changed |= Math.abs(c.getDouble(path, Double.parseDouble(p.fallback())) - next) > 1e-9;
                        c.set(path, next);
                    }
                }
            }
        }
        // config.yml is marked touched even when every row was skipped, so it is saved whenever a
        // checks array was sent.
        touched.add("config.yml");
        return changed;
    }

    /**
     * Rows with a blank or unknown category are skipped; missing fields default to disabled,
     * threshold 0.8, weight 0 and instant "NONE", and the change test uses those same defaults.
     */
    private boolean applyRules(JsonObject arrays, Map<String, FileConfiguration> loaded, Set<String> touched) {
        if (!arrays.has("rules") || !arrays.get("rules").isJsonArray()) return false;
        FileConfiguration c = fileFor("rules.yml", loaded);
        boolean changed = false;
        for (JsonElement e : arrays.getAsJsonArray("rules")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String cat = Json.getStr(o, "category", "");
            if (cat.isBlank() || !SettingsCatalog.CATEGORIES.contains(cat)) continue;
            boolean en = o.has("enabled") && o.get("enabled").getAsBoolean();
            double th = Json.getDbl(o, "threshold", 0.8);
            int wt = Json.getInt(o, "weight", 0);
            String inst = Json.getStr(o, "instant", "NONE");
            if (c.getBoolean("rules." + cat + ".enabled", false) != en
                    || Math.abs(c.getDouble("rules." + cat + ".threshold", 0.8) - th) > 1e-9
                    || c.getInt("rules." + cat + ".weight", 0) != wt
                    || !c.getString("rules." + cat + ".instant", "NONE").equals(inst)) {
                changed = true;
            }
            c.set("rules." + cat + ".enabled", en);
            c.set("rules." + cat + ".threshold", th);
            c.set("rules." + cat + ".weight", wt);
            c.set("rules." + cat + ".instant", inst);
        }
        touched.add("rules.yml");
        return changed;
    }

    /** Read-for-display: the cached config tree, or the host's load of a module file. */
    private FileConfiguration cfgRead(String file) {
        return file.equals("config.yml") ? host.config() : host.loadFile(file);
    }

    /**
     * Write-target: the cached config tree for {@code config.yml}, otherwise a direct load from the
     * data folder, cached per save in {@code loaded}.
     */
    private FileConfiguration fileFor(String name, Map<String, FileConfiguration> loaded) {
        if (name.equals("config.yml")) return host.config();
        return loaded.computeIfAbsent(name, n -> YamlConfiguration.loadConfiguration(new File(host.dataFolder(), n)));
    }

    /**
     * Uses getters without defaults, so a missing key shows as false, 0 or 0.0, and strings
     * default to empty.
     */
    private void addValue(JsonObject o, FileConfiguration c, String path, String type) {
        switch (type) {
            case "bool" -> o.addProperty("value", c.getBoolean(path));
            case "int" -> o.addProperty("value", c.getInt(path));
            case "double" -> o.addProperty("value", c.getDouble(path));
            default -> o.addProperty("value", c.getString(path, ""));
        }
    }
}
