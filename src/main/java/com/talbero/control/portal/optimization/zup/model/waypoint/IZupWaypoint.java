package com.talbero.control.portal.optimization.zup.model.waypoint;

import com.talbero.control.portal.optimization.IWaypoint;

/**
 * A waypoint of the zone use planner, in a zone.
 */
public interface IZupWaypoint extends IWaypoint
{

	/**
	 * Returns the zone.
	 */
	IZupZone getZone();

}
