package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentUtils;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.BizFailure;
import com.talbero.spatial.util.JTSUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base for RGC scheduler solve strategies, holding shared solver state and helpers for
 * working direction, start position and row lookup. Directions are encoded as 1 for forward and -1
 * for backward. A direction of 0 means unset, and initializeRgcPosition rejects it.
 */
public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {

  private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);

  protected
  IRailAlignmentCalculator _railAlignmentCalculator; // Calculator for various rail alignment tasks

  protected
  final Set<IRgcMove> _loadMovesCurrentlyInTransferZone = new HashSet<>(); // Set of moves inside the transfer zone

  /**
   * Filled by determineRgcWorkingDirection. Only a twin of the ongoing move that is present in the
   * move matrix is added.
   */
  protected
  final Set<IRgcMove> _twinMovesNeededToBeDone = new HashSet<>(); // Twin moves of ongoing moves that should be prioritized

  protected
  IRgcSchedulerConfigurationProvider _configProvider; // Provider for the configuration settings for the RGC scheduler plugin

  protected
  IRgcSchedulerSolverModel _solverModel; // The working model used to solve for RGC activities.


  protected
  IRgcSchedulerFeasibleMoveView _feasibleMoveView; // Feasibility tool

  protected
  boolean[] _assignableRow; // Indicates whether row is assignable
  protected
  Serializable[] _lockedRgcForRow; // Gives locking RGC for corresponding rows

  /**
   * Determines the direction an RGC should be working based on its assigned moves.
   * If no assigned moves remain to be executed, or if present moves have no EMT,
   * defaults to forward. Also ensures twin moves are prioritized if applicable.
   *
   * @param inRgc the RGC logged in for the solve process.
   * @return calculated working direction
   */
  protected int determineRgcWorkingDirection(RgcStatus inRgc) {
    LOGGER.debug("*** Determining RGC working direction");
    final List<IRgcMove> assignedMoves = getAssignedMovesForRgc(inRgc);
    List<IRgcMove> emtSortedMoveList = new ArrayList<IRgcMove>();
    if (assignedMoves.isEmpty()) {
      LOGGER.debug(inRgc.getLoggingLabel() + " has no assigned moves. Defaulting to forward direction.");
      return 1;
    }
    for (IRgcMove theMove : assignedMoves) {
      if (!theMove.isExcluded() && theMove.getEstimatedMoveTime() != null) {
        emtSortedMoveList.add(theMove);
      }
    }
    Collections.sort(emtSortedMoveList, new RgcMoveEmtComparator());

    // If all assigned moves have no EMT, default to forward
    if (emtSortedMoveList.isEmpty()) {
      LOGGER.warn("Could not determine the direction of the rgc based on estimated move times. Defaulting to forward direction");
      return 1;
    }

    // Check if the ongoing move row index is forward or behind the first move row. That will determine which way the RGC is moving.
    final IRgcWorker worker = inRgc.getAssignedWorker();

    // RGC may not have a worker
    final IRgcMove ongoingMove = worker != null ? worker.getOngoingMove() : null;

    // -1 means no ongoing row was determined. Past this block the value is only logged.
    double ongoingMoveRowIndex = -1;
    if (ongoingMove != null) {
      // if ongoing move has twin move
      if (ongoingMove.isTwinMove()) {
        IRgcMove twinMove = ongoingMove.getTwinMove();
        if (_solverModel.getMoveMatrix().lookupCompositeMove(twinMove) != null) {
          LOGGER.debug("Ongoing move has a twin move: " + twinMove.getNameKey() + " that will be prioritized");
          _twinMovesNeededToBeDone.add(twinMove);
        }
      }

      // determineRowIndexOfMove reads the start waypoint for outbound moves and the end waypoint
      // otherwise. This guard keeps it from reading a null waypoint.
      if ((ongoingMove.isOutboundMove() && ongoingMove.getStartWaypoint() != null) || (ongoingMove.isInboundMove() && ongoingMove.getEndWaypoint() != null)) {
        ongoingMoveRowIndex = determineRowIndexOfMove(ongoingMove);

        // A fractional or out-of-range index counts as well. For example, -1, meaning before the
        // first row, forces forward.
        if (ongoingMoveRowIndex <= inRgc.getMinStartRow()) {
          LOGGER.debug("Could not find next row. Since current row is: "
              + ongoingMoveRowIndex + ", " + inRgc.getLoggingLabel() + " will default to forward direction");
          return 1; // default to forward if RGC can't move backward anymore
        } else if (ongoingMoveRowIndex >= inRgc.getMaxEndRow()) {
          LOGGER.debug("Could not find next row. Since current row is: "
              + ongoingMoveRowIndex + ", " + inRgc.getLoggingLabel() + " will default to backward direction");
          return -1;
        }
      }
    }

    // Every move in the sorted list is expected to be in the move matrix. The lookup result is
    // dereferenced without a check.
    RgcCompositeMoveData firstMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(emtSortedMoveList.get(0));
    int firstMoveRowIndex = firstMoveData.getRowIndex();


    // -1 means no later row was found among the EMT-sorted moves.
    int nextRowIndex = -1;

    for (IRgcMove move : emtSortedMoveList) {
      RgcCompositeMoveData moveData = _solverModel.getMoveMatrix().lookupCompositeMove(move);
      // The EMT must be strictly later than the first move's EMT. Moves sharing the earliest EMT,
      // or lying in the first move's row, never decide the direction.
      if (moveData.getRowIndex() != firstMoveRowIndex && move.getEstimatedMoveTime() != null
          && move.getEstimatedMoveTime().compareTo(emtSortedMoveList.get(0).getEstimatedMoveTime()) > 0) {
        nextRowIndex = moveData.getRowIndex();
        break;
      }
    }

    LOGGER.debug("Ongoing move row is " + ongoingMoveRowIndex + ". First EMT move row is "
        + firstMoveRowIndex + ". Next row is " + nextRowIndex + ".");

    if (nextRowIndex != -1) {
      if (nextRowIndex > firstMoveRowIndex) {
        LOGGER.debug(inRgc.getLoggingLabel() + " is moving forward");
        return 1;
      } else {
        LOGGER.debug(inRgc.getLoggingLabel() + " is moving backward");
        return -1;
      }
    }

    //Could not find next row.
    //In this case we will default to forward.
    LOGGER.debug("Could not find next row based on EMTs. " + inRgc.getLoggingLabel() + " will default to forward direction");
    return 1;
  }

  /**
   * Helper method to calculate a composite row index for a move by
   * comparing the distance of the move along the anchor line with the extents of each row.
   * Then it will find the nearest row that best resembles the distance along track
   *
   * @param inMove
   * @return row index
   */
  protected double determineRowIndexOfMove(@NotNull IRgcMove inMove) {
    double onTrainDistance;

    if (inMove.isOutboundMove()) {
      // Outbound moves are measured at their start waypoint and all others at their end waypoint.
      // Both are measured along the solver anchor line, in the same units as the row extents.
      onTrainDistance = JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(), inMove.getStartWaypoint().getCentroid());
    } else {
      onTrainDistance = JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(), inMove.getEndWaypoint().getCentroid());
    }

    double rowIndexOfOngoingMove = determineRowIndexByDistanceAlongTrack(onTrainDistance);

    LOGGER.debug("Ongoing move " + inMove.getNameKey() + " has row index of " + rowIndexOfOngoingMove);

    return rowIndexOfOngoingMove;
  }


  /**
   * Calculates a row index based on distance along track. Utilizes a binary search to reduce the number of
   * iterations required to find which row a given distance belongs to.
   *
   * @param inDistanceAlongTrack
   * @return
   */
  protected double determineRowIndexByDistanceAlongTrack(double inDistanceAlongTrack) {
    int minIdx = 0;
    // The binary search requires rows ordered by increasing extents along the track. With zero
    // active rows the loop is skipped and -1 is returned.
    int maxIdx = _solverModel.getNumActiveRows() - 1;

    while ( maxIdx >= minIdx ) {
      int currentIdx = (maxIdx + minIdx)/2;

      int result = compareToRow(currentIdx, inDistanceAlongTrack);

      if ( result == 0 ) {
        return currentIdx;
      } else if ( result < 0 ) {
        maxIdx = currentIdx - 1;
      } else {
        minIdx = currentIdx + 1;
      }
    }

    // After a miss the loop ends with minIdx == maxIdx + 1. maxIdx < 0 means the distance lies
    // before the first row. minIdx past the last row means it lies beyond the last row. Otherwise
    // it fell in the gap between rows maxIdx and minIdx, and the result is maxIdx + 0.5. For
    // example, a distance between the end of row 2 and the start of row 3 gives 2.5.
    if ( maxIdx < 0 )
      return -1;
    if ( minIdx >= _solverModel.getNumActiveRows() )
      return _solverModel.getNumActiveRows();
    return (maxIdx + minIdx)/2.0;
  }


  /**
   * Simple helper method for binary search of row indices.  Used in the method to determine row
   * index of a move above
   *
   * @param inCurrentIdx  idx of current row
   * @param inDistanceAlongTrack distance
   * @return 0: is withing current row, -1: distance is less than current row, 1: distance is greater than current row.
   */
  protected int compareToRow(int inCurrentIdx, double inDistanceAlongTrack) {
    // Both extents are inclusive. A distance exactly on a boundary shared by adjacent rows matches
    // whichever of those rows the search probes first.
    if ( _railAlignmentCalculator.determineStartExtentForRow(inCurrentIdx) <= inDistanceAlongTrack ) {
      if ( inDistanceAlongTrack <= _railAlignmentCalculator.determineEndExtentForRow(inCurrentIdx) ) {
        return 0;
      }
      return 1;
    }

    return -1;
  }

  /**
   * Set RGC to the furthest row/col allowed by the start row boundary indicator depending on the travel direction.
   * It will start the RGC at the outbound position of the furthest allowed valid move for the movement direction and train side.
   * <p/>
   *
   * @param inRgc
   */
  protected void startRgcAtOneEndOfWorkZone(RgcStatus inRgc) {

    // Sentinels, so that the first composite move examined always replaces them.
    double startDistanceAlongTrack = inRgc.isMovingForward() ? Double.MAX_VALUE : -Double.MAX_VALUE;
    int extremeRow = inRgc.isMovingForward() ? (Integer.MAX_VALUE) : (-Integer.MAX_VALUE);

    RgcStatus prevRgc = null;
    if (getActiveRgcList().indexOf(inRgc) > 0) {
      prevRgc = getActiveRgcList().get(getActiveRgcList().indexOf(inRgc) - 1);
    }
    Map<Integer, Integer> extremeRowBoundaryIndices = inRgc.isMovingForward() ?
                                                      inRgc.getStartRowBoundaryIndices() : inRgc.getEndRowBoundaryIndices();
    // Check each track
    for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
      // Unboxed directly, so the boundary map must hold an entry for every track index from 0 to
      // numTracks - 1.
      int rowIdx = extremeRowBoundaryIndices.get(colIdx);
      if (rowIdx >= _solverModel.getNumActiveRows() || rowIdx < 0) {
        LOGGER.debug(inRgc.getLoggingLabel() + " is not assigned a valid start row for column: " + colIdx + ", RGC will not work on any moves on this track");
        continue;
      }

      Collection<RgcCompositeMoveData> cellMoves = _solverModel.getMoveMatrix().getCompositeMovesInCell(rowIdx, colIdx).values();

      // The extreme move is selected as start position
      for (RgcCompositeMoveData compositeMoveData : cellMoves) {
        double newDistance = inRgc.isMovingForward() ?
                             compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters() :
                             compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
        // The first candidate always wins because of the sentinels. After that, a forward-moving
        // RGC takes a candidate in a lower row or with a smaller distance. A backward-moving one
        // takes a higher row or a larger distance. The position is overwritten on every win, so
        // the last winner stands. If no cell yields a candidate, the position is left unchanged.
        if (!(inRgc.isMovingForward() ? rowIdx >= extremeRow && !(newDistance < startDistanceAlongTrack) : rowIdx <= extremeRow && !(newDistance > startDistanceAlongTrack))) {
          extremeRow = rowIdx;
          int extremeCol = colIdx;
          startDistanceAlongTrack = newDistance;
          IRgcMove startMove = inRgc.isMovingForward() ?
                               compositeMoveData.getFirstMove() : compositeMoveData.getSecondMove();
          double distanceAlongTrack = computeStartDistanceAlongTrack(inRgc, compositeMoveData, prevRgc);
          inRgc.setCurrentPosition(startMove.getStartWaypoint(), extremeRow, extremeCol, distanceAlongTrack, 0.0);
          LOGGER.debug("Starting " + inRgc.getLoggingLabel() + " starting at row " + extremeRow);
        }
      }
    }
  }
  /**
   * Computes the distance along the track of the end waypoint of the RGC's ongoing move.
   *
   * @param inRgc
   * @return distance along track, or 0 if the RGC has no assigned worker
   */
  protected double setStartDistanceAlongTrackWithOngoingMove(RgcStatus inRgc) {

    final IRgcWorker assignedWorker = inRgc.getAssignedWorker();
    if (assignedWorker != null) {
      // The ongoing move is dereferenced without a null check. The only caller first verifies that
      // it and its end waypoint exist.
      final IRgcMove ongoingMove = inRgc.getWorker().getOngoingMove();
      double startDistanceAlongTrack = JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(), ongoingMove.getEndWaypoint().getCentroid());
      return startDistanceAlongTrack;
    }
    return 0.0;
  }


  /**
   * Get un-executed and not in-progress assigned moves for the given RGC. If the RGC does not have a worker, an empty list is returned
   */
  protected List<IRgcMove> getAssignedMovesForRgc(RgcStatus inRgc) {
    final IRgcWorker assignedWorker = inRgc.getAssignedWorker();
    final List<IRgcMove> assignedMoves = new ArrayList<IRgcMove>();
    if (assignedWorker != null) {
      for (IRgcMove move : assignedWorker.getAssignedMoves()) {
        // Only included moves that are not in progress are kept. An RGC without a worker yields an
        // empty list.
        if (move.isIncluded() && !move.isMoveInProgress()) {
          assignedMoves.add(move);
        }
      }
    }
    return assignedMoves;
  }

  /**
   * Checks whether an ongoing move exists for the given worker.
   *
   * @param inWorker the worker
   * @return true if ongoing moves is not null otherwise false
   */
  protected boolean onGoingMoveExists(IRgcWorker inWorker) {
    return inWorker.getOngoingMove() != null;
  }

  /**
   * Initialize start position of a RGC. If the crane has no assigned moves, start it at the front of the work zone
   * based on the given working direction. If it has assigned moves, start it at the first move.
   *
   * @param inRgc
   */
  protected void initializeRgcPosition(RgcStatus inRgc) {
    // The direction must come from determineRgcWorkingDirection first, because every start rule
    // below depends on it.
    if (inRgc.getCurrentDirection() == 0) {
      throw BizFailure.create("Working direction of RGC must be set prior to initializing their positions");
    }
    List<IRgcMove> assignedMoves = getAssignedMovesForRgc(inRgc);
    IRgcWorker assignedWorker = inRgc.getAssignedWorker();
    IRgcMove ongoingMove = null;
    if (assignedWorker != null) {
      ongoingMove = inRgc.getWorker().getOngoingMove();
    }
    // Check if rgc has an ongoing move. If it does, the row of the ongoing move determines which assigned move
    // is taken as the first move.
    if (assignedWorker != null && onGoingMoveExists(assignedWorker) && ((ongoingMove.isOutboundMove() && ongoingMove.getStartWaypoint() != null) || (ongoingMove.isInboundMove() && ongoingMove.getEndWaypoint() != null))) {
      double rowIndexOfOngoingMove = determineRowIndexOfMove(ongoingMove);

      // The returns inside this branch and at the missing-EMT check skip the final flag update
      // below. Only paths reaching the end mark the start position valid.
      if (!inRgc.isWithinWorkZoneFineGrain(rowIndexOfOngoingMove)) {
        LOGGER.debug("Ongoing move is outside of the range of active rows. Will set the initialize worker to one end of work zone");
        startRgcAtOneEndOfWorkZone(inRgc);
        return;
      }

      // There may be no assigned moves left to work
      if (assignedMoves.isEmpty()) {
        startRgcAtOneEndOfWorkZone(inRgc);
        return;
      }

      List<IRgcMove> emtSortedMoveList = sortMovesByEmt(assignedMoves);

      // A whole index means the ongoing move lies inside a row rather than in a gap. The
      // earliest-EMT assigned move in that same row becomes the first move. If there is none, the
      // general path below is used.
      if(isRowIdxWholeRow(rowIndexOfOngoingMove)) {
        //This means that the ongoing move is in a row that may have other moves that RGC can move
        //Lets set the first assigned move as one of the moves in the row of the ongoing move
        for (IRgcMove theMove : emtSortedMoveList) {
          if (isMoveInVirtualBay((int)rowIndexOfOngoingMove, theMove)) {
            LOGGER.debug("Detected that ongoing move " + ongoingMove + " is in a row with other moves. Attempting to set " + theMove.getNameKey() + " as the first move.");
            validateFirstMoveAndSetPosition(inRgc, theMove);
            return;
          }
        }
      } else {
        LOGGER.debug("The ongoing move " + ongoingMove + " is not is a row with other moves");
        //Since the worker is not in a row, we'll round up/down the row depending on the working direction and
        //then set the RGC at the next row

        if(inRgc.isMovingForward()) {
          LOGGER.debug("Since RGC is moving forward, rounding row up to next row");
          // A gap index moves to the next row in the working direction. For example, 2.5 becomes 3
          // when moving forward and 2 when moving backward. Moves are then taken in EMT order from
          // that row onward.
          rowIndexOfOngoingMove = Math.ceil(rowIndexOfOngoingMove);

          for (IRgcMove theMove : emtSortedMoveList) {
            if (isMoveForwardOfRow((int)rowIndexOfOngoingMove, theMove)) {
              validateFirstMoveAndSetPosition(inRgc, theMove);
              return;
            }
          }
        } else {
          LOGGER.debug("Since RGC is moving backward, rounding row down to next row");
          rowIndexOfOngoingMove = Math.floor(rowIndexOfOngoingMove);

          for (IRgcMove theMove : emtSortedMoveList) {
            if (isMoveBackwardOfRow((int)rowIndexOfOngoingMove, theMove)) {
              validateFirstMoveAndSetPosition(inRgc, theMove);
              return;
            }
          }
        }

      }
    }

    //If this point has reached then either A) RGC has no usable ongoing move, B) no assigned move was found relative to the ongoing move
    //Either way set the start position of the RGC to the next available move
    if (assignedMoves.isEmpty()) {

      startRgcAtOneEndOfWorkZone(inRgc);

    } else {
      List<IRgcMove> emtSortedMoveList = sortMovesByEmt(assignedMoves);

      final IRgcMove firstMove = emtSortedMoveList.get(0);
      // Without an EMT on the earliest entry, its place in the order says nothing about which move
      // comes first.
      if (firstMove.getEstimatedMoveTime() == null) {
        LOGGER.warn("Could not initialize the RGC position based on assigned moves. Move: " + firstMove.getNameKey() + " has no EMT available, so it is not known that this is the first move.");

        startRgcAtOneEndOfWorkZone(inRgc);
        return;
      }

      validateFirstMoveAndSetPosition(inRgc, firstMove);
    }
    // Covers the case where the chosen first move produced no position.
    if (inRgc.getCurrentPosition() == null) {
      startRgcAtOneEndOfWorkZone(inRgc);
    }

    // Always flip the flag to true, as this indicates that the start position initiation has been completed
    inRgc.setStartPositionIsValid(true);
  }

  /**
   * Checks if the given row index is a whole number.
   * @param inRowIdx row index
   * @return true if row index is not fractional
   */
  protected boolean isRowIdxWholeRow(double inRowIdx) {
    // The tolerance absorbs floating-point error. The sentinel results -1 and numActiveRows also
    // count as whole.
    return Math.abs(inRowIdx - Math.rint(inRowIdx)) < 1e-6;
  }

  /**
   * Checks if the move is located at the same or moving backward of the row index
   * @param inRefRowIdx row index
   * @param inMove move to compare
   * @return true if move is moving backward of the row index
   */
  protected boolean isMoveBackwardOfRow(int inRefRowIdx, IRgcMove inMove) {
    int rowIdxOfMove = _solverModel.getMoveMatrix().lookupCompositeMove(inMove).getRowIndex();
    return (rowIdxOfMove <= inRefRowIdx);
  }

  /**
   * Checks if the move is located at the same or moving forward of the row index
   * @param inRefRowIdx row index
   * @param inMove move to compare
   * @return true if move is moving forward of the row index
   */
  protected boolean isMoveForwardOfRow(int inRefRowIdx, IRgcMove inMove) {
    int rowIdxOfMove = _solverModel.getMoveMatrix().lookupCompositeMove(inMove).getRowIndex();
    return (rowIdxOfMove >= inRefRowIdx);
  }

  /**
   * Check if the move is located in the virtual row index (aka. bay)
   * @param inRefRowIdx
   * @param inMove
   * @return
   */
  protected boolean isMoveInVirtualBay(int inRefRowIdx, IRgcMove inMove) {
    int rowIdxOfMove = _solverModel.getMoveMatrix().lookupCompositeMove(inMove).getRowIndex();
    return (inRefRowIdx == rowIdxOfMove);
  }

  /**
   * Sort given assigned moves by EMT, keeping only moves that are included and not in progress
   *
   * @param inAssignedMoves list of assigned moves to filter and sort
   * @return list of included, not in-progress moves, sorted by EMT
   */
  protected List<IRgcMove> sortMovesByEmt(List<IRgcMove> inAssignedMoves) {
    List<IRgcMove> inEmtSortedMoveList = new ArrayList<IRgcMove>();
    for (IRgcMove theMove : inAssignedMoves) {
      if (theMove.isIncluded() && !theMove.isMoveInProgress()) {
        inEmtSortedMoveList.add(theMove);
      }
    }

    Collections.sort(inEmtSortedMoveList, new RgcMoveEmtComparator());
    return inEmtSortedMoveList;
  }

  /**
   * Validate first move for the given rgc and set its position
   *
   * @param inRgc The RGC to set position
   * @param inFirstMove the first move to set
   */
  protected void validateFirstMoveAndSetPosition(RgcStatus inRgc, IRgcMove inFirstMove) {
    LOGGER.debug("First move for " + inRgc.getLoggingLabel() + " is " + inFirstMove);

    RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(inFirstMove);

    RgcStatus prevRgc = null;
    if (getActiveRgcList().indexOf(inRgc) > 0) {
      prevRgc = getActiveRgcList().get(getActiveRgcList().indexOf(inRgc) - 1);
    }

    // A first move outside the RGC's work zone is not used as the start. The RGC goes to the end
    // of the zone instead.
    if (inRgc.isWithinWorkZoneFineGrain(compositeMoveData.getRowIndex())) {
      compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(inFirstMove);
      int extremeRow = compositeMoveData.getRowIndex();
      int extremeCol = compositeMoveData.getColIdx();
      double distanceAlongTrack = computeStartDistanceAlongTrack(inRgc,compositeMoveData, prevRgc);
      // The RGC is placed at the first move's start waypoint, with its row, column and the
      // separation-adjusted distance.
      inRgc.setCurrentPosition(inFirstMove.getStartWaypoint(),extremeRow,extremeCol, distanceAlongTrack, 0.0);
    } else {
      LOGGER.warn("First assigned move are found outside of the new work zone.  Defaulting to one end of the work zone.");
      startRgcAtOneEndOfWorkZone(inRgc);
    }
  }


  /**
   * Computes the distance along the track where the starting point for the given RGC is located.
   * The computation considers whether there is an ongoing move, the working direction
   * and the previous RGC's position.
   *
   * @param inRgc the RGC for which the start distance along the track is being computed
   * @param inCompositeMoveData the data representing the composite move associated with the RGC
   * @param inPrevRgc optional parameter specifying the previous RGC for spacing management
   * @return the distance along the track (in centimeters) where the starting point is set for the given RGC
   */
  protected double computeStartDistanceAlongTrack(@NotNull RgcStatus inRgc, @NotNull RgcCompositeMoveData inCompositeMoveData, @Nullable RgcStatus inPrevRgc) {

    double distanceAlongTrack;
    final IRgcWorker assignedWorker = inRgc.getAssignedWorker();

    // The ongoing move's end waypoint takes precedence over the composite move data. Otherwise a
    // forward RGC starts at the first move and a backward one at the second. The on-train distance
    // is used for outbound moves and the TZ distance for inbound ones.
    if (assignedWorker != null && onGoingMoveExists(assignedWorker)
        && assignedWorker.getOngoingMove().getEndWaypoint() != null) {
      LOGGER.debug("Ongoing move exists, so we will use its endpoint as the starting distance for " + inRgc.getLoggingLabel());
      distanceAlongTrack = setStartDistanceAlongTrackWithOngoingMove(inRgc);
    } else {
      if(inRgc.isMovingForward()) {
        if(inCompositeMoveData.getFirstMove().isOutboundMove()) {
          distanceAlongTrack = inCompositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
        } else {
          distanceAlongTrack = inCompositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
        }
      } else {
        if(inCompositeMoveData.getSecondMove().isOutboundMove()) {
          distanceAlongTrack = inCompositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
        } else {
          distanceAlongTrack = inCompositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
        }
      }
    }

    LOGGER.debug("Setting " + inRgc.getLoggingLabel() + " starting at distance: " + distanceAlongTrack);

    //If RGC is closer than the minimum separation distance to the previous RGC,
    //place it at the previous RGC's position plus the minSeparationDistance.
    if (inPrevRgc != null && (distanceAlongTrack - inPrevRgc.getCurrentDistAlongTrack()) < _configProvider.getMinSeparationDistanceInCentimeters()) {
      distanceAlongTrack = inPrevRgc.getCurrentDistAlongTrack() + _configProvider.getMinSeparationDistanceInCentimeters();
      LOGGER.debug("Detected starting distance too close to prior " + inRgc.getLoggingLabel() + " starting at distance: " + distanceAlongTrack);
    }

    return distanceAlongTrack;
  }

  /**
   * Checks whether there are any load moves currently in the tz in the RGC's current row.
   * If there are any, handle them first in order to prioritize them
   *
   * @param inRgc The RGC to handle tz loads for
   */
  protected void handleLoadsInTz(@NotNull RgcStatus inRgc) {
    RgcCompositeMoveData compositeMoveData = null;
    int col = -1;
    IRgcMove loadMove = null;

    // HashSet order is unspecified. When several loads in the transfer zone share the current row,
    // which one is handled is arbitrary, and only one is handled per call.
    for (IRgcMove move : _loadMovesCurrentlyInTransferZone) {
      compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(move);

      if (compositeMoveData.getRowIndex() == inRgc.getCurrentRow()) {
        col = compositeMoveData.getColIdx();
        loadMove = move;
        break;
      }
    }

    if (loadMove != null) {
      List<Boolean> currentColAlreadyWorked = inRgc.getCurrentColMarks();
      // The column marks list must cover the load's column index. A column already worked is
      // skipped.
      if (!currentColAlreadyWorked.get(col)) {
        RgcMoveType moveType = RailAlignmentUtils.determineMoveType(loadMove);
        // A load is executed only once the train is leveled off for it. Otherwise it stays in the
        // set for a later call.
        if (inRgc.isLeveledOffMove(moveType, loadMove, compositeMoveData)) {
          LOGGER.debug("Handling load move [" + loadMove.getNameKey() + "] currently in the TZ");
          doMove(inRgc.getCurrentRow(), loadMove, null, inRgc, "RLOD", getActiveRgcList(), false);
        } else {
          LOGGER.debug("Skipping load move [" + loadMove.getNameKey() + "] currently in the TZ since it the train is not leveled off yet");
        }
      }
    }
  }




}
