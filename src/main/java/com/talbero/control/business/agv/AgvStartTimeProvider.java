/*
 * Works out when an AGV should start a job step for one control action. The result is either the
 * current time or a push-rate crane time minus an estimated work-sequence drive time.
 * calculateStartTime first calls shouldDispatchNow, which sets _pushrateTime as a side effect.
 * Only after that does it fetch a drive time manager and add up the unladen, laden, twin and ASC
 * times before subtracting them through calculateDispatchTime. The helpers share state through
 * fields, so _driveTimeManager, _twinAhtControlAction and _stringBuffer must be set before the
 * helpers that read them run. Any exception makes the result the current time.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.jsm.JsmUtils;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgvStartTimeProvider
    implements IAgvStartTimeProvider {

  /**
   * AH Control Action that will be used to calculate Jsp start time.
   */
  protected IAhtControlAction _ahtControlAction;

  /**
   * Used in case of twin load.
   */
  protected IAhtControlAction _twinAhtControlAction;

  /**
   * Used to fetch drive time between two waypoints.
   */
  protected IDriveTimeManager _driveTimeManager;

  /**
   * The intended time of move.
   */
  protected Date _pushrateTime;

  /**
   * Supplies the drive time manager, which is fetched again on each calculateStartTime call that
   * gets past the dispatch-now checks.
   */
  protected IDriveTimeManagerProvider _driveTimeManagerProvider;

  /**
   * Decides whether the twin drive times are computed at all; if it says no, both twin times stay
   * 0.
   */
  protected IAgvTransferHelper _agvTransferHelper;

  /**
   * May be null, in which case shouldDispatchNow always returns true.
   */
  protected IAhtSchedulerConfigurationProvider _configurationProvider;

  /**
   * Collects debug text for load moves. It is recreated on each load calculation and appended to
   * by getAscTravelTimeInSecs, so it must exist before that method runs.
   */
  protected StringBuffer _stringBuffer;

  private static final Logger LOGGER = Logger.getLogger(AgvStartTimeProvider.class);

  /**
   * The twin action, drive time manager and push-rate time start unset and are filled in during
   * calculateStartTime.
   */
  public AgvStartTimeProvider(IDriveTimeManagerProvider inIDriveTimeManagerProvider,
                              IAgvTransferHelper inAgvTransferHelper,
                              @NotNull IAhtControlAction inIAhtControlAction,
                              @Nullable IAhtSchedulerConfigurationProvider inConfigurationProvider) {
    _driveTimeManagerProvider = inIDriveTimeManagerProvider;
    _agvTransferHelper = inAgvTransferHelper;
    _ahtControlAction = inIAhtControlAction;
    _configurationProvider = inConfigurationProvider;
  }


  protected boolean isPushrateOn() {
    // True only when MOVE_TIME_SOURCE is set to GLOBAL_PUSH_RATE_TIME for the current thread's
    // user context.
    return (InventoryConfig.MOVE_TIME_SOURCE.isSetTo("GLOBAL_PUSH_RATE_TIME", ContextHelper.getThreadUserContext()));
  }

  /**
   * Is the agv blocking other agvs?
   */
  protected boolean isAgvPossiblyBlockingOtherAgvs() {
    Serializable cheGkey = _ahtControlAction.getWorker().getGkey();
    // Reloads the persisted Che by the worker's gkey; if none is found, the AGV is treated as not
    // blocking.
    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
    if(che != null) {
      String lastPosition = che.getCheLastPosition();
      LocPosition lastKnownPostion = che.getCheLastKnownLocPos();
      if(lastKnownPostion != null && (lastKnownPostion.isMaintenance() || lastKnownPostion.isRecharge())){
        return true;
      }
      if(lastPosition != null) {
        // Builds the UNKNOWN location-type prefix character followed by ":UNDEFINED" and requires
        // an exact string match with the last position.
        String undefinedLocation = "" + LocPosition.getPositionPrefixChar(LocTypeEnum.UNKNOWN) + ":" + "UNDEFINED";
        if (lastPosition.equals(undefinedLocation)) {
          return true;
        }
      }
    }
    return false;
  }

  protected String determineDriveStage(IAhtMove inAhtMove) {
    // DSCH maps to the Fetch stage and every other move kind maps to Put; the stage picks which
    // estimated crane time shouldDispatchNow reads.
    return "DSCH".equals(inAhtMove.getMoveKind().getNameKey()) ? "Fetch" : "Put";
  }

  protected boolean isAhtMoveStatusPlanned(IAhtMove inAhtMove) {
    return "Planned".equals(inAhtMove.getStatus().getNameKey());
  }

  protected String getAhtMoveKind(IAhtMove inAhtMove) {
    return inAhtMove.getMoveKind().getNameKey();
  }

  /**
   * Get the last unladen waypoint for the AGV through which it will move.
   *
   * @return unladen waypoint
   */
  protected IAhtWaypoint getUnladenOriginForAgv() {
    // A worker whose status is Busy and whose order is not SecondCycle is taken to start from the
    // end waypoint of its first assigned move. In every other case, including an empty move list
    // or a null first move, it starts from its last known waypoint.
    Map<ControlActionTypeCategory, String> structuredRepresentation =
        _ahtControlAction.getControlActionType().getStructuredRepresentation();
    String actionStatus = structuredRepresentation.get(ControlActionTypeCategory.STATUS);
    String actionOrder = structuredRepresentation.get(ControlActionTypeCategory.ORDER);

    // Check if the AGV still has an ongoing move.
    boolean hasOngoingMove = "Busy".equals(actionStatus)
                             && !"SecondCycle".equals(actionOrder);

    if (hasOngoingMove) {
      List<IAhtMove> assignedMoves = _ahtControlAction.getWorker().getAssignedMoves();

      if (!assignedMoves.isEmpty()) {
        // Get the first assigned move from the assigned moves.
        IAhtMove firstAssignedMove = assignedMoves.get(0);
        if (firstAssignedMove != null) {
          return firstAssignedMove.getEndWaypoint();
        }
      }
    }

    return _ahtControlAction.getWorker().getLastKnownWaypoint();
  }

  /**
   * Are we trying to plan a FirstTwin move?
   *
   * @return true if this action is assigning a FirstTwin to an AHT move.
   */
  protected boolean isFirstTwinControlAction() {
    // Because && binds tighter than ||, this is true when ORDER is FirstTwin, or when ACTION is
    // Keep and the execution order is TWIN_FIRST.
    return "FirstTwin".equals(_ahtControlAction.getControlActionType().getStructuredRepresentation().get(
        ControlActionTypeCategory.ORDER))
           ||
           "Keep".equals(_ahtControlAction.getControlActionType().getStructuredRepresentation().get(
               ControlActionTypeCategory.ACTION))
           &&
           _ahtControlAction.getMoveExecutionOrder().equals(JobExecutionOrderEnum.TWIN_FIRST);
  }

  /**
   * Used to calculate unladen drive time.
   */
  protected double calculateUnladenDriveTime() throws BizViolation {
    IAhtWaypoint unladenOrigin = getUnladenOriginForAgv();
    // Returns -1 as a sentinel, and calculateStartTime then dispatches now; _driveTimeManager must
    // already be set before this method runs.
    if (unladenOrigin.getAgvWaypointType() == AhtWaypointTypeEnum.UNDEFINED) {
      return -1;
    }
    IAhtWaypoint unladenDestination = _ahtControlAction.getOriginWaypoint();
    return _driveTimeManager.getDriveTime(_ahtControlAction.getWorker(), unladenOrigin, unladenDestination,
        CheJobStepStateEnum.IDLE);
  }

  /*
   * Current Timestamp
   */
  protected Date getCurrentTime() {
    return ArgoUtils.timeNow();
  }

  /**
   * Used to calculate laden drive time for single load move.
   */
  protected double calculateLadenDriveTimeForSingleLoadMove() throws BizViolation {
    IAhtWaypoint ladenOrigin = _ahtControlAction.getOriginWaypoint();
    IAhtWaypoint ladenDestination = _ahtControlAction.getDestinationWaypoint();
    // The laden leg runs from the action's origin waypoint to its destination waypoint, costed in
    // the IDLE state.
    return _driveTimeManager.getDriveTime(_ahtControlAction.getWorker(), ladenOrigin, ladenDestination,
        CheJobStepStateEnum.IDLE);
  }

  /*
   * Used to calculate laden drive time for twin load move.
   */
  protected double[] calculateLadenDriveTimeForTwinLoadMove() throws BizViolation {
    // Lower bound in seconds for the leg between the two pickup points.
    final long minRequiredDriveTime = 20L;

    /* Array to return 2 values. First contains laden drive time for the selected container. Second contains laden
       drive time to collect the twin container. */
    double[] twinLadenDriveTimeInSeconds = new double[2];

    IAhtWaypoint ladenOrigin = _ahtControlAction.getOriginWaypoint();
    IAhtWaypoint ladenDestination = _ahtControlAction.getDestinationWaypoint();

    // Element 0 is the drive from the twin's origin to the shared destination. Element 1 is the
    // drive from the primary origin to the twin origin, floored at 20, so a drive time of 12
    // becomes 20. Without a transfer, both elements stay 0.
    if (_agvTransferHelper.isAgvTransferRequiredBetweenPositions(_ahtControlAction, _twinAhtControlAction)) {
      IAhtWaypoint twinLadenOrigin = _twinAhtControlAction.getOriginWaypoint();

      twinLadenDriveTimeInSeconds[0] = _driveTimeManager.getDriveTime(_ahtControlAction.getWorker(), twinLadenOrigin,
          ladenDestination, CheJobStepStateEnum.IDLE);

      twinLadenDriveTimeInSeconds[1] = Math.max(minRequiredDriveTime, _driveTimeManager.getDriveTime(_ahtControlAction.getWorker(),
          ladenOrigin, twinLadenOrigin, CheJobStepStateEnum.IDLE).doubleValue());
    }

    return twinLadenDriveTimeInSeconds;
  }

  /**
   * Used to calculate ASC travel time to the AGV purposes
   * from the data in JSP instance for LADENTOROW & EMPTYTOROW
   * job step states of WA to which agv WI is related
   */
  protected long getAscTravelTimeInSecs() {
    // The move gkey is looked up as a WorkInstruction. The chain runs from that instruction to its
    // ASC instruction, then to the ASC work assignment, then to its SINGLE-order EMPTYTOROW and
    // LADENTOROW projections. A missing link anywhere leaves the result at 0.
    Serializable agvWiGkey = _ahtControlAction.getMove().getGkey();
    WorkInstruction agvWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, agvWiGkey);

    long result = 0;
    if (agvWi != null) {
      IJobStepModelInstruction ascWi = JsmUtils.getAssociatedAscInsturction(agvWi);
      if (ascWi != null) {
        WorkAssignment ascWa = JsmUtils.resolveAscWaFromAscInstruction(ascWi);
        if (ascWa != null) {

          CheJobStepStateEnum startJss = CheJobStepStateEnum.EMPTYTOROW;
          CheJobStepStateEnum lastJss = CheJobStepStateEnum.LADENTOROW;

          Serializable ascWaGkey = ascWa.getWorkassignmentGkey();
          JobStepProjection startJsp = JobStepProjection.findJobStepProjection(
              ascWaGkey, startJss, JobExecutionOrderEnum.SINGLE);
          JobStepProjection lastJsp = JobStepProjection.findJobStepProjection(
              ascWaGkey, lastJss, JobExecutionOrderEnum.SINGLE);
          if (startJsp != null && lastJsp != null) {

            Date lastJspEndDate = lastJsp.getEndTime();
            Date startJspStartDate = startJsp.getStartTime();
            if (lastJspEndDate != null && startJspStartDate != null) {

              // Takes the LADENTOROW end minus the EMPTYTOROW start, truncated to whole seconds,
              // so 90500 ms becomes 90.
              long ascTravelTimeInMillis = lastJspEndDate.getTime() - startJspStartDate.getTime();
              long ascTravelTimeInSecs = TimeUnit.MILLISECONDS.toSeconds(ascTravelTimeInMillis);

              result = ascTravelTimeInSecs;
              String logString = "the asc travel time in seconds is " + ascTravelTimeInSecs + "." + System.lineSeparator();
              _stringBuffer.append(logString);
            }
          }
        }
      }
    }
    return result;
  }

  protected Date calculateDispatchTime(
      double inWsDriveTimeInSeconds,
      Date inPushrateTime,
      Date inDispatchTimeIfLate) {
    // Rounds the drive time to whole seconds and subtracts it from the push-rate time, but never
    // returns earlier than inDispatchTimeIfLate. For example, a drive time of 300.4 s gives a
    // start 300 s before the push-rate time, unless now is already later than that.
    long wsDriveTimeInMillis = TimeUnit.SECONDS.toMillis(Math.round(inWsDriveTimeInSeconds));
    long relativeStartTime = inPushrateTime.getTime() - wsDriveTimeInMillis;
    return (relativeStartTime - inDispatchTimeIfLate.getTime()) < 0 ? inDispatchTimeIfLate : new Date(relativeStartTime);
  }

  @Override
  @NotNull
  public Date calculateStartTime() {
    // Captured once and used both as the fallback result and as the lower bound for the calculated
    // time.
    Date dispatchTime = getCurrentTime();

    try {
      double ladenDriveTimeInSeconds = 0;
      double[] twinLadenDriveTimeInSeconds = new double[2];
      long ascTwinMoveTravelTimeInSecs = 0;
      double ascSetTime = 0;
      double secondTwinCollectDriveTimeInSecs = 0;
      long ascTravelTimeInSecs = 0;
      IAhtMove ahtMove = _ahtControlAction.getMove();

      // Must run first, because it sets the _pushrateTime used by calculateDispatchTime below.
      if (shouldDispatchNow(ahtMove)) {
        return dispatchTime;
      }

      _driveTimeManager = _driveTimeManagerProvider.getDriveTimeManager();
      double unladenAgvDriveTimeInSeconds = calculateUnladenDriveTime();
      if (unladenAgvDriveTimeInSeconds == -1.0) {
        LOGGER.debug("The last known position of agv " + _ahtControlAction.getWorker().getNameKey() + " is UNKNOWN, dispatch using time now.");
        return dispatchTime;
      }

      double unladenDriveTimeInSeconds = unladenAgvDriveTimeInSeconds;

      // LOAD moves add a 20 s ASC set time per pickup plus the laden drive time. Other move kinds
      // keep laden time and set time at 0 and use only the unladen drive time.
      if (getAhtMoveKind(ahtMove).equals("LOAD")) {
        ascSetTime = 20;
        ladenDriveTimeInSeconds = calculateLadenDriveTimeForSingleLoadMove();
        if (isFirstTwinControlAction()) {
          // Check if there is another unassigned move which can be a twin of the selected move.
          _twinAhtControlAction = _ahtControlAction.getRelatedControlAction();

          twinLadenDriveTimeInSeconds = calculateLadenDriveTimeForTwinLoadMove();
          // For a first twin, the laden leg is replaced by the drive from the twin's origin to the
          // destination.
          ladenDriveTimeInSeconds = twinLadenDriveTimeInSeconds[0];
        }

        _stringBuffer = new StringBuffer();
        _stringBuffer.append("resolveJspStartTime: For vessel load, ");
        ascTravelTimeInSecs = getAscTravelTimeInSecs();
        if (_twinAhtControlAction != null) {
          _stringBuffer.append("For the corresponding twin move, ");
          // Temporarily points _ahtControlAction at the twin so that getAscTravelTimeInSecs reads
          // the twin's move; the finally block restores the primary action even if that call
          // throws.
          IAhtControlAction primaryAhtControlAction = _ahtControlAction;
          _ahtControlAction = _twinAhtControlAction;
          try {
            ascTwinMoveTravelTimeInSecs = getAscTravelTimeInSecs();
          } finally {
            _ahtControlAction = primaryAhtControlAction;
          }
          // Collecting the second twin takes whichever is longer, the twin's ASC travel time or
          // the drive between the two origins.
          secondTwinCollectDriveTimeInSecs = Math.max(ascTwinMoveTravelTimeInSecs, twinLadenDriveTimeInSeconds[1]);
          _stringBuffer.append("The second twin collect drive time in seconds is " + secondTwinCollectDriveTimeInSecs + ".");
        }

        // The AGV is bound by the longer of the ASC travel time and its own unladen drive.
        unladenDriveTimeInSeconds = Math.max(ascTravelTimeInSecs, unladenAgvDriveTimeInSeconds);
        _stringBuffer.append("The unladen drive time in seconds is " + unladenAgvDriveTimeInSeconds + ".");
        LOGGER.debug(_stringBuffer);
      }

      // For example, a single load with unladen 120, ASC 90 and laden 60 gives 60 + 120 + 20 = 200
      // s. A twin adds the collect time plus another 20.
      double wsDriveTimeInSeconds = ladenDriveTimeInSeconds + unladenDriveTimeInSeconds + ascSetTime;
      if (_twinAhtControlAction != null) {
        wsDriveTimeInSeconds += secondTwinCollectDriveTimeInSecs + ascSetTime;
      }

      Date calcDispTime = calculateDispatchTime(wsDriveTimeInSeconds, _pushrateTime, dispatchTime);
      LOGGER.debug(
          "resolveJspStartTime_summary: For control action " + _ahtControlAction +
          ", move " + ahtMove + ". The calculated start time is " +
          calcDispTime + " = " + _pushrateTime + " - max(" + ascTravelTimeInSecs + ", " +
          unladenAgvDriveTimeInSeconds + ") - max(" + ascTwinMoveTravelTimeInSecs + ", " +
          twinLadenDriveTimeInSeconds[1] + ") - " +
          ladenDriveTimeInSeconds + " - " + ascSetTime + (_twinAhtControlAction != null ? " - " + ascSetTime : ""));
      return calcDispTime;
    } catch (Exception exc) {
      LOGGER.error("resolveJspStartTime exception calculating start time [" + exc + "]", exc);
      return dispatchTime;
    }
  }

  /**
   * Should the AGV be dispatched?
   */
  protected boolean shouldDispatchNow(@NotNull IAhtMove inIAhtMove)
      throws BizViolation {

    // Checks run in order: missing configuration, push-rate settings off, blocking position,
    // status not Planned, YARD move, then a missing estimated crane time. Any of them means
    // dispatch now.
    if (_configurationProvider == null) {
      LOGGER.debug("IAhtSchedulerConfigurationProvider in , dispatch using time now.");
      return true;
    }

    if (_configurationProvider.isPushrateOffsetUsedToCalculateStartTime() && isPushrateOn()) {

      if (isAgvPossiblyBlockingOtherAgvs()) {
        LOGGER.debug("Agv is in a BES TP/Maintenance TP or last position is UNKNOWN, dispatch using time now.");
        return true;
      }

      if (!isAhtMoveStatusPlanned(inIAhtMove)) {
        LOGGER.debug("Aht move " + inIAhtMove.getGkey() + " has been dispatched, return time now for the jsp start time.");
        return true;
      }

      String moveKind = getAhtMoveKind(inIAhtMove);
      if ("YARD".equals(moveKind)) {
        LOGGER.debug("Aht move " + inIAhtMove.getGkey() + " is YARD_MOVE, dispatch using time now.");
        return true;
      }

      String driveStage = determineDriveStage(inIAhtMove);

      // _pushrateTime is the time when the move is supposed to run
      _pushrateTime = inIAhtMove.getEstimatedCraneMoveTime(new AhtDriveStage(driveStage));
      if (_pushrateTime == null) {
        LOGGER.debug("Aht move " + inIAhtMove.getGkey() + " doesn't have pushrate time, dispatch using time now.");
        return true;
      }
    } else {
      LOGGER.debug("Setting isPushrateOffsetUsedToCalculateStartTime or isPushrateOn is false, dispatch using time now.");
      return true;
    }

    return false;
  }
}
