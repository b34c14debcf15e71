/* Stand-in for Bukkit's Plugin: a loaded plug-in. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    File getDataFolder();
}
