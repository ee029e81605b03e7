package com.talbero.control.business.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts a TZ reservation window into TZ wait step JobStepProjections, keyed by job type.
 *
 * If given WorkAssignment is of type AGV, then the corresponding ASC TZ wait step projection is
 * resolved using the related projection of the AGV TZ wait step projection. If the AGV wait step
 * projection has no related projection, then the ASC WorkAssignment is resolved based on the given
 * AGV WorkAssignment.
 *
 * If given WorkAssignment is of type ASC, then the AGV WorkAssignment is resolved based on the given
 * ASC WorkAssignment.
 *
 * If both AGV and ASC wait step projections are available:
 *
 * Step 1:
 * Any wait step projection that starts before the reservation window start is moved to start at
 * the reservation window start.
 *
 * Step 2:
 * If the AGV wait step projection ends after the ASC wait step projection, then the AGV wait step
 * projection end is set to the reservation window end. Otherwise the ASC wait step projection end
 * is set to the reservation window end.
 *
 * If only one wait step is available, the whole reservation window is assigned to it.
 */
public class TzReservationConverter {
  private static final Logger LOGGER = Logger.getLogger(TzReservationConverter.class);

  /**
   * The AGV wait step is resolved first because, for an AGV WorkAssignment, the ASC wait step can
   * be taken from the AGV projection's related projection.
   */
  public Map<CheInstructionTypeEnum, JobStepProjection> transformTzReservationToProjections(WorkAssignment inWorkAssignment,
                                                                                            QueueTimeWindow inWindow) {
    logDebug("Converting reservation window=[Start=" + inWindow.getStart() + ",End=" + inWindow.getEnd() + "]" +
             "for WA" + inWorkAssignment);

    WaitStepProjection agvWaitStepProjection = findAgvWaitStepProjection(inWorkAssignment);
    WaitStepProjection ascWaitStepProjection = findAscWaitStepProjection(inWorkAssignment, agvWaitStepProjection);
    return transformWaitStepProjections(inWorkAssignment, inWindow, ascWaitStepProjection, agvWaitStepProjection);
  }

  private void logRevisedProjections(QueueTimeWindow inWindow, List<JobStepProjection> inWaitProjections) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Reservation window start time " + inWindow.getStart() + ", end time " + inWindow.getEnd());
      LOGGER.debug("Revised wait step projections..");
      for (JobStepProjection projection : inWaitProjections) {
        LOGGER.debug(projection);
      }
    }
  }

  /**
   * Finds AGV wait step which is associated to given WorkAssignment.
   *
   * @return AGV WA TZ wait step projection.
   */
  @Nullable
  private WaitStepProjection findAgvWaitStepProjection(WorkAssignment inWorkAssignment) {
    WorkAssignment agvWa = inWorkAssignment;
    // Only CHEs of kind ASC are mapped to their AGV WorkAssignment; any other WorkAssignment is
    // used as the AGV one unchanged.
    if (isAscWa(inWorkAssignment)) {
      try {
        agvWa = getControlFinder().resolveAgvWaFromAscWa(inWorkAssignment);
      } catch (BizViolation inBizViolation) {
        // A failed lookup is treated as "no AGV WorkAssignment", so only the ASC wait step can be
        // revised.
        agvWa = null;
      }
    }
    logDebug("Given WA is " + inWorkAssignment + ", corresponding AGV WA is " + agvWa);
    return composeWaitStepProjection(agvWa);
  }

  /**
   * Finds ASC wait step which is associated to given WorkAssignment.
   *
   * @return ASC WA TZ wait step projection
   */
  @Nullable
  private WaitStepProjection findAscWaitStepProjection(WorkAssignment inWorkAssignment,
                                                       WaitStepProjection inAgvWaitStepProjection) {
    WorkAssignment ascWa = null;
    // The ASC WorkAssignment is looked up from the AGV one only when the AGV projection has no
    // related projection. If a related projection exists but is not EMPTYATROW or LADENATROW,
    // ascWa stays null and no ASC wait step is returned.
    if (isAgvWa(inWorkAssignment)) {
      if (inAgvWaitStepProjection != null && inAgvWaitStepProjection._jobStepProjection != null &&
          inAgvWaitStepProjection._jobStepProjection.getJspRelatedProjection() != null) {
        JobStepProjection ascProjection = inAgvWaitStepProjection._jobStepProjection.getJspRelatedProjection();
        if (CheJobStepStateEnum.EMPTYATROW.equals(ascProjection.getJspJobStepState()) ||
            CheJobStepStateEnum.LADENATROW.equals(ascProjection.getJspJobStepState())) {
          logDebug("Given WA is an AGV WA, corresponding ASC wait step projection is resolved using " +
                   "related JSP of AGV JSP");
          // Here the job type comes from the related projection's own WorkAssignment, and the wait
          // step from that projection's job step.
          return new WaitStepProjection(ascProjection.getJspWorkAssignment().getWorkassignmentJobType(),
                                        ascProjection.getJobStep(), ascProjection);
        }
      } else {
        ascWa = getControlFinder().resolveAscWaFromAgvWa(inWorkAssignment);
      }
    } else {
      // Any WorkAssignment whose CHE is not AGV or auto truck is taken to be the ASC one.
      ascWa = inWorkAssignment;
    }
    logDebug("Given WA is " + inWorkAssignment + ", corresponding ASC WA is " + ascWa);
    return composeWaitStepProjection(ascWa);
  }

  @Nullable
  private WaitStepProjection composeWaitStepProjection(@Nullable WorkAssignment inWorkAssignment) {
    WaitStepProjection waitStepProjection = null;
    if (inWorkAssignment != null) {
      CheJobStepStateEnum waitStep = JsmUtils.resolveTzWaitStep(inWorkAssignment);
      if (waitStep != null) {
        // Holds the projection of whichever WorkAssignment is passed, AGV or ASC. It may be null;
        // the wait step is still returned so a projection can be created for it later.
        JobStepProjection agvProjection = findProjection(inWorkAssignment.getPrimaryKey(), waitStep);
        waitStepProjection =  new WaitStepProjection(inWorkAssignment.getWorkassignmentJobType(), waitStep, agvProjection);
      }
    }
    return waitStepProjection;
  }

  private boolean isAgvWa(WorkAssignment inAssignment) {
    return inAssignment.getWorkassignmentChe().isAgvOrAutoTruck();
  }

  private boolean isAscWa(WorkAssignment inAssignment) {
    return CheKindEnum.ASC.equals(inAssignment.getWorkassignmentChe().getCheKindEnum());
  }

  /**
   * Searches for a <code>JobStepProjection</code> given waGkey and jobStep to search for.
   *
   * @return <code>JobStepProjection</code> result of search or null if no matching projection was found
   */
  @Nullable
  private JobStepProjection findProjection(Serializable inWaGKey, CheJobStepStateEnum inJobStep) {
    List<JobStepProjection> projections = JobStepProjection.findJobStepProjection(inWaGKey, inJobStep);
    return !projections.isEmpty() ? projections.get(0) : null;
  }

  private Map<CheInstructionTypeEnum, JobStepProjection> transformWaitStepProjections(WorkAssignment inWorkAssignment,
                                                                                      QueueTimeWindow inReservationWindow,
                                                                                      WaitStepProjection inAscWaitStep,
                                                                                      WaitStepProjection inAgvWaitStep) {
    Map<CheInstructionTypeEnum, JobStepProjection> revisedWaitProjections = new HashMap<CheInstructionTypeEnum, JobStepProjection>();

    JobStepProjection ascWaitProjection =  inAscWaitStep != null ? inAscWaitStep._jobStepProjection : null;
    JobStepProjection agvWaitProjection =  inAgvWaitStep != null ? inAgvWaitStep._jobStepProjection : null;

    //step1: perform resolution if both AGV and ASC projections are available.
    if (agvWaitProjection != null && ascWaitProjection != null) {
      logDebug("Given WA is" + inWorkAssignment + ", revising both AGV & ASC wait step projections");
      // Starts are revised before ends so the end comparison and the integrity pass see the
      // adjusted starts. Example: window 10:00–10:30, AGV 09:50–10:20, ASC 10:05–10:15. The AGV
      // start moves to 10:00; the AGV ends after the ASC, so the AGV end becomes 10:30 and the ASC
      // stays 10:05–10:15.
      reviseJobStartTime(agvWaitProjection, inReservationWindow.getStart());
      reviseJobStartTime(ascWaitProjection, inReservationWindow.getStart());
      reviseJobEndTime(agvWaitProjection, ascWaitProjection, inReservationWindow.getEnd());

      revisedWaitProjections.put(inAgvWaitStep._jobType, agvWaitProjection);
      revisedWaitProjections.put(inAscWaitStep._jobType, ascWaitProjection);
    } else {
      //step2: at most one of the AGV or ASC wait step projections is available; dump the whole
      // reservation window on the available wait step.
      if (inAscWaitStep == null && inAgvWaitStep == null) {
        // Returns an immutable empty map and skips the integrity revision.
        return Collections.emptyMap();
      }

      // When the AGV step has no projection, the ASC step, if any, is chosen, even if its own
      // projection is also null. With no ASC step, the AGV step is chosen even without a projection.
      WaitStepProjection theOnlyAvailableWaitStep = agvWaitProjection != null || inAscWaitStep == null ? inAgvWaitStep : inAscWaitStep;
      if (theOnlyAvailableWaitStep != null) {
        JobStepProjection theOnlyJsp = dumpWholeReservationToSingleCheJobStep(inWorkAssignment, inReservationWindow,
                                                                              theOnlyAvailableWaitStep);
        revisedWaitProjections.put(theOnlyAvailableWaitStep._jobType, theOnlyJsp);
      }
    }

    // Starts are only ever moved later, never earlier, so a start can lie past the new end.
    // Example: ASC start 10:40 with end set to window end 10:30; the end is reset to 10:40, giving
    // a zero-length step.
    performIntegrityRevision(revisedWaitProjections);
    return revisedWaitProjections;
  }

  private void reviseJobStartTime(JobStepProjection inProjection, Date inReservationStartTime) {
    if (inProjection.startsBefore(inReservationStartTime)) {
      logDebug("Projected TZ wait step " + inProjection + " starts before the reservation start=" +
               inReservationStartTime + "; should be set same as the reservation start time.");
      inProjection.updateStartTime(inReservationStartTime);
    }
  }

  /**
   * The comparison is between the two projections' end times, not against the reservation end.
   * Equal ends send the reservation end to the ASC projection.
   */
  private void reviseJobEndTime(JobStepProjection inAgvProjection, JobStepProjection inAscProjection, Date inReservationEndTime) {
    //inAgvProjection can never be null, thus there is no check for inAgvProjection's null value.
    if (inAgvProjection.endsAfter(inAscProjection.getEndTime())) {
      logDebug("Projected AGV TZ wait step " + inAgvProjection + " ends after the reservation end=" +
               inReservationEndTime + "; should be set same as the reservation end time.");
      inAgvProjection.updateEndTime(inReservationEndTime);
    } else {
      logDebug("Updating ASC TZ wait step end time to be same as the reservation end time.");
      inAscProjection.updateEndTime(inReservationEndTime);
    }
  }

  private void performIntegrityRevision(Map<CheInstructionTypeEnum, JobStepProjection> inProjections) {
    for (JobStepProjection projection : inProjections.values()) {
      if (projection.endsBefore(projection.getStartTime())) {
        logDebug("TZ wait step " + projection + " end time is after the start time, update end time same as the start time.");
        projection.updateEndTime(projection.getStartTime());
      }
    }
  }

  private JobStepProjection dumpWholeReservationToSingleCheJobStep(WorkAssignment inWorkAssignment,
                                                                   QueueTimeWindow inReservationWindow,
                                                                   WaitStepProjection inWaitProjection) {
    JobStepProjection projection = inWaitProjection._jobStepProjection;
    logDebug("Given WA is " + inWorkAssignment + ", dumping whole reservation window to the only projected wait step=" + projection);

    // With no existing projection, a new one is built and tied to the given WorkAssignment and the
    // resolved wait step.
    if (projection == null) {
      projection = new JobStepProjection();
      projection.setFieldValue(ArgoField.JSP_WORK_ASSIGNMENT, inWorkAssignment);
      projection.setFieldValue(ArgoField.JSP_JOB_STEP_STATE, inWaitProjection.getWaitStepEnum());
    }
    // Both start and end are overwritten with the window, regardless of the projection's previous
    // times.
    projection.updateTimeStamps(inReservationWindow.getStart(), inReservationWindow.getEnd());
    return projection;
  }

  private IControlFinder getControlFinder() {
    return (IControlFinder)Roastery.getBean("controlFinder");
  }

  private void logDebug(String inMessage) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(inMessage);
    }
  }

  /**
   * Pairs a wait step state and job type with its projection, which may be null when none exists
   * yet.
   */
  private static class WaitStepProjection {
    private CheInstructionTypeEnum _jobType;
    private CheJobStepStateEnum    _waitStepEnum;
    private JobStepProjection      _jobStepProjection;

    private WaitStepProjection(@NotNull CheInstructionTypeEnum inJobType,
                               @NotNull CheJobStepStateEnum inWaitStepEnum,
                               @Nullable JobStepProjection inProjection) {
      this._jobType = inJobType;
      this._waitStepEnum = inWaitStepEnum;
      this._jobStepProjection = inProjection;
    }

    public CheJobStepStateEnum getWaitStepEnum() {
      return _waitStepEnum;
    }
  }
}
