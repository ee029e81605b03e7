package com.talbero.control.portal.solver.context;

import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.IConfigProviderOverride;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A solve context for an HtSchedulerSolver.
 */
public class HtSchedulerSolveContext extends BaseSolveContext implements IConfigProviderOverride<IHtSchedulerConfigProvider> {

    private static final long serialVersionUID = 0L;

    /**
     * Creates an HtSchedulerSolveContext with no specific configuration provider override.
     */
    public HtSchedulerSolveContext() {
        // no-arg constructor
    }

    /**
     * Sets the CHE Pool GKey
     *
     * @param inChePoolGkey the CHE Pool GKey
     */
    public void setChePoolGkey(@NotNull Serializable inChePoolGkey) {
        // Stored under EntityGkey, the same key the other solve contexts use for the pool.
        setProperty("EntityGkey", inChePoolGkey);
    }

    /**
     * Gets the CHE Pool GKey.
     *
     * @return the CHE Pool GKey
     */
    public Serializable getChePoolGkey() {
        // Returns null when unset. It throws ClassCastException if a value that is not
        // Serializable was stored under EntityGkey.
        return (Serializable) getProperty("EntityGkey");
    }

    /**
     * Creates an HtSchedulerSolveContext with a specific configuration provider override.
     */
    public HtSchedulerSolveContext(IHtSchedulerConfigProvider inConfigProviderOverride) {
        // Null is accepted and means no override, the same as the no-arg constructor.
        _configProviderOverride = inConfigProviderOverride;
    }

    /**
     * Sets a specific configuration provider override.
     */
    @Override
    public void setConfigProviderOverride(IHtSchedulerConfigProvider inConfigProvider) {
        _configProviderOverride = inConfigProvider;
    }

    /**
     * Gets the configuration provider override or null.
     */
    @Nullable
    @Override
    public IHtSchedulerConfigProvider getConfigProviderOverride() {
        return _configProviderOverride;
    }

    /**
     * Not transient, so serializing the context fails if this provider is not Serializable.
     */
    private IHtSchedulerConfigProvider _configProviderOverride;
}
