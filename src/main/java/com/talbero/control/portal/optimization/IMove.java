package com.talbero.control.portal.optimization;

/**
 * A move of an optimisation model: work that takes a worker from a start waypoint to an end waypoint.
 */
public interface IMove extends IIndexableObject {

    /**
     * Returns the waypoint where the move starts.
     */
    IWaypoint getStartWaypoint();

    /**
     * Returns the waypoint where the move ends.
     */
    IWaypoint getEndWaypoint();

}
