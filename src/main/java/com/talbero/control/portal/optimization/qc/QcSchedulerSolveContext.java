/*
 * Carries the QC power gkey as the "EntityGkey" property of the base solve context, plus an
 * optional configuration provider override that stays null until it is set.
 */
package com.talbero.control.portal.optimization.qc;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.IConfigProviderOverride;

import org.jetbrains.annotations.Nullable;

/**
 * This is the context object passed to the problem solver for this problem type.
 */
public class QcSchedulerSolveContext extends BaseSolveContext implements IConfigProviderOverride<IQcSchedulerConfigurationProvider> {

    public static final String TEST_MODEL = "TEST_MODEL";

    public QcSchedulerSolveContext(Long inQcPowGkey) {
        setProperty("EntityGkey", inQcPowGkey);
    }

    /**
     * With this constructor the gkey is left unset, so getQcPowGkey throws NullPointerException
     * until the property is set through the base context.
     */
    public QcSchedulerSolveContext() {
    }

    public Long getQcPowGkey() {
        // The cast expects the property to hold a Long; a value of another type would raise
        // ClassCastException.
        return Preconditions.checkNotNull((Long)getProperty("EntityGkey"));
    }

    @Override
    public void setConfigProviderOverride(IQcSchedulerConfigurationProvider inConfigProvider) {
        _configProviderOverride = inConfigProvider;
    }

    @Override
    @Nullable
    public IQcSchedulerConfigurationProvider getConfigProviderOverride() {
        return _configProviderOverride;
    }

    @Override
    public String toString() {
        // Reads the gkey through getQcPowGkey, so the property must be set for this to succeed as
        // well.
        return "QcSchedulerSolveContext{" +
               "_qcPowGkey=" + getQcPowGkey() +
               '}';
    }

    private IQcSchedulerConfigurationProvider _configProviderOverride;
}
