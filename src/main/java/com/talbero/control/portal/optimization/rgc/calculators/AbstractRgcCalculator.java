/*
 * Base for RGC calculators: init passes a model and a configuration provider to two setters that
 * do nothing unless a subclass overrides them.
 */
package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;

public abstract class AbstractRgcCalculator implements IRgcCalculator{

	public void setRgcModel(IRgcModel inModel) {
		
	}

	public void setRgcConfigProvider(IRgcSchedulerConfigurationProvider inConfigProvider) {
		
	}
    
    /**
     * The model is set before the provider.
     */
    public void init(IRgcModel inModel, IRgcSchedulerConfigurationProvider inConfigProvider) {
    	setRgcModel(inModel);
    	setRgcConfigProvider(inConfigProvider);
    }
    
    public abstract void initialize();
}
