/* Stand-in for Bukkit's PluginDescriptionFile: a plug-in's plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Keeps commands only as names and permissions only as lowercased default strings, where Bukkit
 * builds command maps and Permission objects. A document that is not a map counts as empty, so it
 * fails on the missing name.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> softDepend;
    private final List<String> libraries;
    public final List<String> commands = new ArrayList<>();
    /** Each declared permission's default: op, true, false or not op. */
    public final Map<String, String> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream in) throws InvalidDescriptionException {
        Map<?, ?> yml;
        try {
            yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in) instanceof Map<?, ?> m ? m : Map.of();
        } catch (YAMLException e) {
            throw new InvalidDescriptionException("plugin.yml is not valid YAML", e);
        }
        // Unlike Bukkit, the name's characters are not checked.
        name = required(yml, "name");
        main = required(yml, "main");
        version = required(yml, "version");
        softDepend = strings(yml.get("softdepend"));
        libraries = strings(yml.get("libraries"));
        if (yml.get("commands") instanceof Map<?, ?> m) {
            m.keySet().forEach(k -> commands.add(String.valueOf(k)));
        }
        if (yml.get("permissions") instanceof Map<?, ?> m) {
            m.forEach((node, p) -> permissions.put(String.valueOf(node), String.valueOf(
                    p instanceof Map<?, ?> d && d.get("default") != null ? d.get("default") : "op").toLowerCase(Locale.ROOT)));
        }
    }

    private static String required(Map<?, ?> yml, String key) throws InvalidDescriptionException {
        if (yml.get(key) == null) {
            throw new InvalidDescriptionException(key + " is not defined", null);
        }
        return String.valueOf(yml.get(key));
    }

    private static List<String> strings(Object list) {
        List<String> out = new ArrayList<>();
        if (list instanceof List<?> l) {
            l.forEach(o -> out.add(String.valueOf(o)));
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLibraries() {
        return libraries;
    }
}
