/*
 * Returns zone capacity and overflow penalty for each zone and resource group, taking a value set
 * for that exact pair and otherwise a fallback held in this object. Unlike the allocation-penalty
 * and global-supply calculators here, the fallback never comes from the superclass. Both fallbacks
 * start at 20 and can be replaced with the no-pair setters.
 */
package com.talbero.control.portal.optimization.zup.ilog;

import com.talbero.control.portal.optimization.zup.calculators.DefaultZoneCapacityCalculator;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

import org.apache.commons.collections.map.MultiKeyMap;

public class ZupTestZoneCapacityCalculator extends DefaultZoneCapacityCalculator {

	@Override
	public Number getZoneCapacity(IZupZone inZone, IZupResourceGroup inResourceGroup) {

		Number capacity = (Number) _capacityMap.get(inZone, inResourceGroup);

		// A pair stored with a null capacity also falls through to the fallback. If the fallback
		// itself was set to null, the method returns null.
		if (null == capacity) {
			capacity = _zoneCapacity;
		}

		return capacity;
	}

	@Override
	public Number getZoneCapacityOverflowPenalty(IZupZone inZone, IZupResourceGroup inResourceGroup) {

		Number penalty = (Number) _penaltyMap.get(inZone, inResourceGroup);

		if (null == penalty) {
			penalty = _penalty;
		}

		return penalty;
	}

	public void setZoneCapacity(IZupZone inZone, IZupResourceGroup inResourceGroup, Number inZoneCapacity) {
		_capacityMap.put(inZone, inResourceGroup, inZoneCapacity);
	}

	public void setZoneCapacity(Number inZoneCapacity) {
		_zoneCapacity = inZoneCapacity;
	}

	public void setPenalty(IZupZone inZone, IZupResourceGroup inResourceGroup, Number inPenalty) {
		_penaltyMap.put(inZone, inResourceGroup, inPenalty);
	}

	public void setPenalty(Number inPenalty) {
		_penalty = inPenalty;
	}

	private Number _zoneCapacity=20;
	private Number _penalty=20;

	private MultiKeyMap _capacityMap = new MultiKeyMap();
	private MultiKeyMap _penaltyMap = new MultiKeyMap();
}
