/* Stand-in for Bukkit's ServicesManager: plug-in services; no plug-in on the stand-in server offers one. */
package org.bukkit.plugin;

public final class ServicesManager {
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return null;
    }
}
