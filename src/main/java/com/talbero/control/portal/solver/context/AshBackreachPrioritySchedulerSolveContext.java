package com.talbero.control.portal.solver.context;

import com.talbero.control.business.ash.brpriority.IAshBackreachPrioritySchedulerConfigProvider;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.IConfigProviderOverride;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A solve context for an AshBackreachPrioritySchedulerSolver
 */
public class AshBackreachPrioritySchedulerSolveContext extends BaseSolveContext implements IConfigProviderOverride<IAshBackreachPrioritySchedulerConfigProvider> {

    /**
     * Changing this value breaks reading back contexts that were serialized with the current one.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Creates an AshBackreachPrioritySchedulerSolveContext with no specific configuration provider override
     */
    public AshBackreachPrioritySchedulerSolveContext() {
        // no-arg constructor
    }

    /**
     * Sets the CHE Pool GKey
     *
     * @param inChePoolGkey the CHE Pool GKey
     */
    public void setChePoolGkey(@NotNull Serializable inChePoolGkey) {
        // Stored under the shared EntityGkey property, the same key the Aht and Ht contexts use
        // for the pool.
        setProperty("EntityGkey", inChePoolGkey);
    }

    /**
     * Gets the CHE Pool GKey.
     *
     * @return the CHE Pool GKey
     */
    public Serializable getChePoolGkey() {
        // Returns null when unset. If something that is not Serializable was stored under
        // EntityGkey, this throws ClassCastException; DefaultAhtSolveContext returns null in that
        // case.
        return (Serializable) getProperty("EntityGkey");
    }

    /**
     * Creates an AshBackreachPrioritySchedulerSolveContext with a specific configuration provider override
     */
    public AshBackreachPrioritySchedulerSolveContext(IAshBackreachPrioritySchedulerConfigProvider inConfigProviderOverride) {
        // Null is accepted and behaves like the no-arg constructor: no override.
        _configProviderOverride = inConfigProviderOverride;
    }

    /**
     * Sets a specific configuration provider override
     */
    @Override
    public void setConfigProviderOverride(IAshBackreachPrioritySchedulerConfigProvider inConfigProvider) {
        _configProviderOverride = inConfigProvider;
    }

    /**
     * Gets the configuration provider override or null
     */
    @Nullable
    @Override
    public IAshBackreachPrioritySchedulerConfigProvider getConfigProviderOverride() {
        return _configProviderOverride;
    }

    /**
     * Not transient, so the provider is serialized with the context. A provider that is not
     * Serializable makes serialization fail.
     */
    private IAshBackreachPrioritySchedulerConfigProvider _configProviderOverride;
}
