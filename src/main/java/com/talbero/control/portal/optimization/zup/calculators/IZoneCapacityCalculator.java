package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

/**
 * How many resources of a group a zone can hold, and the penalty for going over.
 */
public interface IZoneCapacityCalculator extends IZupCalculator
{

	/**
	 * Returns the zone capacity.
	 */
	Number getZoneCapacity(IZupZone inZone, IZupResourceGroup inResourceGroup);

	/**
	 * Returns the zone capacity overflow penalty.
	 */
	Number getZoneCapacityOverflowPenalty(IZupZone inZone, IZupResourceGroup inResourceGroup);

}
