/* Stand-in for Bukkit's ServicesManager: the services plug-ins offer each other. */
package org.bukkit.plugin;

public interface ServicesManager {
    /** The highest-priority provider of the service, or null when none is registered. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
