package com.talbero.control.portal.optimization.zup.model;

import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

/**
 * How many resources of each group are allocated to and supplied in each zone and period.
 */
public interface IZupAllocations
{

	/**
	 * Returns the allocated count.
	 */
	int getAllocatedCount(IZupResourceGroup inResourceGroup, IZupZone inZone, IZupPeriod inPeriod);

	/**
	 * Returns the supply count.
	 */
	int getSupplyCount(IZupResourceGroup inResourceGroup, IZupZone inZone, IZupPeriod inPeriod);

	/**
	 * Returns the excess supply count.
	 */
	int getExcessSupplyCount(IZupResourceGroup inResourceGroup, IZupZone inZone, IZupPeriod inPeriod);

}
