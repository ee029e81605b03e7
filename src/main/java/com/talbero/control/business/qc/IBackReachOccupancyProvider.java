package com.talbero.control.business.qc;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Tells which containers are at the backreach of quay cranes.
 */
public interface IBackReachOccupancyProvider {
	/** Finds the known containers at back reach. */
	Map<String, Map<String, List<String>>> findKnownContainersAtBackReach(List<String> inQcNames);

	/** Finds all containers at back reach. */
	Map<String, Map<String, List<String>>> findAllContainersAtBackReach(List<String> inQcNames);

	/** Invalidates the back reach occupancy map. */
	void invalidateBackReachOccupancyMap();

	/** @return the pow key name map */
	Map<Serializable, String> getPowKeyNameMap();
}
