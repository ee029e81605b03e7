package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

/**
 * The penalty and congestion multiplier for supplying more resources to a zone than it needs.
 */
public interface IExcessSupplyCalculator extends IZupCalculator
{

	/**
	 * Returns the excess supply penalty.
	 */
	Number getExcessSupplyPenalty(IZupZone inZone, IZupResourceGroup inResourceGroup);

	/**
	 * Returns the excess supply congestion multiplier.
	 */
	Number getExcessSupplyCongestionMultiplier(IZupZone inZone, IZupPeriod inPeriod);

}
