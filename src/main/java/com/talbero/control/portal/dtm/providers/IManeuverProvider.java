package com.talbero.control.portal.dtm.providers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.IWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.ManeuverContextEnum;
import com.talbero.framework.util.BizViolation;

/**
 * Provides the time a worker spends manoeuvring at the ends of a drive.
 */
public interface IManeuverProvider {

    /**
     * Records the manoeuvre time of a context.
     */
    void registerManeuver(ManeuverContextEnum inContextEnum, Double inManeuverTime);

    /**
     * @return the manoeuvre time recorded for the context
     */
    Double getManeuverTimeForContext(ManeuverContextEnum inContextEnum);

    /**
     * @return the manoeuvre time of the worker's drive between the waypoints
     */
    Double getManeuverTime(IWorker inWorker, IWaypoint inWaypointOrig, IWaypoint inWaypointDest, CheJobStepStateEnum inJobStepState)
            throws BizViolation;
}
