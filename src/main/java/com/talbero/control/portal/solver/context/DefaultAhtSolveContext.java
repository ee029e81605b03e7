package com.talbero.control.portal.solver.context;

import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.IConfigProviderOverride;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * <h3>DefaultAhtSolveContext</h3> Subclass of the BaseSolveContext that provides a concrete default implementation of the
 * IAhtSchedulerSolveContext.
 */
public class DefaultAhtSolveContext extends BaseSolveContext implements IAhtSchedulerSolveContext, IConfigProviderOverride<IAhtSchedulerConfigurationProvider> {

    private static final long serialVersionUID = 5574315399792645927L;

    public DefaultAhtSolveContext(){
        super();
    }

    /**
     * Gets serializable identifier. It returns chePoolGkey
     *
     * @return serializable identifier
     */
    @Override
    public Serializable getChePoolGkey() {
        Object checkThis = getProperty("EntityGkey");
        // A value that is not Serializable yields null here instead of throwing, unlike the Ash
        // and Ht contexts.
        if (checkThis != null && checkThis instanceof Serializable) {
            return (Serializable) checkThis;
        }
        return null;
    }

    /**
     * Sets the CHE Pool GKey
     *
     * @param inChePoolGkey the CHE Pool GKey
     */
    public void setChePoolGkey(@NotNull Serializable inChePoolGkey) {
        // Uses the same EntityGkey property that getChePoolGkey reads.
        setProperty("EntityGkey", inChePoolGkey);
    }

    /**
     * Sets the configuration provider that will override the saved configurations.
     * @param inConfigProvider the configuration provider
     */
    @Override
    public void setConfigProviderOverride(IAhtSchedulerConfigurationProvider inConfigProvider){
        _configurationProvider = inConfigProvider;
    }

    /**
     * Gets the configuration provider that will override the saved configurations.
     * @return the configuration provider
     */
    @Override
    public IAhtSchedulerConfigurationProvider getConfigProviderOverride(){
        return _configurationProvider;
    }

    /**
     * Transient: the override is dropped on serialization. A deserialized copy returns null from
     * getConfigProviderOverride, and the provider does not need to be Serializable.
     */
    private transient IAhtSchedulerConfigurationProvider _configurationProvider;
}
