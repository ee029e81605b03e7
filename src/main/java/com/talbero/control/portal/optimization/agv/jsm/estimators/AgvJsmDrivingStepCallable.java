/*
 * Estimates one driving job step for a single AGV control action and returns it as an AgvJobStep
 * in a one-entry map. call() takes the start and end waypoints from the AgvJobStepTypeAdapter for
 * the request's job step state. It builds a time window from the request time and the move's
 * estimated crane move time, then asks the drive time manager for a duration in seconds. That
 * duration becomes the step's start and end estimates. The request runs either forward, where the
 * start is known, or reversed, where the end is known.
 */
package com.talbero.control.portal.optimization.agv.jsm.estimators;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.agv.model.AgvJobStep;
import com.talbero.control.portal.optimization.agv.model.AgvJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAgvControlAction;
import com.talbero.control.portal.optimization.agv.model.IAgvJobStep;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Estimator for driving steps of Agv jobs.
 * <p></p>
 * Use the call() method to retrieve the result.
 */
public class AgvJsmDrivingStepCallable implements Callable {

    /**
     * Constructor
     *
     * @param inRequest AgvJobStepEstimationRequest. Non-<code>NULL</code>.
     * @param inAgvDtm IDriveTimeManager. Non-<code>NULL</code>.
     */
    public AgvJsmDrivingStepCallable(AgvJobStepEstimationRequest inRequest, IDriveTimeManager inAgvDtm) {
        // The job step state is read once here and drives every adapter lookup and the drive time
        // query.
        _request = inRequest;
        _jobStepState = inRequest.getJobStepState();
        _dtmFacade = inAgvDtm;
    }

    /**
     * Runs the estimator call.
     *
     * @return Map&lt;Serializable, AgvJobStep&gt;, keyed by the AGV control action gkey.
     * <p/>
     * @throws Exception
     *
     * @throws BizViolation
     */
    @Override
    public Object call() throws Exception {

        IAgvControlAction controlAction = _request.getControlAction();
        IAgvWorker agv = controlAction.getWorker();
        IAgvMove job = controlAction.getMove();
        IAgvWaypoint startWaypoint = getJobStepStartWaypoint();
        IAgvWaypoint endWaypoint = getJobStepEndWaypoint();
        Date endTime;
        Date startTime;

        // In reverse mode the request time ends the window and the crane move time starts it. A
        // missing crane time, or one later than the end, collapses the window to one instant: an
        // end of 10:00 and a crane time of 10:05 give a start of 10:00.
        if (_request.getReverseTraversal()) {
            endTime = _request.getStartTime();
            startTime = job.getEstimatedCraneMoveTime(AgvJobStepTypeAdapter.getAdapter(_jobStepState).getDriveStage());
            if (startTime == null) {
                startTime = endTime;
            }
            if (endTime.before(startTime)) {
                startTime = endTime;
            }
        } else {
            // Forward mode mirrors this: the crane time is the end only if it is present and not
            // earlier than the start, otherwise the end equals the start.
            startTime = _request.getStartTime();
            endTime = job.getEstimatedCraneMoveTime(AgvJobStepTypeAdapter.getAdapter(_jobStepState).getDriveStage());
            if (endTime == null) {
                endTime = startTime;
            }
            if (endTime.before(startTime)) {
                endTime = startTime;
            }
        }
        Double driveTimeEstimate = getDriveTimeEstimate(agv, startWaypoint, endWaypoint, startTime, endTime);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Control action[" + _request.getControlAction().getNameKey() + "] estimator for job step["
                    + _request.getJobStepState() + "]: obtained drive time = " + driveTimeEstimate + " sec "
                    + "\n from = " + startWaypoint +
                    "\n to = " + endWaypoint);
        }
        // Get old job step for get the related projection to new job step
        IJobStepProjection oldStep = _request.getControlAction().getJobStepProjection(_jobStepState);
        AgvJobStepType jobStepType = new AgvJobStepType(_jobStepState.getName());
        AgvJobStep jobStep = null;
        // Without an earlier projection the step is created without a primary key from it. With
        // one, its primary key, related projection and relation type carry over to the new step.
        if (oldStep == null) {
            jobStep = new AgvJobStep(_request.getControlAction().getWorker().getGkey(), _request.getControlAction()
                    .getMove().getMoveGkey(), jobStepType);
        } else {
            jobStep = new AgvJobStep(oldStep.getPrimaryKey(), _request.getControlAction().getWorker().getGkey(),
                    _request.getControlAction().getMove().getMoveGkey(), jobStepType);
            // set the related projection objects and type for job step
            jobStep.setJspRelatedProjection(oldStep.getJspRelatedProjection());
            jobStep.setJspRelationType(oldStep.getJspRelationType());
        }
        Calendar estimationCalendar = new GregorianCalendar();
        if (_request.getReverseTraversal()) {
            estimationCalendar.setTime(endTime);
            // intValue() drops the fraction, so 95.8 seconds moves the start back by 95 seconds.
            estimationCalendar.add(Calendar.SECOND, -1 * driveTimeEstimate.intValue());
            jobStep.setEstimates(estimationCalendar.getTime(), endTime);
        } else {
            estimationCalendar.setTime(startTime);
            estimationCalendar.add(Calendar.SECOND, driveTimeEstimate.intValue());
            Date now = new Date();
            // The projected end is kept while it is later than now minus the adapter's stale
            // threshold. Example: a start of 10:00:00 and 120 s of driving give an end of
            // 10:02:00. With now at 10:10:00 and a 300 s threshold the cutoff is 10:05:00, so the
            // end becomes 10:12:00 and the start stays 10:00:00.
            if (estimationCalendar.getTime().after(DateUtils.addSeconds(now,
                    -1 * AgvJobStepTypeAdapter.getAdapter(_jobStepState).getStaleProjectionDelayThreshold()))) {
                jobStep.setEstimates(startTime, estimationCalendar.getTime());
            } else {
                // stale projection: re-anchor the end estimate to the current time
                jobStep.setEstimates(startTime, DateUtils.addSeconds(now, driveTimeEstimate.intValue()));
            }

        }

        //TODO: decide if we need one more estimate here - we may not get to the 2nd job step for some time

        Map<Serializable, IAgvJobStep> results = new HashMap<>();
        // The map holds exactly one entry, keyed by the control action gkey.
        results.put(_request.getControlAction().getGkey(), jobStep);
        return results;
    }

    private Double getDriveTimeEstimate(final IAgvWorker inAgv, final IAgvWaypoint inStartWaypoint, final IAgvWaypoint inEndWaypoint,
                                        final Date inStartTime, final Date inEndTime) throws BizViolation {
        // Adds the stored job step state to the drive time query; a BizViolation from the manager
        // propagates out of call().
        return _dtmFacade.getDriveTime(inAgv, inStartWaypoint, inEndWaypoint, _jobStepState, inStartTime, inEndTime);
    }

    private IAgvWaypoint getJobStepStartWaypoint() {
        // Both waypoints come from the control action through the adapter mapped to the job step
        // state, so a different state can yield different positions.
        return AgvJobStepTypeAdapter.getAdapter(_jobStepState).getJobStepStartPosition(_request.getControlAction());
    }

    private IAgvWaypoint getJobStepEndWaypoint() {
        return AgvJobStepTypeAdapter.getAdapter(_jobStepState).getJobStepEndPosition(_request.getControlAction());
    }

    private final AgvJobStepEstimationRequest _request;
    private final CheJobStepStateEnum _jobStepState;
    private static final Logger LOGGER = LogManager.getLogger(AgvJsmDrivingStepCallable.class);
    private final IDriveTimeManager _dtmFacade;
}
