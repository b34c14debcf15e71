/* The stand-in's configuration section (Bukkit's ConfigurationSection): values and nested sections under dotted paths, with defaults. */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.ConfigurationSection;

public class Section implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Section root;
    private final String path;
    /** The root's defaults, read by the getters that take no default. */
    protected ConfigurationSection defaults;

    protected Section() {
        root = this;
        path = "";
    }

    private Section(Section parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultOf(path));
    }

    /** The value at the path, else {@code def}. */
    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        // An empty path gives the default here, whereas Bukkit returns the section itself. The
        // separator is always a dot, not the root's configurable one.
        Object value = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) {
            return value instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
        }
        return value == null ? def : value;
    }

    private Object defaultOf(String path) {
        ConfigurationSection d = root.defaults;
        return d == null ? null : d.get(this.path.isEmpty() ? path : this.path + "." + path, null);
    }

    /** Sets the value, creating sections on the way; null removes it, a map becomes a section. */
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            if (value != null || map.get(key) instanceof ConfigurationSection) {
                child(key).set(path.substring(dot + 1), value);
            }
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection section = createSection(path);
            values.forEach((k, v) -> section.set(String.valueOf(k), v));
        } else {
            map.put(path, value);
        }
    }

    private Section child(String key) {
        return map.get(key) instanceof Section section ? section : (Section) createSection(key);
    }

    /** A new empty section at the path, replacing what was there. */
    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            return child(path.substring(0, dot)).createSection(path.substring(dot + 1));
        }
        Section section = new Section(this, path);
        map.put(path, section);
        return section;
    }

    /** Keys in order; deep ones as paths, each section's own path before its children's. */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        // Keys held only by the defaults are never listed, unlike Bukkit when its copyDefaults
        // option is on.
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    /** The section at the path, or null; a section only the defaults hold is created empty. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value instanceof ConfigurationSection section) {
            return section;
        }
        return value == null && defaultOf(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public String getString(String path) {
        Object def = defaultOf(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, defaultOf(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, defaultOf(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, defaultOf(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    /** The list's scalars as strings; empty when there is no list. */
    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    /** The list's maps, as raw maps; empty when there is no list. */
    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add(m);
                }
            }
        }
        return out;
    }
}
