package com.talbero.control.portal.optimization.asc.id.heuristic;

import com.google.common.collect.Iterables;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Simulates one worker. It holds a proposal for every move it can service, kept as not ready until
 * all preceding moves are assigned and ready after that.
 */
public class BasicSimWorker implements ISimWorker {

  private final IAscWorker _worker;
  private final Date _snapshotTime;
  private final IScheduleBuilder _builder;

  private final Set<IProposedAssignment> _readyForAssignment;
  private final Set<IProposedAssignment> _notReadyForAssignment;
  private final IMoveTimeCalculator<IAscWorker, IAscMove> _moveTimeCalculator;
  private IAscWaypoint _currentLocation;
  private int _currentTime;
  private final IAscProblemSnapshot _snapshot;
  private final IAscModel _model;


  private static final Logger LOGGER = Logger.getLogger(BasicSimWorker.class);





  public BasicSimWorker(IAscWorker inWorker, IScheduleBuilder inScheduleBuilder) {
    super();
    _worker = inWorker;
    _snapshot = inScheduleBuilder.getSnapshot();
    _model = _snapshot.getModel();
    _snapshotTime = _model.getSnapshotTime();
    _moveTimeCalculator = (IMoveTimeCalculator) _snapshot.getCalculators().getByName(IMoveTimeCalculator.NAME_KEY);
    _currentLocation = inWorker.getStartWaypoint();
    _currentTime = AscSchedulerUtils.getRelativeTimeSeconds(inWorker.getStartTime(), _snapshotTime);
    _builder = inScheduleBuilder;
    _readyForAssignment = new HashSet<IProposedAssignment>();
    _notReadyForAssignment = new HashSet<IProposedAssignment>();

    // add in all the unassigned moves that this engine can service
    for (IAscMove m : _model.getMoves()) {
      // Moves already in progress never get a proposal.
      if (_moveTimeCalculator.isAssignable(_worker, m) && !m.isMoveInProgress()) {
        IProposedAssignment a = new BasicProposedAssignment(this, m, _snapshot);
        // Waypoints are first set from the worker's start location. The first step's start is
        // moved to the current location each round.
        setMoveStepWaypoints(a);
        _notReadyForAssignment.add(a);
      }
    }
  }

  private void setMoveStepWaypoints(IProposedAssignment inAssignment) {

    // With Unladen, TZWait, Laden the worker travels to the move's start, waits there, then
    // carries to the move's end. Any other step keeps the worker where it is.
    IAscWaypoint currentWaypoint = _currentLocation;
    for (IAscMoveStep m : inAssignment.getProposedMove().getMoveSteps()) {
      String opType = m.getOperationType().getNameKey();
      switch (opType) {
        case "Laden":
          m.setStartWaypoint(currentWaypoint);
          currentWaypoint = m.getMove().getEndWaypoint();
          m.setEndWaypoint(currentWaypoint);
          break;
        case "Unladen":
          m.setStartWaypoint(currentWaypoint);
          currentWaypoint = m.getMove().getStartWaypoint();
          m.setEndWaypoint(currentWaypoint);
          break;
        default:
          m.setStartWaypoint(currentWaypoint);
          m.setEndWaypoint(currentWaypoint);
      }

    }
  }

  /**
   * Indicates our GKEY so we can start generating proposed move assignments.
   */
  @Override
  public Serializable getWorkerGkey() {
    return _worker.getGkey();
  }

  /**
   * Where we are "now"
   */
  @Override
  public int getCurrentTime() {
    return _currentTime;
  }

  @Override
  public IAscWaypoint getCurrentLocation() {
    return _currentLocation;
  }


  /**
   * Update the internal state of the worker, once they've finally been chosen to work.
   */
  @Override
  public void updateLocationAndTime(IAscWaypoint inDestination, int inCurrentTime) {

    _currentTime = inCurrentTime;
    _currentLocation = inDestination;

  }


  private void updateUnladenMoveSteps() {
    for (IProposedAssignment p : _readyForAssignment) {
      // The first step is taken to be the Unladen one, so travel time is measured from where the
      // worker is now.
      IAscMoveStep unladenStep = p.getProposedMove().getMoveSteps().get(0);
      unladenStep.setStartWaypoint(_currentLocation);
    }
  }

  /**
   * Helper method to retrieve all of the remaining assignments for this worker.
   * Note - compound (lazy) iterable
   */
  protected Iterable<IProposedAssignment> allRemainingProposedAssignments() {
    // The view is live, so removing through its iterator removes from the underlying set.
    return Iterables.concat(_readyForAssignment, _notReadyForAssignment);
  }

  /**
   * Generate a candidate start time for when the indicated proposed assignment
   * can safely meet it's pre-requisites, i.e. the end times of its preceding moves.
   */
  protected int calculateEarliestStartTimePrecedence(IProposedAssignment inAssignment) {

    // MIN_VALUE means there are no preceding moves. Callers raise it to the current time.
    int earliestStartTime = Integer.MIN_VALUE;
    for (IAscMove m : inAssignment.getPrecedingMoves()) {
      int t = _builder.getEndTime(m.getGkey());
      if (t > earliestStartTime) {
        earliestStartTime = t;
      }
    }

    // the Unladen start time would be n seconds before the end time
    if (earliestStartTime != Integer.MIN_VALUE) {
      IAscMoveStep unladenMoveStep = inAssignment.getMoveStep("Unladen");
      // The Unladen travel may overlap the last predecessor. With a predecessor ending at 500 and
      // 60 seconds of travel, the move may start at 440.
      earliestStartTime -= getMoveStepDuration(unladenMoveStep, 0);
    }
    
    
    return earliestStartTime;
  }

  /**
   * This code calculates the earliest start time for given proposed assignment
   * that will ensure the move can get to the TZWait event immediately after it's _transportInterchangeTime
   */
  protected int calculateEarliestStartTimeTzWait(IProposedAssignment inAssignment) {

    // refers to the containing move of this TZWait move step
    IAscMove move = inAssignment.getProposedMove();
    if (move.isIntraStackMove()) {
      // MIN_VALUE means no interchange time constrains the start.
      return Integer.MIN_VALUE;
    }
    ITransferType transferType = move.getTransferType();
    if (transferType.isAsync() && move.isOutboundMove()) {
        return Integer.MIN_VALUE;
    }

    int transferTime = AscSchedulerUtils.getRelativeTimeSeconds(move.getTransportInterchangeTime(), _snapshotTime);
    int moveStartTime = transferTime;


    // now step back through all of the required time to get to the TZWait
    IAscMoveStep tzWaitStep = inAssignment.getMoveStep("TZWait");
    // The worker must reach TZWait exactly at the interchange time. With the interchange at 900
    // and 120 seconds of preceding steps, the start is 780.
    List<IAscMoveStep> precedingSteps = move.getMoveSteps().subList(0, tzWaitStep.getIndexInWorkflow());

    for (IAscMoveStep step : precedingSteps) {
      // Durations are taken with start 0. Idle always counts as 0.
      moveStartTime -= getMoveStepDuration(step, 0);
    }

    return moveStartTime;

  }

  /**
   * Auxiliary helper method that matches the contract described in {@link ISimWorker#generateChoices()}
   */
  protected void purgeInvalidAssignments() {

    // for each of the remaining (non-selected) assignments remove them if anyone else has assigned it to another crane
    Iterator<IProposedAssignment> it = allRemainingProposedAssignments().iterator();
    while (it.hasNext()) {
      if (_builder.hasMoveBeenAssigned(it.next().getMoveGkey())) {
        it.remove();
      }
    }

  }

  /**
   * Auxiliary helper method that matches the contract described in {@link ISimWorker#generateChoices()}
   */
  protected void advanceAssignmentsToReady() {

    // advance any remaining not-yet-ready assignments if all of their pre-requisites have been met
    Iterator<IProposedAssignment> it = _notReadyForAssignment.iterator();
    while (it.hasNext()) {

      IProposedAssignment p = it.next();
      boolean allAssigned = true;
      for (IAscMove m : p.getPrecedingMoves()) {
        // A proposal with no preceding moves becomes ready on the first call.
        allAssigned &= _builder.hasMoveBeenAssigned(m.getGkey());
      }

      if (allAssigned) {
        it.remove();
        _readyForAssignment.add(p);
      }

    }
  }

  /**
   * The last step that we can safely perform before we
   * offer up the choices.
   * <p>
   * We can't select the times until after we've evicted some choices,
   * otherwise we might be scheduling against imaginary actions.  Therefore we
   * have to settle for having met any pre-requisite actions and re-scheduled
   * ourselves against them so to determine a earliest time we can go.
   */
  protected void assignTimesToMoveSteps() {

    for (IProposedAssignment p : _readyForAssignment) {

      // No start may come before the worker's current time.
      int precedenceStartTime = Math.max(_currentTime, calculateEarliestStartTimePrecedence(p));
      int tzWaitStartTime = Math.max(_currentTime, calculateEarliestStartTimeTzWait(p));
      int earliestStartTime = Math.max(precedenceStartTime, tzWaitStartTime);

      // ask the interference model who's willing to clear space for us in time
      _builder.getInterferenceModel().findNonInterferingTimes(p, earliestStartTime);


    }

  }





  /**
   * Generate a collection of (proposed) move assignments.
   * <p/>
   * Semantics:
   * 1) filter out anything not valid anymore (ie. someone else reserved it)
   * 2) step through any new moves that are ready for assignment as they meet pre-requisites
   * 3) find notional times for any assignments that are ready (see calculate start time)
   * <p>
   * contract:  This method will not be invoked again if it returns an empty collection of assignments
   */
  @Override
  public Collection<IProposedAssignment> generateChoices() {

    // Moves taken by others are dropped first, so times are only worked out for proposals that are
    // still open.
    purgeInvalidAssignments();
    advanceAssignmentsToReady();
    updateUnladenMoveSteps();
    assignTimesToMoveSteps();

    // debug feedback
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(toString() + " returning " + _readyForAssignment.size() + " choices: " + _readyForAssignment);
    }

    // The live set is returned, so later calls change what the caller holds.
    return _readyForAssignment;

  }


  /**
   * Calculate the expected duration of time (seconds) to complete the given move step as a worker (dependent) operation
   *
   * @param inStartTime The earliest time the move step can start.
   * @return The duration in seconds
   */
  @Override
  public int getMoveStepDuration(IAscMoveStep inMoveStep, int inStartTime) {
    
    String opType = inMoveStep.getOperationType().getNameKey();
    IAscMove move = inMoveStep.getMove();
    
    switch (opType) {
      
      case "Idle":
        return 0;
      case "Laden":
        // Lift and carry times are summed before rounding to whole seconds.
        return (int) Math.round(_moveTimeCalculator.getLiftTime(_worker, move) + _moveTimeCalculator.getLadenCarryTime(_worker, move));
      case "Unladen":
        return (int) Math.round(
                _moveTimeCalculator.getUnladenTravelTime(
                        _worker,
                        inMoveStep.getStartWaypoint(),
                        inMoveStep.getEndWaypoint()));
      case "TZWait":
        if (move.getTransferType().isAsync() && move.isOutboundMove()) {
          return 0;
        }
        int transferTime = AscSchedulerUtils.getRelativeTimeSeconds(inMoveStep.getMove().getTransportInterchangeTime(), _snapshotTime);
        // The wait runs until the interchange. Starting at 700 with the interchange at 900 gives
        // 200, and starting at or after 900 gives 0.
        if (inStartTime < transferTime) {
          return transferTime - inStartTime;
        }
        return 0;
      default:
        // Any operation type not named above fails here rather than counting as zero.
        throw new IllegalStateException("unknown operation type: " + opType);
      
    }
  }

  @Override
  public String toString() {
    return "BasicSimWorker{" +
            "_worker=" + _worker.getNameKey() +
            ", _currentTime=" + _currentTime +
    '}';
  }
}
