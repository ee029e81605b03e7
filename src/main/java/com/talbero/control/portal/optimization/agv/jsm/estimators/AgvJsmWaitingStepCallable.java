/*
 * Gives a job step a fixed waiting time instead of a computed one. The time is chosen from the
 * adapter for the request's job step state and from whether the transfer at the relevant end is
 * synchronous. It is laid against the request start time, forward or backward depending on the
 * request's reverse traversal flag. The step reuses the primary key of any existing projection for
 * that state. call() returns the step in a map keyed by the control action's gkey, and
 * isSynchronousTransfer supplies the transfer test for the origin or destination end.
 */
package com.talbero.control.portal.optimization.agv.jsm.estimators;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.agv.model.AhtJobStep;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AgvJsmWaitingStepCallable implements Callable{
    private final AhtJobStepEstimationRequest _request;
    private final CheJobStepStateEnum _jobStepState;

    /**
     * Hard-coded waiting time estimates, in seconds.
     */
    private static final double SYNCHRONOUS_TRANSFER_WAIT_TIME_ASC = 120.0;
    /**
     * Synchronous waits depend on the waypoint's zone type: 90 s for Quay, 120 s for ASC, and the
     * 60 s rail value for any other zone.
     */
    private static final double SYNCHRONOUS_TRANSFER_WAIT_TIME_QUAY = 90.0;
    private static final double SYNCHRONOUS_TRANSFER_WAIT_TIME_RAIL = 60.0;
    /**
     * Asynchronous waits ignore the zone: 150 s at origin and 30 s at destination.
     */
    private static final double ASYNCHRONOUS_TRANSFER_WAIT_TIME_AT_ORIGIN = 150.0;
    private static final double ASYNCHRONOUS_TRANSFER_WAIT_TIME_AT_DESTINATION = 30.0;
    /**
     * Used for every adapter other than EmptyAtOrig and LadenAtDest.
     */
    private static final double DEFAULT_TRANSFER_WAIT_TIME = 2.0;

    public AgvJsmWaitingStepCallable(AhtJobStepEstimationRequest inRequest) {
        _request = inRequest;
        _jobStepState = inRequest.getJobStepState();
    }

    @Override
    public Object call() throws Exception {
        // Every switch branch assigns estimate, so this initial zero is never used.
        Double estimate = 0.0;
        switch (AhtJobStepTypeAdapter.getAdapter(_jobStepState)) {
            case EmptyAtOrig:
                // The receive stage makes isSynchronousTransfer read the origin transfer type;
                // only SYNC_HARD and SYNC_SOFT count as synchronous.
                if (isSynchronousTransfer(_request.getControlAction(), AhtDriveStage.RECEIVE_STAGE)) {
                    if (_request.getControlAction().getOriginWaypoint().getAgvWaypointType().isMatching(ZoneType.ZONE_TYPES.get("Quay"))) {
                        estimate = SYNCHRONOUS_TRANSFER_WAIT_TIME_QUAY;
                    } else if (_request.getControlAction().getOriginWaypoint().getAgvWaypointType().isMatching(ZoneType.ZONE_TYPES.get("ASC"))) {
                        estimate = SYNCHRONOUS_TRANSFER_WAIT_TIME_ASC;
                    } else {
                        // Any zone that matches neither Quay nor ASC falls through to the rail
                        // wait.
                        estimate = SYNCHRONOUS_TRANSFER_WAIT_TIME_RAIL;
                    }
                } else {
                    estimate = ASYNCHRONOUS_TRANSFER_WAIT_TIME_AT_ORIGIN;
                }
                break;
            case LadenAtDest:
                // Same choice as the origin case, but made on the destination transfer type and
                // the destination waypoint.
                if (isSynchronousTransfer(_request.getControlAction(), AhtDriveStage.DELIVER_STAGE)) {
                    if (_request.getControlAction().getDestinationWaypoint().getAgvWaypointType().isMatching(ZoneType.ZONE_TYPES.get("Quay"))) {
                        estimate = SYNCHRONOUS_TRANSFER_WAIT_TIME_QUAY;
                    } else if (_request.getControlAction().getDestinationWaypoint().getAgvWaypointType().isMatching(ZoneType.ZONE_TYPES.get("ASC"))) {
                        estimate = SYNCHRONOUS_TRANSFER_WAIT_TIME_ASC;
                    } else {
                        estimate = SYNCHRONOUS_TRANSFER_WAIT_TIME_RAIL;
                    }
                } else {
                    estimate = ASYNCHRONOUS_TRANSFER_WAIT_TIME_AT_DESTINATION;
                }
                break;
            default:
                estimate = DEFAULT_TRANSFER_WAIT_TIME;
                break;
        }

        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("Control action[" + _request.getControlAction().getNameKey() +
                    "] estimator for job step[" + _request.getJobStepState() +
                    "]: setting the hardcoded waiting time estimate as: " + estimate);
        }

        Calendar estimationCalendar = new GregorianCalendar();
        // The request start time anchors both directions; the calendar is shifted from it below.
        estimationCalendar.setTime(_request.getStartTime());
        IJobStepProjection oldStep = _request.getControlAction().getJobStepProjection(_jobStepState);
        AhtJobStepType jobStepType = new AhtJobStepType(_jobStepState.getName());
        AhtJobStep jobStep = null;
        // Without an existing projection the step gets no primary key of its own; with one, the
        // old key ties this estimate to the stored step.
        if (oldStep == null) {
            jobStep = new AhtJobStep(
                    _request.getControlAction().getWorker().getGkey(),
                    _request.getControlAction().getMove().getMoveGkey(),
                    jobStepType);
        } else {
            jobStep = new AhtJobStep(
                    oldStep.getPrimaryKey(),
                    _request.getControlAction().getWorker().getGkey(),
                    _request.getControlAction().getMove().getMoveGkey(),
                    jobStepType);
        }
        // Reverse traversal treats the request time as the end. An asynchronous EmptyAtOrig wait
        // of 150 s at 10:00:00 gives 09:57:30 to 10:00:00, while forward traversal gives 10:00:00
        // to 10:02:30.
        if(_request.getReverseTraversal()) {
            // intValue drops any fraction, but every constant is a whole number of seconds, so
            // nothing is lost.
            estimationCalendar.add(Calendar.SECOND, -1*estimate.intValue());
            jobStep.setEstimates(estimationCalendar.getTime(), _request.getStartTime());
        } else {
            estimationCalendar.add(Calendar.SECOND, estimate.intValue());
            jobStep.setEstimates(_request.getStartTime(), estimationCalendar.getTime());
        }

        Map<Serializable, IAhtJobStep> results = new HashMap<Serializable, IAhtJobStep>();
        results.put(_request.getControlAction().getGkey(), jobStep);
        return results;
    }

    /**
     * The deliver stage reads the destination transfer type, and any other stage, including
     * receive, reads the origin one; a null transfer type is not synchronous.
     */
    private boolean isSynchronousTransfer(IAhtControlAction inAgvControlAction, IAhtDriveStage inAgvDriveStage) {
        ControlHorizTransferTypeEnum transferType;
        if (AhtDriveStage.DELIVER_STAGE.equals(inAgvDriveStage)) {
            transferType = inAgvControlAction.getTransferTypeAtDestination();
        } else {
            transferType = inAgvControlAction.getTransferTypeAtOrigin();
        }
        return ControlHorizTransferTypeEnum.SYNC_HARD.equals(transferType) ||
               ControlHorizTransferTypeEnum.SYNC_SOFT.equals(transferType)
               ;
    }

    private static final Logger LOGGER = LogManager.getLogger(AgvJsmWaitingStepCallable.class);
}
