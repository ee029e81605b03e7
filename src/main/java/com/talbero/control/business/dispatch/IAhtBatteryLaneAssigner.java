package com.talbero.control.business.dispatch;

import com.talbero.argo.business.model.LocPosition;

import java.util.Collection;
import java.util.Map;

/**
 * Assigns idle AHTs to available battery exchanges.
 */
public interface IAhtBatteryLaneAssigner {

	/**
	 * @param inIdleAhts the gkeys of the idle AHTs
	 * @return the battery exchange position of each assigned AHT, by AHT gkey
	 */
	Map<Long, LocPosition> mapChesToAvailableBatteryExchanges(Collection<Long> inIdleAhts);
}
