package com.talbero.control.portal.solver.context;

import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.IConfigProviderOverride;

import org.jetbrains.annotations.Nullable;

/**
 * A solve context for an CHE Dispatch solver
 */
public class DefaultCheDispatchSolveContext extends BaseSolveContext implements IConfigProviderOverride<ICheDispatchConfigurationProvider> {

    private static final long serialVersionUID = -5339947050528390565L;

    /**
     * Creates a DefaultCheDispatchSolveContext with no specific configuration provider override
     */
    public DefaultCheDispatchSolveContext() {
        // no-arg constructor
    }

    /**
     * Creates a DefaultCheDispatchSolveContext with a specific configuration provider override
     */
    public DefaultCheDispatchSolveContext(ICheDispatchConfigurationProvider inConfigProviderOverride) {
        // Null is accepted and behaves like the no-arg constructor: no override.
        _configProviderOverride = inConfigProviderOverride;
    }

    /**
     * Sets a specific configuration provider override
     */
    @Override
    public void setConfigProviderOverride(ICheDispatchConfigurationProvider inConfigProvider) {
        _configProviderOverride = inConfigProvider;
    }

    /**
     * Gets the configuration provider override or null
     */
    @Nullable
    @Override
    public ICheDispatchConfigurationProvider getConfigProviderOverride() {
        return _configProviderOverride;
    }

    /**
     * Not transient, so the provider travels with the serialized context and must itself be
     * Serializable. Unlike the other contexts, this one stores no pool gkey.
     */
    private ICheDispatchConfigurationProvider _configProviderOverride;
}
