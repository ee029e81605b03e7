package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentUtils;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.BizFailure;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base for RGC scheduling strategies. It steps every active RGC through simulated time, choosing
 * rows and moves by working direction, locked move lists, twin moves and leveling-off checks.
 */
public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {

  protected IRgcSchedulerConfigurationProvider _configProvider;

  protected IRgcSchedulerSolverModel _solverModel;
  protected IRgcSchedulerFeasibleMoveView _feasibleMoveView;
  protected double _currentTime = 0.0d;

  private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);

  protected IRgcMoveTimeCalculator<IRgcWorker, IRgcMove> _moveTimeCalculator;

  /**
   * Consumed only by doAnySkippedTwinMoves, which picks entries whose row equals the RGC's current
   * row.
   */
  protected final Set<IRgcMove> _twinMovesNeededToBeDone = new HashSet<>();

  /**
   * Keyed by worker gkey, with the next locked move at index 0. propagateRgcs and
   * moveToNextLockedMove call get(...) without a null check, so every active RGC's worker needs an
   * entry, even an empty list.
   */
  protected final Map<Serializable, ArrayList<IRgcMove>> _emtSortedLockedMoveList =
      new HashMap<>();

  // indicates whether we use the user specified WI sequence or not
  protected boolean _isWiSequenceSolve;

  // Propagate all RGC moves

  protected void propagateRgcs(boolean inResetRgcPositions) {
    // A WI sequence solve replaces this whole propagation, including position initialisation.
    if (_isWiSequenceSolve) {
      propagateRgcsUsingWiSequence(inResetRgcPositions);
      return;
    }

    LOGGER.debug("*** Starting propagateRgcs - ResetRgcPosition = " + inResetRgcPositions
      + " currentTime = " + _currentTime);

    List<RgcStatus> activeRgcList = getActiveRgcList();

    // initialize each RGC's information
    for (RgcStatus rgc : activeRgcList) {
      // if the RGC has no valid start position yet
      if (!rgc.hasValidStartPosition()) {
        rgc.updateCurrentWorkingDirection(determineRgcWorkingDirection(rgc));
        initializeRgcPosition(rgc);
      }
      // Either the RGC already had a start position or initialisation had to produce one. Any RGC
      // still without a position stops the solve.
      if (rgc.getCurrentPosition() == null) {
        throw BizFailure.create("Couldn't initialize " + rgc.getLoggingLabel() + " position");
      }
      rgc.setRemainingMovesPerTrain(_solverModel);
      LOGGER.debug(rgc.getLoggingLabel() + " current time = " + rgc.getCurrentTime());
    }

    // Shared simulation clock for this pass. It only moves forward, to the latest time any RGC has
    // reached.
    double currentTime = _currentTime;

    int doneCounter = 0;

    // Loop until all RGCs have finished
    do {
      // Reset on every pass. The loop ends only when all RGCs report done within the same pass.
      doneCounter = 0;
      // check each RGC to see what action it should take
      for (RgcStatus rgc : activeRgcList) {
        // moving an RGC may move the RGC ahead based on current time parameter
        boolean moveSuccessful;

        // first drain any outstanding tasks
        if (_emtSortedLockedMoveList.get(rgc.getWorker().getGkey()).isEmpty()) {
          // Loads in the TZ are handled only while this RGC has no locked moves waiting.
          handleLoadsInTz(rgc);
        }

        // Lifting the shared clock to this RGC's time guarantees the while loop below runs at
        // least once for it.
        if (currentTime < rgc.getCurrentTime()) {
          currentTime = rgc.getCurrentTime();
        }

        if (rgc.isDone()) {
          doneCounter++;
          continue;
        }

        // The RGC keeps acting until its own time passes the shared clock. Each branch must either
        // advance its time, shrink its locked list, or break with the RGC done.
        while (rgc.getCurrentTime() <= currentTime) {
          moveSuccessful = true;
          // look for a locked loader pair for this rgc
          if (!_emtSortedLockedMoveList.get(rgc.getWorker().getGkey()).isEmpty()) {
            // When a locked move fails its leveling-off check, moveToNextLockedMove removes it.
            // That way the list shrinks and this continue cannot repeat the same move forever.
            moveToNextLockedMove(rgc);
            continue;
          }

          // look for a move on the current row or the next available row for this rgc
          if (!moveToNextTrain(rgc)) {
            moveSuccessful = false;
          }

          if (!moveSuccessful) {
            LOGGER.trace(rgc.getLoggingLabel()
                + " is advancing to next row");
            // NOOP clears the last action, so on the new row moveToNextTrain prefers a load when
            // loads and discharges are mixed.
            rgc.setCurrentActionCategory(RgcStatus.CURRENTACTIONCATEGORY.NOOP);
            // A null locked move makes moveToNextRow search neighbouring rows in the working
            // direction, then reverse.
            if (!moveToNextRow(rgc, null)) {
              rgc.setDone();
              // Audit RGC finish doing all the work.
              rgc.setFinishTime(rgc.getCurrentTime());
              LOGGER.debug(rgc.getLoggingLabel() + " finish time: "
                  + rgc.getCurrentTime());
              break;
            } else {
              // Column marks belong to one row, so they are cleared when the RGC enters a new row.
              rgc.resetCurrentColAlreadyWorked();
              // also check for any available moves for this rgc in this row
              // go back to the top of the while loop to check again
              // we keep track of previously examined moves with a marker on each column
              moveToNextTrain(rgc);
            }
          }
        }

        if (rgc.isDone()) {
          doneCounter++;
        }

        // Later RGCs in this pass start from the latest time reached so far.
        if (currentTime < rgc.getCurrentTime()) {
          currentTime = rgc.getCurrentTime();
        }
      }
    } while (doneCounter < activeRgcList.size());

    // Updates the current time for the solver
    _currentTime = currentTime;
  }

  // Find the next available move in a higher static row

  protected IRgcMove findMoveInNextAvailableForwardRow(RgcStatus inRgc,
                                                       boolean inDirectionChanged) {
    // Search stops at the first row, within the RGC's row range, that has any qualifying move.
    // Within that row it keeps the move with the smallest along-track distance across all tracks.
    boolean foundRow = false;
    Map<Integer, Integer> endRowBoundaryIndices = inRgc.getEndRowBoundaryIndices();

    IRgcMove minMove = null;

    // if we switched directions to get to this row
    // don't increment so it will be chosen
    int startOfSearchRow = (inDirectionChanged) ? inRgc.getCurrentRow()
        : inRgc.getCurrentRow() + 1;
    for (int rowIdx = startOfSearchRow; !foundRow && rowIdx <= inRgc.getRowEnd(); rowIdx++) {
      double minDist = Double.MAX_VALUE;
      for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
        RgcCompositeMoveData compositeMoveData = _feasibleMoveView.getFeasibleMove(rowIdx, colIdx);
        // The boundary maps are unboxed per track. They need a value for every column
        // 0..numTracks-1.
        if ((compositeMoveData != null)
            && (endRowBoundaryIndices.get(colIdx) >= rowIdx)
            && compositeMoveData.isSchedulable()) {
          // Forward travel targets the composite's first move, while backward travel targets the
          // second.
          IRgcMove theMove = compositeMoveData.getFirstMove();
          if (inRgc.isLeveledOffMove(compositeMoveData.getMoveType(), theMove,
              compositeMoveData)) {
            // Outbound moves are measured at their on-train waypoint; all others at their TZ
            // waypoint.
            if (theMove.isOutboundMove()
                && minDist > compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters()) {
              // an outbound move has an outbound waypoint for the promise
              minDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
              minMove = theMove;
              foundRow = true;
            } else if (minDist > compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters()) {
              minDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
              minMove = theMove;
              foundRow = true;
            }
          }
        }
      }
    }

    // Null when no row up to getRowEnd() has a schedulable, leveled-off move.
    return minMove;
  }

  // Find the next available move in a lower static row

  protected IRgcMove findMoveInNextAvailableBackwardRow(RgcStatus inRgc,
                                                        boolean inDirectionChanged) {
    boolean foundRow = false;
    Map<Integer, Integer> startRowBoundaryIndices = inRgc.getStartRowBoundaryIndices();

    IRgcMove maxMove = null;

    // Mirror of the forward search. It includes the current row only after a direction change, and
    // the search stops at getRowStart().
    int startOfSearchRow = (inDirectionChanged) ? inRgc.getCurrentRow() : inRgc.getCurrentRow() - 1;
    for (int rowIdx = startOfSearchRow; !foundRow && rowIdx >= inRgc.getRowStart(); rowIdx--) {
      // The negative max, not Double.MIN_VALUE, which is the smallest positive double. Any real
      // distance, including 0 or negative, must win the first comparison.
      double maxDist = -1 * Double.MAX_VALUE;
      for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
        RgcCompositeMoveData compositeMoveData = _feasibleMoveView.getFeasibleMove(rowIdx, colIdx);
        if (compositeMoveData != null
            && (startRowBoundaryIndices.get(colIdx) <= rowIdx)
            && compositeMoveData.isSchedulable()) {
          IRgcMove theMove = compositeMoveData.getSecondMove();
          if (inRgc.isLeveledOffMove(compositeMoveData.getMoveType(), theMove,
              compositeMoveData)) {
            if (theMove.isOutboundMove()
                && maxDist < compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters()) {
              // an outbound move has an outbound waypoint for the promise
              maxDist = compositeMoveData
                  .getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
              maxMove = theMove;
              foundRow = true;
            } else if (maxDist < compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters()) {
              maxDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
              maxMove = theMove;
              foundRow = true;
            }
          }
        }
      }
    }

    return maxMove;
  }

  // Move RGC from one row to the next
  // look for the moves in adjacent rows if locked move is null

  protected boolean moveToNextRow(RgcStatus inRgc, IRgcMove inLockedRgcMove) {
    // A locked move turns the RGC toward its row. On the same row the current direction is kept.
    if (inLockedRgcMove != null) {
      RgcCompositeMoveData rgcCompositeMoveData = _solverModel.getMoveMatrix()
          .lookupCompositeMove(inLockedRgcMove);
      int moveRow = rgcCompositeMoveData.getRowIndex();
      if (moveRow > inRgc.getCurrentRow()) {
        inRgc.updateCurrentWorkingDirection(1);
      } else if (moveRow < inRgc.getCurrentRow()) {
        inRgc.updateCurrentWorkingDirection(-1);
      }
    }

    if (inRgc.isMovingForward()) {
      IRgcMove minMove;
      boolean changedDirection = false;

      // if locked move is given, use it
      minMove = (inLockedRgcMove != null) ? inLockedRgcMove : findMoveInNextAvailableForwardRow(
          inRgc, changedDirection);

      if (minMove != null) {
        RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(
            minMove);
        int minRowIdx = compositeMoveData.getRowIndex();
        int minColIdx = compositeMoveData.getColIdx();
        double newDistance;
        if (minMove.isOutboundMove()) {
          // use outbound waypoint
          newDistance = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
        } else {
          newDistance = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
        }
        // Earliest start that avoids the other RGCs. Unladen travel to the move's start waypoint
        // is added on top.
        double earliestMoveTime = generateCollisionFreePathIfNecessary(inRgc, minMove);

        double minTime = computeUnladenMoveTime(inRgc.getWorker(), minMove.getStartWaypoint(),
            inRgc.getCurrentPosition());
        double completionTime = earliestMoveTime + minTime;
        // Arrival time is the earliest start plus travel. For example, a start at 100 s with 35 s
        // of travel gives 135 s.
        inRgc.updateCurrentPosition(minMove.getStartWaypoint(), minRowIdx, minColIdx, newDistance,
            earliestMoveTime + minTime);

        LOGGER.debug(inRgc.getLoggingLabel() + " moving to rowIdx " + minRowIdx + " at time: "
            + completionTime + " distance: " + newDistance);
        return true;
      }

      // On reversal the backward search begins at the current row, so moves behind the RGC on this
      // row can still be picked.
      changedDirection = true;
      IRgcMove maxMove = findMoveInNextAvailableBackwardRow(inRgc, changedDirection);
      if (maxMove != null) {

        RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(
            maxMove);
        int minRowIdx = compositeMoveData.getRowIndex();
        int minColIdx = compositeMoveData.getColIdx();

        // change direction - move backwards now
        inRgc.updateCurrentWorkingDirection(-1);

        double newDistance;
        if (maxMove.isOutboundMove()) {
          // use outbound waypoint
          newDistance = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
        } else {
          newDistance = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
        }

        double earliestMoveTime = generateCollisionFreePathIfNecessary(inRgc, maxMove);
        double minTime = computeUnladenMoveTime(inRgc.getWorker(), maxMove.getStartWaypoint(),
            inRgc.getCurrentPosition());

        double completionTime = earliestMoveTime + minTime;
        // The configured wait applies only to a reversal on the same row. For example, arriving at
        // 135 s with a 30 s wait gives 165 s.
        if (inRgc.getCurrentRow() == minRowIdx) {
          // if we switch directions on the same row
          // apply a configurable wait time
          inRgc.updateCurrentPosition(maxMove.getStartWaypoint(), minRowIdx, minColIdx,
              newDistance, earliestMoveTime + minTime + _configProvider.getWaitTimeInSeconds());
          completionTime += _configProvider.getWaitTimeInSeconds();
        } else {
          inRgc.updateCurrentPosition(maxMove.getStartWaypoint(), minRowIdx, minColIdx,
              newDistance, earliestMoveTime + minTime);
        }

        LOGGER.debug(inRgc.getLoggingLabel() + " moving to rowIdx " + minRowIdx + " at time: "
            + completionTime + " distance: " + newDistance);
        return true;
      }

      // couldn't find any moves in this row
      return false;
    } else if (inRgc.isMovingBackward()) {
      IRgcMove maxMove;
      boolean changedDirection = false;

      // if locked move is given, use it
      maxMove = (inLockedRgcMove != null) ? inLockedRgcMove : findMoveInNextAvailableBackwardRow(
          inRgc, changedDirection);

      if (maxMove != null) {

        RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(
            maxMove);
        int minRowIdx = compositeMoveData.getRowIndex();
        int minColIdx = compositeMoveData.getColIdx();
        double newDistance;
        if (maxMove.isOutboundMove()) {
          // use outbound waypoint
          newDistance = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
        } else {
          newDistance = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
        }
        double earliestMoveTime = generateCollisionFreePathIfNecessary(inRgc, maxMove);
        double minTime = computeUnladenMoveTime(inRgc.getWorker(), maxMove.getStartWaypoint(),
            inRgc.getCurrentPosition());

        double completionTime = earliestMoveTime + minTime;
        inRgc.updateCurrentPosition(maxMove.getStartWaypoint(), minRowIdx, minColIdx, newDistance,
            earliestMoveTime + minTime);

        LOGGER.debug(inRgc.getLoggingLabel() + " moving to rowIdx " + minRowIdx + " at time "
            + completionTime + " distance: " + newDistance);
        return true;
      }

      // Mirror of the reversal above: a backward-moving RGC with nothing behind it tries forward
      // rows, starting with its own.
      changedDirection = true;
      IRgcMove minMove = findMoveInNextAvailableForwardRow(inRgc, changedDirection);
      if (minMove != null) {
        RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(
            minMove);
        int minRowIdx = compositeMoveData.getRowIndex();
        int minColIdx = compositeMoveData.getColIdx();

        // change direction - move forwards now
        inRgc.updateCurrentWorkingDirection(1);

        double newDistance;
        if (minMove.isOutboundMove()) {
          // use outbound waypoint
          newDistance = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
        } else {
          newDistance = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
        }

        double earliestMoveTime = generateCollisionFreePathIfNecessary(inRgc, minMove);
        double minTime = computeUnladenMoveTime(inRgc.getWorker(), minMove.getStartWaypoint(),
            inRgc.getCurrentPosition());

        double completionTime = earliestMoveTime + minTime;
        if (inRgc.getCurrentRow() == minRowIdx) {
          // if we switch directions on the same row
          // apply a configurable wait time
          inRgc.updateCurrentPosition(minMove.getStartWaypoint(), minRowIdx, minColIdx,
              newDistance, earliestMoveTime + minTime + _configProvider.getWaitTimeInSeconds());
          completionTime = completionTime + _configProvider.getWaitTimeInSeconds();
        } else {
          inRgc.updateCurrentPosition(minMove.getStartWaypoint(), minRowIdx, minColIdx,
              newDistance, earliestMoveTime + minTime);
        }

        LOGGER.debug(inRgc.getLoggingLabel() + " moving to rowIdx " + minRowIdx + " at time: "
            + completionTime + "distance: " + newDistance);
        return true;
      }

      // no more moves in any row
      return false;
    }
    // An RGC with neither direction set gets no row change, and the caller marks it done.
    return false;
  }

  // compute unladen move time

  protected double computeUnladenMoveTime(@NotNull IRgcWorker inWorker,
                                          @NotNull IRgcWaypoint inWayPoint1, @NotNull IRgcWaypoint inWaypoint2) {
    // The target waypoint comes first and the RGC's current position second, as the callers pass
    // them.
    return _moveTimeCalculator.getUnladenTravelTime(inWorker, inWayPoint1, inWaypoint2);
  }

  // compute unladen move time
  // given an arbitrary along track distance

  protected double computeUnladenMoveTime(@NotNull RgcStatus inRgc,
                                          double inAlongTrackDistance, @NotNull IRgcWaypoint inTargetWaypoint) {
    return _moveTimeCalculator.getUnladenTravelTimeFromArbitraryLoc(inRgc, inAlongTrackDistance,
        inTargetWaypoint);
  }

  // Pick up the missed twin moves on the current row if
  // no load is in TZ and there're skipped twin
  //
  // This always performs the move when there's twin move on the same row
  // since we prefer move as much as possible

  protected boolean doAnySkippedTwinMoves(@NotNull RgcStatus inRgc) {
    // scan twin moves to see if any are possible

    // since twin pair is a single move, no need to check for an aligned waypoint

    if (_twinMovesNeededToBeDone.isEmpty()) {
      return false;
    }

    RgcCompositeMoveData compositeMoveData = null;
    int col = -1;
    IRgcMove move = null;
    // Set iteration order is unspecified. If several twin moves share the current row, which one
    // is tried is arbitrary, and only that one is tried.
    for (IRgcMove twinMove : _twinMovesNeededToBeDone) {
      // look up each twin move in the list to find the match of current rgc position
      compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(twinMove);
      // checking against row index only
      if (compositeMoveData.getRowIndex() == inRgc.getCurrentRow()) {
        col = compositeMoveData.getColIdx();
        move = twinMove;
        break;
      }
    }

    if (move != null) {
      List<Boolean> currentColAlreadyWorked = inRgc.getCurrentColMarks();
      // A twin move whose column was already examined on this row is not retried, and no other
      // twin move is considered.
      if (!currentColAlreadyWorked.get(col)) {
        RgcMoveType moveType = RailAlignmentUtils.determineMoveType(move);
        // The move type comes from the move itself here, not from the composite's stored type.
        if (inRgc.isLeveledOffMove(moveType, move, compositeMoveData)) {
          LOGGER.debug("Handling twin move [" + move.getNameKey() + "]");

          doMove(inRgc.getCurrentRow(), move, null, inRgc, move.getMoveKind().getNameKey(),
              getActiveRgcList(), false);
          return true;
        } else {
          LOGGER.debug("Skipping twin move [" + move.getNameKey()
              + "] since it the train is not leveled off yet");
        }
      }
    }

    return false;
  }

  // Handle locked move if possible

  protected boolean moveToNextLockedMove(RgcStatus inRgc) {

    IRgcMove lockedMove = null;
    RgcCompositeMoveData lockedCompositeMoveData = null;
    // Entries already scheduled are dropped from the head, so index 0 is always the first locked
    // move still outstanding.
    while (!_emtSortedLockedMoveList.get(inRgc.getWorker().getGkey()).isEmpty()) {
      IRgcMove rgcMove = _emtSortedLockedMoveList.get(inRgc.getWorker().getGkey()).get(0);
      RgcCompositeMoveData rgcCompositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(
          rgcMove);
      // if it hasn't been scheduled yet
      if (!rgcCompositeMoveData.hasBeenScheduled()) {
        lockedMove = rgcMove;
        lockedCompositeMoveData = rgcCompositeMoveData;
        break;
      } else {
        _emtSortedLockedMoveList.get(inRgc.getWorker().getGkey()).remove(0);
      }
    }

    if (lockedMove == null) {
      // no more locked moves in the list
      return false;
    }

    int col = lockedCompositeMoveData.getColIdx();
    int row = lockedCompositeMoveData.getRowIndex();

    RgcMoveType moveType = RailAlignmentUtils.determineMoveType(lockedMove);
    if (inRgc.isLeveledOffMove(moveType, lockedMove, lockedCompositeMoveData)) {
      LOGGER.debug("Handling locked move [" + lockedMove.getNameKey() + "]");

      // need to move the WHOLE move for locked move, not the component
      // already know which move - move it here
      // update current row and the alreadyWorked list
      if (inRgc.getCurrentRow() != row) {
        // move to the row of the move
        inRgc.resetCurrentColAlreadyWorked();
        // Passing the locked move makes moveToNextRow travel straight to its row instead of
        // searching.
        moveToNextRow(inRgc, lockedMove);
      }
      // The final true marks this as a locked move, and the whole move is done, not a component.
      doMove(row, lockedMove, null, inRgc, lockedMove.getMoveKind().getNameKey(),
          getActiveRgcList(), true);
      return true;
    } else {
      LOGGER.error("Error in handling locked move ["
          + lockedMove.getNameKey() + "] violating levelingOff constraint");
      // remove the move since it cannot be locked anymore
      _emtSortedLockedMoveList.get(inRgc.getWorker().getGkey()).remove(0);
      // The failing move was at index 0, so the removal above drops exactly that move.
      return false;
    }
  }

  // Move to first move available in current row or move on to next available row
  // if no moves from here on, return false;

  protected boolean moveToNextTrain(RgcStatus inRgc) {
    boolean moveAvailable = false;
    int currentRow = inRgc.getCurrentRow();

    List<RgcCompositeMoveData> potentialMoves = new ArrayList<>();

    List<Boolean> currentColAlreadyWorked = inRgc.getCurrentColMarks();
    // Only the current row is examined. Changing rows is left to moveToNextRow.
    for (RgcCompositeMoveData compositeMoveData : _feasibleMoveView.getFeasibleMovesForRow(currentRow)) {
      int col = compositeMoveData.getColIdx();

      // consider the move when not looked at
      // within the worker's boundary
      if (!currentColAlreadyWorked.get(col)
          && (currentRow >= inRgc.getStartRowBoundaryIndices().get(col))
          && (inRgc.getEndRowBoundaryIndices().get(col) >= currentRow)
          && compositeMoveData.isSchedulable()) {
        // Passing a null move checks leveling off for the composite as a whole.
        if (inRgc.isLeveledOffMove(compositeMoveData.getMoveType(), null, compositeMoveData)) {
          potentialMoves.add(compositeMoveData);
          moveAvailable = true;
        }
      }
    }

    // Twin moves are tried only when the row has at least one eligible regular move.
    if (!moveAvailable) {
      return false;
    } else {
      List<RgcStatus> activeRgcList = getActiveRgcList();
      // if the twin move on the current tiered rail can be done
      // handle it instead
      if (doAnySkippedTwinMoves(inRgc)) {
        return true;
      }

      // if mixed load and disharges, then we can monitor/control the discharge/load mix
      if (isMixOfLoadsAndDischarges(potentialMoves)
          && (inRgc.getCurrentActionCategory() != RgcStatus.CURRENTACTIONCATEGORY.LOADING)) {
        // prefer loading than discharge
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Preferring load over discharge since there is a choice.");
        }
        // The kind key passed is a preference. With a mix present, loads and discharges alternate,
        // because a load sets the category that triggers the discharge branch.
        doMove(currentRow, null, potentialMoves, inRgc, "RLOD", activeRgcList,
            false);
      } else if (isMixOfLoadsAndDischarges(potentialMoves)
          && inRgc.getCurrentActionCategory() == RgcStatus.CURRENTACTIONCATEGORY.LOADING) {
        // if we just did a load,
        // prefer a discharge
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Preferring discharge to a load since we just completed a load.");
        }
        doMove(currentRow, null, potentialMoves, inRgc, "RDSC", activeRgcList,
            false);
      } else {
        // just perform the nearest move
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("No preference to moves. Picking nearest.");
        }
        // With no kind preference, doMove chooses among the candidates by distance.
        doMove(currentRow, null, potentialMoves, inRgc, null, activeRgcList, false);
      }

      // True means candidates existed. The result of doMove itself is not checked.
      return true;
    }
  }

}
