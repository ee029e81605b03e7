/*
 * Maps job step state names onto six constants. Each constant gives, for a control action, the
 * event name, start and end waypoints, drive stage and stale-projection threshold of one job step.
 * The two getAdapter lookups scan values() in declaration order and compare each constant's _steps
 * names case-insensitively. The IAhtJobStepType lookup falls back to Idle when no name matches,
 * while the CheJobStepStateEnum lookup returns null. Start positions for driving steps depend on
 * the twin execution order and on the related control action, so twin legs chain their positions
 * together.
 */
package com.talbero.control.portal.optimization.agv.jsm.estimators;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * JobStepType ENUM is not enough to define the time range.
 * AhtJobStepTypeAdapter will define time range beginning and end per job step.
 */
public enum AhtJobStepTypeAdapter {

  /**
   * Start and end are both the estimated start position, so an idle step covers no distance and
   * uses the shorter waiting threshold.
   */
  Idle() {
    @Override
    public String getJobStepEventName() {
      return "AGV_FIND_NEXT_DISPATCH";
    }

    @Override
    public IAhtWaypoint getJobStepStartPosition(final IAhtControlAction inAction) {
      return inAction.getEstimatedStartPosition();
    }

    @Override
    public IAhtWaypoint getJobStepEndPosition(final IAhtControlAction inAction) {
      return inAction.getEstimatedStartPosition();
    }

    @Override
    public IAhtDriveStage getDriveStage() {
      return RECEIVE;
    }

    @Override
    public int getStaleProjectionDelayThreshold() {
      return WAITING_DELAY_THRESHOLD;
    }

    @Override
    public String[] getSteps() {
      return _steps;
    }

    // getSteps hands out this array itself, so any caller that changes an entry also changes what
    // getAdapter matches for this constant.
    private String[] _steps = new String[]{"IDLE"};
  },
  EmptyToOrig() {
    @Override
    public String getJobStepEventName() {
      return "AGV_UNLADEN_TRAVEL_COMPLETE";
    }

    @Override
    public IAhtWaypoint getJobStepStartPosition(final IAhtControlAction inAction) {

      final IAhtWaypoint estimatedStartPosition;
      // If a second twin leg has no related action, it falls through to its own estimated start
      // position, like a single move.
      if (JobExecutionOrderEnum.TWIN_SECOND.equals(inAction.getMoveExecutionOrder())
          && inAction.getRelatedControlAction() != null) {
        // For second leg of a twin move we use the 1st leg's origin
        estimatedStartPosition = inAction.getRelatedControlAction().getOriginWaypoint();
      } else {
        estimatedStartPosition = inAction.getEstimatedStartPosition();
      }
      return estimatedStartPosition;
    }

    @Override
    public IAhtWaypoint getJobStepEndPosition(final IAhtControlAction inAction) {
      return inAction.getOriginWaypoint();
    }

    @Override
    public IAhtDriveStage getDriveStage() {
      return RECEIVE;
    }

    @Override
    public int getStaleProjectionDelayThreshold() {
      return DRIVING_DELAY_THRESHOLD;
    }

    @Override
    public String[] getSteps() {
      return _steps;
    }

    // Matching ignores case, so a state named "repositioning" also resolves here and is estimated
    // as unladen travel to the origin.
    private String[] _steps = new String[]{
        "TORAILTOCOLLECTCNTR",
        "TOSHIPTOCOLLECTCNTR",
        "TOROWTOCOLLECTCNTR",
        "REPOSITIONING"
    };
  },
  EmptyAtOrig() {
    @Override
    public String getJobStepEventName() {
      return "AGV_FETCH_COMPLETE";
    }

    @Override
    public IAhtWaypoint getJobStepStartPosition(final IAhtControlAction inAction) {
      return inAction.getOriginWaypoint();
    }

    @Override
    public IAhtWaypoint getJobStepEndPosition(final IAhtControlAction inAction) {
      return inAction.getOriginWaypoint();
    }

    @Override
    public IAhtDriveStage getDriveStage() {
      return RECEIVE;
    }

    @Override
    public int getStaleProjectionDelayThreshold() {
      return WAITING_DELAY_THRESHOLD;
    }

    @Override
    public String[] getSteps() {
      return _steps;
    }

    private String[] _steps = new String[]{
        "ATRAILTOCOLLECTCNTR",
        "ATSHIPTOCOLLECTCNTR",
        "ATROWTOCOLLECTCNTR"
    };
  },
  LadenToDest() {
    @Override
    public String getJobStepEventName() {
      return "AGV_LADEN_TRAVEL_COMPLETE";
    }

    @Override
    public IAhtWaypoint getJobStepStartPosition(final IAhtControlAction inAction) {
      // The underway check runs before the twin checks, so an underway action heading to a put
      // starts from the worker's last known waypoint even on a twin leg. Calling equals on the
      // constant avoids dereferencing the lookup result, which is null when the next step type is
      // null.
      if (inAction.isUnderway() && LadenAtDest.equals(getAdapter(inAction.getNextJobStepType()))) {
        // If the next job step is to deliver the container and the action is "underway" then assume we've progressed to the current position
        return inAction.getWorker().getLastKnownWaypoint();
      }
      // Checks run in order and the first match returns. A twin leg whose related action is null
      // skips both twin branches and starts at its own origin.
      if (JobExecutionOrderEnum.TWIN_FIRST.equals(inAction.getMoveExecutionOrder())
          && inAction.getRelatedControlAction() != null) {
        // For first leg of a twin move we use the 2nd leg's origin
        return inAction.getRelatedControlAction().getOriginWaypoint();
      }
      if (JobExecutionOrderEnum.TWIN_SECOND.equals(inAction.getMoveExecutionOrder())
          && inAction.getRelatedControlAction() != null) {
        // For second leg of a twin move we use the 1st leg's destination
        return inAction.getRelatedControlAction().getDestinationWaypoint();
      }
      return inAction.getOriginWaypoint();
    }

    @Override
    public IAhtWaypoint getJobStepEndPosition(final IAhtControlAction inAction) {
      return inAction.getDestinationWaypoint();
    }

    @Override
    public int getStaleProjectionDelayThreshold() {
      return DRIVING_DELAY_THRESHOLD;
    }

    @Override
    public IAhtDriveStage getDriveStage() {
      return DELIVER;
    }

    @Override
    public String[] getSteps() {
      return _steps;
    }

    private String[] _steps = new String[]{
        "TORAILTODROPCNTR",
        "TOSHIPTODROPCNTR",
        "TOROWTODROPCNTR"
    };
  },
  LadenAtDest() {
    @Override
    public String getJobStepEventName() {
      return "AGV_PUT_COMPLETE";
    }

    @Override
    public IAhtWaypoint getJobStepStartPosition(final IAhtControlAction inAction) {
      // The put happens at the destination, so both ends are the destination and the step has no
      // drive distance.
      return inAction.getDestinationWaypoint();
    }

    @Override
    public IAhtWaypoint getJobStepEndPosition(final IAhtControlAction inAction) {
      return inAction.getDestinationWaypoint();
    }

    @Override
    public IAhtDriveStage getDriveStage() {
      return DELIVER;
    }

    @Override
    public int getStaleProjectionDelayThreshold() {
      return WAITING_DELAY_THRESHOLD;
    }

    @Override
    public String[] getSteps() {
      return _steps;
    }

    private String[] _steps = new String[]{
        "ATRAILTODROPCNTR",
        "ATSHIPTODROPCNTR",
        "ATROWTODROPCNTR"
    };
  },
  WaitAtPBuffer() {
    @Override
    public String getJobStepEventName() {
      return "AGV_BUFFER_WAIT_COMPLETE";
    }

    @Override
    public IAhtWaypoint getJobStepStartPosition(final IAhtControlAction inAction) {
      // The wait starts wherever the worker was last seen, not at a planned waypoint.
      return inAction.getWorker().getLastKnownWaypoint();
    }

    @Override
    public IAhtWaypoint getJobStepEndPosition(final IAhtControlAction inAction) {
      // The worker's current step type goes through the IAhtJobStepType lookup, which returns null
      // only for a null step type; unknown names give Idle. So the error branch covers a worker
      // with no step type and falls back to the destination.
      AhtJobStepTypeAdapter adapter = getAdapter(inAction.getWorker().getJobStepType());
      if (adapter == null) {
        LOGGER.error("getJobStepEndPosition() - AhtJobStepTypeAdapter.getAdapter returned null for " + inAction);
        return inAction.getDestinationWaypoint();
      }
      IAhtDriveStage currentDriveStage = adapter.getDriveStage();
      // A current step whose drive stage has name key "Fetch" ends the wait at the origin. Any
      // other stage, or a null stage such as this constant's own, ends it at the destination.
      if (currentDriveStage != null && "Fetch".equals(currentDriveStage.getNameKey())) {
        return inAction.getOriginWaypoint();
      } else {
        return inAction.getDestinationWaypoint();
      }
    }

    @Override
    public IAhtDriveStage getDriveStage() {
      // This is the only constant with no drive stage; callers receive null and pass it on.
      return null;
    }

    @Override
    public int getStaleProjectionDelayThreshold() {
      return WAITING_DELAY_THRESHOLD;
    }

    @Override
    public String[] getSteps() {
      return _steps;
    }

    private String[] _steps = new String[]{
        "ATPARALLELBUFFER"
    };
  };
  private static final IAhtDriveStage RECEIVE = AhtDriveStage.RECEIVE_STAGE;
  private static final IAhtDriveStage DELIVER = AhtDriveStage.DELIVER_STAGE;


  public abstract String getJobStepEventName();

  public abstract IAhtWaypoint getJobStepStartPosition(final IAhtControlAction inAction);

  public abstract IAhtWaypoint getJobStepEndPosition(final IAhtControlAction inAction);

  public abstract String[] getSteps();

  public abstract IAhtDriveStage getDriveStage();

  public abstract int getStaleProjectionDelayThreshold();

  /**
   * Returns null for a null argument and Idle when no name matches. For example, a step type named
   * "toshiptodropcntr" reaches LadenToDest through equalsIgnoreCase. Every name appears under one
   * constant only, so declaration order never changes the result.
   */
  public static AhtJobStepTypeAdapter getAdapter(IAhtJobStepType inJobStepType) {
    if(inJobStepType == null){
      return null;
    }
    
    for (AhtJobStepTypeAdapter item : values()) {
      for (String s : item.getSteps()) {
        if (s.equalsIgnoreCase(inJobStepType.getEnum().getName())) {
          return item;
        }
      }
    }
    return Idle;
  }

  /**
   * Unlike the other overload, this one has no null guard and returns null rather than Idle when
   * no constant lists the state's name.
   */
  public static AhtJobStepTypeAdapter getAdapter(CheJobStepStateEnum inJobStepType) {
    for (AhtJobStepTypeAdapter item : values()) {
      for (String s : item.getSteps()) {
        if (s.equalsIgnoreCase(inJobStepType.getName())) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * The driving estimator adds these to the current time as seconds: driving steps tolerate 60
   * seconds of lateness before being re-anchored, and waiting steps tolerate 30.
   */
  private static final int DRIVING_DELAY_THRESHOLD = 60;
  private static final int WAITING_DELAY_THRESHOLD = 30;

  // Logger
  private static final Logger LOGGER = LogManager.getLogger(AhtJobStepTypeAdapter.class);
}
