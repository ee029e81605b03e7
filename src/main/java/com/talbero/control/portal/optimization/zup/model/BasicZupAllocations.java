/*
 * Tracks, for each resource group, zone and period, how many resources are supplied and how many
 * have been allocated, and reports the difference as excess. Counts live in two three-key maps,
 * and a combination that was never written reads as 0 in every getter.
 */
package com.talbero.control.portal.optimization.zup.model;

import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

import java.io.Serializable;

import org.apache.commons.collections.map.MultiKeyMap;

public class BasicZupAllocations implements IZupAllocations, Serializable {
	@Override
	public int getAllocatedCount(IZupResourceGroup inResourceGroup, IZupZone inZone, IZupPeriod inPeriod) {
		// The map key order is (zone, period, group), not the parameter order. Every access here
		// uses that same order, and any new method must keep it.
		Integer allocatedCount = (Integer) _allocated.get(inZone, inPeriod, inResourceGroup);
		if (allocatedCount == null) allocatedCount = 0;
		return allocatedCount;
	}

	public void incrementAllocatedCount(IZupResourceGroup inResourceGroup, IZupZone inZone, IZupPeriod inPeriod, int inCount) {
		Integer allocatedCount = (Integer) _allocated.get(inZone, inPeriod, inResourceGroup);
		if (allocatedCount == null) allocatedCount = 0;
		// Adds to the earlier total instead of replacing it: incrementing by 2 and then by 3
		// leaves 5, and a negative count lowers the total.
		_allocated.put(inZone, inPeriod, inResourceGroup, inCount + allocatedCount);
	}

	@Override
	public int getSupplyCount(IZupResourceGroup inResourceGroup, IZupZone inZone, IZupPeriod inPeriod) {
		Integer supplyCount = (Integer) _supply.get(inZone, inPeriod, inResourceGroup);
		if (supplyCount == null) supplyCount = 0;
		return supplyCount;
	}

	public void setSupplyCount(IZupResourceGroup inResourceGroup, IZupZone inZone, IZupPeriod inPeriod, int inCount) {
		_supply.put(inZone, inPeriod, inResourceGroup, inCount);
	}

	@Override
	public int getExcessSupplyCount(IZupResourceGroup inResourceGroup, IZupZone inZone, IZupPeriod inPeriod) {
		Integer supplyCount = (Integer) _supply.get(inZone, inPeriod, inResourceGroup);
		if (supplyCount == null) supplyCount = 0;
		Integer allocatedCount = (Integer) _allocated.get(inZone, inPeriod, inResourceGroup);
		if (allocatedCount == null) allocatedCount = 0;
		// Can be negative when allocations exceed supply; for example, supply 2 and allocated 5
		// gives -3.
		return supplyCount - allocatedCount;
	}

	private MultiKeyMap _allocated = new MultiKeyMap();
	private MultiKeyMap _supply = new MultiKeyMap();
}
