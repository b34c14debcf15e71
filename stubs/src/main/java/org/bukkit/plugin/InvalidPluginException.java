/* Stand-in for Bukkit's InvalidPluginException: a jar that cannot be loaded as a plug-in. */
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
