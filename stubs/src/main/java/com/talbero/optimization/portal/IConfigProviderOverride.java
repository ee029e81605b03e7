package com.talbero.optimization.portal;

/** Stand-in for the optimisation library's hook by which a solve context overrides the saved configuration: only what this module implements. */
public interface IConfigProviderOverride<T> {

    /** Sets the configuration provider that overrides the saved configurations. */
    void setConfigProviderOverride(T inConfigProvider);

    /** @return the overriding configuration provider, or null */
    T getConfigProviderOverride();
}
