/*
 * Gives each method of IBackReachOccupancyProvider a default that returns null or does nothing, so
 * subclasses override only the lookups they support.
 */
package com.talbero.control.business.qc;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractBackReachOccupancyProvider implements IBackReachOccupancyProvider {

	@Override
	public Map<String, Map<String, List<String>>> findKnownContainersAtBackReach(List<String> inQcNames) {
		// Callers receive null, not an empty map, unless a subclass overrides this.
		return null;
	}

	@Override
	public Map<String, Map<String, List<String>>> findAllContainersAtBackReach(List<String> inQcNames) {
		return null;
	}

	@Override
	public void invalidateBackReachOccupancyMap() {
		// Implementation to clear data saved by the provider
	}

	@Override
	public Map<Serializable, String> getPowKeyNameMap() {
		return null;
	}

	/**
	 * Subclasses share this logger, so their messages appear under this class's name.
	 */
	protected static final Logger LOGGER = Logger.getLogger(AbstractBackReachOccupancyProvider.class);
	
}
