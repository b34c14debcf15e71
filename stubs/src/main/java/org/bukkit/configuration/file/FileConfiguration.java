/* Stand-in for Bukkit's FileConfiguration: a configuration read from and written to a file. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import standin.Section;

public abstract class FileConfiguration extends Section {
    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString());
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath()));
    }

    public abstract String saveToString();

    /** Replaces the contents with the parsed text; on error the contents stay as they were. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }
}
