package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;

/**
 * A calculator of the zone use planner; it is given the model and the configuration before use.
 */
public interface IZupCalculator
{

	/**
	 * Gives the calculator the model and the configuration provider it works with.
	 */
	void init(IZupModel inModel, IZupConfigurationProvider inConfigProvider);

}
