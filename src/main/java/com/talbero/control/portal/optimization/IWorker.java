package com.talbero.control.portal.optimization;

import java.util.Date;

/**
 * A piece of equipment that carries out moves in an optimisation model.
 */
public interface IWorker extends IIndexableObject {

    /**
     * Returns the waypoint where the worker starts its next work.
     */
    IWaypoint getStartWaypoint();

    /**
     * Returns the time from which the worker is free for its next work.
     */
    Date getStartTime();

    /**
     * Returns the waypoint where the worker was last seen.
     */
    IWaypoint getLastKnownWaypoint();

}
