/*
 * Estimates the start and end times of one job step for a control action. The step's state selects
 * an adapter, which picks the start and end waypoints. The time window comes from the request's
 * start time and from the move's estimated crane move time for the adapter's drive stage. A drive
 * time manager turns the waypoints and window into a drive time in seconds, which is added to the
 * start or subtracted from the end depending on traversal direction. The result is an AhtJobStep
 * that keeps any earlier projection's key and relation, returned in a map keyed by the control
 * action's gkey.
 */
package com.talbero.control.portal.optimization.agv.jsm.estimators;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.dtm.DriveTimeManager;
import com.talbero.control.business.dtm.EciDriveTimeManager;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtJobStep;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Used to estimate a job step projection of an AGV
 * on an underway DriveJob.
 */
public class AhtJsmDrivingStepCallable implements Callable {
  /**
   * Only the request and the drive time manager are kept. The adapter is looked up again from the
   * cached state every time it is needed.
   */
  public AhtJsmDrivingStepCallable(final AhtJobStepEstimationRequest inRequest, IDriveTimeManager inAgvDtm) {
    _request = inRequest;
    _jobStepState = inRequest.getJobStepState();
    _dtmFacade = inAgvDtm;
  }

  /**
   * @return HashMap<Serializable, IAhtJobStep> with controlAction.gkey and IAhtJobStep
   * @throws Exception if anything goes wrong
   */
  public Object call() throws Exception {
    IAhtControlAction controlAction = _request.getControlAction();
    IAhtWorker agv = controlAction.getWorker();
    IAhtMove job = controlAction.getMove();
    final IAhtWaypoint startWaypoint = getJobStepStartWaypoint();
    final IAhtWaypoint endWaypoint = getJobStepEndWaypoint();

    Date endTime;
    Date startTime;
    // In reverse traversal the end is anchored. A missing or later crane move time collapses the
    // window to zero length at the end time, so start never follows end.
    if(_request.getReverseTraversal()) {
      // Reverse traversal: endTime is in the future and is relatively known, and the start time is in the past, and thus not known
      endTime = _request.getStartTime();
      // For a buffer-wait state the drive stage is null, and that null is passed straight to the
      // move.
      startTime = job.getEstimatedCraneMoveTime(AhtJobStepTypeAdapter.getAdapter(_jobStepState).getDriveStage());
      if(startTime == null){
        startTime = endTime;
      }
      if (endTime.before(startTime)) {
        startTime = endTime;
      }
    } else {
      // Normal traversal: start time is in present or future, and is relatively known.  End time is in the future, and not known
      startTime = _request.getStartTime();
      // In normal traversal the start is anchored. For example, start 10:00:00 with crane time
      // 09:59:00 gives end 10:00:00 after the clamp below.
      endTime = job.getEstimatedCraneMoveTime(AhtJobStepTypeAdapter.getAdapter(_jobStepState).getDriveStage());
      if (endTime == null) {
        endTime = startTime;
      }
      if (endTime.before(startTime)) {
        endTime = startTime;
      }
    }

    // The estimate is in seconds and is truncated with intValue below, so 42.9 seconds counts as
    // 42.
    final Double driveTimeEstimate = getDriveTimeEstimate(agv, startWaypoint, endWaypoint, startTime, endTime);
    if(LOGGER.isTraceEnabled()) {
      LOGGER.trace("Control action[" + _request.getControlAction().getNameKey() + "] estimator for job step["
                      + _request.getJobStepState() + "]: obtained drive time = " + driveTimeEstimate
                      + " sec \n from = " + startWaypoint + "\n to = " + endWaypoint);
    }
    // Reusing the earlier projection's primary key, related projection and relation type keeps the
    // new estimate linked to the same projection record.
    final IJobStepProjection oldStep = _request.getControlAction().getJobStepProjection(_jobStepState);
    final AhtJobStepType jobStepType = new AhtJobStepType(_jobStepState.getName());
    AhtJobStep jobStep = null;
    if (oldStep == null) {
      jobStep = new AhtJobStep(_request.getControlAction().getWorker().getGkey(), _request.getControlAction().getMove().getMoveGkey(), jobStepType);
    } else {
      jobStep = new AhtJobStep(oldStep.getPrimaryKey(), _request.getControlAction().getWorker().getGkey(), _request.getControlAction().getMove().getMoveGkey(), jobStepType);
      jobStep.setJspRelatedProjection(oldStep.getJspRelatedProjection());
      jobStep.setJspRelationType(oldStep.getJspRelationType());
    }
    Calendar estimationCalendar = new GregorianCalendar();
    if (_request.getReverseTraversal()) {
        // Works back from the end. For example, end 10:05:00 with a 90-second drive gives a start
        // of 10:03:30.
        estimationCalendar.setTime(endTime);
        estimationCalendar.add(Calendar.SECOND, -1 * driveTimeEstimate.intValue());
        jobStep.setEstimates(estimationCalendar.getTime(), endTime);
    } else {
      // Works forward from the start. For example, start 10:00:00 with a 120-second drive gives an
      // end of 10:02:00.
      estimationCalendar.setTime(startTime);
      estimationCalendar.add(Calendar.SECOND, driveTimeEstimate.intValue());
      jobStep.setEstimates(startTime, estimationCalendar.getTime());
      //Adjust the ETA to be real-time (now plus drive time) of what is expected in the future
      Date now = ArgoUtils.timeNow();
      // The ETA counts as stale when it is more than the adapter's threshold behind now and the
      // action is underway. For example, a LadenToDest threshold of 60 with now at 10:10:00 makes
      // an ETA of 10:08:30 stale.
      if(estimationCalendar.getTime().before(DateUtils.addSeconds(now, -1 * AhtJobStepTypeAdapter.getAdapter(_jobStepState).getStaleProjectionDelayThreshold()))
        && controlAction.isUnderway()){
        // Only steps at or after the worker's current step in the sequence are moved. If the
        // worker's step type is not in the sequence, the index is -1 and nothing changes. When
        // moved, the start is kept and the end becomes now plus the drive time.
        List<IAhtJobStepType> jobSteps =  controlAction.getJobStepModelContext().getJobStepSequence();
        int currentStepindex = jobSteps.lastIndexOf(jobStep.getAgvJobStepType());
        int underwayStepIndex = jobSteps.lastIndexOf(controlAction.getWorker().getJobStepType());
        if(underwayStepIndex > -1 && currentStepindex >= underwayStepIndex){
          jobStep.setEstimates(startTime, DateUtils.addSeconds(now, driveTimeEstimate.intValue()));
        }
      }
    }
    final Map<Serializable, IAhtJobStep> results = new HashMap<Serializable, IAhtJobStep>();
    // The map always holds exactly one entry.
    results.put(_request.getControlAction().getGkey(), jobStep);
    return results;
  }

  /**
   * Non-standard managers get the computed window. The standard managers are bypassed for the
   * control manager's refined drive time, with both times set to now, so the crane-based window is
   * ignored.
   */
  private Double getDriveTimeEstimate(IAhtWorker inAgv, IAhtWaypoint inStartWaypoint, IAhtWaypoint inEndWaypoint, Date inStartTime, Date inEndTime) throws BizViolation{
    if(!isN4StandardDriveTimeManager()){
      return _dtmFacade.getDriveTime(inAgv, inStartWaypoint, inEndWaypoint, _jobStepState, inStartTime, inEndTime);
    }else{
      //If the default N4 drive time manager is enabled, the refined approach however shall still be used.
      Date timeNow = ArgoUtils.timeNow();
      return getControlManager().getRefinedDriveTime(inAgv, _jobStepState, inStartWaypoint, inEndWaypoint, timeNow, timeNow);
    }
  }

  /**
   * Protected, so a subclass can change which managers count as standard and so switch the
   * estimation path.
   */
  protected boolean isN4StandardDriveTimeManager(){
    return _dtmFacade instanceof EciDriveTimeManager || _dtmFacade instanceof DriveTimeManager;
  }

  private final AhtJobStepEstimationRequest _request;
  private final CheJobStepStateEnum _jobStepState;

  private IAhtWaypoint getJobStepStartWaypoint() {
    return AhtJobStepTypeAdapter.getAdapter(_jobStepState).getJobStepStartPosition(_request.getControlAction());
  }

  private IAhtWaypoint getJobStepEndWaypoint() {
    return AhtJobStepTypeAdapter.getAdapter(_jobStepState).getJobStepEndPosition(_request.getControlAction());
  }

  private IControlManager getControlManager() {
    // The control manager is fetched by bean name on each call, not cached.
    return (IControlManager) Roastery.getBean("controlManager");
  }

  private static final Logger LOGGER = LogManager.getLogger(AhtJsmDrivingStepCallable.class);
  private final IDriveTimeManager _dtmFacade;
}
