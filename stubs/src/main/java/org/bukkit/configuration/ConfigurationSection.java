/* Stand-in for Bukkit's ConfigurationSection: values and nested sections under dotted paths (the stand-in's are standin.Section). */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    /** The value at the path, else the default's. */
    Object get(String path);

    Object get(String path, Object def);

    /** Sets the value; null removes it, a map becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    /** Whether this configuration itself holds a value at the path. */
    boolean isSet(String path);

    boolean isString(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);
}
