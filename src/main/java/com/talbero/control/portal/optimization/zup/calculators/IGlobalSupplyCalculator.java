package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

/**
 * The least and most resources of a group that may be supplied in a period.
 */
public interface IGlobalSupplyCalculator extends IZupCalculator
{

	/**
	 * Returns the min global supply.
	 */
	Number getMinGlobalSupply(IZupPeriod inPeriod, IZupResourceGroup inResourceGroup);

	/**
	 * Returns the max global supply.
	 */
	Number getMaxGlobalSupply(IZupPeriod inPeriod, IZupResourceGroup inResourceGroup);

}
