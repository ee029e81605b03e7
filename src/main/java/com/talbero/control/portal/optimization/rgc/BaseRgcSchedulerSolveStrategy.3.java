package com.talbero.control.portal.optimization.rgc;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentUtils;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared steps for RGC scheduling strategies. Each move advances the RGC's position and clock,
 * records estimated move times and keeps the twin, transfer-zone and locked-move bookkeeping up to
 * date.
 */
public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {

    protected IRgcSchedulerSolverModel _solverModel;
    protected IRgcSchedulerFeasibleMoveView _feasibleMoveView;

    /**
     * Estimated move times, indexed by move type value, then row, then column.
     */
    protected final List<ArrayList<ArrayList<Double>>> _estimatedMoveTimes = new ArrayList<>();

    final static private Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);

    protected IRgcMoveTimeCalculator<IRgcWorker, IRgcMove> _moveTimeCalculator;
    protected final Set<IRgcMove> _loadMovesCurrentlyInTransferZone = new HashSet<>();
    /**
     * Twin moves whose companion has been done but which were not done in the same visit.
     */
    protected final Set<IRgcMove> _twinMovesNeededToBeDone = new HashSet<>();
    protected RgcCollisionFreePathGenerator _rgcCollisionFreePathGenerator;

    /**
     * Locked moves per worker gkey, in order. The head of each list is that worker's next locked
     * move.
     */
    protected final Map<Serializable, ArrayList<IRgcMove>> _emtSortedLockedMoveList = new HashMap<>();

    /**
     * Dual-cycle pairing of priority moves needs both this flag and
     * _useHighPriorityDualCycleMoves.
     */
    protected boolean _enforcePriority;
    protected boolean _useHighPriorityDualCycleMoves;  // this turns on and off the priority move absolute compelling.

    @NotNull
    protected IRgcMove getClosestMove(@Nullable String inPreferredMoveKind,
                                      @NotNull RgcStatus inRgc,
                                      @NotNull List<RgcCompositeMoveData> inPotentialMoves) {
        IRgcMove closestDischargeMove = null;
        IRgcMove closestLoadMove = null;
        IRgcMove theMove = null;
        // With no hint, both kinds are searched. A hint of "RDSC" or "RLOD" searches only that
        // kind.
        if (inPreferredMoveKind == null) {
            closestDischargeMove = findClosestDischargeLocation(inRgc, inPotentialMoves);
            closestLoadMove = findClosestLoadLocation(inRgc, inPotentialMoves);
        } else if (inPreferredMoveKind.equals("RDSC")) {
            closestDischargeMove = findClosestDischargeLocation(inRgc, inPotentialMoves);
        } else if (inPreferredMoveKind.equals("RLOD")) {
            closestLoadMove = findClosestLoadLocation(inRgc, inPotentialMoves);
        }
        if (closestDischargeMove != null && closestLoadMove != null) {
            // The unladen travel times to the two start waypoints are compared. On a tie the load
            // move is chosen.
            if (computeUnladenMoveTime(inRgc.getWorker(),
                    inRgc.getCurrentPosition(),
                    closestDischargeMove.getStartWaypoint())
                    < computeUnladenMoveTime(inRgc.getWorker(),
                    inRgc.getCurrentPosition(),
                    closestLoadMove.getStartWaypoint())) {
                theMove = closestDischargeMove;
            } else {
                theMove = closestLoadMove;
            }
        } else if (closestDischargeMove != null) {
            theMove = closestDischargeMove;
        } else { // no discharge move found
            theMove = closestLoadMove;
        }
        return theMove;
    }

    protected double generateCollisionFreePathIfNecessary(RgcStatus inRgc,
                                                          IRgcMove inMove) {
        // The generator is given the current active RGC list before checking, so the check sees
        // the latest RGC states.
        _rgcCollisionFreePathGenerator.updateActiveRgcList(getActiveRgcList());
        return _rgcCollisionFreePathGenerator.checkMoveLegsForCollisions(inRgc, inMove);
    }

    protected void updateRgcPositionForMove(RgcStatus inRgc,
                                            IRgcMove inMove,
                                            boolean inAvoidCollisions) {
        RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(inMove);
        int rowIdx = compositeMoveData.getRowIndex();
        int colIdx = compositeMoveData.getColIdx();
        boolean firstMove = true;
        String moveDescription = "Move ";
        // The comparison is by identity. Any move of a twin that is not the composite's first move
        // takes the second-move distances.
        if (compositeMoveData.isTwin() && !(inMove == compositeMoveData.getFirstMove())) {
            // is second move of twin
            firstMove = false;
            moveDescription = "Twin move ";
        }

        RgcMoveType moveType = compositeMoveData.getMoveType();
        double alongTrackDistanceOfFirstLeg;
        double alongTrackDistanceOfSecondLeg;
        double unladenTravelTime;
        if (inAvoidCollisions) {
            // The value returned by the collision check is not used here.
            generateCollisionFreePathIfNecessary(inRgc, inMove);
        }

        if (LOGGER.isDebugEnabled())
            LOGGER.debug(inRgc.getLoggingLabel() + " performing " +
                    compositeMoveData.getMoveType() + " move " + inMove.getNameKey() +
                    " at row: " + rowIdx + " col: " + colIdx);
        // A discharge starts on the train and ends in the transfer zone, so its first leg uses the
        // on-train distance and its second leg the transfer-zone distance. The load branch below
        // uses them the other way round.
        if (inMove.isOutboundMove()) {
            // Discharge move
            alongTrackDistanceOfFirstLeg = firstMove
                    ? compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters()
                    : compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
            unladenTravelTime = computeUnladenWorkerToPositionMoveTime(inRgc, alongTrackDistanceOfFirstLeg, inMove.getStartWaypoint());
            // A travel time of zero or less leaves the position and clock unchanged.
            if (unladenTravelTime > 0) {
                inRgc.updateCurrentPosition(inMove.getStartWaypoint(), rowIdx, colIdx, alongTrackDistanceOfFirstLeg,
                        inRgc.getCurrentTime() + unladenTravelTime);
            }
            // For a discharge the estimated move time is taken when the worker reaches the
            // railcar, before the lift.
            updateEstimatedMoveTime(inRgc.getCurrentTime(), rowIdx, colIdx, moveType, inMove, inRgc.getWorker());
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(moveDescription + inMove.getNameKey()
                        + " discharging started at position: " + inMove.getStartWaypoint().getCentroid()
                        + " at time: " + inRgc.getCurrentTime() + " by " + inRgc.getLoggingLabel());
            // Each updateCurrentPosition call moves the clock forward by the given step, so the
            // steps must stay in this order: unladen travel, lift, laden carry, set. For example,
            // arriving at 100 s with a 20 s lift, 30 s carry and 15 s set ends the move at 165 s.
            inRgc.updateCurrentPosition(inMove.getStartWaypoint(), rowIdx, colIdx, alongTrackDistanceOfFirstLeg,
                    inRgc.getCurrentTime() + _moveTimeCalculator.getLiftTime(inRgc.getWorker(), inMove));
            alongTrackDistanceOfSecondLeg = firstMove
                    ? compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters()
                    : compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
            inRgc.updateCurrentPosition(inMove.getEndWaypoint(), rowIdx, colIdx, alongTrackDistanceOfSecondLeg,
                    inRgc.getCurrentTime() + _moveTimeCalculator.getLadenCarryTime(inRgc.getWorker(), inMove));
            inRgc.updateCurrentPosition(inMove.getEndWaypoint(), rowIdx, colIdx, alongTrackDistanceOfSecondLeg,
                    inRgc.getCurrentTime() + _moveTimeCalculator.getSetTime(inRgc.getWorker(), inMove));
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(moveDescription + inMove.getNameKey()
                        + " discharging completed at position: " + inMove.getEndWaypoint().getCentroid()
                        + " at time: " + inRgc.getCurrentTime() + " by " + inRgc.getLoggingLabel());
        } else {
            // Load move
            alongTrackDistanceOfFirstLeg = firstMove
                    ? compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters()
                    : compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
            unladenTravelTime = computeUnladenWorkerToPositionMoveTime(inRgc, alongTrackDistanceOfFirstLeg, inMove.getStartWaypoint());
            if (unladenTravelTime > 0) {
                inRgc.updateCurrentPosition(inMove.getStartWaypoint(), rowIdx, colIdx, alongTrackDistanceOfFirstLeg,
                        inRgc.getCurrentTime() + unladenTravelTime);
            }
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(moveDescription + inMove.getNameKey()
                        + " loading started at position: " + inMove.getStartWaypoint().getCentroid()
                        + " at time: " + inRgc.getCurrentTime() + " by " + inRgc.getLoggingLabel());
            inRgc.updateCurrentPosition(inMove.getStartWaypoint(), rowIdx, colIdx, alongTrackDistanceOfFirstLeg,
                    inRgc.getCurrentTime() + _moveTimeCalculator.getLiftTime(inRgc.getWorker(), inMove));
            alongTrackDistanceOfSecondLeg = firstMove
                    ? compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters()
                    : compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
            inRgc.updateCurrentPosition(inMove.getEndWaypoint(), rowIdx, colIdx, alongTrackDistanceOfSecondLeg,
                    inRgc.getCurrentTime() + _moveTimeCalculator.getLadenCarryTime(inRgc.getWorker(), inMove));
            // For a load the estimated move time is taken after the laden carry, before the set,
            // so in both directions it marks the moment the worker is at the train.
            updateEstimatedMoveTime(inRgc.getCurrentTime(), rowIdx, colIdx, moveType, inMove, inRgc.getWorker());
            inRgc.updateCurrentPosition(inMove.getEndWaypoint(), rowIdx, colIdx, alongTrackDistanceOfSecondLeg,
                    inRgc.getCurrentTime() + _moveTimeCalculator.getSetTime(inRgc.getWorker(), inMove));
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(moveDescription + inMove.getNameKey()
                        + " loading completed at position: " + inMove.getEndWaypoint().getCentroid()
                        + " at time: " + inRgc.getCurrentTime() + " by " + inRgc.getLoggingLabel());
        }
    }

    /**
     * @param inRow                the row the move is performed in
     * @param inMoveToDo           Move to Do.
     * @param inPotentialMoves     List of Moves that are available to take.
     * @param inRgc                the Rgc performing the move
     * @param inPreferredMoveKind  this is a hint to indicate what type of move to perform. It should be
     *                             either "RLOD" or "RDSC"
     * @param inActiveRgcs         the active Rgcs
     * @param inIsDoingLockedMove  whether the move is taken from the Rgc's locked move list
     **/
    protected void doMove(int inRow,
                          @Nullable IRgcMove inMoveToDo,
                          @Nullable List<RgcCompositeMoveData> inPotentialMoves,
                          @NotNull RgcStatus inRgc,
                          @Nullable String inPreferredMoveKind,
                          @NotNull List<RgcStatus> inActiveRgcs,
                          boolean inIsDoingLockedMove) {
        // This returns only when both inputs are null. If a move is given, the potential moves are
        // not used.
        if (inMoveToDo == null && inPotentialMoves == null) {
            LOGGER.debug("doMove call with both inMoveToDo and inPotentialMoves null.  No move to perform.");
            return;
        }

        IRgcMove theMove = inMoveToDo;
        if (theMove == null) {
            theMove = getClosestMove(inPreferredMoveKind, inRgc, inPotentialMoves);
        }

        // Dual-cycle pairing applies only when both flags are set and the move is a priority move.
        if (theMove.isPriority() && _enforcePriority && _useHighPriorityDualCycleMoves) {
            RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(theMove);
            RgcCompositeMoveData dualCycleCompositeMove = findDualCycleMoveInRow(inRow, compositeMoveData);

            if (dualCycleCompositeMove != null) {
                LOGGER.debug("In doMove()- High Priority " + compositeMoveData.toString() + " has Dual Cycle "
                        + dualCycleCompositeMove.toString());
                // For a discharge priority move the paired dual-cycle move runs first. For a load
                // it runs after. The paired move is never treated as locked, so it never pops the
                // locked list.
                if (theMove.getMoveKind().getNameKey().equals("RDSC")) {
                    executeMove(inRow, dualCycleCompositeMove.getFirstMove(), inRgc, inActiveRgcs, false);
                    executeMove(inRow, theMove, inRgc, inActiveRgcs, inIsDoingLockedMove);
                } else {
                    executeMove(inRow, theMove, inRgc, inActiveRgcs, inIsDoingLockedMove);
                    executeMove(inRow, dualCycleCompositeMove.getFirstMove(), inRgc, inActiveRgcs, false);
                }
            } else {
                executeMove(inRow, theMove, inRgc, inActiveRgcs, inIsDoingLockedMove);
            }
        } else {
            executeMove(inRow, theMove, inRgc, inActiveRgcs, inIsDoingLockedMove);
        }
    }

    /**
     * Performs the move and, where its twin is in the same composite, the twin as well. It then
     * marks the composite as scheduled and updates the RGC's column and action state.
     */
    protected void executeMove(int inRow,
                               @NotNull IRgcMove inMoveToDo,
                               @NotNull RgcStatus inRgc,
                               @NotNull List<RgcStatus> inActiveRgcs,
                               boolean inIsDoingLockedMove) {
        IRgcMove theMove = inMoveToDo;
        RgcCompositeMoveData compositeMove = _solverModel.getMoveMatrix().lookupCompositeMove(theMove);
        int moveCol = compositeMove.getColIdx();
        IRgcTrain theTrain = theMove.getRailcar().getTrain();
        IRgcRailTrack theRailTrack = theMove.getRailcar().getRailTrack();
        RgcMoveType moveType = RailAlignmentUtils.determineMoveType(theMove);

        LOGGER.trace("Checking for collisions in doMove.");
        updateRgcPositionForMove(inRgc, theMove, true);
        if (_loadMovesCurrentlyInTransferZone.contains(theMove)) {
            _loadMovesCurrentlyInTransferZone.remove(theMove);
        }
        if (_twinMovesNeededToBeDone.contains(theMove)) {
            _twinMovesNeededToBeDone.remove(theMove);
        }
        if (inIsDoingLockedMove) {
            // This assumes the move being done is the head of this worker's locked list, because
            // index 0 is removed whatever the move is.
            _emtSortedLockedMoveList.get(inRgc.getWorker().getGkey()).remove(0);
        }
        inRgc.decrementRemainingMovesPerTrain(moveType, theTrain, theRailTrack);
        inRgc.addToMoveList(theMove);
        if (theMove.isPriority()) inRgc.updateLastPriorityMoveEmt();
        if (theMove.isTwinMove()) {
            IRgcMove theTwinMove = theMove.getTwinMove();
            if (theTwinMove == null) {
                LOGGER.error("The move: " + theMove.toString() + " is set as twinned, but the twin move is null");
            } else if (_solverModel.getMoveMatrix().lookupCompositeMove(theMove).getMoves().size() > 1) {
                updateRgcPositionForMove(inRgc, theTwinMove, true);
                if (_loadMovesCurrentlyInTransferZone.contains(theTwinMove)) {
                    _loadMovesCurrentlyInTransferZone.remove(theTwinMove);
                }
                if (inIsDoingLockedMove) {
                    // Verify the locked move lists of the active RGCs and remove the twin move from them
                    for (RgcStatus rgcStatus : getActiveRgcList()) {
                        IRgcWorker rgcWorker = rgcStatus.getWorker();
                        if (_emtSortedLockedMoveList.get(rgcWorker.getGkey()).contains(theTwinMove)) {
                            if (!rgcWorker.equals(inRgc.getWorker())) {
                                // another RGC has the twin move in its list, but it is not the next move of this RGC
                                if (!theTwinMove.equals(_emtSortedLockedMoveList.get(inRgc.getWorker().getGkey()).get(0)))
                                    LOGGER.error("Twin Move: [" + theTwinMove.getNameKey() + "] is not right after its companion in the locked list of Rgc [" + rgcWorker.getNameKey() + "]");
                            }
                            // The twin is removed from every active RGC's locked list so that no
                            // other RGC schedules it again.
                            _emtSortedLockedMoveList.get(rgcWorker.getGkey()).remove(theTwinMove);
                        }
                    }
                }
                // The twin is counted against the first move's move type, train and track.
                inRgc.decrementRemainingMovesPerTrain(moveType, theTrain, theRailTrack);
                inRgc.addToMoveList(theTwinMove);
                if (theTwinMove.isPriority()) inRgc.updateLastPriorityMoveEmt();
            } else {
                if (_solverModel.getMoveMatrix().lookupCompositeMove(theTwinMove) == null) {
                    // the twin move is not part of any composite move
                    LOGGER.debug("Twin move: " + theTwinMove.getNameKey() + " does not exist in Composite moves so is not added to twin move queue");
                } else {
                    if (!_solverModel.getMoveMatrix().lookupCompositeMove(theTwinMove).hasBeenScheduled()) {
                        LOGGER.debug("Adding twin move: " + theTwinMove.getNameKey() + " to the twin move queue.");
                        _twinMovesNeededToBeDone.add(theTwinMove);
                    }
                }
            }
        }

        compositeMove.markMoveAsScheduled();
        // The row's feasible-move view then advances past this column.
        _feasibleMoveView.goToNextFeasibleMove(inRow, moveCol);
        inRgc.markColAlreadyWorked(moveCol);
        // Move types other than the four load and discharge kinds leave the previous action
        // category in place.
        if (moveType == RgcMoveType.DISCHARGEBOTTOM || moveType == RgcMoveType.DISCHARGETOP) {
            inRgc.setCurrentActionCategory(RgcStatus.CURRENTACTIONCATEGORY.DISCHARGING);
        } else if (moveType == RgcMoveType.LOADBOTTOM || moveType == RgcMoveType.LOADTOP) {
            inRgc.setCurrentActionCategory(RgcStatus.CURRENTACTIONCATEGORY.LOADING);
        }
    }

    /**
     * This delegates to computeUnladenMoveTime and can be overridden to change how travel to a
     * position is costed.
     */
    protected double computeUnladenWorkerToPositionMoveTime(RgcStatus inRgc,
                                                            double inAlongTrackDistance,
                                                            IRgcWaypoint inWaypoint) {
        return computeUnladenMoveTime(inRgc, inAlongTrackDistance, inWaypoint);
    }

    protected void updateEstimatedMoveTime(double inTime,
                                           int inRow,
                                           int inCol,
                                           RgcMoveType inMoveType,
                                           IRgcMove inMove,
                                           IRgcWorker inWorker) {
        RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().getCompositeMove(inRow, inCol, inMoveType);
        if (compositeMoveData == null) {
            LOGGER.error("Could not locate move in moveMatrix to update estimated move time. Row: " +
                    inRow + " Col: " + inCol + " Movetype: " + inMoveType + "  Move: " + inMove);
            return;
        }

        // Matching is by identity. If neither move matches, an error is logged but the grid is
        // still written below.
        if (compositeMoveData.getFirstMove() == inMove) {
            compositeMoveData.setFirstEmt(inTime, inWorker);
        } else if (compositeMoveData.getSecondMove() == inMove) {
            compositeMoveData.setSecondEmt(inTime, inWorker);
        } else {
            LOGGER.error("Could not locate move in moveMatrix to update estimated move time. Move: " + compositeMoveData.getMoveType());
        }
        // The grid is indexed by move type value, then row, then column, and must already be sized
        // to hold them. The second move of a twin writes the same cell, so it replaces the first
        // move's time.
        _estimatedMoveTimes.get(inMoveType.getValue()).get(inRow).set(inCol, inTime);
    }

    @Nullable
    protected IRgcMove findClosestLoadLocation(RgcStatus inRgc,
                                               List<RgcCompositeMoveData> inPotentialMoves) {
        double minVal = Double.MAX_VALUE;
        IRgcMove theMove = null;
        IRgcMove theBestMove = null;

        for (RgcCompositeMoveData compositeMoveData : inPotentialMoves) {
            RgcMoveType moveType = compositeMoveData.getMoveType();
            int colIdx = compositeMoveData.getColIdx();
            if (moveType == RgcMoveType.LOADBOTTOM || moveType == RgcMoveType.LOADTOP) {
                // Composites whose column range for this RGC does not include its current row are
                // skipped.
                if (!(inRgc.getStartRowBoundaryIndices().get(colIdx) <= inRgc.getCurrentRow() && inRgc.getEndRowBoundaryIndices().get(colIdx) >= inRgc.getCurrentRow())) {
                    continue;
                }
                // When moving backward, the second move of a twin is the candidate.
                if (inRgc.isMovingBackward() && compositeMoveData.isTwin()) {
                    theMove = compositeMoveData.getSecondMove();
                } else {
                    theMove = compositeMoveData.getFirstMove();
                }

                if (theMove != null) {
                    double theVal = computeUnladenMoveTime(inRgc.getWorker(), inRgc.getCurrentPosition(), theMove.getStartWaypoint());
                    // A strict less-than means a tie keeps the earlier entry in the list. An empty
                    // list, or no load in range, gives null.
                    if (theVal < minVal) {
                        minVal = theVal;
                        theBestMove = theMove;
                    }
                }
            }
        }

        return theBestMove;
    }

    @Nullable
    protected IRgcMove findClosestDischargeLocation(RgcStatus inRgc,
                                                    @NotNull List<RgcCompositeMoveData> inPotentialMoves) {
        double minVal = Double.MAX_VALUE;
        IRgcMove theMove = null;
        IRgcMove theBestMove = null;
        for (RgcCompositeMoveData compositeMoveData : inPotentialMoves) {
            RgcMoveType type = compositeMoveData.getMoveType();
            int colIdx = compositeMoveData.getColIdx();
            if (type == RgcMoveType.DISCHARGEBOTTOM || type == RgcMoveType.DISCHARGETOP) {
                // Composites whose column range for this RGC does not include its current row are
                // skipped.
                if (!(inRgc.getStartRowBoundaryIndices().get(colIdx) <= inRgc.getCurrentRow() && inRgc.getEndRowBoundaryIndices().get(colIdx) >= inRgc.getCurrentRow())) {
                    continue;
                }
                if (inRgc.isMovingBackward() && compositeMoveData.isTwin()) {
                    theMove = compositeMoveData.getSecondMove();
                } else {
                    theMove = compositeMoveData.getFirstMove();
                }
                if (theMove != null) {
                    double theVal = computeUnladenMoveTime(inRgc.getWorker(), inRgc.getCurrentPosition(), theMove.getStartWaypoint());
                    // A strict less-than means a tie keeps the earlier entry. An empty list, or no
                    // discharge in range, gives null.
                    if (theVal < minVal) {
                        minVal = theVal;
                        theBestMove = theMove;
                    }
                }
            }
        }

        return theBestMove;
    }

    protected boolean isMixOfLoadsAndDischarges(List<RgcCompositeMoveData> inPotenitalMoves) {
        boolean foundLoad = false;
        boolean foundDischarge = false;

        // Move types other than the four load and discharge kinds are ignored. An empty list gives
        // false.
        for (RgcCompositeMoveData compositeMoveData : inPotenitalMoves) {
            if (compositeMoveData.getMoveType() == RgcMoveType.DISCHARGETOP
                    || compositeMoveData.getMoveType() == RgcMoveType.DISCHARGEBOTTOM) {
                foundDischarge = true;
            } else if (compositeMoveData.getMoveType() == RgcMoveType.LOADBOTTOM
                    || compositeMoveData.getMoveType() == RgcMoveType.LOADTOP) {
                foundLoad = true;
            }
        }

        return foundDischarge && foundLoad;
    }

    /**
     * This covers carry and set only. Lift time is not included.
     */
    protected double computeLadenDischargeTime(@NotNull IRgcWorker inWorker, @NotNull IRgcMove inMove) {
        return _moveTimeCalculator.getLadenCarryTime(inWorker, inMove) +
                _moveTimeCalculator.getSetTime(inWorker, inMove);
    }

    /**
     * This is the same sum as computeLadenDischargeTime: carry plus set, with no lift.
     */
    protected double computeLadenLoadTime(@NotNull IRgcWorker inWorker, @NotNull IRgcMove inMove) {
        return _moveTimeCalculator.getLadenCarryTime(inWorker, inMove) +
                _moveTimeCalculator.getSetTime(inWorker, inMove);
    }
}
