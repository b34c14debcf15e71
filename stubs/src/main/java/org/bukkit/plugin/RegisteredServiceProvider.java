/* Stand-in for Bukkit's RegisteredServiceProvider: a plug-in's implementation of a service (none is offered here). */
package org.bukkit.plugin;

public interface RegisteredServiceProvider<T> {
    T getProvider();
}
