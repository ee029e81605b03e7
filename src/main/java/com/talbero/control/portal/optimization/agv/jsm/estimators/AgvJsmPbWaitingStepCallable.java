/*
 * Estimates one job step for the control action in an AhtJobStepEstimationRequest and returns it
 * from call() in a map keyed by the control action's gkey. If the control action already holds a
 * projection for the request's job step state, the step keeps that projection's primary key and
 * start time. Its end is then the request start time plus a drive time from the drive time
 * manager. Otherwise a new step runs from the request start time until the start of the control
 * action's EmptyAtOrig or LadenAtDest estimate, chosen by the worker's drive stage. Both paths
 * yield null when the request has no start time, and that null still goes into the map.
 */
package com.talbero.control.portal.optimization.agv.jsm.estimators;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtJobStep;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AgvJsmPbWaitingStepCallable implements Callable {

    /**
     * The control action in this request supplies the worker, move, positions and existing
     * projections, and its start time anchors both estimate paths.
     */
    private final AhtJobStepEstimationRequest _request;
    /**
     * Cached from the request when the callable is built; it picks the existing projection, the
     * step type name and the position adapter.
     */
    private final CheJobStepStateEnum _jobStepState;
    /**
     * The drive time source, used only on the update path through getDriveTimeToTz.
     */
    private final IDriveTimeManager _dtmFacade;


    public AgvJsmPbWaitingStepCallable(AhtJobStepEstimationRequest inRequest, IDriveTimeManager inAgvDtm) {

        _request = inRequest;
        _jobStepState = inRequest.getJobStepState();
        _dtmFacade = inAgvDtm;
    }

    @Override
    public Object call() throws Exception {

        IAhtJobStep pbWaitStep = null;
        Map<Serializable, IAhtJobStep> results = new HashMap<Serializable, IAhtJobStep>();

        // The lookup by job step state decides the path: an existing projection means the step is
        // estimated again under its old primary key.
        IJobStepProjection oldPbJobStepProjection = _request.getControlAction().getJobStepProjection(_jobStepState);
        if (oldPbJobStepProjection != null) {
            pbWaitStep = updatePbWaitStep(oldPbJobStepProjection);
        } else {
            pbWaitStep = createPbWaitStep();
        }

        // The value may be null when the request has no start time; the key is the control
        // action's gkey, not the step's.
        results.put(_request.getControlAction().getGkey(), pbWaitStep);

        return results;
    }


    private IAhtJobStep updatePbWaitStep(IJobStepProjection inOldPbJobStep) throws BizViolation {

        AhtJobStepType pbJobStepType = new AhtJobStepType(_jobStepState.getName());
        // Passing the old projection's primary key makes this step stand for the same stored job
        // step, not a new one.
        AhtJobStep pbWaitStep = new AhtJobStep(
                inOldPbJobStep.getPrimaryKey(),
                _request.getControlAction().getWorker().getGkey(),
                _request.getControlAction().getMove().getGkey(),
                pbJobStepType);

        // Without a request start time no step is built, as on the create path.
        if (_request.getStartTime() == null) {
            return null;
        }

        Date jobStartTime = inOldPbJobStep.getStartTime();
        // Drive time is in seconds and intValue truncates it, so a request start of 10:00:00 with
        // 45.7 s gives 10:00:45.
        Double driveTime = getDriveTimeToTz();
        Date jobEndTime = DateUtils.addSeconds(_request.getStartTime(), driveTime.intValue());

        // An end before the old projection's start would give a negative span, so the old
        // projection's end is kept; for example, a computed 10:00:45 against an old start of
        // 10:01:00 falls back to the old end.
        if (jobEndTime.before(inOldPbJobStep.getStartTime())) {
            jobEndTime = inOldPbJobStep.getEndTime();
        }

        Date now = ArgoUtils.timeNow();
        // Clamping to the current time keeps the estimated end from lying in the past, even after
        // the fallback above.
        if (jobEndTime.before(now)) {
            jobEndTime = now;
        }

        pbWaitStep.setEstimates(jobStartTime, jobEndTime);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Control action[" + _request.getControlAction().getNameKey() +
                    "] estimator for job step[" + _request.getJobStepState() +
                    "]: PB exit time = " + _request.getStartTime() +
                    ", drive time to TZ = " + driveTime + " sec ");
        }
        return pbWaitStep;
    }


    /**
     * Drive time for the action's worker between the start and end positions that the adapter for
     * this job step state reports; updatePbWaitStep calls it only after its start time check.
     */
    private Double getDriveTimeToTz() throws BizViolation {

        IAhtWaypoint startPoint = AhtJobStepTypeAdapter.
                getAdapter(_jobStepState).getJobStepStartPosition(_request.getControlAction());

        IAhtWaypoint endPoint = AhtJobStepTypeAdapter.
                getAdapter(_jobStepState).getJobStepEndPosition(_request.getControlAction());

        return _dtmFacade.getDriveTime(_request.getControlAction().getWorker(), startPoint, endPoint, _jobStepState);
    }

    private IAhtJobStep createPbWaitStep() {

        IAhtJobStep pbWaitStep = null;

        //PB site with the upstream activity
        IAhtJobStep nextWaitingStep = null;
        // The adapter is picked by the worker's current job step type, not by this request's
        // state, so the drive stage reflects what the worker is doing now.
        IAhtDriveStage currentDriveStage = AhtJobStepTypeAdapter.
                getAdapter(_request.getControlAction().getWorker().getJobStepType()).
                getDriveStage();

        // In the Fetch stage the following wait is the empty one at origin; any other stage name
        // uses the laden wait at destination.
        if ("Fetch".equals(currentDriveStage.getNameKey())) {
            nextWaitingStep = _request.getControlAction().getJobStepEstimate(
                    _request.getControlAction().getJobStepModelContext().
                            resolveJobStep(AhtJobStepTypeAdapter.EmptyAtOrig)
            );
        } else {
            nextWaitingStep = _request.getControlAction().getJobStepEstimate(
                    _request.getControlAction().getJobStepModelContext().
                            resolveJobStep(AhtJobStepTypeAdapter.LadenAtDest)
            );
        }

        Date pbEntryTime = _request.getStartTime();
        if (pbEntryTime != null) {

            AhtJobStepType jobStepType = new AhtJobStepType(_jobStepState.getName());
            pbWaitStep = new AhtJobStep(
                    _request.getControlAction().getWorker().getGkey(),
                    _request.getControlAction().getMove().getGkey(),
                    jobStepType
            );

            Date pbEndTime = pbEntryTime;
            // The end is the later of the entry time and the next step's start. Entry 10:00 with a
            // next start of 10:03 gives 10:03, and a next start of 09:58 keeps 10:00. With no next
            // estimate the step has zero length.
            if (nextWaitingStep != null) {
                pbEndTime = (pbEntryTime.before(nextWaitingStep.getStartTime())) ?
                        nextWaitingStep.getStartTime() : pbEntryTime;
            }
            pbWaitStep.setEstimates(pbEntryTime, pbEndTime);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Control action[" + _request.getControlAction().getNameKey() +
                        "] estimator for job step[" + _request.getJobStepState() +
                        "]: PB entry time = " + pbEntryTime +
                        ", planned TZ entry time = " + pbEndTime);
            }
        } else {

            // No step is built on this branch and null is returned, so the entry time in this
            // message is always null.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot create PB wait job step for AGV=" + _request.getControlAction().getWorker().getNameKey() +
                        ", PB Entry time=" + pbEntryTime +
                        ", next job step=" + nextWaitingStep);
            }

        }
        return pbWaitStep;
    }


    private static final Logger LOGGER = LogManager.getLogger(AgvJsmPbWaitingStepCallable.class);

}
