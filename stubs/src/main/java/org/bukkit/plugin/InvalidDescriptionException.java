/* Stand-in for Bukkit's InvalidDescriptionException: a missing or broken plugin.yml. */
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
