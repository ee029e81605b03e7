package com.talbero.control.portal.dtm.models;

import com.talbero.control.portal.optimization.agv.model.IAhtKinematicConstants;

/**
 * Settings of a drive model, supplied by a configuration extension.
 */
public interface IDriveModelConfig {

    /**
     * @return the drive time in seconds to give when either waypoint is undefined
     */
    Double getDriveTimeForUndefinedWaypoint();

    /**
     * @return the drive time in seconds to give when both waypoints are valid but there is no data
     * between them
     */
    Double getDriveTimeForValidWaypointsButMissingData();

    /**
     * @return the average velocities of the workers
     */
    IAhtKinematicConstants getAgvKinematicConstants();
}
