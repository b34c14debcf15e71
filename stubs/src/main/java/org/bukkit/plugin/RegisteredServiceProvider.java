/* Stand-in for Bukkit's RegisteredServiceProvider: a plug-in's implementation of a service (none is offered here). */
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
