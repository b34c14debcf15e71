/* Stand-in for Bukkit's YamlConfigurationOptions: whether saving writes the defaults too, and a header. */
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {
    boolean copyDefaults;
    String header;

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
