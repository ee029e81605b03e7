package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;

/**
 * A calculator of the RGC scheduler: it is given the model and the configuration, then initialized before use.
 */
public interface IRgcCalculator {

    /**
     * Sets the model the calculator works on.
     */
    void setRgcModel(IRgcModel inModel);

    /**
     * Sets the configuration provider.
     */
    void setRgcConfigProvider(IRgcSchedulerConfigurationProvider inConfigProvider);

    /**
     * Gives the calculator its model and configuration provider.
     */
    void init(IRgcModel inModel, IRgcSchedulerConfigurationProvider inConfigProvider);

    /**
     * Prepares the calculator from its model and configuration; called before it is used.
     */
    void initialize();

}
