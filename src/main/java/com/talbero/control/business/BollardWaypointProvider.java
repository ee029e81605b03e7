/*
 * Keeps a lookup from work-queue key to bollard name, filled by addBollardForWq, read by
 * resolveBollardForWq, which returns null for an unknown key, and emptied by clearWaypoints.
 */
package com.talbero.control.business;

import com.talbero.control.portal.IBollardWaypointProvider;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BollardWaypointProvider implements IBollardWaypointProvider {


	@Nullable
	public String resolveBollardForWq(@NotNull Serializable inWorkQueueGkey) {
		return _wqBollardMap.get(inWorkQueueGkey) ;
	}

	public void addBollardForWq(@NotNull Serializable inWorkQueueGkey, @NotNull String inBollardName) {
		_wqBollardMap.put(inWorkQueueGkey, inBollardName);
	}

	public void clearWaypoints() {
		_wqBollardMap.clear();
	}

	/**
	 * Static, so every instance shares one map, and clearing it through any instance empties it
	 * for all; adding again for a key replaces its bollard.
	 */
	private static Map<Serializable, String> _wqBollardMap = new HashMap<>();

}
