/*
 * Drops included candidate moves that the sequencer should not plan yet. doRun passes each
 * included candidate to maybeExclude, which applies its rules in a fixed order and stops at the
 * first rule that decides. Priority-marked and truck-dispatched moves are kept. After that, rail
 * moves without an estimated move time, gate moves whose truck is not in the yard, and moves
 * beyond the time horizon are excluded. Last, when enabled, undispatched YardMove and YardShift
 * moves that are not intra-stack are excluded.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.rtg.RtgUtils;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This component processes the provided candidate moves and excludes all that don't meet the requirements.
 */
public class RtgWiMoveFilterComponent extends AbstractRtgDataProviderComponent {

  private static final Logger LOGGER = LogManager.getLogger(RtgWiMoveFilterComponent.class);

  /**
   * Defaults to false, so maybeExcludeYardMove keeps every move until the fluent setter enables
   * filtering.
   */
  public boolean _yardMoveFilteringEnabled;

  @Override
  protected void doRun() {
    getCandidateMoves(IRtgCandidateMove.State.INCLUDED).forEach(this::maybeExclude);
  }

  public RtgWiMoveFilterComponent setYardMoveFilteringEnabled(boolean inEnabled) {
    _yardMoveFilteringEnabled = inEnabled;
    return this;
  }

  protected void maybeExclude(IRtgCandidateMove inCandidateMove) {
    // keep any marked for priority move no matter what
    if (inCandidateMove.getMove().isMarkedForPriority()) {
      return;
    }

    // keep all dispatched moves
    if (inCandidateMove.isTruckDispatched()) {
      return;
    }

    // This rule has to come before the horizon check, because that check treats a missing
    // estimated move time as within the horizon.
    if (inCandidateMove.isRailMove() && inCandidateMove.getMove().getEstimatedMoveTime() == null) {
      inCandidateMove.setStateExcluded(Level.INFO, "Rail move doesn't have Estimated Move Time.");
      return;
    }

    if (inCandidateMove.isGateMove() && !isTruckForMoveInYard(inCandidateMove)) {
      inCandidateMove.setStateExcluded(Level.INFO, "Truck is not dispatched for gate move.");
      return;
    }

    if (!isMoveWithinTimeHorizon(inCandidateMove)) {
      inCandidateMove.setStateExcluded(Level.INFO,
          "The move time for the move is outside the configured horizon.");
      return;
    }

    // maybeExcludeYardMove returns true only after it has excluded the move, which the assert
    // confirms.
    if (maybeExcludeYardMove(inCandidateMove)) {
      assert inCandidateMove.getState() == IRtgCandidateMove.State.EXCLUDED;
      return;
    }
  }

  protected boolean isTruckForMoveInYard(IRtgCandidateMove inCandidateMove) {
    // A missing carry work instruction counts as the truck not being in the yard, so the gate move
    // is excluded.
    if (inCandidateMove.getCarryWi() == null) {
      LOGGER.error("Could not find CarryWI for: " + inCandidateMove.getContainerId());
      return false;
    }
    return RtgUtils.isTruckConsideredInYard(inCandidateMove.getValue(
        IRtgCandidateMove.TRUCK_TRANSACTION), inCandidateMove.getValue(IRtgCandidateMove.TRUCK_VISIT_DETAILS));
  }

  protected boolean isMoveWithinTimeHorizon(IRtgCandidateMove inCandidateMove) {
    if (inCandidateMove.getMove().getEstimatedMoveTime() == null) {
      return true;
    }
    long timeHorizonInSeconds = getConfigProvider().getTimeHorizonSeconds();
    // Example: a reference date of 10:00:00 and a horizon of 3600 seconds give 11:00:00, so a move
    // due at 10:59 is kept and one due exactly at 11:00 is excluded, because the comparison below
    // is strict.
    Date timeHorizon = DateUtils.addSeconds(getRtgModel().getReferenceDate(), (int) timeHorizonInSeconds);
    return inCandidateMove.getMove().getEstimatedMoveTime() < timeHorizon.getTime();
  }

  public boolean maybeExcludeYardMove(IRtgCandidateMove inMove) {
    if (!_yardMoveFilteringEnabled) {
      return false;
    }

    // Only the YardMove and YardShift kinds are subject to this filter; every other kind is kept.
    if (WiMoveKindEnum.YardMove != inMove.getWiMoveKind() &&
        WiMoveKindEnum.YardShift != inMove.getWiMoveKind()) {
      return false;
    }

    // keep intra-stack moves
    if (inMove.isIntrastack()) {
      return false;
    }

    // keep moves which are dispatched to a truck
    if (inMove.isTruckDispatched()) {
      return false;
    }

    // exclude all others
    inMove.setStateExcluded(Level.DEBUG, "yard move has no truck dispatched");
    return true;
  }
}
