package com.talbero.control.portal.optimization.zup.model.waypoint;

import com.talbero.control.portal.optimization.IWaypoint;

/**
 * A zone of the yard whose use the planner allocates; moves start and end in zones and workers are last known in one.
 */
public interface IZupZone extends IWaypoint
{
}
