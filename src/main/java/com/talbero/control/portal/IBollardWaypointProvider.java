package com.talbero.control.portal;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records which bollard serves as the waypoint of each work queue.
 */
public interface IBollardWaypointProvider {

	/**
	 * @return the bollard recorded for the work queue, or null when none is
	 */
	@Nullable
	String resolveBollardForWq(@NotNull Serializable inWorkQueueGkey);

	/**
	 * Records the bollard of the work queue, replacing any recorded before.
	 */
	void addBollardForWq(@NotNull Serializable inWorkQueueGkey, @NotNull String inBollardName);

	/**
	 * Forgets all recorded bollards.
	 */
	void clearWaypoints();
}
