package dev.arbiter.web;

import java.util.List;

/** Configuration-file operations available from the panel. */
public interface PanelAdmin {
    /**
     * File contents pass as whole strings in both directions, and each write reports back with a
     * string.
     */
    List<String> configFiles();
    String readConfig(String name);
    String writeConfig(String name, String content);

    /** Renames one server. */
    String renameServer(String oldName, String newName);

    /** The settings the panel edits, as one document. */
    String settingsJson();

    /** Replaces the editable settings. */
    String applySettings(String json);

    /** The setup checklist, as JSON. */
    String checklistJson();

    /** The available ranks, as JSON. */
    String ranksJson(String uuidsCsv);

    /** Puts everything an admin can set back to its default value. */
    String resetSettings();
}
