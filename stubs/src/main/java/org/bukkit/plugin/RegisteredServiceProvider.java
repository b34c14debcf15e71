/* Stand-in for Bukkit's RegisteredServiceProvider: a plug-in's implementation of a service. */
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
