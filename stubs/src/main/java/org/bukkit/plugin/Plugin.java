/* Stand-in for Bukkit's Plugin: a loaded plug-in. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    Server getServer();

    File getDataFolder();

    void onLoad();
}
