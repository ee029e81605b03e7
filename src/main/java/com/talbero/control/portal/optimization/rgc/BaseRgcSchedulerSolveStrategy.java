package com.talbero.control.portal.optimization.rgc;

import com.google.common.base.Strings;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.rgc.AbstractRgcDataProvider;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentUtils;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcYardStack;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.spatial.util.JTSUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.Point;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base for RGC scheduler solve strategies, holding shared solver state and helpers for
 * working direction, start position and row lookup. Directions are encoded as 1 for forward and -1
 * for backward. A direction of 0 means unset, and initializeRgcPosition rejects it.
 * <p>
 * Base for RGC scheduling strategies. It steps every active RGC through simulated time, choosing
 * rows and moves by working direction, locked move lists, twin moves and leveling-off checks.
 * <p>
 * Shared steps for RGC scheduling strategies. Each move advances the RGC's position and clock,
 * records estimated move times and keeps the twin, transfer-zone and locked-move bookkeeping up to
 * date.
 * <p>
 * Base for RGC scheduler solve strategies that share rows among RGCs. Row arrays are indexed by
 * active row number.
 * <p>
 * Base for RGC scheduling strategies. Subclasses must fill _workPerRow and _firstLastMovePerRow
 * per move type before rebalanceAllocation runs.
 * <p>
 * Shared steps for RGC scheduling strategies: rounding work-zone boundaries to platforms, checking
 * that each active RGC's allowable distance range is non-empty, and measuring where a zone starts
 * and ends along the track.
 * <p>
 * Abstract base for RGC scheduler solve strategies. Che zone limits and move positions are
 * distances along the solver model's anchor line string, in centimetres. setupProblem must run
 * first, because the coverage and zone methods read the calculators and config provider that it
 * assigns.
 * <p>
 * Base class for RGC scheduling. runScheduler builds the solver model, picks a solve type, runs
 * the matching solver and then publishes the results.
 * <p>
 * Shared allocation and feasibility helpers for RGC scheduling. They rely on _rgcList being
 * ordered from grid start to grid end.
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
      return JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(), ongoingMove.getEndWaypoint().getCentroid());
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
    return Math.abs(inRowIdx - Math.rint(inRowIdx)) < EPSILON;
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
  protected double _currentTime = 0.0d;

  protected IRgcMoveTimeCalculator<IRgcWorker, IRgcMove> _moveTimeCalculator;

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

    /**
     * Estimated move times, indexed by move type value, then row, then column.
     */
    protected final List<ArrayList<ArrayList<Double>>> _estimatedMoveTimes = new ArrayList<>();
    /**
     * For calculating collision-free routes.
     */
    protected RgcCollisionFreePathGenerator _rgcCollisionFreePathGenerator;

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

    // Per row work, by move type
    protected final List<ArrayList<Double>> _workPerRow = new ArrayList<>();
    // Per track work, by move type
    protected final List<ArrayList<Double>> _workPerTrack = new ArrayList<>();
    /**
     * A list of status for each of the RGCs
     */
    protected final List<RgcStatus> _rgcList = new ArrayList<>();
    // First and last composite moves per move type and row
    protected List<ArrayList<ArrayList<RgcCompositeMoveData>>> _firstLastMovePerRow;

    protected void computeWork(@NotNull IRgcSchedulerSolverModel inSolverModel) {
        //Use first rgc to compute work content
        final RgcStatus theRgc = _rgcList.get(0);
        final IRgcWorker theWorker = theRgc.getWorker();

        //Iterate over all composite moves and accumulate work per row and per track
        for (final RgcCompositeMoveData compositeMoveData : inSolverModel.getMoveMatrix().getAllCompositeMoves()) {
            //No work for non schedulable moves
            if (!compositeMoveData.isSchedulable()) {
                continue;
            }
            final int workAvailable = compositeMoveData.getAvailableWork();
            final IRgcMove theMove = compositeMoveData.getFirstMove();
            IRgcMove theTwinMove = null;
            //Offset is twin move and other twin move is still available
            if (theMove.isTwinMove() && inSolverModel.getMoveMatrix().lookupCompositeMove(theMove).getMoves().size() > 1) {
                theTwinMove = theMove.getTwinMove();
            }
            final double workRequired;
            //Compute the work for the twin or single move
            if (compositeMoveData.isDischarge()) {
                // With more than one move available, the work is both laden times plus the unladen
                // hop from this move's end to the twin's start. When there is no twin, it falls
                // back to this move's time alone.
                workRequired = (workAvailable == 1) ? computeLadenDischargeTime(theWorker, theMove) : //Single discharge move
                        //Twin move, so add both discharge times
                        (computeLadenDischargeTime(theWorker, theMove)) + ((theTwinMove != null) ? computeLadenDischargeTime(theWorker, theTwinMove) : 0) + //Add unladen travel
                                ((theTwinMove != null) ? computeUnladenMoveTime(theWorker, theMove.getEndWaypoint(), theMove.getTwinMove().getStartWaypoint()) : 0);
            } else {
                workRequired = (workAvailable == 1) ? computeLadenLoadTime(theWorker, theMove) : //Single move, only add the one work
                        //Twin move, so add both load times
                        (computeLadenLoadTime(theWorker, theMove)) + ((theTwinMove != null) ? computeLadenLoadTime(theWorker, theTwinMove) : 0) + //Add unladen travel
                                ((theTwinMove != null) ? computeUnladenMoveTime(theWorker, theMove.getEndWaypoint(), theTwinMove.getStartWaypoint()) : 0);
            }
            final int moveTypeValue = compositeMoveData.getMoveType().getValue();
            final int rowIdx= compositeMoveData.getRowIndex();
            final int colIdx= compositeMoveData.getColIdx();
            // Each schedulable move adds the same amount to one row cell and one track cell. Both
            // lists must already be sized and filled for every move type, row and column.
            _workPerRow.get(moveTypeValue).set(rowIdx, (_workPerRow.get(moveTypeValue).get(rowIdx) + workRequired)); //Accumulate per row work
            _workPerTrack.get(moveTypeValue).set(colIdx, (_workPerTrack.get(moveTypeValue).get(colIdx) + workRequired));
        }

        // A mismatch is only logged, and computation continues.
        if (!isConsistent( _workPerRow, _workPerTrack)) {
            LOGGER.error("Inconsistent data");
        }
    }

    protected boolean isConsistent(@NotNull final List<ArrayList<Double>> inMatrixA, @NotNull final List<ArrayList<Double>> inMatrixB) {
        double totalA = 0.0;
        double totalB = 0.0;
        for (int rowIdx = 0; rowIdx < inMatrixA.size(); rowIdx++) {
            final int numCols = inMatrixA.get(rowIdx).size();
            for (int colIdx = 0; colIdx < numCols; colIdx++) {
                totalA += inMatrixA.get(rowIdx).get(colIdx);
            }
        }
        for (int rowIdx = 0; rowIdx < inMatrixB.size(); rowIdx++) {
            final int numCols = inMatrixB.get(rowIdx).size();
            for (int colIdx = 0; colIdx < numCols; colIdx++) {
                totalB += inMatrixB.get(rowIdx).get(colIdx);
            }
        }
        LOGGER.debug("TotalA: " + totalA + " TotalB: " + totalB);
        // The two totals are summed in different orders, so floating-point rounding can differ
        // slightly. The 1e-6 tolerance absorbs that.
        return ((Math.abs(totalA - totalB) <= EPSILON)); //Return if same
    }

    protected List<RgcStatus> getActiveRgcList() {
        final List<RgcStatus> activeRgcList = new ArrayList<RgcStatus>();
        for (final RgcStatus rgc : _rgcList) {
            if (rgc.isAvailable()) {
                activeRgcList.add(rgc);
            }
        }
        return activeRgcList;
    }

    protected RgcStatus getPreviousActiveRgc(final List<RgcStatus> inRgcList, final int inIndex) {
        // The search runs backwards from the slot before inIndex. It returns null when inIndex is
        // 0 or no earlier RGC is available.
        for (int i = inIndex - 1; i >= 0; i--) {
            if (inRgcList.get(i).isAvailable()) {
                return inRgcList.get(i);
            }
        }
        return null;
    }

    protected List<Integer> getLockedRgcIndexList() {

        List<Integer> lockedRgcIndexList =  new ArrayList<>();
        List<RgcStatus>  activeRgcList = getActiveRgcList();
        // Indexes refer to positions in the active list, not in _rgcList.
        for(int i = 0; i < activeRgcList.size(); i++) {
            RgcStatus rgcStatus = activeRgcList.get(i);
            IRgcWorker rgcWorker = rgcStatus.getWorker();
            // Every active worker's gkey must have an entry in the map, or this throws.
            if(!_emtSortedLockedMoveList.get(rgcWorker.getGkey()).isEmpty()) {
                lockedRgcIndexList.add(i);
            }
        }

        return lockedRgcIndexList;
    }

    /**
     * The previous-row and previous-move arrays are updated in place for each move type, so the
     * caller carries them across rows. A row of -1 means no earlier row.
     */
    protected double estimateTotalWorkAssignment(final int inRowIdx, final int[] inPrevRowArray, final IRgcMove[] inPrevMoveArray) {
        //Use first RGC for works
        final RgcStatus representativeRgc = _rgcList.get(0);
        double totalWork = 0;
        //Loop over all move types
        for (final RgcMoveType moveType : RgcMoveType.values()) {
            //Stop reaching none move type
            if (moveType == RgcMoveType.NONE) {
                break;
            }
            final double workAvailable = _workPerRow.get(moveType.getValue()).get(inRowIdx); //Get work per row and move
            if ((workAvailable > 0) && (_firstLastMovePerRow.get(moveType.getValue()).get(inRowIdx).get(0) != null)) {
                final IRgcMove theMove = _firstLastMovePerRow.get(moveType.getValue()).get(inRowIdx).get(0).getFirstMove();
                //If no previous move, assume zero travel time and use first available move
                if (inPrevRowArray[moveType.getValue()] == -1) {
                    inPrevMoveArray[moveType.getValue()] = _firstLastMovePerRow.get(moveType.getValue()).get(inRowIdx).get(0).getFirstMove();
                    totalWork += workAvailable;
                } else {
                    //Take into account unladen move
                    totalWork += workAvailable + computeUnladenMoveTime(representativeRgc.getWorker(), theMove.getStartWaypoint(),
                            inPrevMoveArray[moveType.getValue()].getEndWaypoint());
                    // The next row's travel starts from the second move of this row's last
                    // composite move.
                    inPrevMoveArray[moveType.getValue()] = _firstLastMovePerRow.get(moveType.getValue()).get(inRowIdx).get(1).getSecondMove();
                }
                // A row is recorded only when it added work.
                inPrevRowArray[moveType.getValue()] = inRowIdx; //remember row once single or twin move
            }
        }
        return totalWork;
    }


    /**
     * Attempts to balance allocations between RGC's
     * <p/>
     * 1) Calculates overall estimate of work for each row and for overall set of rows to be done in the set of moves
     * 2) Divides overall estimate by the number of RGC's active for the set of moves to calculate average work per RGC
     * 3) Divides the rows up among RGC's starting with the first RGC until each RGC is assigned the average amount of work or as close to it as possible
     *
     */
    protected void balanceAllocations() {
        LOGGER.info("*** Initializing allocation of work among RGCs");

        List<RgcStatus> activeRGCList = getActiveRgcList();

        // Balancing needs at least two active RGCs and strictly fewer RGCs than active rows.
        // Otherwise allocations are left unchanged.
        if ((!activeRGCList.isEmpty()) && (activeRGCList.size() != 1)) { // Only do this if there's more than 1 active RGC
            if (activeRGCList.size() < _solverModel.getNumActiveRows()) { // Only do this if there aren't more RGC than rows
                double totalWorkAvailable = 0.0; // Includes unladen travel between consecutive rows

                IRgcMove prevMove = null;
                int prevRow = -1;
                RgcStatus representativeRgc = _rgcList.get(0);

                boolean debugEnabled = LOGGER.isDebugEnabled();

                // Move types are walked in declaration order and everything from NONE onward is
                // skipped. prevRow is not reset per type, so travel from the last row of one type
                // to the first row of the next is included.
                for (RgcMoveType moveType : RgcMoveType.values()) {
                    if (moveType == RgcMoveType.NONE) {
                        break;
                    }
                    for (int rowIdx = 0; rowIdx < _solverModel.getNumActiveRows(); rowIdx++) {
                        // Rows marked not assignable add nothing to the total.
                        if (!_assignableRow[rowIdx]) { // Don't consider this row in work estimate
                            LOGGER.debug("Row " + rowIdx + "not assignable, continue...");
                            continue;
                        }

                        LOGGER.debug("Move type: " + moveType.toString() + " Row index: " + rowIdx);
                        // moveType.getValue() is used as the outer index, so each type before NONE
                        // needs a matching list in _workPerRow and _firstLastMovePerRow.
                        double workAvailable = _workPerRow.get(moveType.getValue()).get(rowIdx);
                        if ((workAvailable > 0) && (_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0) != null)) {
                            IRgcMove theMove = _firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0).getFirstMove();

                            // The first row that has work adds no travel, since nothing precedes
                            // it.
                            if (prevRow == -1) { // First row, keep track of prev move for next move
                                prevMove = _firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0).getFirstMove();
                                totalWorkAvailable += workAvailable;
                            } else {
                                // Unladen travel from the previous move's end to this row's first
                                // move is added. It is timed with the first RGC in _rgcList for
                                // every row.
                                totalWorkAvailable += workAvailable + computeUnladenMoveTime(representativeRgc.getWorker(), theMove.getStartWaypoint(), prevMove.getEndWaypoint());
                                prevMove = _firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(1).getSecondMove();
                            }
                            if (debugEnabled) {
                                LOGGER.debug("Move " + theMove.toString() + ", previous move " + prevMove.toString());
                                LOGGER.debug("Row " + rowIdx + ": total work available " + totalWorkAvailable);
                            }
                            prevRow = rowIdx;
                        }
                    }
                }

                int numOfLockedRgcs = countLockedRgcs();
                // Example: 900 units of work, 4 active RGCs and 1 locked give 300 each. This is
                // double division, so if every active RGC is locked the result is Infinity or NaN
                // rather than an exception.
                double averageWork = totalWorkAvailable / (activeRGCList.size() - numOfLockedRgcs);
                if (debugEnabled) {
                    LOGGER.debug("Average Work: " + averageWork);
                    LOGGER.debug("activeRGCList.size(): " + activeRGCList.size());
                    LOGGER.debug("numOfLockedRgcs: " + numOfLockedRgcs);
                }

                // rowIdx and rgcIdx carry over from one RGC to the next, so each RGC continues
                // where the previous one stopped. Rows are therefore handed out in ascending,
                // contiguous ranges in list order.
                int rowIdx = 0;
                int rgcIdx = 0;
                boolean lockedToOtherRgc = false;
                boolean previousRgcWorkProcessed = false;
                List<Double> workPerRgc = new ArrayList<Double>();
                for (RgcStatus theRgc : activeRGCList) {
                    workPerRgc.add(0.0); // Initialize
                    while (rowIdx < _solverModel.getNumActiveRows()) {
                        // The row is usable only if it is at or after this RGC's che zone start
                        // and the prior RGCs remain feasible at the row's start extent.
                        if (theRgc.getCheZoneStart() <= rowIdx && checkFeasibilityInPriorRgcs(theRgc, _railAlignmentCalculator.determineStartExtentForRow(rowIdx))) {
                            // The row rowIdx can be done by theRgc (che starts at or before row rowIdx and previous rgc can do the row, if existant)
                            break;
                        }

                        // The row rowIdx cannot be assigned, try to lock the previous RGC (if not the first RGC) to row rowIdx
                        if (_lockedRgcForRow[rowIdx] == theRgc.getWorker().getGkey()) {
                            // A lock this RGC can't honour is removed rather than left to block
                            // the schedule.
                            LOGGER.error(theRgc.getLoggingLabel() + " is locked to row: [" + rowIdx + "], but can't do it, unlocking row to avoid schedule interruptions");
                            unLockRow(rowIdx);
                        }
                        // Past the che zone end this RGC can't take any later row either.
                        if (rowIdx > theRgc.getCheZoneEnd()) {
                            break;
                        }
                        // A row locked to an RGC other than the previous one can't be passed over,
                        // so this RGC is given nothing and is deactivated below.
                        if (!isFirstActiveRgc(theRgc)) {
                            int index = activeRGCList.indexOf(theRgc);
                            RgcStatus prevRgc = getPreviousActiveRgc(activeRGCList, index);
                            if ((_lockedRgcForRow[rowIdx] != null) && (_lockedRgcForRow[rowIdx] != prevRgc.getWorker().getGkey())) {
                                if (debugEnabled) {
                                    LOGGER.debug("Row : [" + rowIdx + "] can't be done by " + theRgc.getLoggingLabel() +
                                            " and it is locked to an RGC other than the previous " + prevRgc.getLoggingLabel());
                                }
                                lockedToOtherRgc = true;
                                break;
                            }

                            // Row is unlocked or locked to prev RGC - try to reassign it to the prev RGC
                            attemptToReassignRowToPriorRgc(theRgc, rowIdx, true);
                        }
                        // Any row this RGC can't take freezes the previous RGC's assignments, so
                        // the balancing below can't move them.
                        if (!isFirstActiveRgc(theRgc)) {
                            // If can't assign this row, lock previous assignments
                            RgcStatus prevRgc = getPreviousActiveRgc(activeRGCList, rgcIdx);

                            prevRgc.setLockedRows();

                            if (debugEnabled) {
                                LOGGER.debug(theRgc.getLoggingLabel() + " cannot be allocated rowIdx: " + rowIdx);
                                LOGGER.debug("Locking row assignments for " + prevRgc.getLoggingLabel() + " from rowStart: " +
                                        prevRgc.getRowStart() + " to rowEnd: " + prevRgc.getRowEnd());
                            }
                        }
                        rowIdx++; // Try next row
                    }

                    // RowIdx is now at a row one of the following is true:
                    // It is at a row that isn't locked to another RGC, but is greater than the assignable rows of theRgc
                    // It is at a row that isn't locked to another RGC and is within the assignable rows of theRgc - will give work to theRgc

                    if ((lockedToOtherRgc) || (rowIdx > theRgc.getCheZoneEnd())) { // One of the conditions above was true
                    } else {
                        // Leading rows locked to the previous RGC are handed back to it and that
                        // RGC is locked. The scan stops at a row locked to any other RGC, or once
                        // it passes this RGC's che zone end.
                        while ((_lockedRgcForRow[rowIdx] != null) && (_lockedRgcForRow[rowIdx] != theRgc.getWorker().getGkey())) {
                            // _lockedRgcForRow[rowIdx] is locked to an RGC other than theRgc - is in fact theRgc's previous RGC?
                            int index = activeRGCList.indexOf(theRgc);
                            RgcStatus prevRgc = getPreviousActiveRgc(activeRGCList, index);
                            if (_lockedRgcForRow[rowIdx] == prevRgc.getWorker().getGkey()) {
                                attemptToReassignRowToPriorRgc(theRgc, rowIdx, true);
                                prevRgc.setLockedRows();
                                if (debugEnabled) {
                                    LOGGER.debug(theRgc.getLoggingLabel() + " cannot be allocated row: " + rowIdx + ", it is locked to previous " + prevRgc.getLoggingLabel());
                                    LOGGER.debug("Locking row assignments for " + prevRgc.getLoggingLabel() + " from rowStart: " + prevRgc.getRowStart() + " to rowEnd: " + prevRgc.getRowEnd());
                                }
                                rowIdx++;
                            } else { // Locked to another RGC that is not this one's previous RGC
                                lockedToOtherRgc = true;
                                if (debugEnabled) {
                                    LOGGER.debug(theRgc.getLoggingLabel() + " and its previous " + prevRgc.getLoggingLabel() + " cannot be allocated for row " + rowIdx +
                                            ", because it is locked to rgc: [" + _lockedRgcForRow[rowIdx] + "]");
                                }
                                break;
                            }
                            if ((lockedToOtherRgc) || (theRgc.getCheZoneEnd() < rowIdx)) {
                                break;
                            }
                        }
                        // Only reported when the loop above ended without a conflict
                        if (debugEnabled && !lockedToOtherRgc && rowIdx <= theRgc.getCheZoneEnd()) {
                            LOGGER.debug("Row " + rowIdx + " is either not locked at all or locked to current " + theRgc.getLoggingLabel());
                        }
                    }

                    // previousRgcWorkProcessed ensures a locked previous RGC's work is taken out
                    // of totalWorkAvailable only once. It is cleared again only when a new RGC is
                    // started.
                    if (!isFirstActiveRgc(theRgc)) {
                        // If the previous RGC has locked rows, recompute its work and remove it from the work still to be shared
                        RgcStatus prevRgc = getPreviousActiveRgc(activeRGCList, rgcIdx);
                        int prevIdx = activeRGCList.indexOf(prevRgc);
                        if (debugEnabled) {
                            LOGGER.debug(theRgc.getLoggingLabel() + " is not first active RGC, getting previous RGC");
                            LOGGER.debug(prevRgc.getLoggingLabel() + " is previous active RGC, index " + prevIdx);
                        }

                        if ((prevRgc.rowsLocked()) && (!previousRgcWorkProcessed)) {
                            // -1 marks that no previous row has been seen yet for this estimate.
                            int[] prevRowArray = {-1, -1, -1, -1};
                            IRgcMove[] prevMoveArray = new RgcMove[RgcMoveType.values().length - 1];
                            workPerRgc.set(prevIdx, 0.0); // Need to reset, estimateTotalWork goes row by row
                            for (int lockIdx = prevRgc.getRowStart(); lockIdx <= prevRgc.getRowEnd(); lockIdx++) {
                                // Rows of a locked previous RGC are marked not assignable as they
                                // are re-estimated.
                                _assignableRow[lockIdx] = false;
                                workPerRgc.set(prevIdx, workPerRgc.get(prevIdx) + estimateTotalWorkAssignment(lockIdx, prevRowArray, prevMoveArray));
                            }
                            // Remove work for locked rows from totalWork estimate, then recompute the average work
                            totalWorkAvailable -= workPerRgc.get(prevIdx);
                            // The RGC list is re-read rather than reusing activeRGCList, so the
                            // divisor follows suspensions and deactivations made earlier in this
                            // pass.
                            averageWork = (totalWorkAvailable) / (getActiveRgcList().size() - countLockedRgcs());
                            previousRgcWorkProcessed = true;

                            if (debugEnabled) {
                                LOGGER.debug("Recomputing average work as: " + averageWork + " due to locked rows for " + prevRgc.getLoggingLabel());
                            }
                        }
                    }
                    // A range starts only if the row is inside the che zone, no conflicting lock
                    // was met, and later RGCs stay feasible at the row's end extent.
                    if ((theRgc.getCheZoneStart() <= rowIdx) && (rowIdx <= theRgc.getCheZoneEnd()) && (!lockedToOtherRgc) && (checkFeasibilityInSubsequentRgcs(theRgc, _railAlignmentCalculator.determineEndExtentForRow(rowIdx)))) {
                        if (debugEnabled) {
                            LOGGER.debug("Starting new " + theRgc.getLoggingLabel() + " with row " + rowIdx + ", setting previous work processed to false");
                        }
                        // Start RGC assignment of work
                        theRgc.setRowStart(rowIdx);
                        previousRgcWorkProcessed = false;

                        int lastRowThatIsLockedToCurrentRgc = -1;
                        int lastRowThatCanBeAssignedToCurrentRgc = theRgc.getCheZoneEnd();

                        // The first row inside the che zone that is locked to another RGC ends
                        // this RGC's range at the row before it.
                        for (int index = rowIdx + 1; index <= theRgc.getCheZoneEnd(); index++) {
                            if ((_lockedRgcForRow[index] != null) && (_lockedRgcForRow[index] != theRgc.getWorker().getGkey())) {
                                LOGGER.debug("There is a locked row between row [" + rowIdx + "] and RGC's che zone end: [" + theRgc.getCheZoneEnd() + "] and it is index: [" + index + "] locked to RGC with gkey = " + _lockedRgcForRow[index]);
                                lastRowThatCanBeAssignedToCurrentRgc = index - 1;
                                break;
                            }
                        }

                        // A row locked to this RGC beyond its reachable range would make its
                        // region disjoint, so that lock is dropped.
                        for (int index = lastRowThatCanBeAssignedToCurrentRgc + 1; index < _solverModel.getNumActiveRows(); index++) {
                            if (_lockedRgcForRow[index] == theRgc.getWorker().getGkey()) {
                                LOGGER.error("Disjoint locked regions: row: [" + index + "] is locked to current " + theRgc.getLoggingLabel() +
                                        " after it was locked to another RGC and the row should be unlocked");
                                unLockRow(index);
                            }
                        }

                        boolean firstViolationFound = false;
                        // The first locked row that a later RGC can't take caps the range at that
                        // row and is unlocked. The cap then equals index, so the loop ends there.
                        // A row locked to this RGC is always recorded as
                        // lastRowThatIsLockedToCurrentRgc, even when it gets unlocked.
                        for (int index = rowIdx + 1; index <= lastRowThatCanBeAssignedToCurrentRgc; index++) {
                            if (_lockedRgcForRow[index] == theRgc.getWorker().getGkey()) { // Locked to current RGC? - make sure subsequent RGCs allow it
                                lastRowThatIsLockedToCurrentRgc = index;
                                if (!(checkFeasibilityInSubsequentRgcs(theRgc, _railAlignmentCalculator.determineEndExtentForRow(index)))) { // Is there another RGC after current that can't do row? Unlock it
                                    if (!firstViolationFound) {
                                        lastRowThatCanBeAssignedToCurrentRgc = index;
                                        firstViolationFound = true;
                                    }
                                    LOGGER.error(theRgc.getLoggingLabel() + " can't do the row: [" + index + "] but it was locked to it, unlocking");
                                    unLockRow(index);
                                } else {
                                    lastRowThatIsLockedToCurrentRgc = index;
                                }
                            }
                        }

                        // Reset values here, since must estimate work from scratch going rowIdx by rowIdx
                        int[] prevRowArray = {-1, -1, -1, -1};
                        IRgcMove[] prevMoveArray = new RgcMove[RgcMoveType.values().length - 1];

                        while (rowIdx < _solverModel.getNumActiveRows()) { // Keep looking for rows to do until the work for the current RGC exceeds the average work
                            double workForCurrentRow = estimateTotalWorkAssignment(rowIdx, prevRowArray, prevMoveArray);
                            if (debugEnabled) {
                                LOGGER.debug("Row " + rowIdx + ", estimated work " + workForCurrentRow);
                                LOGGER.debug(theRgc.getLoggingLabel() + " has locked rows: " + theRgc.rowsLocked());
                            }

                            // An RGC whose rows are already locked keeps taking rows only up to
                            // its existing row end, regardless of the average.
                            if (theRgc.rowsLocked()) { // Rows that were locked will be assigned to the current RGC
                                workPerRgc.set(rgcIdx, workPerRgc.get(rgcIdx) + workForCurrentRow); // Add to existing work for rgc
                                theRgc.setRowEnd(rowIdx);
                                rowIdx++; // Get next row, if necessary
                                if (rowIdx <= theRgc.getRowEnd()) { // Prematurely leaving - previous assignments for RGC can't be modified
                                    continue; // Get next row, even if it is already locked to this RGC
                                }
                                if (debugEnabled) {
                                    LOGGER.debug("Reached end row of " + theRgc.getLoggingLabel());
                                }
                                break;
                            } else if (((workForCurrentRow + workPerRgc.get(rgcIdx) < averageWork) ||
                                    (workPerRgc.get(rgcIdx) < EPSILON) || (lastRowThatIsLockedToCurrentRgc >= rowIdx)) && // Very small value
                                    (checkFeasibilityInSubsequentRgcs(theRgc, _railAlignmentCalculator.determineEndExtentForRow(rowIdx))) &&
                                    (rowIdx <= lastRowThatCanBeAssignedToCurrentRgc)) { // Less than average amount of work - assign row to RGC, go to next row
                                workPerRgc.set(rgcIdx, workPerRgc.get(rgcIdx) + workForCurrentRow); // Add to existing work for rgc
                                theRgc.setRowEnd(rowIdx);
                                if (debugEnabled) {
                                    LOGGER.debug(theRgc.getLoggingLabel() + " has less work than average, setting for it end row " + rowIdx);
                                }

                                // The cap was reached before the average, so the range is locked
                                // to stop it being reshuffled. The last active RGC is excluded
                                // because it takes the remaining rows anyway.
                                if ((lastRowThatCanBeAssignedToCurrentRgc == rowIdx) && (activeRGCList.indexOf(theRgc) != activeRGCList.size() - 1)) {
                                    theRgc.setLockedRows();
                                    if (debugEnabled) {
                                        LOGGER.debug("Reached the end of the che zone and have not gotten the average work yet");
                                        LOGGER.debug("Locking row assignments for " + theRgc.getLoggingLabel() + " from rowStart: " +
                                                theRgc.getRowStart() + " to rowEnd: " + theRgc.getRowEnd());
                                    }

                                    rowIdx++;
                                    break;
                                }
                                rowIdx++;
                            } else if ((activeRGCList.indexOf(theRgc) == (activeRGCList.size() - 1)) && (rowIdx <= lastRowThatCanBeAssignedToCurrentRgc) &&
                                    (checkFeasibilityInSubsequentRgcs(theRgc, _railAlignmentCalculator.determineEndExtentForRow(rowIdx)))) { // If last rgc, grab the rest of the work
                                workPerRgc.set(rgcIdx, workPerRgc.get(rgcIdx) + workForCurrentRow); // Add to existing work for rgc
                                theRgc.setRowEnd(rowIdx);
                                if (debugEnabled) {
                                    LOGGER.debug(theRgc.getLoggingLabel() + " is the last RGC, grabbing the rest of the work, setting for it end row " + rowIdx);
                                }
                                for (int i = theRgc.getRowStart(); i <= rowIdx; i++) {
                                    if (_lockedRgcForRow[i] != null) {
                                        theRgc.setLockedRows();
                                    }
                                }
                                rowIdx++;
                                continue; // "Eat up" the rest of the rows
                            } else {
                                // The row is left for the next RGC in the list.
                                break;
                            }
                        }

                        // An RGC that gained no work is suspended and its locked moves are
                        // cleared, so it holds nothing.
                        if (workPerRgc.get(rgcIdx) <= 0) {
                            if (debugEnabled) {
                                LOGGER.debug(theRgc.getLoggingLabel() + " - no work assigned, suspending");
                            }
                            theRgc.suspend();
                            clearLockedMovesOfDeactivatedRgc(theRgc);
                        } else if ((_isWiSequenceSolve) && (lastRowThatIsLockedToCurrentRgc == theRgc.getRowEnd())) {
                            // Last assigned row was locked to the rgc - keep its row assignments locked
                            if (debugEnabled) {
                                LOGGER.debug("Last assigned row was locked to rgc.  Locking row assignments for rgc (" + theRgc.getLoggingLabel() + ") from rowStart: "
                                        + theRgc.getRowStart() + " to rowEnd: " + theRgc.getRowEnd());
                            }
                            theRgc.setLockedRows();
                        }
                        if (debugEnabled) {
                            LOGGER.debug("Current work for " + theRgc.getLoggingLabel() + " " + workPerRgc.get(rgcIdx));
                        }
                        rgcIdx++;
                    } else {
                        if (!lockedToOtherRgc) {
                            LOGGER.debug("Deactivating " + theRgc.getLoggingLabel() + " since the row index being assigned exceeds the RGC's che zone end");
                        } else {
                            LOGGER.debug("Deactivating " + theRgc.getLoggingLabel() + ", row is locked to other RGC");
                        }
                        // lockedToOtherRgc is reset so the next RGC starts its scan without the
                        // conflict. The average is recomputed over the smaller set of RGCs.
                        theRgc.setLockedRows();
                        theRgc.deactivate();
                        clearLockedMovesOfDeactivatedRgc(theRgc);
                        // Current RGC can't be assigned anything at or below rowIdx (because of che zone end or a locked row)
                        lockedToOtherRgc = false;
                        averageWork = (totalWorkAvailable) / (getActiveRgcList().size() - countLockedRgcs());
                    }
                }
                if (debugEnabled) {
                    LOGGER.debug("=== Final work per RGC");
                    for (double work : workPerRgc) {
                        LOGGER.debug(work);
                    }
                }
            } else {
                LOGGER.debug("No active RGCs, or only 1, or more active RGCs than active rows");
            }
        } else {
            LOGGER.debug("No active RGCs, or only 1, or more active RGCs than active rows");
        }
    }

  /***
   * Method to determine how to rebalance the allocation between RGCs based on the new overall balance of the lift types
   */
  protected void rebalanceAllocation() {

    LOGGER.debug("*** Rebalance allocation");

    List<RgcStatus> activeRgcList = getActiveRgcList();

    //If the list is empty, there is nothing to do.
    if (activeRgcList.isEmpty()) {
      return;
    }

    //If there is only one RGC OR if the number of RGCs is equal to or greater than the total
    //number of rows to be worked, then only compute the boundary values of the first RGC and return
    if ((activeRgcList.size() == 1) || (activeRgcList.size() >= _solverModel.getNumActiveRows())) {
      RgcStatus rgcStatus = activeRgcList.get(0);
      computeAndSetBoundaryValues(rgcStatus);
      return;
    }

    int iterationNumber = 0;
    int prevMaxIndex = -1;
    int prevDeltaIndex = -1;
    List<Integer> cycleDetector = new ArrayList<Integer>();
    int prevSum = 0;

    List<Double> workAmount = new ArrayList<Double>();
    List<Integer> bestStartingIndices = new ArrayList<Integer>();
    List<Integer> bestEndingIndicies = new ArrayList<Integer>();

    // Starting at Double.MAX_VALUE lets the first evaluated allocation replace the initial best
    // indices.
    double maxWork = Double.MAX_VALUE;

    boolean debugEnabled = LOGGER.isDebugEnabled();

    for (RgcStatus theRgc : activeRgcList) {
      workAmount.add(0.0);
      cycleDetector.add(0);

      if (debugEnabled) {
        LOGGER.debug(theRgc.getLoggingLabel() + " has locked rows: " + theRgc.rowsLocked());
      }

      // Locked RGCs start with their own rows as the best allocation. Unlocked ones hold -1 until
      // an iteration records rows.
      if (theRgc.rowsLocked() ) {
        bestStartingIndices.add(theRgc.getRowStart());
        bestEndingIndicies.add(theRgc.getRowEnd());
      }
      else {
        bestStartingIndices.add(-1);
        bestEndingIndicies.add(-1);
      }
    }

    int iterationCount = 0;

    //Iterate at most 100 times
    while (iterationCount++ < 100) {

      LOGGER.info("Iteration: " + iterationNumber++);

      int currentIdx = 0;
      double averageWork = 0;

      double work = -Double.MAX_VALUE;
      for (RgcStatus theRgc : activeRgcList) {
        // Reset each pass because row ranges change between iterations.
        workAmount.set(currentIdx, 0.0);
        int startRow = theRgc.getRowStart();
        int endRow = theRgc.getRowEnd();

        if (debugEnabled) {
          LOGGER.debug(theRgc.getLoggingLabel() + " start row " + startRow + ", end row " + endRow);
        }

        // An RGC without rows contributes zero work, yet it still counts in the average when
        // unlocked.
        if ((startRow == -1) || (endRow == -1)) {
          //If there are no assigned rows, then there is no need to do this work.
          continue;
        }

        //Outside loop over the move types. Then for each row, within the move type, do the
        //work amount calculation and then add all values per row into a
        //total amount for the work
        for (RgcMoveType moveType : RgcMoveType.values()) {
          // Only move types declared before NONE in RgcMoveType are counted, so reordering that
          // enum changes the totals.
          if (moveType == RgcMoveType.NONE) {
            //Stop at the NONE move type
            break;
          }
          IRgcMove prevMove = null;
          List<IRgcMove> rgcMoves = theRgc.getSequencedMoveList();
          if (!rgcMoves.isEmpty()) {
            // This value is replaced at the first row with work, before any unladen time is
            // computed from it.
            prevMove = rgcMoves.get(rgcMoves.size() - 1);
          }

          //Go through each row within the row starts/ends. For this row, check
          //if there is a move available via this._firstLastMovePerRow. If
          //there is not, then row is in the range but has no moves available
          //here. If a move is available, then get the work
          //available for that row. Based on whether this is the first row
          //being counted or not will determine whether the unladen travel time
          //is added in a call to computeUnladenMoveTime() or not. Then
          //add the work amount to the total for the RGC work allocated,
          //and move on to the row's last move

          int prevRow = -1;
          // Rows run inclusive from startRow to endRow. The per-type lists in _workPerRow and
          // _firstLastMovePerRow must cover every such index.
          for (int rowIdx = startRow; rowIdx <= endRow; rowIdx++) {
            double workAvailable = _workPerRow.get(moveType.getValue()).get(rowIdx);

            //If there is no work available for this row in this move type, then go to the next row.
            if (!(workAvailable > 0.0)) {
              continue;
            }

            //If there are no moves available to be added in this row, then keep on
            //going to the next row.
            if (_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0) == null) {
              continue;
            }

            IRgcMove theMove = _firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0).getFirstMove();

            //If the prevRow is currently invalid/not initialized, there is nothing to
            //do but to count the work in the row. If there
            //is a previous row, then we want to add the unladen travel from
            //the previous move to the first move in this
            //new row.

            //The previous row should only ever be
            //NOT valid for the very first row.
            if (prevRow == -1) {
              // The first counted row adds its work with no unladen travel.
              prevMove = _firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0).getFirstMove();

              workAmount.set(currentIdx, workAmount.get(currentIdx) + workAvailable);
            }
            else {
              // Unladen travel runs from the end waypoint of prevMove to the start waypoint of
              // this row's first move.
              double unladenMoveTime = computeUnladenMoveTime(theRgc.getWorker(),
                  theMove.getStartWaypoint(),
                  prevMove.getEndWaypoint());

              workAmount.set(currentIdx, workAmount.get(currentIdx) + workAvailable + unladenMoveTime);

              // Entry [1] of the row supplies the move that the next counted row travels from.
              prevMove = _firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(1).getSecondMove();
            }

            prevRow = rowIdx;

            if (debugEnabled) {
              LOGGER.debug("Move " + theMove.toString() + ", previous move " + prevMove.toString());
              LOGGER.debug("Row " + rowIdx + ": available work " + workAvailable);
            }
          }
        }

        //Take the workAmount for particular RGC if greater than work
        if (workAmount.get(currentIdx) > work) {
          work = workAmount.get(currentIdx);
        }

        //Only RGCs without locked rows count towards the average
        if (!theRgc.rowsLocked()) {
          averageWork += workAmount.get(currentIdx);
        }
        else {
          if (debugEnabled) {
            LOGGER.debug("Rows are locked for " + theRgc.getLoggingLabel() + " and do not count towards average");
          }
        }
        LOGGER.info("= Work for " + theRgc.getLoggingLabel() + " " + workAmount.get(currentIdx));
        currentIdx++;
      }

      int countLockedRgcs = countLockedRgcs();
      // Locked RGCs are left out of the divisor. If every active RGC is locked, this is a double
      // division by zero and yields NaN or infinity instead of throwing.
      averageWork /= activeRgcList.size() - countLockedRgcs;

      if (debugEnabled) {
        LOGGER.debug("average work = " + averageWork + ", active RGCs = " + activeRgcList.size() + ", count locked RGCs = " + countLockedRgcs);
      }

      //This chunk of code determines whether a difference can be swapped between itself and another rgc
      List<PotentialSwap> potentialSwapList = new ArrayList<PotentialSwap>();

      //For each RGC without locked rows, sum the offsets from the average work of the
      //unlocked RGCs before it and after it, and record them as potential swaps
      //with the neighbouring RGC on that side.
      for (int i = 0; i < activeRgcList.size(); i++) {
        if (activeRgcList.get(i).rowsLocked()) {

          if (debugEnabled) {
            LOGGER.debug(activeRgcList.get(i).getLoggingLabel() + " has locked rows: " + activeRgcList.get(i).rowsLocked());
          }
        }
        else {
          LOGGER.info("Difference of work " + activeRgcList.get(i).getLoggingLabel() + " and average = " + (workAmount.get(i) - averageWork));

          if (i == 0) {
            //General case 1: the first RGC in the list does not have a preceding RGC.
            //Only evaluate it if the next RGC does not have locked rows.
            if (!activeRgcList.get(i + 1).rowsLocked()) {
              double postSum = 0;
              for (int j = 1; j < activeRgcList.size(); j++) {
                if (!activeRgcList.get(j).rowsLocked()) {
                  //Sum up the work of all the remaining rgcs n >=1
                  postSum += workAmount.get(j) - averageWork;
                }
              }
              potentialSwapList.add(new PotentialSwap(postSum, i + 1, workAmount.get(i), i));
              if (debugEnabled) {
                LOGGER.debug("i = " + i + ", postSum = " + postSum);
              }
            }
          }
          else if (i == activeRgcList.size() - 1) {
            //General case 2: the mirror of case 1 above, evaluated only
            //if the preceding RGC does not have locked rows.
            if (!activeRgcList.get(i - 1).rowsLocked()) {

              //The last RGC does not have a subsequent RGC. Sum all previous RGCs and
              //then store the value.
              double precedingSum = 0;
              for (int j = 0; j < activeRgcList.size() - 1; j++) {
                if (!activeRgcList.get(j).rowsLocked()) {
                  //Sum up the work of all the indices prior to this index and add to the swap list
                  precedingSum += workAmount.get(j) - averageWork;
                }
              }
              potentialSwapList.add(new PotentialSwap(precedingSum, i - 1, workAmount.get(i), i));
              if (debugEnabled) {
                LOGGER.debug("i = " + i + ", precedingSum = " + precedingSum);
              }
            }
          }
          else {
            double precedingSum = 0;
            double postSum = 0;
            for (int j = 0; j < activeRgcList.size(); j++) {

              if (activeRgcList.get(j).rowsLocked()) {
                //RGCs with locked rows do not contribute to the
                //preceding and post sums.
                continue;
              }

              if (j < i) {
                //Sum up the work of all the indices prior to this index and add to the swap list
                precedingSum += workAmount.get(j) - averageWork;
              }
              else if (j > i) {
                //Sum up the work of all the indices past i and add to the swap list
                postSum += workAmount.get(j) - averageWork;
              }
            }
            //General case 3: There is a preceding RGC. Add the previous RGC and this
            //RGC i to the swap list (will be used for comparison).
            if (!activeRgcList.get(i - 1).rowsLocked()) {
              // Middle RGCs skip sums within 1e-6 of zero. The first and last RGCs record their
              // sum unconditionally.
              if (Math.abs(precedingSum) > EPSILON) {
                potentialSwapList.add(new PotentialSwap(precedingSum, i - 1, workAmount.get(i), i));
              }
            }

            //Both sides may be added, so use an if instead of an else if here.
            //General case 3: There is a next RGC. Add this
            //RGC i and the next RGC to the swap list (will be used for comparison).
            if (!activeRgcList.get(i + 1).rowsLocked()) {
              if (Math.abs(postSum) > EPSILON) {
                potentialSwapList.add(new PotentialSwap(postSum, i + 1, workAmount.get(i), i));
              }
            }

            if (debugEnabled) {
              LOGGER.debug("i = " + i + ", postSum = " + postSum + ", precedingSum = " + precedingSum);
            }
          }
        }
      }

      //Remember the allocation with the lowest maximum work so far, so that
      //it can be restored after the iterations end.
      if (work < maxWork) {
        currentIdx = 0;
        maxWork = work;
        for (RgcStatus theRgc : activeRgcList) {
          bestStartingIndices.set(currentIdx, theRgc.getRowStart());
          bestEndingIndicies.set(currentIdx, theRgc.getRowEnd());
          currentIdx++;
        }
      }

      LOGGER.debug("Average Work: " + averageWork);

      // At least two candidate swaps are needed to continue.
      if (potentialSwapList.size() < 2) {
        LOGGER.debug("There are no potential swap rows. Size of swap list: " + potentialSwapList.size() + ". Breaking out of iteration.");
        break;
      }

      //Find the swap with the lowest absolute amount of work in the list so that it can swap a row
      //with the preceding or next RGC.
      PotentialSwap swapTarget = Collections.min(potentialSwapList);

      double maxDifference = swapTarget._amountOfWork;
      int maxIndex = swapTarget._listIndex;
      int deltaIndex = swapTarget._deltaIndex;

      if (debugEnabled) {
        LOGGER.debug("swapTarget = " + swapTarget + ", maxDifference = " + maxDifference + ", maxIndex = " + maxIndex + ", deltaIndex = " + deltaIndex);
      }

      if (averageWork > EPSILON) {
        LOGGER.info("%diff: " + 100 * Math.abs(maxWork - averageWork) / averageWork + "%");
      }

      double workDiffTolerance = _configProvider.getDifferenceInWorkTolerance();
      if (debugEnabled) {
        LOGGER.debug("averageWork = " + averageWork + ", maxDifference = " + maxDifference + ", maxWork = " + maxWork + ", workDiffTolerance = " + workDiffTolerance);
      }

      // The averageWork < 1e-6 test comes before the division, so a near-zero average stops the
      // loop before the ratio is used. Example: maxWork 110 and average 100 give a spread of 0.10,
      // which is compared with the tolerance.
      if ((Math.abs(averageWork - maxDifference) < EPSILON) ||
          (averageWork < EPSILON) ||
          (Math.abs(maxWork - averageWork) / averageWork <= workDiffTolerance)) {

        LOGGER.debug("Did not pass averageWork, maxDifference, maxWork, workDiffTolerance condition");
        break;
      }

      if (deltaIndex > maxIndex) {
        //Shift the last row of the RGC at maxIndex to the next RGC at deltaIndex.
        RgcStatus toRgc = activeRgcList.get(deltaIndex);
        RgcStatus fromRgc = activeRgcList.get(maxIndex);

        //Stop if the swap would leave the CHE zone of the receiving RGC
        //or leave the giving RGC without rows
        if ((toRgc.getCheZoneStart() > (toRgc.getRowStart() - 1)) ||
            ((fromRgc.getRowEnd() - 1) < fromRgc.getRowStart())) {

          //This cannot be resolved, so go with the present allocation.
          if (debugEnabled) {
            LOGGER.debug("No swap performed from " + fromRgc.getLoggingLabel() + " to " + toRgc.getLoggingLabel() +
            " due to cheZone violation or swap will result in zero rows assigned");
          }
          break;
        }
        //The from RGC ends one row earlier and the to RGC starts one row earlier.
        fromRgc.setRowEnd(fromRgc.getRowEnd() - 1);
        toRgc.setRowStart(toRgc.getRowStart() - 1);

        if (debugEnabled) {
          LOGGER.debug(fromRgc.getLoggingLabel() + ", setting end row to " + (fromRgc.getRowEnd() - 1));
          LOGGER.debug(toRgc.getLoggingLabel() + ", setting start row to " + (toRgc.getRowStart() - 1));
        }
        // cycleDetector keeps a net shift count per RGC: -1 each time it gives its last row
        // forward, +1 each time it gives its first row back.
        cycleDetector.set(maxIndex, cycleDetector.get(maxIndex) - 1);
      }
      else if (deltaIndex < maxIndex) {
        //Shift the first row of the RGC at maxIndex to the previous RGC at deltaIndex.
        RgcStatus toRgc = activeRgcList.get(deltaIndex);
        RgcStatus fromRgc = activeRgcList.get(maxIndex);
        // Mirror of the forward check: the receiver's end may not pass its CHE zone end, and the
        // giver must keep at least one row.
        if ((toRgc.getCheZoneEnd() < (toRgc.getRowEnd() + 1)) ||
            ((fromRgc.getRowStart() + 1) > fromRgc.getRowEnd())) {
          //This cannot be resolved, so go with the present allocation.
          LOGGER.debug("No swap performed from " + fromRgc.getLoggingLabel() + " to " + toRgc.getLoggingLabel() +
          " due to cheZone violation or swap will result in zero rows assigned");
          break;
        }
        //The to RGC ends one row later and the from RGC starts one row later.
        toRgc.setRowEnd(toRgc.getRowEnd() + 1);
        fromRgc.setRowStart(fromRgc.getRowStart() + 1);

        if (debugEnabled) {
          LOGGER.debug(fromRgc.getLoggingLabel() + ", setting start row to " + (fromRgc.getRowStart() + 1));
          LOGGER.debug(toRgc.getLoggingLabel() + ", setting end row to " + (toRgc.getRowEnd() + 1));
        }
        cycleDetector.set(maxIndex, cycleDetector.get(maxIndex) + 1);
      }

      LOGGER.debug("Cycle Detector: " + cycleDetector.toString());
      int cycleSum = 0;
      for (Integer i : cycleDetector) {
        cycleSum += i;
      }

      //Stop when the row shifts start to oscillate: the same RGC keeps shifting in the same
      //direction, the shifts cancel out, or the last swap undoes the previous one
      if (((Math.abs(cycleSum - (prevSum - Math.signum(cycleSum))) < EPSILON) && maxIndex == prevMaxIndex) ||
          ((cycleSum == 0))
          || ((maxIndex == prevDeltaIndex) && (deltaIndex == prevMaxIndex))) {

        LOGGER.info("Cycle detected: " + cycleDetector.toString());
        break;
      }

      prevSum = cycleSum;
      prevMaxIndex = maxIndex;
      prevDeltaIndex = deltaIndex;

      if (debugEnabled) {
        LOGGER.debug("prevSum = " + prevSum + ", prevMaxIndex = " + prevMaxIndex + ", prevDeltaIndex = " + prevDeltaIndex);
      }
    }

    // Rows are restored from the best recorded allocation, but workAmount still holds the values
    // of the last evaluated iteration, so the two may not correspond.
    int currentIdx = 0;
    for (RgcStatus theRgc : activeRgcList) {
      if (debugEnabled) {
        LOGGER.debug("=== " + theRgc.getLoggingLabel() + ", setting work allocated to " + workAmount.get(currentIdx) +
      ", setting end row to " + bestStartingIndices.get(currentIdx) + ", setting start row to " + bestEndingIndicies.get(currentIdx));
      }

      theRgc.setWorkAllocated(workAmount.get(currentIdx));
      theRgc.setRowStart(bestStartingIndices.get(currentIdx));

      // Every track column gets the same start boundary. getRowStart() must already hold the
      // restored value, which is why setRowStart comes first.
      for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
        theRgc.setStartRowBoundaryIndices(colIdx, theRgc.getRowStart());
      }

      theRgc.setRowEnd(bestEndingIndicies.get(currentIdx));

      // The end boundaries likewise read the restored end row, so setRowEnd must precede this
      // loop.
      for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
        theRgc.setEndRowBoundaryIndices(colIdx, theRgc.getRowEnd());
      }
      computeAndSetBoundaryValues(theRgc);
      currentIdx++;
    }
  }

  //Counts the active RGCs whose rows are locked.
  protected int countLockedRgcs() {

    int count = 0;
    List<RgcStatus> activeRgcList = getActiveRgcList();
    for (RgcStatus r : activeRgcList) {
      if (r.rowsLocked()) {
        count++;
      }
    }
    return count;
  }

  /**
   * The work zone end distance is set before the start distance. Both come from the RGC's current
   * rows.
   */
  protected void computeAndSetBoundaryValues(RgcStatus inRgc) {
    double maxDistance = determineWorkZoneExtremumDistance(false, inRgc);
    inRgc.setWorkZoneEndDistanceAlongAnchorLineString(maxDistance);

    double minDistance = determineWorkZoneExtremumDistance(true, inRgc);
    inRgc.setWorkZoneStartDistanceAlongAnchorLineString(minDistance);
    LOGGER.debug(inRgc.getLoggingLabel() + ", start and end distances: s = " +
        inRgc.getWorkZoneStartDistanceAlongAnchorLineString() + ", e = " + inRgc.getWorkZoneEndDistanceAlongAnchorLineString());
  }

	/**
	 * Walks the active RGCs in list order and treats each RGC with the next one as a pair sharing
	 * a boundary in every column. The outer start of the first RGC and the outer end of the last
	 * RGC have no neighbour, so they are rounded separately.
	 */
	protected void roundToPlatforms() {
		LOGGER.info("*** Rounding to platforms");

		List<RgcStatus> activeRgcList = getActiveRgcList();

		for (int activeRgcIdx = 0; activeRgcIdx < activeRgcList.size(); activeRgcIdx++) {
			RgcStatus theRgc = activeRgcList.get(activeRgcIdx);
			RgcStatus adjacentRgc = null;
			if (activeRgcIdx <= activeRgcList.size() - 2) {
				adjacentRgc = activeRgcList.get(activeRgcIdx + 1);
			}

			// Just looking in the boundaries of the start/end of theRgc to find the moves at the start/end of the zone
			// then search from the boundary allowable rows to find the closest to end/start of zone
			for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
				String railCarIdEnd = null;
				String railCarIdStart = null;
				Long platformIdEnd = null;
				Long platformIdStart = null;
				RgcCompositeMoveData endCompositeMove = null;
				RgcCompositeMoveData startCompositeMove = null;
				if (adjacentRgc != null) {
					endCompositeMove = findLastMoveInColumn(colIdx, theRgc.getStartRowBoundaryIndices().get(colIdx), theRgc.getEndRowBoundaryIndices().get(colIdx), _solverModel.getMoveMatrix());
					startCompositeMove = findFirstMoveInColumn(colIdx, adjacentRgc.getStartRowBoundaryIndices().get(colIdx), adjacentRgc.getEndRowBoundaryIndices().get(colIdx), _solverModel.getMoveMatrix());

					railCarIdEnd = findBoundaryRailCarId(endCompositeMove, false);
					platformIdEnd = findBoundaryPlatformId(endCompositeMove, false);
					railCarIdStart = findBoundaryRailCarId(startCompositeMove, true);
					platformIdStart = findBoundaryPlatformId(startCompositeMove, true);

					// When either side has no schedulable move in this column, there is no
					// platform on one side of the boundary and the column is left as is.
					if (railCarIdEnd == null || railCarIdStart == null || platformIdEnd == null || platformIdStart == null) {
						// Do nothing - no boundary to round in this column
					} else if (!railCarIdEnd.equals(railCarIdStart) || !platformIdEnd.equals(platformIdStart)) {
						LOGGER.trace("No conflicts on boundary platform: " + platformIdStart.toString() + " on railcar: " + railCarIdStart);
						// Different railcar or platform on each side, so each RGC rounds its own
						// side without reference to the other.
						resolvePlatformAllocation(railCarIdEnd, platformIdEnd, colIdx, theRgc, null);
						resolvePlatformAllocation(railCarIdStart, platformIdStart, colIdx, null, adjacentRgc);
					} else if (railCarIdEnd.equals(railCarIdStart) && platformIdEnd.equals(platformIdStart)) {
						LOGGER.debug("Resolving conflicts on platform: " + platformIdStart.toString() + " on railcar: " + railCarIdStart);
						// Both sides end on the same platform of the same railcar, so one call is
						// given both RGCs to settle which one gets it.
						resolvePlatformAllocation(railCarIdEnd, platformIdEnd, colIdx, theRgc, adjacentRgc);
					}

					// If this is the second to last active rgc, then also compute boundary for last rgc
					if (activeRgcIdx == activeRgcList.size() - 2) {
						endCompositeMove = findLastMoveInColumn(colIdx, adjacentRgc.getStartRowBoundaryIndices().get(colIdx), adjacentRgc.getEndRowBoundaryIndices().get(colIdx), _solverModel.getMoveMatrix());
						String railCarIdEnd0 = findBoundaryRailCarId(endCompositeMove, false);
						Long platformIdEnd0 = findBoundaryPlatformId(endCompositeMove, false);
						if (railCarIdEnd0 == null || platformIdEnd0 == null) {
							LOGGER.trace("No moves were found when searching backwards from the end of the work zone to the start in colIdx: " + colIdx + ". Could not round end boundary for " + adjacentRgc.getLoggingLabel());
						} else {
							resolvePlatformAllocation(railCarIdEnd0, platformIdEnd0, colIdx, adjacentRgc, null);
						}
					}
				}

				// For the first active RGC (or only RGC) in the set, need to round the start boundary
				if (activeRgcIdx == 0) {
					startCompositeMove = findFirstMoveInColumn(colIdx, theRgc.getStartRowBoundaryIndices().get(colIdx), theRgc.getEndRowBoundaryIndices().get(colIdx), _solverModel.getMoveMatrix());
					String railCarIdStart0 = findBoundaryRailCarId(startCompositeMove, true);
					Long platformIdStart0 = findBoundaryPlatformId(startCompositeMove, true);
					if (railCarIdStart0 == null || platformIdStart0 == null) {
						LOGGER.trace("No moves were found when searching forward from the start of the work zone to the end in colIdx: " + colIdx + ". Could not round start boundary for " + theRgc.getLoggingLabel());
					} else {
						resolvePlatformAllocation(railCarIdStart0, platformIdStart0, colIdx, null, theRgc);
					}

					// If this is the only RGC in the set, also round the end boundary
					if (activeRgcList.size() == 1) {
						endCompositeMove = findLastMoveInColumn(colIdx, theRgc.getStartRowBoundaryIndices().get(colIdx), theRgc.getEndRowBoundaryIndices().get(colIdx), _solverModel.getMoveMatrix());
						String railCarIdEnd0 = findBoundaryRailCarId(endCompositeMove, false);
						Long platformIdEnd0 = findBoundaryPlatformId(endCompositeMove, false);
						if (railCarIdEnd0 == null || platformIdEnd0 == null) {
							LOGGER.trace("No moves were found when searching backwards from the end of the work zone to the start in colIdx: " + colIdx + ". Could not round end boundary for " + theRgc.getLoggingLabel());
						} else {
							resolvePlatformAllocation(railCarIdEnd0, platformIdEnd0, colIdx, theRgc, null);
						}
					}

				}
			}

			// A column counts here when its end row lies before row 0 or its start row lies at or
			// past the last active row. Only when every column counts on the same side is the zone
			// treated as empty.
			int countOfNonValidStartCols = 0;
			int countOfNotValidEndCols = 0;
			for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
				if (theRgc.getEndRowBoundaryIndices().get(colIdx) < 0) {
					countOfNonValidStartCols++;
				}
				if (theRgc.getStartRowBoundaryIndices().get(colIdx) >= _solverModel.getNumActiveRows()) {
					countOfNotValidEndCols++;
				}
			}
			if (countOfNonValidStartCols == _solverModel.getNumTracks() || countOfNotValidEndCols == _solverModel.getNumTracks()) {
				LOGGER.debug("Deactivating " + theRgc.getLoggingLabel() + " due to all work rounded away");
				theRgc.suspend();
				clearLockedMovesOfDeactivatedRgc(theRgc);
			}

			// If still active, recompute the distances corresponding to the start & end of the work zone after rounding (rounding can move the start/end a few meters ahead of/beyond the ideal start/end)
			if (theRgc.isAvailable()) {
				double maxDistance = determineWorkZoneExtremumDistance(false, theRgc);
				theRgc.setWorkZoneEndDistanceAlongAnchorLineString(maxDistance);
			}
			// Recomputed only after theRgc's rounding, because that rounding can move the shared
			// boundary.
			if (adjacentRgc != null && adjacentRgc.isAvailable()) {
				// The adjacent rgc's start distance is recomputed even if it is deactivated in the next iteration of the loop
				double minDistance = determineWorkZoneExtremumDistance(true, adjacentRgc);
				adjacentRgc.setWorkZoneStartDistanceAlongAnchorLineString(minDistance);
			}

		}

	}

	@Nullable
	protected RgcCompositeMoveData findLastMoveInColumn(int inColIdx, int inStartRow, int inEndRow, IRgcSchedulerMoveMatrix inMoveMatrix) {
		RgcCompositeMoveData endCompositeMove = null;
		int maxRow = -Integer.MAX_VALUE;
		for (int row = inEndRow; row >= inStartRow; row--) {
			for (RgcCompositeMoveData compositeMoveData : inMoveMatrix.getCompositeMovesInCell(row, inColIdx).values()) {
				if (compositeMoveData != null && compositeMoveData.isSchedulable() && row > maxRow) {
					endCompositeMove = compositeMoveData;
					maxRow = row;
					break;
				}
			}
			if (endCompositeMove != null) {
				return endCompositeMove;
			}
		}
		return endCompositeMove;

	}

	@Nullable
	protected RgcCompositeMoveData findFirstMoveInColumn(int inColIdx, int inStartRow, int inEndRow, IRgcSchedulerMoveMatrix inMoveMatrix) {
		RgcCompositeMoveData startCompositeMove = null;
		int minRow = Integer.MAX_VALUE;
		for (int row = inStartRow; row <= inEndRow; row++) {
			for (RgcCompositeMoveData compositeMoveData : inMoveMatrix.getCompositeMovesInCell(row, inColIdx).values()) {
				if (compositeMoveData != null && compositeMoveData.isSchedulable() && row < minRow) {
					startCompositeMove = compositeMoveData;
					minRow = row;
					break;
				}
			}
			if (startCompositeMove != null) {
				return startCompositeMove;
			}
		}
		return startCompositeMove;
	}


	@Nullable
	protected String findBoundaryRailCarId(RgcCompositeMoveData inCompositeMove, boolean inIsStart) {
		if (inCompositeMove == null) {
			return null;
		}

		// A start boundary is judged by the composite's first move and an end boundary by its
		// second. The waypoint side for both comes from whether the first move is outbound.
		IRgcMove move = inIsStart ? inCompositeMove.getFirstMove() : inCompositeMove.getSecondMove();
		return inCompositeMove.getFirstMove().isOutboundMove() ? move.getStartWaypoint().getRailCarId() : move.getEndWaypoint().getRailCarId();

	}

	@Nullable
	protected Long findBoundaryPlatformId(RgcCompositeMoveData inCompositeMove, boolean inIsStart) {
		if (inCompositeMove == null) {
			return null;
		}

		IRgcMove move = inIsStart ? inCompositeMove.getFirstMove() : inCompositeMove.getSecondMove();
		return inCompositeMove.getFirstMove().isOutboundMove() ? move.getStartWaypoint().getPlatformId() : move.getEndWaypoint().getPlatformId();
	}


	// Find the minimum necessary starting distance for each active RGC, and the maximum allowable ending distance for exiting the TZ for each active RGC.
	// For an (unsuspended) gantry to be feasible, this allowable start distance must not exceed the allowable end distance
	protected boolean isProblemFeasible() {
		List<RgcStatus> activeRgcList = getActiveRgcList();

		double[] startWorkDistance = new double[activeRgcList.size()];
		double[] endWorkDistance = new double[activeRgcList.size()];

		double priorStartDistance = 0.0;
		double subsequentEndDistance = 0.0;

		for (int i = 0; i < activeRgcList.size(); i++) {
			RgcStatus rgc = activeRgcList.get(i);
			startWorkDistance[i] = computeMinimumAllowableStartDistance(rgc, priorStartDistance);
			priorStartDistance = startWorkDistance[i];
		}

		for (int i = activeRgcList.size() - 1; i >= 0; i--) {
			RgcStatus rgc = activeRgcList.get(i);
			endWorkDistance[i] = computeMaximumAllowableEndDistance(rgc, subsequentEndDistance);
			subsequentEndDistance = endWorkDistance[i];
		}


		for (int i = 0; i < activeRgcList.size(); i++) {
			RgcStatus rgc = activeRgcList.get(i);
			LOGGER.info("=== Computed feasible ranges for " + rgc.getLoggingLabel() + ": [" + startWorkDistance[i] + ", " + endWorkDistance[i] + "]");
			if (startWorkDistance[i] > endWorkDistance[i]) {
				// RGCs earlier in the list have already had their ranges written when this
				// returns.
				return false;
			}
			rgc.setMinimumAllowableStartDistanceInCM(startWorkDistance[i]);
			rgc.setMaxAllowableEndDistanceInCM(endWorkDistance[i]);
			rgc.setOriginalCheZoneStartDistanceAlongTrack(startWorkDistance[i]);
			rgc.setOriginalCheZoneEndDistanceAlongTrack(endWorkDistance[i]);
		}

		return true;
	}

	// Finds the smallest (or largest) distance along the track of the schedulable moves on the work zone's start (or end) boundary rows
	protected double determineWorkZoneExtremumDistance(boolean inDetermineMin, RgcStatus inRgc) {
		Map<Integer, Integer> extremeRowBoundaryIndices = inDetermineMin ? inRgc.getStartRowBoundaryIndices() : inRgc.getEndRowBoundaryIndices();
		int extremeRow = inDetermineMin ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
		double extremeDistance = inDetermineMin ? Double.MAX_VALUE : -Double.MAX_VALUE;

		for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
			int rowIdx = extremeRowBoundaryIndices.get(colIdx);
			if (rowIdx < _solverModel.getNumActiveRows() && rowIdx >= 0) {
				if (inDetermineMin ? rowIdx <= extremeRow : rowIdx >= extremeRow) {
					extremeRow = rowIdx;
					int extremeCol = colIdx;
					for (RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getCompositeMovesInCell(rowIdx, colIdx).values()) {
						if (!compositeMoveData.isSchedulable()) {
							continue;
						}
						if (inDetermineMin ? extremeDistance > compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters() : extremeDistance < compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters()) {
							if (inDetermineMin) {
								extremeDistance = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
							} else {
								extremeDistance = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
							}
						}
						if (inDetermineMin ? extremeDistance > compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters() : extremeDistance < compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters()) {
							if (inDetermineMin) {
								extremeDistance = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
							} else {
								extremeDistance = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
							}
						}
					}
				}
			}
		}

		return extremeDistance;
	}

	/**
	 * Maps railcar and platform id to the set of workers eligible for that platform.
	 */
	protected final Table<String, Long, Set<IRgcWorker>> _mapOfEligibleWorkersPerPlatform = HashBasedTable.create();

/**
	 * Rail cars can cross over platform boundaries, this can result in moves appearing on different RGC rows.  Find the extents of the moves
	 * and extend the RGCs that are covering the rows.
	 * Zone extending can be enabled or disabled in the configuration.
	 */
	protected void resolvePlatformAllocation(String inRailCarId, Long inPlatformId, int inCol, @Nullable RgcStatus inRgcA, @Nullable RgcStatus inRgcB) {
		// At least one neighboring RGC is required to round a platform onto.
		if (inRgcA == null && inRgcB == null) {
			throw BizFailure.create("Attempting to round platforms, but both RGCs are null");
		}
		List<IRgcMove> movesList = _railAlignmentCalculator.getMovesForRailCarPlatformId(inRailCarId, inPlatformId);
		// No moves means no boundary is changed.
		if (movesList == null || movesList.isEmpty()) {
			LOGGER.debug("resolvePlatformAllocation: No moves on platform: " + inPlatformId + " for railcar: " + inRailCarId);
			return;
		}

		boolean thereWillBeSkippedMoves = false;
		boolean isZoneExtendingEnabled = _configProvider.isZoneExtendingEnabled();
		IRgcWorker workerA = null;
		boolean workerAIsEligible = false;
		boolean workerBIsEligible = false;
		IRgcWorker workerB = null;

		if (inRgcA != null) {
			workerA = inRgcA.getWorker();
		}
		if (inRgcB != null) {
			workerB = inRgcB.getWorker();
		}
		if (_mapOfEligibleWorkersPerPlatform.contains(inRailCarId, inPlatformId)) {
			Set<IRgcWorker> setOfEligibleWorkers = _mapOfEligibleWorkersPerPlatform.get(inRailCarId, inPlatformId);
			if (workerA != null && setOfEligibleWorkers.contains(workerA)) {
				workerAIsEligible = true;
			}
			if (workerB != null && setOfEligibleWorkers.contains(workerB)) {
				workerBIsEligible = true;
			}
		} else {
			// With no entry, neither worker becomes eligible. The platform then falls through to
			// the no-one-eligible branch, and both boundaries are pulled off its rows.
			LOGGER.error("Expected to find an eligible worker for railcar: " + inRailCarId + " platform: " + inPlatformId);
		}

		// Moves count as locked to different RGCs when their locks differ by gkey, or when some
		// are locked and others are not. Otherwise every move shares the first move's lock, so
		// that lock stands for the whole platform.
		boolean lockedToDifferentRgcs = checkIfLockedToDifferentRgcs(movesList, inRailCarId, inPlatformId);
		// If the moves are not all locked to the same RGC, remove the lock at the move level.
		IRgcWorker lockedRgcForPlatform = lockedToDifferentRgcs ? null : getLockedRgc(movesList.get(0));
		if (lockedToDifferentRgcs) {
			LOGGER.error("Unlocking moves from above railcar, platform combination:");
			for (IRgcMove theMove : movesList) {
				if (theMove.isLocked()) {
					LOGGER.error("Unlocking move: [" + theMove.getNameKey() + "]");
					theMove.getMutator().setMoveIsLocked(false);
				}
				IRgcWorker rgcWorker = theMove.getAssignedWorker();
				if (rgcWorker != null) {
					// Assumes _emtSortedLockedMoveList has an entry for every assigned worker's
					// gkey. A missing entry throws a NullPointerException.
					_emtSortedLockedMoveList.get(rgcWorker.getGkey()).remove(theMove);
				}
			}
		}

		Boolean isLockedRgcWorkerA = false;
		Boolean isLockedRgcWorkerB = false;
		Boolean isLockedToOtherWorker = false;
		// An RGC lock on the platform makes the other neighbor ineligible. A lock to a worker that
		// is neither A nor B is dropped, and the original eligibility stands.
		if (lockedRgcForPlatform != null) {
			if (lockedRgcForPlatform.equals(workerA)) {
				isLockedRgcWorkerA = true;
			} else if (lockedRgcForPlatform.equals(workerB)) {
				isLockedRgcWorkerB = true;
			} else {
				isLockedToOtherWorker = true;
				LOGGER.error("The moves from the same railcar, platform: [" + inRailCarId + "," + inPlatformId + "both of them are locked to rgc: [" + lockedRgcForPlatform.getNameKey() + "]");
			}
		}

		if (isLockedToOtherWorker) {
			LOGGER.error("Unlocking moves from above railcar, platform combination:");
			for (IRgcMove theMove : movesList) {
				if (theMove.isLocked()) {
					LOGGER.error("Unlocking move: [" + theMove.getNameKey() + "]");
					theMove.getMutator().setMoveIsLocked(false);
				}
				IRgcWorker rgcWorker = theMove.getAssignedWorker();
				if (rgcWorker != null) {
					_emtSortedLockedMoveList.get(rgcWorker.getGkey()).remove(theMove);
				}
			}
		} else if (isLockedRgcWorkerA) {
			workerBIsEligible = false;
		} else if (isLockedRgcWorkerB) {
			workerAIsEligible = false;
		}

		// get the extents of the moves
		int minRow = Integer.MAX_VALUE;
		// movesList is non-empty here, so both extents are always overwritten by real row indices.
		// Every move must have a composite entry in the move matrix.
		int maxRow = Integer.MIN_VALUE + 1;
		for (IRgcMove theMove : movesList) {
			RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(theMove);
			if (compositeMoveData.getRowIndex() < minRow) {
				minRow = compositeMoveData.getRowIndex();
			}
			if (compositeMoveData.getRowIndex() > maxRow) {
				maxRow = compositeMoveData.getRowIndex();
			}
		}
		// Both workers are eligible only if both are non-null, so A and B can be dereferenced
		// here. A is preferred. For moves on rows 12..15, A ends at 15 and B starts at 16. B moves
		// to 16 even when extending is disabled, so any rows between A's current end and 16 are
		// left uncovered.
		if (workerAIsEligible && workerBIsEligible) {
			LOGGER.debug(inRgcA.getLoggingLabel() + " and " + inRgcB.getLoggingLabel() + " are both eligible to be assigned platform: " + inPlatformId + " on railcar " + inRailCarId);

			if (isZoneExtendingEnabled) {
				inRgcA.setEndRowBoundaryIndices(inCol, maxRow);
			} else {
				thereWillBeSkippedMoves = true;
				LOGGER.debug("Zone extending disabled, not extending " + inRgcA.getLoggingLabel() + " forward to cover the whole platform");
			}
			inRgcB.setStartRowBoundaryIndices(inCol, maxRow + 1);
			LOGGER.debug("Preferring " + inRgcA.getLoggingLabel() + " to cover platform: " + inPlatformId + " on railcar " + inRailCarId);
		} else if (workerAIsEligible) {
			if (isZoneExtendingEnabled) {
				inRgcA.setEndRowBoundaryIndices(inCol, maxRow);
			} else {
				thereWillBeSkippedMoves = true;
				LOGGER.debug("Zone extending disabled, not extending " + inRgcA.getLoggingLabel() + " forward to cover the whole platform");
			}
			LOGGER.debug("Only " + inRgcA.getLoggingLabel() + " is eligible to cover platform: " + inPlatformId + " on railcar " + inRailCarId);
			if (inRgcB != null) {
				inRgcB.setStartRowBoundaryIndices(inCol, maxRow + 1);
			} // Without an RGC B, move the start of the next active RGC past the platform.
			else if (getActiveRgcList().indexOf(inRgcA) + 1 < getActiveRgcList().size() &&
					(getActiveRgcList().get(getActiveRgcList().indexOf(inRgcA) + 1).getStartRowBoundaryIndices().get(inCol) < (maxRow + 1))) {
				getActiveRgcList().get(getActiveRgcList().indexOf(inRgcA) + 1).setStartRowBoundaryIndices(inCol, maxRow + 1);
			}
		} else if (workerBIsEligible) {
			if (inRgcA != null) {
				// For moves on rows 12..15, A ends at 11 and B (when extending) starts at 12.
				inRgcA.setEndRowBoundaryIndices(inCol, minRow - 1);
			} else if (getActiveRgcList().indexOf(inRgcB) - 1 >= 0 &&
					(getActiveRgcList().get(getActiveRgcList().indexOf(inRgcB) - 1).getEndRowBoundaryIndices().get(inCol) > (minRow - 1))) {
				getActiveRgcList().get(getActiveRgcList().indexOf(inRgcB) - 1).setEndRowBoundaryIndices(inCol, minRow - 1);
			}
			if (isZoneExtendingEnabled) {
				inRgcB.setStartRowBoundaryIndices(inCol, minRow);
			} else {
				thereWillBeSkippedMoves = true;
				LOGGER.debug("Zone extending disabled, not extending " + inRgcB.getLoggingLabel() + " forward to cover the whole platform");
			}
			LOGGER.debug("Only " + inRgcB.getLoggingLabel() + " is eligible to cover platform: " + inPlatformId + " on railcar " + inRailCarId);
		} else { // No one eligible
			thereWillBeSkippedMoves = true;
			LOGGER.debug("Rounding to platforms results in skipping moves on platform: " + inPlatformId + " on railcar " + inRailCarId);
			if (inRgcA != null) {
				LOGGER.debug(inRgcA.getLoggingLabel() + " is NOT eligible to be assigned platform: " + inPlatformId + " on railcar " + inRailCarId);
				inRgcA.setEndRowBoundaryIndices(inCol, minRow - 1);
			}
			if (inRgcB != null) {
				LOGGER.debug(inRgcB.getLoggingLabel() + " is NOT eligible to be assigned platform: " + inPlatformId + " on railcar " + inRailCarId);
				inRgcB.setStartRowBoundaryIndices(inCol, maxRow + 1);
			}
		}
		if (thereWillBeSkippedMoves) {
			LOGGER.debug("Rounding to platforms results in skipping moves on platform: " + inPlatformId + " on railcar " + inRailCarId);
		}
	}

	/**
	 * Compares every move's locked RGC against the first move's and stops at the first mismatch.
	 * An empty or single-move list returns false.
	 */
	protected boolean checkIfLockedToDifferentRgcs(@NotNull List<IRgcMove> inMovesList, @NotNull String inRailCarId, @NotNull Long inPlatformId) {
		if (inMovesList.isEmpty()) {
			return false;
		}
		boolean lockedToDifferentRgcs = false;
		ListIterator<IRgcMove> iter = inMovesList.listIterator();
		IRgcMove theMove = iter.next();
		IRgcWorker lockedRgcForPlatform = getLockedRgc(theMove);
		while (iter.hasNext() && !lockedToDifferentRgcs) {
			IRgcWorker worker = getLockedRgc(iter.next());
			// Both unlocked counts as agreement.
			if (lockedRgcForPlatform == null && worker == null) {
				continue;
			} else if (lockedRgcForPlatform != null && worker != null) {
				if (!lockedRgcForPlatform.getGkey().equals(worker.getGkey())) {
					LOGGER.error("The moves from the same railcar, platform: [" + inRailCarId + "," + inPlatformId + "] both are locked to different rgcs: [" + lockedRgcForPlatform.getNameKey() + "," + worker.getNameKey() + "]");
					lockedToDifferentRgcs = true;
				}
			} else {
				String workerName = worker == null ? lockedRgcForPlatform.getNameKey() : worker.getNameKey();
				LOGGER.error("The moves from the same railcar, platform: [" + inRailCarId + "," + inPlatformId + "] one of them locked to rgc: [" + workerName + "] , the other is null");
				lockedToDifferentRgcs = true;
			}
		}
		return lockedToDifferentRgcs;
	}

	protected void evaluateScheduleAndDetectCollisions(boolean inResetRgcPositions) {
		long startTimeMs = System.currentTimeMillis();
		propagateRgcs(inResetRgcPositions);
		LOGGER.trace("Propagation time: " + (System.currentTimeMillis() - startTimeMs));
	}

	protected void publishWorkPerRow() throws IOException {
		String outputPath = getOutputPath();
		if (Strings.isNullOrEmpty(outputPath)) {
			return;
		}

		File targetDir = new File(outputPath);
		// An existing non-directory path makes mkdirs fail, so the file is skipped with an error.
		// An empty or null output path skips it silently.
		if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
			LOGGER.error("unable to locate or create directory: " + targetDir);
			return;
		}
		File file = new File(targetDir, "workPerRow.txt");
		try (FileWriter fw = new FileWriter(file.getAbsoluteFile());
			 BufferedWriter bw = new BufferedWriter(fw)) {
			for (ArrayList<Double> row : _workPerRow) {
				for (Double col : row) {
					// One line per move type, with every value followed by ", ", including the
					// last.
					bw.write(col + ", ");
				}
				bw.newLine();
			}
		}
	}
	protected void publishWorkPerTrain() throws IOException {
		String outputPath = getOutputPath();
		if (Strings.isNullOrEmpty(outputPath)) {
			return;
		}

		File targetDir = new File(outputPath);
		if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
			LOGGER.error("unable to locate or create directory: " + targetDir);
			return;
		}
		File file = new File(targetDir, "workPerTrain.txt");
		FileWriter fw = new FileWriter(file.getAbsoluteFile());
		BufferedWriter bw = new BufferedWriter(fw);

		try {
			for (ArrayList<Double> row : _workPerTrack) {
				for (Double col : row) {
					bw.write(col + ", ");
				}
				bw.newLine();
			}
		} finally {
			// Closing the BufferedWriter also closes fw. The second close has no further effect.
			bw.close();
			fw.close();
		}

	}

	protected void publishSchedule(List<ArrayList<Double>> inSchedule, String inFilename) throws IOException {
		String outputPath = getOutputPath();
		if (Strings.isNullOrEmpty(outputPath)) {
			return;
		}

		File targetDir = new File(outputPath);
		if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
			LOGGER.error("unable to locate or create directory: " + targetDir);
			return;
		}
		File file = new File(targetDir, inFilename);
		FileWriter fw = new FileWriter(file);

		BufferedWriter bw = new BufferedWriter(fw);
		try {
			for (ArrayList<Double> row : inSchedule) {
				for (Double col : row) {
					bw.write(col + ", ");
				}
				bw.newLine();
			}
		} finally {
			bw.close();
			fw.close();
		}
	}

	/**
	 * The base accepts all input; subclasses may override it.
	 */
	protected boolean validateInput() {
		return true;
	}

	/**
	 * Initialize a <code>0.0</code> work value for each <code>RgcMoveType</code> and row coordinate.
	 */
	protected void initializeWorkPerRow() {
		// Cleared first so that re-initializing replaces the lists rather than appending to them.
		_workPerRow.clear();
		for (RgcMoveType moveType : RgcMoveType.values()) {
			// Only move types declared before NONE get an entry. The outer list holds one row per
			// such type, in declaration order.
			if (moveType == RgcMoveType.NONE) {
				break;
			}

			ArrayList<Double> tmpList = new ArrayList<>();
			for (int r = 0; r < _solverModel.getNumActiveRows(); r++) {
				tmpList.add(0.0);
			}

			_workPerRow.add(tmpList);
		}

	}

	/**
	 * Initialize a <code>0.0</code> work value for each <code>RgcMoveType</code> and track coordinate.
	 */
	protected void initializeWorkPerTrain() {
		_workPerTrack.clear();
		for(RgcMoveType moveType: RgcMoveType.values()) {
			if(moveType == RgcMoveType.NONE) {
				break;
			}
			ArrayList<Double> tmpList = new ArrayList<>();
			for(int r=0; r < _solverModel.getNumTracks(); r++) {
				tmpList.add(0.0);
			}
			_workPerTrack.add(tmpList);
		}
	}

	/**
	 * Initialize a matrix of EMTs for each <code>RgcMoveType</code>, track, and row coordinate.
	 * The default value assigned is <code>-1.0</code>.
	 */
	protected void initializeEMTs() {
		for(RgcMoveType moveType : RgcMoveType.values()) {
			if(moveType == RgcMoveType.NONE) {
				break;
			}
			ArrayList<ArrayList<Double>> tmpMatrix = new ArrayList<>();
			for(int r=0; r < _solverModel.getNumActiveRows(); r++) {
				ArrayList<Double> tmpList = new ArrayList<>();
				for(int c=0; c < _solverModel.getNumTracks(); c++) {
					tmpList.add(-1.0);
				}
				tmpMatrix.add(tmpList);
			}
			_estimatedMoveTimes.add(tmpMatrix);
		}
	}

	protected void clearLockedData() {
		LOGGER.info("*** Clearing data from lockedRgcRow and emtSortedLockedMoveList");
		// Afterwards every active row is unlocked and assignable. Both arrays must hold at least
		// getNumActiveRows entries.
		for (int i = 0; i < _solverModel.getNumActiveRows(); i++) {
			_lockedRgcForRow[i] = null;
			_assignableRow[i] = true;
		}
		for(RgcStatus rgcStatus : _rgcList) {
			rgcStatus.clearLockedRows();
		}
		clearEmtSortedLockedMoveList();
	}

	protected void clearEmtSortedLockedMoveList () {
		// Lists are cleared but their keys are kept. Assumes an entry exists for every RGC's
		// worker gkey once the map holds anything.
		if(!_emtSortedLockedMoveList.isEmpty()) {
			for(RgcStatus rgcStatus: _rgcList) {
				_emtSortedLockedMoveList.get(rgcStatus.getWorker().getGkey()).clear();
			}
		}
	}

	protected ArrayList<ArrayList<Integer>> copyMatrixIntegerUsingMoveMatrix(List<ArrayList<Integer>> inMatrix,
																			 List<ArrayList<RgcCompositeMoveData>> inMoveMatrix) {
		boolean useMoveMatrix = inMoveMatrix != null;

		ArrayList<ArrayList<Integer>> tmpMatrix = new ArrayList<>();
		for (int rowIdx = 0; rowIdx < _solverModel.getNumActiveRows(); rowIdx++) {
			ArrayList<Integer> tmpRow = new ArrayList<>();
			for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
				int value = inMatrix.get(rowIdx).get(colIdx);
				// Cells with no composite move are copied as 0. Without a move matrix this is a
				// plain copy. The result is a new matrix sized by the solver model's active rows
				// and tracks, and a null Integer in inMatrix fails on unboxing.
				if (useMoveMatrix && inMoveMatrix.get(rowIdx).get(colIdx) == null) {
					value = 0;
				}
				tmpRow.add(value);
			}
			tmpMatrix.add(tmpRow);
		}
		return tmpMatrix;
	}

	protected ArrayList<ArrayList<Integer>> copyMatrixInteger(List<ArrayList<Integer>> inMatrix) {
		return copyMatrixIntegerUsingMoveMatrix(inMatrix, null);
	}

	/**
	 * Do all CHE coverage, and check for errors at once.
	 *
	 * @return the result of the move coverage check
	 */
	protected boolean checkCheCoverage() {
		// The steps run in this order, and only the final move coverage result is returned.
		extendCheZonesIfNecessary();
		checkPlatformCoverage();
		setCheZoneStartEndRows();
		return checkMoveCoverage();
	}
	protected IRgcResultsModelCalculator _resultsModelCalculator;
	protected IRgcCheZoneCalculator _cheZoneCalculator;
	protected IRgcPositionCalculator _positionCalculator;
	/** Map of the regular worker to his last CHE zone **/
	protected Map<IRgcWorker, List<Double>> _cheZoneMap;

	/**
	 * Map of Rgc worker to list of eligible Moves that the worker can serve
	 */
	final Map<IRgcWorker, ArrayList<IRgcMove>> _mapOfEligibleMovesPerWorker = new HashMap<IRgcWorker, ArrayList<IRgcMove>>();

	/**
	 * Count of non-priority TCT moves per RGC
	 */
	protected int[] _tctNonPriorityMoveCount;

    /**
     * Whether this solve is a user rebalance
     */
    protected boolean _isRebalanceSolve;


    /**
	 * Artificially extends the che zones where necessary so that they cover the remaining moves on the platforms within them
	 */
	protected void extendCheZonesIfNecessary() {
        LOGGER.debug("*** Checking if che zone extending is necessary to cover moves");

		List<RgcStatus> activeRgcList = getActiveRgcList();

		for (IRgcRailcar railcar : getRgcModel().getRailCars()) {
			// For each railcar, get mapping of platform to geometry and platform to zone location
			Map<Long, Geometry> platformTpCentroidMap = railcar.getPlatformToTpGeometryMap();
			Map<Long, Point> platformCentroidMap = railcar.getPlatformCentroidMap();

			// A railcar whose platform maps are empty is skipped entirely.
			if (platformCentroidMap.isEmpty() || platformTpCentroidMap.isEmpty()) {
				//If either map is empty, log the issue and continue
				LOGGER.debug("PlatformTPCentroidMap or PlatformCentroidMap is null for railcar: " + railcar.getRailcarId()
						+ " probably due to spotting issues");

				continue;
			}

			// for each platform on railcar
			Set<Long> setOfPlatformIds = platformTpCentroidMap.keySet();
			if(setOfPlatformIds.isEmpty()){
				continue;
			}

			for (Long platformId : setOfPlatformIds) {
				Geometry platformPolygon = platformTpCentroidMap.get(platformId);
				if(platformPolygon == null){
					continue;
				}
				Point platformCentroid = platformPolygon.getCentroid();

				// Platforms with no moves are skipped, whether the list is null or empty.
				List<IRgcMove> listOfMovesOnPlatform = _railAlignmentCalculator.getMovesForRailCarPlatformId(railcar.getRailcarId(), platformId);
				if (listOfMovesOnPlatform == null || listOfMovesOnPlatform.isEmpty()) {
					continue;
				}

				boolean platformCovered = false;

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Platform " + platformId + " on railcar " + railcar.getRailcarId() + " centroid location on track: "
							+ JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(), platformCentroid));
				}

				// Loop through the RGCs that are still available
				for (RgcStatus rgc : activeRgcList) {
					// If the platform is in this Rgc's original che zone proceed
					if (rgc.isWithinOriginalCheZone(JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(), platformCentroid))) {

						int countCoveredMoves = 0;

						for (IRgcMove theMove : listOfMovesOnPlatform) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Considering move " + theMove);
							}
							RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(theMove);

							double onTrainDist = 0, inTzDist = 0;

							// Check that the move corresponds to one of the twins in the composite move
							if (compositeMoveData.getFirstMove() == theMove) {
								onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
								inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
							} else {
								if (compositeMoveData.getSecondMove() == theMove) {
									onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
									inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
								} else {
									LOGGER.debug("No match to the move in the move matrix");
									// The move is in neither twin slot of its composite, so the
									// rest of this platform is skipped for this RGC.
									break;
								}
							}

							LOGGER.debug("On train distance is " + onTrainDist + ", TZ distance is " + inTzDist);

							// With zone extending disabled, a move passes only if its TZ position
							// is already inside the original zone. The first move that fails stops
							// the check of this platform for this RGC.
							if (_configProvider.isZoneExtendingEnabled() || rgc.isWithinOriginalCheZone(inTzDist)) {

								double extensionDistanceMin = Math.min(inTzDist, onTrainDist);
								double extensionDistanceMax = Math.max(inTzDist, onTrainDist);

								LOGGER.debug("extensionDistanceMin is " + extensionDistanceMin + ", extensionDistanceMax is " + extensionDistanceMax);

								// If we will be in a position to extend the che zone
								if (checkFeasibilityInSubsequentRgcs(rgc, extensionDistanceMax) && checkFeasibilityInPriorRgcs(rgc, extensionDistanceMin)) {

									if (extensionDistanceMin < rgc.getCheZoneStartDistanceAlongTrack()) {
										if (rgc.startCheZoneExtendible()) {
											LOGGER.debug("Artificially extending the start che range for " + rgc.getLoggingLabel() + " to " + extensionDistanceMin
													+ " to cover the remaining moves on the platform and the moves decked to far away TZ locations");
											// Scaling pulls the start just below the move so a
											// comparison at the boundary still includes it. For
											// example, 50000 * 0.999999 = 49999.95. This only
											// moves the limit downward for a positive distance.
											rgc.setCheZoneStartDistanceAlongTrack(extensionDistanceMin * 0.999999);
										}
									}

									if (extensionDistanceMax > rgc.getCheZoneEndDistanceAlongTrack()) {
										if (rgc.endCheZoneExtendible()) {
											LOGGER.debug("Artificially extending the end che range for " + rgc.getLoggingLabel() + " to " + extensionDistanceMax
													+ " to cover the remaining moves on the platform and the moves decked to far away TZ locations");
											// Scaling pushes the end just past the move. For
											// example, 80000 * 1.000001 = 80000.08.
											rgc.setCheZoneEndDistanceAlongTrack(extensionDistanceMax * 1.000001);
										}
									}
								} else {
									break;
								}

							} else {
								LOGGER.debug("TZ distance is outside of the original che zone");
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the start and end rows of each active RGC's che zone from the first and last moves in each row
	 */
	protected void setCheZoneStartEndRows() {
		// Uses the first and last moves per row from setupProblem, so it must run after it.
		for (RgcStatus rgc : getActiveRgcList()) {
			rgc.setCheZoneStartEndRow(_firstLastMovePerRow);
		}
	}

	/**
	 * If a platform cannot be covered by any RGCs the solver will not be able to give us a feasible schedule. For this reason, we explicitly deal with this situation
	 * by removing all moves on that platform. We can then solve for the remaining moves in the rest of the matrix
	 */
	protected void checkPlatformCoverage() {
        LOGGER.debug("*** Checking platform coverage");

		List<RgcStatus> activeRgcList = getActiveRgcList();

		for (IRgcRailcar railcar : getRgcModel().getRailCars()) {
			// For each railcar, get the mapping of platform to geometry and platform to center location
			Map<Long, Geometry> platformTpGeometryMap = railcar.getPlatformToTpGeometryMap();
			Map<Long, Point> platformCentroidMap = railcar.getPlatformCentroidMap();

			if (platformCentroidMap.isEmpty() || platformTpGeometryMap.isEmpty()) {
				// If either map is empty, log the issue and continue
				LOGGER.debug("platformTpGeometryMap or PlatformCentroidMap is null for railcar: " + railcar.getRailcarId()
						+ " probably due to spotting issues");

				continue;
			}

			// for each Platform
			for (Map.Entry<Long, Geometry> platformEntry : platformTpGeometryMap.entrySet()) {
				Geometry platformTpPolygon = platformEntry.getValue();
				if(platformTpPolygon == null){
					continue;
				}

				Long platformId = platformEntry.getKey();
				Point platformTpCentroid = platformTpPolygon.getCentroid();

				List<IRgcMove> listOfMovesOnPlatform = _railAlignmentCalculator.getMovesForRailCarPlatformId(railcar.getRailcarId(), platformId);

				if (listOfMovesOnPlatform == null || listOfMovesOnPlatform.isEmpty()) {
					continue;
				}

				boolean platformCovered = false;

				// Loop through the RGCs that are still available
				for (RgcStatus rgc : activeRgcList) {
					// If the platform is in this Rgc's che zone proceed
					if (rgc.isWithinCheZone(JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(), platformTpCentroid))) {

						int countCoveredMoves = 0;

						for (IRgcMove theMove : listOfMovesOnPlatform) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Considering move " + theMove);
							}
							RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(theMove);

							double onTrainDist, inTzDist;

							// Check that the move corresponds to one of the twins in the composite move
							if (compositeMoveData.getFirstMove() == theMove) {

								onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
								inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();

							} else {
								if (compositeMoveData.getSecondMove() == theMove) {
									onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
									inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
								} else {
									LOGGER.debug("No match to the move: " + theMove + " in the move matrix");
									// The move is in neither twin slot, so the remaining moves on
									// the platform are not counted for this RGC. That leaves the
									// platform uncovered by it.
									break;
								}
							}

							LOGGER.debug("On train distance is " + onTrainDist + ", TZ distance is " + inTzDist);

							// Now check if the move is within che zone or not
							if (rgc.isWithinCheZone(onTrainDist) && rgc.isWithinCheZone(inTzDist)) {
								LOGGER.debug("Move covered");
								countCoveredMoves++;
							} else {
								LOGGER.debug("Move not covered");
							}
						}

						// An RGC is eligible for the platform only when both the on-train and TZ
						// positions of every move are inside its zone.
						if (countCoveredMoves == listOfMovesOnPlatform.size()) {
							platformCovered = true;
							addToMapOfEligibleWorkersPerPlatform(railcar.getRailcarId(), platformId, rgc.getWorker());
						} else {
							// Partial coverage counts as covered only when zone extending is
							// disabled. With extending enabled, every move must be covered.
							if (countCoveredMoves > 0 && !_configProvider.isZoneExtendingEnabled()) {
								LOGGER.debug("Not all moves on platform are covered");
								platformCovered = true;
							}
						}

						// Add to map as we go
						if (platformCovered) {
							addToMapOfEligibleWorkersPerPlatform(railcar.getRailcarId(), platformId, rgc.getWorker());
						}
					}
				}

				//If we are here then we have a missing proper Rgc for this platform
				if (!platformCovered) {
					LOGGER.debug("Platform: " + platformId + " on RailCar: " + railcar + " is not covered by any Rgc");
					clearMovesOnPlatform(listOfMovesOnPlatform);
				}
			}
		}
	}

	protected void clearMovesOnPlatform(List<IRgcMove> inMoveListOnPlatform) {

		for (IRgcMove move : inMoveListOnPlatform) {
			clearMoveOnPlatform(move);
		}
	}

	protected void clearMoveOnPlatform(IRgcMove inMove) {

		RgcCompositeMoveData compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(inMove);

		double onTrainDist, inTzDist;
		// Any move that is not the first is treated as the second, with no check.
		if (inMove == compositeMoveData.getFirstMove()) {
			onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
			inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
		} else {
			onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
			inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
		}

		LOGGER.debug("Skipping move [" + inMove.getNameKey() + "] due to the platform not coverable by any rgcs. On train distance: " + onTrainDist + " In Tz distance: "
				+ inTzDist);

		// Setting available work to zero is how a move is removed from scheduling.
		compositeMoveData.setAvailableWork(0);
	}

	/**
	 * @return true if the available work of any move not covered by an RGC was cleared
	 */
	protected boolean checkMoveCoverage() {
        LOGGER.debug("*** Checking move coverage");
		boolean debugEnabled = LOGGER.isDebugEnabled();
		boolean movesWereDropped = false;

		List<RgcStatus> activeRgcList = getActiveRgcList();

		//Iterate over the entire CompositeMove Grid
		for(RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getAllCompositeMoves()) {
			boolean gapDetected = false;
			
			if(!compositeMoveData.isSchedulable()) {
				continue;
			}

			int rowIdx = compositeMoveData.getRowIndex();
			int colIdx = compositeMoveData.getColIdx();
			RgcMoveType moveType = compositeMoveData.getMoveType();

			// get the first move on Train distances
			double onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
			double inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();

			if(debugEnabled) {
				LOGGER.debug("=== " + compositeMoveData.getMoves().get(0).getNameKey() + " onTrainDist: " + onTrainDist + " inTzDist: " + inTzDist + " rowIdx: " + rowIdx + " colIdx: " + colIdx + " moveType: " + moveType.name());
			}

			boolean moveIsCovered = false;

			// Loop through all the RGCs
			for(RgcStatus rgc : activeRgcList) {
				if(debugEnabled) {
					LOGGER.debug(rgc.getLoggingLabel());
				}

				// The gap flag set on the previous pass ends the search here.
				if(gapDetected) {
					break;
				}

				// If the move is outside this RGC's che zone, keep looking at the next RGC unless a gap is detected
				if(!rgc.isWithinCheZone(onTrainDist) || !rgc.isWithinCheZone(inTzDist)) {
					// The move lies outside this zone, but the zone ends beyond both of its
					// positions. Once that happens, no further RGC is tried for this move.
					if(rgc.getCheZoneEndDistanceAlongTrack() > onTrainDist && rgc.getCheZoneEndDistanceAlongTrack() > inTzDist) {
						gapDetected = true;

						if(debugEnabled) {
							LOGGER.debug("Gap detected for " + rgc.getLoggingLabel());
						}
					} else {
						continue; // keep looking for an RGC
					}
				} else {
					// The move is within the current RGC range
					if(compositeMoveData.isTwin() && compositeMoveData.getMoves().size() > 1) {
						double onTrainDistTwin = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
						double inTzDistTwin = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();

						// The twin is logged only until some RGC covers the move.
						if(debugEnabled && !moveIsCovered) {
							LOGGER.debug("Twin move " + compositeMoveData.getMoves().get(1).getNameKey() + " onTrainDist: " + onTrainDistTwin + " inTzDist: " + inTzDistTwin + " rowIdx: " + rowIdx + " colIdx: " + colIdx + " moveType: " + moveType.name());
						}

						if(rgc.isWithinCheZone(onTrainDistTwin) && rgc.isWithinCheZone(inTzDistTwin)) {
							moveIsCovered = true;

							if(debugEnabled) {
								LOGGER.debug("Move covered with " + rgc.getLoggingLabel());
							}

							// The loop does not stop after a match. A move covered by several RGCs
							// is added to the eligible list of each of them.
							if(_mapOfEligibleMovesPerWorker.containsKey(rgc.getWorker())) {
								ArrayList<IRgcMove> currentMoves = _mapOfEligibleMovesPerWorker.get(rgc.getWorker());
								currentMoves.add(compositeMoveData.getFirstMove());
								currentMoves.add(compositeMoveData.getSecondMove());
							} else {
								ArrayList<IRgcMove> newMoves = new ArrayList<IRgcMove>();
								newMoves.add(compositeMoveData.getFirstMove());
								newMoves.add(compositeMoveData.getSecondMove());
								_mapOfEligibleMovesPerWorker.put(rgc.getWorker(), newMoves);
							}

							// Inbound moves whose unit is already in the transfer zone are
							// collected in a set, so matches from several RGCs collapse to one
							// entry.
							if(compositeMoveData.getFirstMove().isInboundMove() && compositeMoveData.getFirstMove().getUnit().isUnitInTransferZone()) {
								if(debugEnabled) {
									LOGGER.debug("Adding move [" + compositeMoveData.getFirstMove().getNameKey() + "] to the set of load moves already in the transfer zone");
								}
								_loadMovesCurrentlyInTransferZone.add(compositeMoveData.getFirstMove());
							}

							if(compositeMoveData.getSecondMove().isInboundMove() && compositeMoveData.getSecondMove().getUnit().isUnitInTransferZone()) {
								if(debugEnabled) {
									LOGGER.debug("Adding move [" + compositeMoveData.getSecondMove().getNameKey() + "] to the set of load moves already in the transfer zone");
								}
								_loadMovesCurrentlyInTransferZone.add(compositeMoveData.getSecondMove());
							}
						}
					} else {
						moveIsCovered = true;

						if(debugEnabled) {
							LOGGER.debug("Move covered with " + rgc.getLoggingLabel());
						}

						if(_mapOfEligibleMovesPerWorker.containsKey(rgc.getWorker())) {
							List<IRgcMove> currentMoves = _mapOfEligibleMovesPerWorker.get(rgc.getWorker());
							currentMoves.add(compositeMoveData.getFirstMove());
						} else {
							ArrayList<IRgcMove> newMoves = new ArrayList<IRgcMove>();
							newMoves.add(compositeMoveData.getFirstMove());
							_mapOfEligibleMovesPerWorker.put(rgc.getWorker(), newMoves);
						}

						if(compositeMoveData.getFirstMove().isInboundMove() && compositeMoveData.getFirstMove().getUnit().isUnitInTransferZone()) {
							if(debugEnabled) {
								LOGGER.debug("Adding move [" + compositeMoveData.getFirstMove().getNameKey() + "] to the set of load moves already in the transfer zone");
							}
							_loadMovesCurrentlyInTransferZone.add(compositeMoveData.getFirstMove());
						}
					}
				}
			}

			if(!moveIsCovered) {
				// Work that was already zero does not count as dropped. A repeat run over cleared
				// moves returns false.
				if(compositeMoveData.getAvailableWork() != 0) {
					movesWereDropped = true;
					compositeMoveData.setAvailableWork(0);
				}

				if(debugEnabled) {
					LOGGER.debug("No RGCs have che ranges covering move: " + compositeMoveData.getFirstMove() + " or its twin, skipping");
				}
			}
		}

		return movesWereDropped;
	}

	/**
	 * Initialises the solver state from the solver model.
	 *
	 * @return false if there is nothing to schedule
	 */
	protected boolean setupProblem() {

		// These early exits return before any field is assigned, so callers must not use the
		// solver state when false is returned.
		if(_solverModel.getNumMoves() == 0) {
			populateResultsModel(null, null);
			return false;
		}

		// If the move matrix has no rows then there is no point in continuing
		if(_solverModel.getNumActiveRows() == 0) {
			LOGGER.debug("Rail Alignment Calculator returned null work matrix.");
			populateResultsModel(null, null);
			return false;
		}

		// The config provider must be set before the flags below are read from it.
		_configProvider = _solverModel.getConfigProvider();

		_feasibleMoveView = new RgcSchedulerFeasibleMoveView(_solverModel.getMoveMatrix());

		_moveTimeCalculator = _solverModel.getMoveTimeCalculator();

		_railAlignmentCalculator = _solverModel.getRailAlignmentCalculator();

		_cheZoneCalculator = _solverModel.getCheZoneCalculator();

		_positionCalculator = _solverModel.getPositionCalculator();

		_cheZoneMap = _cheZoneCalculator.getCheZoneMap();

		_resultsModelCalculator = _solverModel.getResultsModelCalculator();

		_useHighPriorityDualCycleMoves = _configProvider.isDualCyclingForHighPriorityMovesEnabled();

		_isWiSequenceSolve = _configProvider.isWiSequencingEnabled();

		_isRebalanceSolve = isManualRebalance();

		// setCheZoneStartEndRows reads this value, so it must run after setup.
		_firstLastMovePerRow = _railAlignmentCalculator.getFirstAndLastMoveInRow();

		// Compute the span of moves along the track
		_solverModel.getSpanOfMovesInCentimeters();

		// One counter per RGC, indexed by RGC position. All counters start at zero.
		_tctNonPriorityMoveCount = new int[_solverModel.getNumRgcs()];

		LOGGER.info("Minimum Separation Distance: " + _configProvider.getMinSeparationDistanceInCentimeters());

		LOGGER.info("Number of virtual bays: " + _solverModel.getNumActiveRows());
		LOGGER.info("Number of tracks: " + _solverModel.getNumTracks());

		// One entry per active row. Every row starts assignable with no locked RGC.
		_assignableRow = new boolean[_solverModel.getNumActiveRows()];
		_lockedRgcForRow = new Serializable[_solverModel.getNumActiveRows()];

		for(int i = 0; i < _solverModel.getNumActiveRows(); i++) {
			_assignableRow[i] = true;
		}

		for(int i = 0; i < _solverModel.getNumActiveRows(); i++) {
			_lockedRgcForRow[i] = null;
		}

		// Every RGC already in _rgcList gets an empty locked-move list, keyed by its worker gkey.
		// RGCs added later get no entry from here.
		for(RgcStatus rgcStatus : _rgcList) {
			ArrayList<IRgcMove> emptyList = new ArrayList<IRgcMove>();
			_emtSortedLockedMoveList.put(rgcStatus.getWorker().getGkey(), emptyList);
		}

		// This is built from the same move matrix as the feasible move view.
		_rgcCollisionFreePathGenerator = new RgcCollisionFreePathGenerator(_solverModel.getMoveMatrix());

		return true;
	}
	
	protected enum ModelSolveType {
		NOPRIORITY,
		TCTPRIORITY,
		HIGHPRIORITY,
		WISEQUENCE
	} // [moveType][row][first last]

	/**
	 * The TreeSet keeps the distances unique and in ascending order.
	 */
	protected final Set<Double> _menWorkingZoneDistancesAlongTheTrack = new TreeSet<Double>(); // track distances of men working stack corners

	final GeometryFactory _geometryFactory = new GeometryFactory();

	protected void restrictCheZonesDueToAreaStatus(final RgcStatus inRgc,
												   final double inLastKnownDistanceAlongTrack) {

		// The sentinels mean "no limit found", which the checks below test.
		double startDistance = -Double.MAX_VALUE;
		double endDistance = Double.MAX_VALUE;
		// Searches for the nearest men working position on each side of the RGC. For array values
		// 100, 300 and 700 and a position of 400, start becomes 300 and end becomes 700. A value
		// equal to the position limits neither side.
		final Double[] menWorkingZones = _menWorkingZoneDistancesAlongTheTrack.toArray(new Double[_menWorkingZoneDistancesAlongTheTrack.size()]);
		for (int i = 0; i < menWorkingZones.length; i++) {
			if (inLastKnownDistanceAlongTrack < menWorkingZones[i] &&
					endDistance > menWorkingZones[i]) {
				endDistance = menWorkingZones[i];
			}
			if (inLastKnownDistanceAlongTrack > menWorkingZones[i] &&
					startDistance < menWorkingZones[i]) {
				startDistance = menWorkingZones[i];
			}
		}
		if (startDistance > -Double.MAX_VALUE) {
			LOGGER.debug("Start che zone of " + inRgc.getLoggingLabel() + " has been limited due to men working");
			// Math.max and Math.min only ever narrow the zone, and the side is then marked not
			// extendible so later extension cannot cross the men working position.
			inRgc.setOriginalCheZoneStartDistanceAlongTrack(Math.max(inRgc.getOriginalCheZoneStartDistanceAlongTrack(), startDistance));
			inRgc.setStartCheZoneNotExtendible();
		}
		if (endDistance < Double.MAX_VALUE) {
			LOGGER.debug("End che zone of " + inRgc.getLoggingLabel() + " has been limited due to men working");
			inRgc.setOriginalCheZoneEndDistanceAlongTrack(Math.min(inRgc.getOriginalCheZoneEndDistanceAlongTrack(), endDistance));
			inRgc.setEndCheZoneNotExtendible();
		}
		LOGGER.debug("Che zone of " + inRgc.getLoggingLabel() + " is: [" + inRgc.getCheZoneStartDistanceAlongTrack()
					 + ", " + inRgc.getCheZoneEndDistanceAlongTrack() + "]");
	}

	protected void handleMenWorkingZones(final double[] inProposedLastKnownPositions) {

		populateSetOfMenWorkingZones();

		if (!_menWorkingZoneDistancesAlongTheTrack.isEmpty()) {
		}
	}

	protected void skipMovesRequiringGantryAcrossMenWorkingZones() {

		final List<Double> menWorkingList = new ArrayList<>();
		menWorkingList.addAll(_menWorkingZoneDistancesAlongTheTrack);
		// binarySearch requires ascending order; the list is sorted explicitly rather than relying
		// on the set's iteration order.
		Collections.sort(menWorkingList);

		for (RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getAllCompositeMoves()) {

			if (compositeMoveData.getInitialWork() == 0) {
				continue;
			}
			final double onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
			final double inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();

			// Collections.binarySearch returns the index on an exact match, otherwise -(insertion
			// point) - 1, so equal results mean both distances fall in the same gap between men
			// working positions. With positions [100, 500], a train distance of 50 gives -1 and a
			// TZ distance of 300 gives -2, so the move is skipped; 200 and 300 both give -2, so it
			// is kept.
			final int binarySearchOnTrainMove = Collections.binarySearch(menWorkingList, onTrainDist);
			final int binarySearchInTzMove = Collections.binarySearch(menWorkingList, inTzDist);

			// Different search results mean a men working position lies between the train and the tz position.
			if (binarySearchOnTrainMove != binarySearchInTzMove) {
				// Both available and initial work are zeroed, so the check at the top of this loop
				// also skips the move on any later pass.
				compositeMoveData.setAvailableWork(0);
				compositeMoveData.setInitialWork(0);
				LOGGER.debug("Skipping move [" + compositeMoveData.getFirstMove().getNameKey() + "] due to having to gantry over men working stack. " +
							 "On train distance: " + onTrainDist + " In Tz distance: " + inTzDist);
			}
		}
	}


	protected void populateSetOfMenWorkingZones() {
		_menWorkingZoneDistancesAlongTheTrack.clear();
		List<IRgcYardStack> yardStacks = getRgcModel().getTzStacks();
		for (IRgcYardStack yardStack : yardStacks) {
			if (StackStatusUtils.isMenWorking(yardStack.getStackStatus())) {
				Coordinate[] coordinatesOfStack = yardStack.getStackPolygon().getCoordinates();
				for (Coordinate coord : coordinatesOfStack) {
					// Each corner of a men working stack polygon becomes one distance along the
					// anchor line. The TreeSet drops duplicates and keeps ascending order. The set
					// is cleared first, so a repeated call holds only the current positions.
					_menWorkingZoneDistancesAlongTheTrack.add(JTSUtils.getDistanceAlongLineString(_solverModel.getAnchorLineString(),
																								  _geometryFactory.createPoint(coord)));
				}
			}
		}
		// The guard avoids iterating the set when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Men working stack status positions");
			for (Double menWorkingDistanceAlongTrack : _menWorkingZoneDistancesAlongTheTrack) {
				LOGGER.debug(menWorkingDistanceAlongTrack);
			}
		}
	}

	protected boolean throwOutAnyMovesNotPossibleDueToCheZoneRestrictions() {

		final List<RgcStatus> activeRgcList = getActiveRgcList();
		boolean movesWereDropped = false;

		double minSeparationDistanceCm = _configProvider.getMinSeparationDistanceInCentimeters();
		for (final RgcStatus rgc : activeRgcList) {

			final double cheSpan = rgc.getCheZoneEndDistanceAlongTrack() - rgc.getCheZoneStartDistanceAlongTrack();

			if (cheSpan < minSeparationDistanceCm) {
				// The che zone of this rgc is smaller than the min distance.

				for (int rowIdx = 0; rowIdx < _solverModel.getNumActiveRows(); rowIdx++) {
					boolean foundRow = false;

					for (final RgcMoveType moveType : RgcMoveType.values()) {
						// This relies on NONE coming after every real move type in the enum; the
						// types before it index _firstLastMovePerRow by getValue().
						if (moveType == RgcMoveType.NONE) break;
						// Only the first entry is null-checked; a row with a first move is
						// expected to also hold its last move at index 1.
						if (_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0) != null) {

							final double firstDistanceInTz =
									_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0).getDistanceAlongTrackFirstMoveInTzInCentimeters();
							final double firstDistanceOnTrain =
									_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0).getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
							final double secondDistanceInTz =
									_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(1).getDistanceAlongTrackSecondMoveInTzInCentimeters();
							final double secondDistanceOnTrain =
									_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(1).getDistanceAlongTrackSecondMoveOnTrainInCentimeters();

							// The last active RGC skips this check and the first active RGC skips
							// the next one, so only sides that have a neighbouring RGC are tested.
							if (!isLastActiveRgc(rgc)) {
								if (firstDistanceOnTrain < rgc.getCheZoneStartDistanceAlongTrack() + minSeparationDistanceCm &&
									firstDistanceOnTrain > rgc.getCheZoneEndDistanceAlongTrack()) {
									foundRow = true;
									// The break only leaves the move-type loop; foundRow then
									// causes the whole row to be cleared on every track.
									break;
								} else if (firstDistanceInTz < rgc.getCheZoneStartDistanceAlongTrack() + minSeparationDistanceCm &&
										   firstDistanceInTz > rgc.getCheZoneEndDistanceAlongTrack()) {
									foundRow = true;
									break;
								} else if (secondDistanceOnTrain < rgc.getCheZoneStartDistanceAlongTrack() + minSeparationDistanceCm &&
										   secondDistanceOnTrain > rgc.getCheZoneEndDistanceAlongTrack()) {
									foundRow = true;
									break;
								} else if (secondDistanceInTz < rgc.getCheZoneStartDistanceAlongTrack() + minSeparationDistanceCm &&
										   secondDistanceInTz > rgc.getCheZoneEndDistanceAlongTrack()) {
									foundRow = true;
									break;
								}
							}

							if (!isFirstActiveRgc(rgc)) {
								if (firstDistanceOnTrain > rgc.getCheZoneEndDistanceAlongTrack() - minSeparationDistanceCm &&
									firstDistanceOnTrain < rgc.getCheZoneStartDistanceAlongTrack()) {
									foundRow = true;
									break;
								} else if (firstDistanceInTz > rgc.getCheZoneEndDistanceAlongTrack() - minSeparationDistanceCm &&
										   firstDistanceInTz < rgc.getCheZoneStartDistanceAlongTrack()) {
									foundRow = true;
									break;
								} else if (secondDistanceOnTrain > rgc.getCheZoneEndDistanceAlongTrack() - minSeparationDistanceCm &&
										   secondDistanceOnTrain < rgc.getCheZoneStartDistanceAlongTrack()) {
									foundRow = true;
									break;
								} else if (secondDistanceInTz > rgc.getCheZoneEndDistanceAlongTrack() - minSeparationDistanceCm &&
										   secondDistanceInTz < rgc.getCheZoneStartDistanceAlongTrack()) {
									foundRow = true;
									break;
								}
							}
						}
					}
					if (foundRow) {
						movesWereDropped = true;
						// This row disrupts the minimum separation distance, remove it
						for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
							Long platformId = null;
							IRgcRailcar railcar = null;
							final Map<RgcMoveType, RgcCompositeMoveData> cellMap = _solverModel.getMoveMatrix().getCompositeMovesInCell(rowIdx, colIdx);
							for (RgcCompositeMoveData compositeMoveData : cellMap.values()) {
								// Only the first schedulable composite move in a cell supplies the
								// railcar and platform; cells without one are left alone.
								if (!compositeMoveData.isSchedulable()) {
									continue;
								}
								// Discharge moves take the platform from their start waypoint, and
								// all other move types take it from their end waypoint.
								if (compositeMoveData.getMoveType() == RgcMoveType.DISCHARGEBOTTOM ||
									compositeMoveData.getMoveType() == RgcMoveType.DISCHARGETOP) {
									platformId = compositeMoveData.getFirstMove().getStartWaypoint().getPlatformId();
								} else {
									platformId = compositeMoveData.getFirstMove().getEndWaypoint().getPlatformId();
								}
								railcar = compositeMoveData.getFirstMove().getRailcar();
								break;
							}
							if (railcar != null && platformId != null) {
								LOGGER.warn("Clearing moves on platform: [" + platformId + "] of railcar: [" + railcar.getRailcarId()
										+ "] due to minimum separation not achievable due to che zone restrictions");
								clearMovesOnPlatform(_railAlignmentCalculator.getMovesForRailCarPlatformId(railcar.getRailcarId(), platformId));
							}
						}
					}
				}
			}
		}
		return movesWereDropped;
	}



	protected void initializeSolver() throws BizViolation {

		_currentTime = 0;

		// initialize estimated move times
		initializeEMTs();

		// Order matters: RGC statuses must exist before che zones can be extended and before moves
		// are locked.
		initializeRgcStatus(_cheZoneCalculator.getWorkersSortedByCheZone(), _rgcList);

		// extend che zones if necessary
		extendCheZonesIfNecessary();

		// determine locked moves
		determineLockedMoves();
	}

	protected IRgcSchedulerSolverModel createAndInitializeSolverModel() throws BizViolation {
		final AbstractRgcDataProvider dataProvider = ((AbstractRgcDataProvider) getProblemSolver().getDataProvider());

		final IRgcSchedulerSolverModel solverModel = new RgcSchedulerSolverModel(dataProvider);
		solverModel.initialize();
		return solverModel;
	}


	public void runScheduler() throws BizViolation, IOException {

		long startTimeMs = System.currentTimeMillis();

		try {
			// The solver model is created once and reused on later calls.
			if (_solverModel == null) {
				_solverModel = createAndInitializeSolverModel();
			}
		} catch (BizViolation bv) {
			// On failure the run ends here and nothing is published.
			LOGGER.error(bv.getMessage());
			return;
		}

		if (!setupProblem()) {
			return;
		}

		final ModelSolveType solveType = getModelSolveType();

		switch (solveType) {
			case WISEQUENCE:
				runWiSequenceSolver();
				break;

			case NOPRIORITY:
				runNoPrioritySolver();
				break;

			case TCTPRIORITY:
				runTctPrioritySolver();
				break;

			case HIGHPRIORITY:
				runHighPrioritySolver();
				break;
		}

		long taskTimeMs = System.currentTimeMillis() - startTimeMs;
		LOGGER.trace("elapsed time in ms: " + taskTimeMs);

		// publish the estimated move times
		for (RgcMoveType moveType : RgcMoveType.values()) {
			// Emits one EMT file per move type, stopping at NONE.
			if (moveType == RgcMoveType.NONE) break;
			publishSchedule(_estimatedMoveTimes.get(moveType.getValue()), "EMT_" + moveType.toString() + ".txt");
		}

		// trace each RGC schedule plot
		for (RgcStatus rgc : getActiveRgcList()) {
			final List<LineSegment> lineList = rgc.getLineList();
			final String logStr = lineList.isEmpty() ? rgc.getLoggingLabel() + " has no work assigned" : rgc.getLoggingLabel();
			LOGGER.debug(logStr);
			if (lineList.isEmpty()) continue;
			for (LineSegment ls : lineList) {
				LOGGER.trace(ls.getCoordinate(0).x + ", " + ls.getCoordinate(0).y);
			}
			LOGGER.trace(lineList.get(lineList.size() - 1).getCoordinate(1).x + ", " + lineList.get(lineList.size() - 1).getCoordinate(1).y);
		}

		for (RgcStatus rgc : getActiveRgcList()) {
			// The guard avoids dividing by a zero finish time.
			if (rgc.getFinishTime() > 0.) {
				LOGGER.trace("Percentage of time " + rgc.getLoggingLabel() + " spent in collision avoidance: " +
							 100 * rgc.getTimeSpentInCollisionAvoidance() / rgc.getFinishTime() + "%");
				// %Diff is a fraction, not a percentage: allocated 90 and finish 100 give 0.1.
				LOGGER.trace("Estimated time to finish: " + rgc.getWorkAllocated() + " Actual time to finish: " + rgc.getFinishTime()
							 + " %Diff: " + (rgc.getFinishTime() - rgc.getWorkAllocated()) / rgc.getFinishTime());
			} else {
				LOGGER.debug("Estimated time to finish: " + rgc.getWorkAllocated() + " Actual time to finish: " + rgc.getFinishTime());
			}
		}

		publishWorkPerRow();
		publishWorkPerTrain();

		long startTime = System.currentTimeMillis();

		populateResultsModel(_solverModel.getMoveMatrix().getAllCompositeMoves(), _rgcList);

		LOGGER.debug("Populate results model time: " + (System.currentTimeMillis() - startTime));

		logSchedulerResult();
	}

	@NotNull
	protected ModelSolveType getModelSolveType() {

		// WI sequencing takes precedence over all priority settings.
		if (_configProvider.isWiSequencingEnabled()) {
			return ModelSolveType.WISEQUENCE;
		}

		ModelSolveType solveType = ModelSolveType.NOPRIORITY;

		// A priority solve is chosen only when it is enabled and at least one priority move
		// exists.
		if (getRgcModel().solveForPriorityMoves() && _solverModel.getNumPriorityMoves() > 0) {
			solveType = getRgcModel().isHighPriorityMoves() ? ModelSolveType.HIGHPRIORITY : ModelSolveType.TCTPRIORITY;
		}
		return solveType;
	}


	/**
	 * Solves with strict WI sequencing, rebalancing the RGC work allocations once if required.
	 *
	 * @throws BizViolation
	 */
	protected void runWiSequenceSolver() throws BizViolation {

		LOGGER.info("Running RGC Scheduler with Strict WI Sequencing - Number of moves to lock = " + _configProvider.getNumberofExistingMovesToLock());

		if (_isRebalanceSolve) {
			LOGGER.info("Manul Rebalancing is enabled - a complete rebalancing will be performed");
		} else if (_configProvider.isThresholdRebalancingEnabled()) {
			LOGGER.info("Threshold Rebalancing parameter is enabled with threshold = " + _configProvider.getRebalancePercentage());
		}
		if (getRgcModel().solveForPriorityMoves()) {
			LOGGER.warn(" This version of the RGC Scheduler does prioritize Priority moves.  Priority status will be ignored");
			getRgcModel().getModelMutator().setSolveForPriorityMoves(false);
		}

		initializeSolver();
		scheduleMoves(false, true);

		// The rebalance flag is set before the second solve, so rebalancing happens at most once
		// per run.
		if (!_isRebalanceSolve && rebalancingIsRequired()) {
			LOGGER.debug("Threshold Rebalancing criteria is satisfied - Rebalancing Rgc work allocations");
			_isRebalanceSolve = true;
			// Unbalanced counts are computed before the assigned moves are cleared, while the
			// first solve's assignments are still in place.
			computeUnbalancedMoveCounts();
			clearAssignedMoves();
			clearLockedMoveStatus();

			_solverModel.getMoveMatrix().resetAllMovesStatus(true);

			initializeSolver();
			scheduleMoves(false, true);
		}
	}


	protected void runNoPrioritySolver() throws BizViolation {
		LOGGER.info("*** Solving using NoPrioritySolver");
		initializeSolver();
		scheduleMoves(false, true);
	}

	protected void runTctPrioritySolver() throws BizViolation {
		LOGGER.info("*** Solving using TCTPrioritySolver");

		//Solve as if no priority moves exist
		LOGGER.info("Solving with all moves treated as non priority moves");
		_useHighPriorityDualCycleMoves = false;
		initializeSolver();
		scheduleMoves(false, true);

		double minSlackTime = computeSlackTimeForRgcs();

		// A non-negative minimum means every active RGC finishes its priority moves by the TCT, so
		// the single non-priority solve is kept and no final pass runs.
		if (minSlackTime >= 0) {
			LOGGER.info("Non Priority solution satisfies Target Completion Time.");
			return;
		} else {
			LOGGER.info(" Non Priority solution violates the TCT by " + minSlackTime);
			LOGGER.info(" Solving for Priority moves only to determine available slack time.");
			// Solve without any non-priority moves to determine available Slack time
			_solverModel.getMoveMatrix().resetAllMovesStatus(true);
			initializeSolver();
			scheduleMoves(true, true);

			minSlackTime = computeSlackTimeForRgcs();

			if (minSlackTime >= 0) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(" Adding non priority moves to scheduled. Min Slack Time = " + minSlackTime);
					for (RgcStatus rgc : getActiveRgcList()) {
						IRgcWorker worker = rgc.getWorker();
						if (worker == null) continue;
						LOGGER.info("  RGC: " + worker.getNameKey() + " Available slack: " + rgc.getTctSlackTime());
					}
				}
				// if there is enough slack time for RGCs to handle non priority moves
				// add non-priority moves to schedule file
				addSlackMovesToSchedule();

				// Solve for the rest of the moves
				_solverModel.getMoveMatrix().resetAllMovesStatus(false);
				initializeSolver();
				scheduleMoves(true, true);

			} else {
				LOGGER.info(" Solving priority Moves violates Target completion time.  Priority moves will be scheduled up front. ");
			}
			// Locked data is cleared and RGCs are reactivated before the final pass, so that pass
			// can schedule the remaining moves.
			clearLockedData();
			reactivateRgcs();
		}

		// Solve again for whatever could not be scheduled the first time.
		scheduleMoves(false, false);
	}


	protected void runHighPrioritySolver() throws BizViolation {

		LOGGER.info("*** Solving using HighPrioritySolver");

		//Solve without non priority moves first to prioritize priority moves
		initializeSolver();
		// Cleanup only happens when the priority-only pass returns true; the final pass runs
		// either way.
		if (scheduleMoves(true, true)) {
			clearLockedData();
			reactivateRgcs();
		}

		// Solve again for whatever could not be scheduled the first time.
		scheduleMoves(false, false);
	}

	protected double computeSlackTimeForRgcs() {
		// With no active RGCs the result stays positive infinity, which callers treat as meeting
		// the target completion time.
		double minSlackTime = Double.POSITIVE_INFINITY;
		// Unboxing requires the property to be present as a Double; a null value throws
		// NullPointerException.
		double tctTime = (Double) getRgcModel().getOptionalProperty("TargetCompletionTime");

		for (RgcStatus rgc : getActiveRgcList()) {
			// For example, a TCT of 3600 and a last priority move EMT of 3900 give a slack of
			// -300.
			double slackTime = tctTime - rgc.getLastPriorityMoveEmt();
			rgc.setTctSlackTime(slackTime);
			minSlackTime = Math.min(minSlackTime, slackTime);
		}
		return minSlackTime;
	}
	/**
	 * Holds the last [rowStart, rowEnd] that passed the allocation check, for each active RGC.
	 */
	protected final Map<RgcStatus, ArrayList<Integer>> _lastFeasibleAssignment = new HashMap<RgcStatus, ArrayList<Integer>>();

	/**
	 * If possible, add extra moves to the schedule to satisfy minimum TCT
	 * workloads.
	 */
	protected void addSlackMovesToSchedule() {
		List<IRgcMove> newMoves = new ArrayList<IRgcMove>();
		List<RgcStatus> activeRgcList = getActiveRgcList();

		// The skip sets are computed once from the sequenced moves. Slack moves go into newMoves,
		// so they never change these sets.
		Map<RgcStatus, Set<Integer>> rowsToSkip = findRowsOutofSequence(activeRgcList);
		// Move types are filled in enum order from a shared budget: each type starts with the
		// slack the previous type left behind.
		for (RgcMoveType moveType : RgcMoveType.values()) {
			if (moveType == RgcMoveType.NONE) {
				break; // there are no more move types after NONE
			}
			for (RgcStatus rgc : activeRgcList) {
				List<IRgcMove> scheduledMoves = rgc.getSequencedMoveList();
				Set<Integer> skipRows = rowsToSkip.get(rgc);
				if (scheduledMoves.isEmpty() || rgc.getTctSlackTime() <= _configProvider.getMinTctSlackTime()) {
					continue;
				}

				int moveIndex = scheduledMoves.size() - 1;
				IRgcMove lastMove = scheduledMoves.get(moveIndex);
				RgcCompositeMoveData lastMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(lastMove);
				int rowIdx = lastMoveData.getRowIndex();
				double slack = rgc.getTctSlackTime();

				// work in the same direction as previous moves
				while (slack > _configProvider.getMinTctSlackTime() && rowIdx >= 0) {
					if (!skipRows.contains(rowIdx)) {
						slack = addSlackMovesInRow(rowIdx, slack, moveType, rgc, newMoves);
					}
					rowIdx = getNextSlackRow(rowIdx, rgc, true);
				}

				// now start at the end/front
				rowIdx = rgc.isMovingForward() ? rgc.getRowStart() : rgc.getRowEnd();
				while (slack > _configProvider.getMinTctSlackTime() && rowIdx >= 0) {
					slack = addSlackMovesInRow(rowIdx, slack, moveType, rgc, newMoves);
					rowIdx = getNextSlackRow(rowIdx, rgc, false);
				}
				// The remaining slack is stored so that the next move type starts from it.
				rgc.setTctSlackTime(slack);
			}
		}

		// tag new moves
		for (IRgcMove move : newMoves) {
			if (!move.isPriority() && !move.isLocked()) {
				RgcCompositeMoveData moveData = _solverModel.getMoveMatrix().lookupCompositeMove(move);
				if (moveData != null) {
					moveData.setTctSlackMove(true);
				}
			}
		}
	}

	/**
	 * Builds, for each RGC, the rows that the first slack pass must skip. Walking the sequence
	 * backward from the last move, the set holds the last move's row, plus the rows of the first
	 * move found going against the RGC's direction and every move before it. Example: a forward
	 * RGC with rows [4,2,3,5] gives {5,4}. An empty sequence gives an empty set. Every RGC in the
	 * list gets an entry, so callers can read the set without a null check.
	 */
	protected Map<RgcStatus, Set<Integer>> findRowsOutofSequence(@NotNull List<RgcStatus> inRgcList) {
		Map<RgcStatus, Set<Integer>> retMap = new HashMap<RgcStatus, Set<Integer>>();
		for (RgcStatus rgc : inRgcList) {
			Set<Integer> newList = new HashSet<Integer>();
			retMap.put(rgc, newList);
			List<IRgcMove> moveList = rgc.getSequencedMoveList();
			if (moveList.isEmpty()) {
				continue;
			}
			int index = rgc.getSequencedMoveList().size() - 1;
			RgcCompositeMoveData prevData =
				_solverModel.getMoveMatrix().lookupCompositeMove(moveList.get(index));
			newList.add(prevData.getRowIndex());
			--index;
			while (index >= 0) {
				RgcCompositeMoveData moveData =
					_solverModel.getMoveMatrix().lookupCompositeMove(
						moveList.get(index));
				if (rgcChangedDireciton(rgc, prevData, moveData)) {
					break;
				}
				prevData = moveData;
				--index;
			}
			int ind = index;
			while (ind >= 0) {
				RgcCompositeMoveData moveData =
					_solverModel.getMoveMatrix().lookupCompositeMove(
						moveList.get(ind));
				newList.add(moveData.getRowIndex());
				--ind;
			}

		}
		return retMap;
	}

	/**
	 * did I change direction on this move?
	 */
	protected boolean rgcChangedDireciton(RgcStatus inRgc, RgcCompositeMoveData inPrevData,
										  RgcCompositeMoveData inMoveData) {
		// A null on either side counts as no change. Equal rows are also not a change.
		if (inMoveData != null && inPrevData != null) {
			if (inRgc.isMovingForward()) {
				// am I going backward now?
				if (inMoveData.getRowIndex() > inPrevData.getRowIndex()) {
					return true;
				}
			} else { // am I going forward now?
				if (inMoveData.getRowIndex() < inPrevData.getRowIndex()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Scan the grid row for TCT slack moves.
	 */
	protected double addSlackMovesInRow(int inRowIdx, double inSlackTime,
										RgcMoveType inMoveType, RgcStatus inRgc, List<IRgcMove> inNewMoves) {
		double slack = inSlackTime;
		int colIdx = 0;
		while (colIdx < _solverModel.getNumTracks() && slack > _configProvider.getMinTctSlackTime()) {
			RgcCompositeMoveData candidateMove = _feasibleMoveView.getFeasibleMove(inRowIdx, colIdx);
			if (candidateMove != null &&
				candidateMove.getMoveType() == inMoveType &&
				!candidateMove.isTwin() &&
				inRgc.isLeveledOffMove(inMoveType, null, candidateMove)) {
				// Cost is the change in the RGC's current time across updateRgcPositionForMove.
				double moveTime = computeMoveTime(inRgc, candidateMove);
				double newSlack = slack - moveTime;
				// A move that does not fit is skipped, but later columns are still tried. Example:
				// with slack 300 and a minimum of 60, moves of 120 and 150 leave 30. That is
				// allowed because it is at least 0, and the scan then stops because 30 is not
				// above 60.
				if (newSlack >= 0) {
					addSlackMove(inRgc, candidateMove, inNewMoves);
					slack = newSlack;
					LOGGER.debug(inRgc.getLoggingLabel() + ", adding TCT slack move " + candidateMove.getFirstMove().getNameKey() +
						" moveType: " + inMoveType + " at row: " + inRowIdx + " col: " + candidateMove.getColIdx() +
						" move time: " + moveTime + " remaining slack: " + slack);
				}
			}

			++colIdx;
		}
		return slack;
	}

	/**
	 * Add the move to the schedule
	 */
	protected void addSlackMove(RgcStatus inRgc, RgcCompositeMoveData inRgcCompositeMove, List<IRgcMove> inNewMoves) {
		IRgcMove theMove = inRgcCompositeMove.getFirstMove();

		// add the move to the schedule list
		inNewMoves.add(theMove);

		// keep this train's worklist in sync
		IRgcTrain theTrain = theMove.getRailcar().getTrain();
		IRgcRailTrack theRailTrack = theMove.getRailcar().getRailTrack();
		inRgc.decrementRemainingMovesPerTrain(inRgcCompositeMove.getMoveType(), theTrain, theRailTrack);


		// mark it as scheduled, so that it won't be considered as a possibility again
		inRgcCompositeMove.markMoveAsScheduled();

		// update feasible move matrix to skip this move
		_feasibleMoveView.goToNextFeasibleMove(inRgcCompositeMove.getRowIndex(), inRgcCompositeMove.getColIdx());
		// The counter is indexed by the RGC's position in _rgcList.
		_tctNonPriorityMoveCount[_rgcList.indexOf(inRgc)]++;
	}

	/**
	 * Get the next row to visit during slack distribution
	 */
	protected int getNextSlackRow(int inCurrentRow, RgcStatus inRgc, boolean inChangeDirection) {
		int newRow;

		if (inRgc.isMovingForward()) {
			if (inChangeDirection) {
				newRow = inCurrentRow == inRgc.getRowStart() ? -1 : inCurrentRow - 1;
			} else {
				newRow = inCurrentRow == inRgc.getRowEnd() ? -1 : inCurrentRow + 1;
			}
		} else {
			if (inChangeDirection) {
				newRow = inCurrentRow == inRgc.getRowEnd() ? -1 : inCurrentRow + 1;
			} else {
				newRow = inCurrentRow == inRgc.getRowStart() ? -1 : inCurrentRow - 1;
			}
		}

		return newRow;
	}

	/**
	 * Compute the approximate time to perform this move
	 */
	protected double computeMoveTime(RgcStatus inRgc, RgcCompositeMoveData inMoveData) {
		IRgcMove rgcMove = inMoveData.getFirstMove();
		double startTime = inRgc.getCurrentTime();
		updateRgcPositionForMove(inRgc, rgcMove, false);
		return inRgc.getCurrentTime() - startTime;
	}

	protected void logSolverResults() {
		LOGGER.debug("*** Logging Solver scheduling results...");
		for (RgcStatus rgc : _rgcList) {
			IRgcWorker worker = rgc.getWorker();
			if (worker == null) {
				continue;
			}
			LOGGER.debug("RGC: " + worker.getNameKey() + " number of assigned moves: " + rgc.getSequencedMoveList().size() + " current Time = " + rgc.getCurrentTime());
		}

		LOGGER.debug("Index,Move,RGC,Track,Priority,Locked,Ongoing,Row,Col,Move Type");
		for (RgcStatus rgc : _rgcList) {
			int moveNum = 0;
			for (IRgcMove move : rgc.getSequencedMoveList()) {
				moveNum++;
				RgcCompositeMoveData moveData = _solverModel.getMoveMatrix().lookupCompositeMove(move);
				String rowIdx, colIdx, moveType;
				if (moveData != null) {
					rowIdx = Integer.toString(moveData.getRowIndex());
					colIdx = Integer.toString(moveData.getColIdx());
					moveType = moveData.getMoveType().toString();
				} else {
					rowIdx = "";
					colIdx = "";
					moveType = "";
				}
				LOGGER.debug(moveNum + "," + move.getNameKey() + "," + rgc.getWorker().getNameKey() + ","
					+ move.getRailcar().getRailTrack().getRailTrackName() + "," + move.isPriority() + "," + move.isLocked()
					+ "," + move.isMoveInProgress() + "," + rowIdx + "," + colIdx + "," + moveType);
			}
		}
	}

	protected void logSchedulerResult() {
		LOGGER.debug("*** Logging Final schedule...");
		for (RgcStatus rgc : _rgcList) {
			IRgcWorker worker = rgc.getWorker();
			if (worker == null) {
				continue;
			}
			Date endTime = new Date();
			// Finish time is in seconds from the snapshot. Example: 90.6 rounds to 91 and adds
			// 91000 ms.
			endTime.setTime(getRgcModel().getSnapshotTime().getTime() + Math.round(rgc.getFinishTime()) * 1000L);

			// Unavailable RGCs are reported with zero moves.
			int nMoves = rgc.isAvailable() ? worker.getAssignedMoves().size() : 0;
			LOGGER.debug(rgc.getLoggingLabel() + " number of assigned moves: " + nMoves + " Finish Time: " + endTime);
			if (getRgcModel().solveForPriorityMoves() && !getRgcModel().isHighPriorityMoves()) {
				Date lastPriorityTime = new Date();
				lastPriorityTime.setTime(getRgcModel().getSnapshotTime().getTime() + Math.round(rgc.getLastPriorityMoveEmt()) * 1000L);
				double tctTargetTime = (Double) getRgcModel().getOptionalProperty("TargetCompletionTime");
				boolean printTctSlack = false;
				// A negative value means the last priority move ends after the target.
				double tctSlackTime = tctTargetTime - rgc.getLastPriorityMoveEmt();
				printTctSlack = true;
				LOGGER.debug(rgc.getLoggingLabel() + " Last Priority Move Time: " + lastPriorityTime +
					( printTctSlack ? " TCT Slack: " + tctSlackTime : "") + " Non Priority moves added: "
					+ _tctNonPriorityMoveCount[_rgcList.indexOf(rgc)]);
			}
		}

		// The formatter is created per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		LOGGER.debug("Key String,Seq #,WQ Name,Move,EMT,RGC,Track,WQ Order,WI Seq,Priority,Locked,Ongoing,Row,Col,Move Type,Held,InTz");
		for (RgcStatus rgc : _rgcList) {
			if (!rgc.isAvailable()) {
				continue;
			}
			int seqNum = 0;
			// Sorting a copy leaves the worker's own assigned move list in its original order.
			ArrayList<IRgcMove> moves = new ArrayList<IRgcMove>(rgc.getWorker().getAssignedMoves());
			Collections.sort(moves, new RgcMoveEmtComparator());
			String workerName = rgc.getWorker() != null ? rgc.getWorker().getNameKey() : "";

			for (IRgcMove move : moves) {
				RgcCompositeMoveData moveData = _solverModel.getMoveMatrix().lookupCompositeMove(move);
				String emtString = move.getEstimatedMoveTime() != null ? dateFormat.format(move.getEstimatedMoveTime()) : "";
				seqNum++;
				String rowIdx, colIdx, moveType;
				if (moveData != null) {
					rowIdx = Integer.toString(moveData.getRowIndex());
					colIdx = Integer.toString(moveData.getColIdx());
					moveType = moveData.getMoveType().toString();
				} else {
					rowIdx = "";
					colIdx = "";
					moveType = "";
				}
				String trackName;
				// a move without railcar or track is logged as an error instead of failing
				if (move.getRailcar() != null && move.getRailcar().getRailTrack() != null) {
					trackName = move.getRailcar().getRailTrack().getRailTrackName();
				} else {
					trackName = "Error";
					LOGGER.error("Null car or track for " + move);
				}
				// The last column is true for an inbound move whose unit is in the transfer zone,
				// or an outbound move whose chassis is in the rail transfer zone.
				LOGGER.debug("RGCOutput," + seqNum + "," + move.getWqName() + "," + move.getNameKey() + "," + emtString + "," + workerName + "," + trackName
					+ "," + move.getWqOrder() + "," + move.getWiSequence() + "," + move.isPriority() +
					"," + move.isLocked() + "," + move.isMoveInProgress() + "," + rowIdx + "," + colIdx + "," + moveType + "," + move.isMoveOnHold()
					+ "," + ((move.getUnit().isUnitInTransferZone() && move.isInboundMove()) || (move.isOutboundMove() && move.isChassisInRailTz())));
			}
		}
	}

	protected boolean scheduleMoves(boolean inUseOnlyPriorityMoves, boolean inResetRgcPositions) {
		// Returns false and leaves the schedule untouched when nothing is schedulable.
		int numMovesToSchedule = _solverModel.getMoveMatrix().setSchedulableMoves(inUseOnlyPriorityMoves);
		String moveType = inUseOnlyPriorityMoves ? "Priority moves " : "all moves ";
		if (numMovesToSchedule == 0) {
			LOGGER.info("Scheduling for " + moveType + " No unscheduled eligible moves were found.");
			return false;
		}
		LOGGER.info("Scheduling for " + moveType + " - Number of moves = " + numMovesToSchedule);

		// Recompute the work per row and per train
		initializeWorkPerRow();
		initializeWorkPerTrain();

		// Re-create the schedule
		createSchedule(inUseOnlyPriorityMoves, inResetRgcPositions);

		if (LOGGER.isDebugEnabled()) {
			logSolverResults();
		}
		return true;
	}

	protected void createSchedule(boolean inEnforcePriority, boolean inResetRgcPositions) {
		_enforcePriority = inEnforcePriority;
		checkCheCoverage();
		throwOutAnyMovesNotPossibleDueToCheZoneRestrictions();

		if (_rgcList == null || _rgcList.isEmpty()) {
			LOGGER.debug("No Workqueues or no RGCs");
		} else {
			computeWork(_solverModel);
		}
		if (!isProblemFeasible()) {
			LOGGER.error("Problem is not feasible due to some combination of che zone and minimum separation definitions");
			throw BizFailure.create("Infeasible problem specified.  There are too many rgcs and not enough total che span to guarantee minimum separation distance.");
		}

		performCrudeAssignment();

		for (RgcStatus rgc : _rgcList) {
			// An RGC left without a start or end row is taken out of service and its locked moves
			// are cleared.
			if ((rgc.getRowStart() == -1 || rgc.getRowEnd() == -1) && rgc.isAvailable()) {    // Deactivate
				if (!_emtSortedLockedMoveList.get(rgc.getWorker().getGkey()).isEmpty()) {
					LOGGER.error(rgc.getLoggingLabel() + " with locked moves should not get deactivated");
				}
				rgc.deactivate();
				clearLockedMovesOfDeactivatedRgc(rgc);
			}
			LOGGER.info("Initial Assignments: " + rgc.getLoggingLabel() + " availability: " + rgc.isAvailable() + " start row: " + rgc.getRowStart() + " end row: " + rgc.getRowEnd());
			rgc.setCurrentState(RgcStatus.CURRENTRGCACTION.STOPPED);
		}

		// The rows that survive this check become the fallback snapshot that
		// revertToLastFeasibleAssignment restores.
		if (!isAllocationFeasible("after crudeAssignment()")) {
			throw BizFailure.create("Infeasible allocation");
		}

		List<RgcStatus> activeRgcList = getActiveRgcList();
		for (RgcStatus rgc : activeRgcList) {
			ArrayList<Integer> feasibleStartAndEndRows = new ArrayList<Integer>();
			feasibleStartAndEndRows.add(rgc.getRowStart());
			feasibleStartAndEndRows.add(rgc.getRowEnd());
			_lastFeasibleAssignment.put(rgc, feasibleStartAndEndRows);
		}

		LOGGER.debug("Done initializing data");

		// A validation failure is only logged, and scheduling continues.
		if (!validateInput()) {
			LOGGER.debug("Bad data!");
		}

		balanceAllocations();
		for (RgcStatus rgc : _rgcList) {
			LOGGER.info("Balancing Assignments: " + rgc.getLoggingLabel() + " availability: " + rgc.isAvailable() + " start row: " + rgc.getRowStart() + " end row: " + rgc.getRowEnd());
		}
		if (!isAllocationFeasible("after balancing")) {
			revertToLastFeasibleAssignment();
		} else {
			// The snapshot is refreshed after balancing succeeds, so a failed rebalance reverts to
			// the balanced rows and not the crude ones.
			for (RgcStatus rgc : activeRgcList) {
				ArrayList<Integer> feasibleStartAndEndRows = new ArrayList<Integer>();
				feasibleStartAndEndRows.add(rgc.getRowStart());
				feasibleStartAndEndRows.add(rgc.getRowEnd());
				_lastFeasibleAssignment.put(rgc, feasibleStartAndEndRows);
			}
			rebalanceAllocation();
			for (RgcStatus rgc : _rgcList) {
				LOGGER.info("Rebalanced Assignments: " + rgc.getLoggingLabel() + " availability: " + rgc.isAvailable() +
					" start row: " + rgc.getRowStart() + " end row: " + rgc.getRowEnd() + " start row boundary indices: "
					+ rgc.getStartRowBoundaryIndices() + " end row boundary indices: " + rgc.getEndRowBoundaryIndices());
			}
			if (!isAllocationFeasible("after rebalancing")) {
				revertToLastFeasibleAssignment();
			}
		}

		roundToPlatforms();
		for (RgcStatus rgc : _rgcList) {
			rgc.setWorkZoneStartEndRowAfterRounding();
			LOGGER.info(rgc.getLoggingLabel() + " availability: " + rgc.isAvailable() + " start row: " + rgc.getRowStart() + " end row: " + rgc.getRowEnd() + " start row boundary indices: "
				+ rgc.getStartRowBoundaryIndices() + " end row boundary indices: " + rgc.getEndRowBoundaryIndices());
		}
		// Unlike the earlier checks, a failure after rounding throws without reverting.
		if (!isAllocationFeasible("after rounding to platforms")) {
			throw BizFailure.create("Infeasible allocation");
		}

		// The feasible view is built only after the row ranges are final, because slack filling
		// reads from it.
		_feasibleMoveView.initializeFeasibleView();

		evaluateScheduleAndDetectCollisions(inResetRgcPositions);
	}

	/**
	 * This always throws after restoring the active RGCs' saved start and end rows, so no caller
	 * continues past it.
	 */
	protected void revertToLastFeasibleAssignment() {
		LOGGER.debug("Reverting to last feasible allocation.");
		List<RgcStatus> activeRgcList = getActiveRgcList();

		for (RgcStatus rgc : activeRgcList) {
			List<Integer> lastFeasibleRowStartAndEnd = _lastFeasibleAssignment.get(rgc);
			rgc.setRowStart(lastFeasibleRowStartAndEnd.get(0));
			rgc.setRowEnd(lastFeasibleRowStartAndEnd.get(1));
		}
		throw BizFailure.create("Infeasible allocation");
	}

	/**
	 * Hands the moves and RGCs to the results model calculator to populate the results model.
	 */
	protected void populateResultsModel(@Nullable List<RgcCompositeMoveData> inMoves, @Nullable List<RgcStatus> inRgcList) {
		_resultsModelCalculator.populateModel(_solverModel.getOriginalRgcModel(), inMoves, inRgcList);
	}

	/**
	 * The set is created on the first worker for a cell. A repeated worker is kept only once.
	 */
	protected void addToMapOfEligibleWorkersPerPlatform(String inRailcar, Long inPlatformId, IRgcWorker inWorker) {
		if (_mapOfEligibleWorkersPerPlatform.contains(inRailcar, inPlatformId)) {
			(_mapOfEligibleWorkersPerPlatform.get(inRailcar, inPlatformId)).add(inWorker);
		} else {
			//set of eligible workers for a given platform doesn't exist
			Set<IRgcWorker> setOfWorkers = new HashSet<IRgcWorker>();
			setOfWorkers.add(inWorker);
			_mapOfEligibleWorkersPerPlatform.put(inRailcar, inPlatformId, setOfWorkers);
		}
	}


    /*
    * Checks whether we can allocate rgc to row inExtent considering the assigned
    * start of the prior rgc, and the min separation distance requirement between rgcs
    * */
    protected boolean checkFeasibilityInPriorRgcs(RgcStatus inRgc, double inStartExtent) {

        double minSeparationDistanceCm = _configProvider.getMinSeparationDistanceInCentimeters();
        List<RgcStatus> activeRgcList = _rgcList;

        // The index is taken in _rgcList, not in the active list, so every earlier RGC in the full
        // ordering is checked.
        int rgcIdx = activeRgcList.indexOf(inRgc);
        for (int priorRgcIdx = 0; priorRgcIdx < rgcIdx; priorRgcIdx++) {
            RgcStatus priorRgc = activeRgcList.get(priorRgcIdx);

            // rgcs are ordered from i = grid start to i = grid end, otherwise this doesn't work
            double separationFactor = Math.abs(rgcIdx - priorRgcIdx);
            // Each RGC between the two needs its own gap, so the margin grows with the index
            // distance. Example: start 5000, separation 1000, prior two places earlier gives 3000,
            // and the prior's che zone must start at or before 3000.
            double requiredStartDistance = inStartExtent - separationFactor * minSeparationDistanceCm;
            if (priorRgc.getCheZoneStartDistanceAlongTrack() > requiredStartDistance) {
                LOGGER.debug("Rgc Che zone start distance of " +
                        priorRgc.getLoggingLabel() + " is not far enough away to accommodate the start allocation of " + inRgc.getLoggingLabel());
                LOGGER.debug(priorRgc.getLoggingLabel() + " required start distance: " + requiredStartDistance +
                        " che zone start distance: " + priorRgc.getCheZoneStartDistanceAlongTrack() + " allocated end distance: " + priorRgc.getCheZoneEndDistanceAlongTrack());
                return false;
            }
        }
        return true;
    }

    /*
    * Checks whether we can allocate rgc to row inExtent considering the assigned
    * end of the subsequent rgcs, and the min separation distance requirement between rgcs
    * */
    protected boolean checkFeasibilityInSubsequentRgcs(RgcStatus inRgc, double inEndExtent) {

        double minSeparationDistanceCm = _configProvider.getMinSeparationDistanceInCentimeters();
        List<RgcStatus> activeRgcList = _rgcList;

        int rgcIdx = activeRgcList.indexOf(inRgc);
        for (int nextRgcIdx = rgcIdx + 1; nextRgcIdx < activeRgcList.size(); nextRgcIdx++) {
            RgcStatus nextRgc = activeRgcList.get(nextRgcIdx);

            // rgcs are ordered from i = grid start to i = grid end, otherwise this doesn't work
            double separationFactor = Math.abs(nextRgcIdx - rgcIdx);
            // Example: end 5000, separation 1000, next RGC two places later gives 7000, and its
            // che zone must end at or beyond 7000.
            double requiredEndDistance = separationFactor * minSeparationDistanceCm + inEndExtent;
            if (nextRgc.getCheZoneEndDistanceAlongTrack() < requiredEndDistance) {
                LOGGER.debug("Rgc Che zone end distance of " +
                        nextRgc.getLoggingLabel() + " is not far enough away to accommodate the end allocation of " + inRgc.getLoggingLabel());
                LOGGER.debug(nextRgc.getLoggingLabel() + " required end distance: " + requiredEndDistance +
                        " che zone start distance: " + nextRgc.getCheZoneStartDistanceAlongTrack() + " allocated end distance: " + nextRgc.getCheZoneEndDistanceAlongTrack());
                return false;
            }
        }
        return true;
    }

    /*
    * Checks whether the locations of the set of allocated rgcs are feasible, i.e. every active rgc's
    * start and end extents respect the min separation distance to its prior and subsequent rgcs
    * */
    protected boolean isAllocationFeasible(String inString) {

        List<RgcStatus> activeRgcList = getActiveRgcList();
        for (RgcStatus rgc : activeRgcList) {
            double currentStartDistance = _railAlignmentCalculator.determineStartExtentForRow(rgc.getRowStart());
            double currentEndDistance = _railAlignmentCalculator.determineEndExtentForRow(rgc.getRowEnd());
            if (checkFeasibilityInPriorRgcs(rgc, currentStartDistance) && checkFeasibilityInSubsequentRgcs(rgc, currentEndDistance)) {
                continue;
            } else {
                // inString is used only to label this warning. The check stops at the first
                // infeasible RGC.
                LOGGER.warn("Infeasible allocation detected " + inString);
                return false;
            }
        }
        return true;
    }

    /*
    * From row inStartRow to inEndRow, what is the move span in centimeters? e.g. how far apart are inStartRow and InEndRow
    * */
    protected double getRowSpanInCm(int inStartRow, int inEndRow) {
        // The span covers both end rows: from the start extent of the first to the end extent of
        // the last.
        double minDistance = _railAlignmentCalculator.determineStartExtentForRow(inStartRow);
        double maxDistance = _railAlignmentCalculator.determineEndExtentForRow(inEndRow);
        return (maxDistance - minDistance);
    }

    /*
    *  Compute the minimum allowable start distance at this given moment in the allocation of moves to RGCs i.e. the distance that
    * allows at least the min separation distance between the prior start distance and the first row in curr rgc
    * */
    protected double computeMinimumAllowableStartDistance(RgcStatus inRgc, double inPriorStartDistance) {
        int i = getActiveRgcList().indexOf(inRgc);
        // The first active RGC has no prior neighbour, so only its che zone bounds it. Otherwise,
        // example: che start 2000, prior start 1500, separation 1000 gives 2500.
        if (i == 0) {
            return inRgc.getCheZoneStartDistanceAlongTrack();
        } else {
            return Math.max(inRgc.getCheZoneStartDistanceAlongTrack(), inPriorStartDistance + _configProvider.getMinSeparationDistanceInCentimeters());
        }
    }

    /*
    *  Compute the maximum allowable end distance at this given moment in the allocation of moves to an RGC i.e. the distance that
    * allows at least the min separation distance between the last row of the current rgc and the end distance of the next rgc
    * */
    protected double computeMaximumAllowableEndDistance(RgcStatus inRgc, double inSubsequentEndDistance) {
        List<RgcStatus> activeRgcList = getActiveRgcList();
        int i = activeRgcList.indexOf(inRgc);
        // The last active RGC has no next neighbour. Otherwise, example: che end 9000, next end
        // 8500, separation 1000 gives 7500.
        if (i == activeRgcList.size() - 1) {
            return inRgc.getCheZoneEndDistanceAlongTrack();
        } else {
            return Math.min(inRgc.getCheZoneEndDistanceAlongTrack(),
                    inSubsequentEndDistance - _configProvider.getMinSeparationDistanceInCentimeters());
        }

    }

    /*
    * Is the given RGC the first one in the active RGC list
    * */
    protected boolean isFirstActiveRgc(RgcStatus inRgc) {
        // Requires a non-empty active list. get(0) throws otherwise.
        return inRgc.getId() == getActiveRgcList().get(0).getId();
    }

    /*
    * Is the given RGC the last one in the active RGC list
    * */

    protected boolean isLastActiveRgc(RgcStatus inRgc) {
        return inRgc.getId() == getActiveRgcList().get(getActiveRgcList().size() - 1).getId();
    }

    /*
    * If the current RGC cannot be allocated to row inRowToReassign, then try to extend the rowEnd
    * of the prior RGC to that row.
    * If inSingleRowReassignmentMode is set to false, then we continue to decrease the candidate row
    * until we find a row that can be allocated to the prior RGC or run up
    * against the rowStart or rowEnd of the prior RGC
    * */
    protected void attemptToReassignRowToPriorRgc(RgcStatus inRgc, int inRowToReassign,
                                                  boolean inSingleRowReassignmentMode) {

        List<RgcStatus> activeRgcList = getActiveRgcList();
        if (!isFirstActiveRgc(inRgc)) {
            int index = activeRgcList.indexOf(inRgc);
            RgcStatus prevRgc = activeRgcList.get(index - 1);
            // The candidate row is clamped to the last active row.
            int prevRowEnd = Math.min(_solverModel.getNumActiveRows() - 1, inRowToReassign);

            // The candidate must lie beyond both the prior RGC's start and its current end, so the
            // prior RGC only ever grows. The walk never reaches its start.
            while (prevRgc.getRowStart() < prevRowEnd && prevRgc.getRowEnd() < prevRowEnd) {
                LOGGER.debug(inRgc.getLoggingLabel() + " could not assign row: " + prevRowEnd + ", attempting to reassign it to " +
                        prevRgc.getLoggingLabel());
                // Accept only if the row's end extent is within the prior RGC's max allowable end
                // and keeps separation from every RGC after it.
                if ((_railAlignmentCalculator.determineEndExtentForRow(prevRowEnd) <=
                        prevRgc.getMaxAllowableEndDistanceInCM()) &&
                        checkFeasibilityInSubsequentRgcs(prevRgc, _railAlignmentCalculator.determineEndExtentForRow(prevRowEnd))) {
                    LOGGER.debug("Setting previous row end for " + prevRgc.getLoggingLabel() + " from: " + prevRgc.getRowEnd() + " to: " + prevRowEnd);
                    prevRgc.setRowEnd(prevRowEnd);
                    return;
                }
                if (inSingleRowReassignmentMode) {
                    return;
                }
                prevRowEnd--;
            }
            LOGGER.debug("Could not reassign row: " + inRowToReassign + " to " + prevRgc.getLoggingLabel());
        }
    }

    /*
    * Generate the union of the eligible moves of all RGCs
    * */
    protected Set<IRgcMove> determineSetOfMovesCoveredWithMaxRgcs() {
        Set<IRgcMove> setOfMovesWithMaxRgcs = new HashSet<>();
        // This spans all RGCs in _rgcList, not only active ones. Workers without an entry add
        // nothing.
        for (int i = 0; i < _rgcList.size(); i++) {
            if (_mapOfEligibleMovesPerWorker.get(_rgcList.get(i).getWorker()) != null) {
                setOfMovesWithMaxRgcs.addAll(_mapOfEligibleMovesPerWorker.get(_rgcList.get(i).getWorker()));
            }
        }
        return setOfMovesWithMaxRgcs;
    }

    /*
    * Among the set of active rgcs, determine a set of inNumRgcsNeeded rgcs (always including the locked ones)
    * that still covers every move in inSetOfMovesWithMaxRgcs. If such a subset is determined, then any rgc that is not part of that subset should be
    * deactivated.
    * */
    protected boolean determineRgcsToExclude(final int inNumRgcsNeeded, Set<IRgcMove> inSetOfMovesWithMaxRgcs) {

        List<Integer> bestSet = null;
        int maxCoverage = -Integer.MAX_VALUE;
        List<RgcStatus> activeRgcList = getActiveRgcList();
        int numActiveRgcs = activeRgcList.size();
        List<Integer> lockedIndexSet = getLockedRgcIndexList();
        int index = 0;
        // Reducing the number of locked rgc, since we are not permuting those rgcs
        int intNumOtherRgcs = inNumRgcsNeeded - lockedIndexSet.size();
        List<List<Integer>> rgcCombinations = new ArrayList<>();
        if (intNumOtherRgcs > 0) {
            int[] indexSetOfRgcs = new int[numActiveRgcs - lockedIndexSet.size()];
            for (int i = 0; i < numActiveRgcs; i++) {
                if (!lockedIndexSet.contains(i)) {
                    indexSetOfRgcs[index] = i;
                    index++;
                }
            }

            getCombinations(indexSetOfRgcs, intNumOtherRgcs, rgcCombinations);
            for (List<Integer> rgcIndices : rgcCombinations) {
                rgcIndices.addAll(lockedIndexSet);
            }
        } else {
            List<Integer> indexSet = new ArrayList<>();
            indexSet.addAll(lockedIndexSet);
            rgcCombinations.add(indexSet);
        }
        for (List<Integer> rgcIndices : rgcCombinations) {
            Set<IRgcMove> setOfMoves = new HashSet<>();
            for (int rgcIndex : rgcIndices) {
                if (_mapOfEligibleMovesPerWorker.get(activeRgcList.get(rgcIndex).getWorker()) != null) {
                    setOfMoves.addAll(_mapOfEligibleMovesPerWorker.get(activeRgcList.get(rgcIndex).getWorker()));
                }
            }
            // A candidate set counts only if it covers as many moves as the full union. Each set
            // is drawn from that union, so equal size means equal sets. The strict comparison
            // keeps the first such combination.
            if (maxCoverage < setOfMoves.size() && setOfMoves.size() == inSetOfMovesWithMaxRgcs.size()) {
                bestSet = rgcIndices;
                maxCoverage = setOfMoves.size();
            }
        }

        // RGCs outside the chosen set are suspended and their locked moves cleared. Nothing
        // changes if no set covers every move.
        if (bestSet != null) {
            for (int i = 0; i < numActiveRgcs; i++) {
                if (!bestSet.contains(i)) {
                    RgcStatus r = activeRgcList.get(i);
                    LOGGER.debug("Deactivating " + r.getLoggingLabel() + "; Determined that it does not contribute to the maximal number of moves covered");
                    r.suspend();
                    clearLockedMovesOfDeactivatedRgc(r);
                }
            }
            return true;
        }
        LOGGER.debug("Could not deactivate any RGCs without dropping additional moves");
        return false;

    }


    protected void getCombinations(int[] inStartingArray, int inNumRgcsNeeded,
                                   List<List<Integer>> inRgcCombinations) {
        Integer[] result = new Integer[inNumRgcsNeeded];
        combine(inStartingArray, result, 0, 0, inNumRgcsNeeded, inRgcCombinations);
    }

    /**
     * Builds every increasing index combination recursively. Example: [0, 2, 3] choose 2 gives
     * [0,2], [0,3], [2,3]. Asking for more than the array holds yields none.
     */
    protected void combine(int[] inStartingArray, Integer[] inCombo, int inCurrIndex, int inLevel, int inNumRgcNeeded,
                           List<List<Integer>> inRgcCombinations) {
        if (inLevel == inNumRgcNeeded) {
            // inCombo is reused across branches, so each finished combination is copied.
            List<Integer> comboList = new ArrayList<>(Arrays.asList(inCombo));
            inRgcCombinations.add(comboList);
            return;
        }
        for (int i = inCurrIndex; i < inStartingArray.length; i++) {
            inCombo[inLevel] = inStartingArray[i];
            combine(inStartingArray, inCombo, i + 1, inLevel + 1, inNumRgcNeeded, inRgcCombinations);
        }
    }

    protected void performCrudeAssignment() {

        LOGGER.debug("*** Perform crude assignment");
        List<RgcStatus> activeRgcList = getActiveRgcList();
        if (activeRgcList.isEmpty()) {
            LOGGER.trace("There are no active RGCs");
            return;
        }
        boolean useVariableDelta = _configProvider.useVariableDeltaInCrudeAssignment();
        Set<IRgcMove> setOfMovesWithMaxRgcs = determineSetOfMovesCoveredWithMaxRgcs();
        // Estimate number of rgcs that would be needed, based on span of moves for this set and min separation distance.
        int estimatedNumberOfRgcs = 1 + (int) Math.floor(_solverModel.getSpanOfMovesInCentimeters() /
                Math.max(1, _configProvider.getMinSeparationDistanceInCentimeters()));

        // Locked RGCs cannot be excluded, so the estimate is never below their count.
        if (getLockedRgcIndexList().size() > estimatedNumberOfRgcs) {
            estimatedNumberOfRgcs = getLockedRgcIndexList().size();
        }
        LOGGER.debug("Number of active RGCs for these distances should be " + estimatedNumberOfRgcs + ", no issue if the actual number of RGCs is lower");
        if (estimatedNumberOfRgcs < activeRgcList.size()) {
            LOGGER.debug("Trying to reduce the number of workers");
            // If dropping to the estimate would lose moves, one more RGC is tried.
            if (!determineRgcsToExclude(Math.min(activeRgcList.size(), estimatedNumberOfRgcs), setOfMovesWithMaxRgcs)) {
                LOGGER.debug("Trying to reduce the number of workers");
                determineRgcsToExclude(Math.min(activeRgcList.size(), estimatedNumberOfRgcs + 1), setOfMovesWithMaxRgcs);
            }
            activeRgcList = getActiveRgcList();
        }
        // This runs at most once per RGC, because each extra pass only happens after the active
        // count has been reduced.
        for (int iterations = 0; iterations < _rgcList.size(); iterations++) {
            int numRows = _solverModel.getNumActiveRows();
            int numRgcs = activeRgcList.size();
            int delta = Math.max(1, (int) Math.floor(numRows / numRgcs));
            // Integer division already floors; the max keeps each share at least one row even with
            // more RGCs than rows. Example: 10 rows and 3 RGCs give a delta of 3.
            LOGGER.debug("Number of rows = " + numRows);
            LOGGER.debug("Number of RGCs = " + numRgcs);
            LOGGER.debug("Crude assignment delta = " + delta);
            int rowStart = 0;
            int rowEnd = _solverModel.getNumActiveRows() + 1;
            Set<Serializable> completedWorker = new HashSet<>();
            int rgcNum = 0;
            for (RgcStatus r : activeRgcList) {

                rgcNum++;
                if (rowStart < _solverModel.getNumActiveRows() && rowStart <= r.getCheZoneEnd()) {
                    // a row locked to another rgc means the current r is deactivated
                    if (_lockedRgcForRow[rowStart] != null && !_lockedRgcForRow[rowStart].equals(r.getWorker().getGkey())) {
                        r.deactivate();
                        continue;

                    } else if (_lockedRgcForRow[rowStart] == null) {
                        // Skip rows outside the che zone or too close to the prior RGC, offering
                        // each skipped row to the prior RGC. The walk stops at the last active
                        // row.
                        while (r.getCheZoneStart() > rowStart ||
                                !checkFeasibilityInPriorRgcs(r, _railAlignmentCalculator.determineStartExtentForRow(rowStart))) {
                            LOGGER.debug(r.getLoggingLabel() + " is not allowed to be assigned to row: " + rowStart +
                                    " due to che zone or minimum separation distance constraints");
                            attemptToReassignRowToPriorRgc(r, rowStart, false);
                            rowStart = rowStart + 1;
                            if (rowStart >= _solverModel.getNumActiveRows()) {
                                break;
                            }
                        }

                        // Because of the continue, r keeps whatever row range it already had and
                        // its worker is not marked completed.
                        if (rowStart > r.getCheZoneEnd() ||
                                r.getMaxAllowableEndDistanceInCM() < _railAlignmentCalculator.determineEndExtentForRow(rowStart)) {
                            LOGGER.debug(r.getLoggingLabel() + " cannot be assigned to " + rowStart +
                                    " since it exceeds the maximum allowable distance or its che range");
                            attemptToReassignRowToPriorRgc(r, rowStart, false);
                            continue;
                        }
                    } else if (r.getCheZoneStart() > rowStart) {
                        LOGGER.debug(r.getLoggingLabel() + "should have a Che zone Start Set to Cover" + rowStart + ", something is wrong");

                    }

                    r.setRowStart(rowStart);
                    if (useVariableDelta) {
                        // rgcNum was already incremented, so rgcsLeft counts r itself. Example: 10
                        // rows, second of 3 RGCs starting at row 3, gives 7 / 2 = 3.
                        int rowsLeft = numRows - rowStart;
                        int rgcsLeft = numRgcs - rgcNum + 1;
                        delta = Math.max(1, (int) Math.floor(rowsLeft / rgcsLeft));
                        LOGGER.debug("last assigned row start " + rowStart);
                        LOGGER.debug("rowsLeft " + rowsLeft);
                        LOGGER.debug("rgcsLeft " + rgcsLeft);
                        LOGGER.debug("Recalculated delta = " + delta);
                    }
                    // A non-last RGC first takes delta rows from rowStart, clamped to the last
                    // row. It stops before the first row locked to another worker that has not yet
                    // been processed. If there is no such row, it stretches to the furthest later
                    // row locked to itself. Example: start 0, delta 3, row 2 locked to a later
                    // worker, so the end becomes row 1.
                    if (!isLastActiveRgc(r)) {
                        rowEnd = Math.min(_solverModel.getNumActiveRows() - 1, rowStart + delta - 1);
                        int lastRowLockedToCurrentRgc = rowEnd;
                        boolean rowLockedToOtherRgcExists = false;
                        // Search the locked rgcs from start row to current end row
                        for (int rowIdx = rowStart + 1; rowIdx <= rowEnd; rowIdx++) {
                            if (_lockedRgcForRow[rowIdx] != null && !_lockedRgcForRow[rowIdx].equals(r.getWorker().getGkey()) &&
                                    !completedWorker.contains(_lockedRgcForRow[rowIdx])) {
                                lastRowLockedToCurrentRgc = rowIdx - 1;
                                rowLockedToOtherRgcExists = true;
                                break;
                            }
                        }
                        if (!rowLockedToOtherRgcExists) {
                            for (int rowIdx = rowEnd + 1; rowIdx < _solverModel.getNumActiveRows(); rowIdx++) {
                                if (_lockedRgcForRow[rowIdx] != null && _lockedRgcForRow[rowIdx].equals(r.getWorker().getGkey())) {
                                    lastRowLockedToCurrentRgc = rowIdx;
                                }
                            }
                        }
                        rowEnd = lastRowLockedToCurrentRgc;

                    } else {
                        rowEnd = Math.min(_solverModel.getNumActiveRows() - 1, r.getCheZoneEnd());
                    }

                    int copyOfRowEnd = rowEnd;
                    // Pull the end back until it is inside the che zone and far enough from
                    // subsequent RGCs. It never goes below rowStart.
                    while (copyOfRowEnd > r.getCheZoneEnd()
                            || !checkFeasibilityInSubsequentRgcs(r, _railAlignmentCalculator.determineEndExtentForRow(copyOfRowEnd))) {
                        LOGGER.debug(r.getLoggingLabel() + " has been allocated too many rows, attempting reduce");
                        if (copyOfRowEnd <= rowStart) {
                            break;
                        }
                        copyOfRowEnd--;
                        LOGGER.debug("Decrementing end row of " + r.getLoggingLabel() +
                                " to: " + copyOfRowEnd + " due to allocation not satisfying minimum separation distance or che zone violation");

                    }

                    // Even if no feasible end was found, the RGC keeps at least its start row.
                    rowEnd = Math.max(rowStart, copyOfRowEnd);
                    r.setRowEnd(rowEnd);
                    LOGGER.debug("End work zone of " + r.getLoggingLabel() + " is " + _railAlignmentCalculator.determineEndExtentForRow(rowEnd));

                    rowStart = r.getRowEnd() + 1;
                    // The span is logged in units of the minimum separation distance.
                    LOGGER.debug("Span of moves for " + r.getLoggingLabel() + " is " + getRowSpanInCm(r.getRowStart(), Math.min(rowStart, _solverModel.getNumActiveRows() - 1)) / _configProvider.getMinSeparationDistanceInCentimeters() + " minimum separation distances wide");
                } else {
                    LOGGER.debug("Deactivating " + r.getLoggingLabel() + " due to all rows already assigned");
                    r.suspend();
                    clearLockedMovesOfDeactivatedRgc(r);
                }
                // Rows locked to a processed worker no longer cut short the ranges of later RGCs.
                completedWorker.add(r.getWorker().getGkey());
            }
            activeRgcList = getActiveRgcList();
            double maxCollisionPercentage = predictCollisionPercentages();
            // A predicted collision value above 0.1 lowers the target to one fewer active RGC, and
            // the assignment is repeated.
            if (maxCollisionPercentage > 0.1) {
                estimatedNumberOfRgcs = activeRgcList.size() - 1;
            }
            LOGGER.debug("Number of active rgc should be " + estimatedNumberOfRgcs);
            if (estimatedNumberOfRgcs < activeRgcList.size()) {
                LOGGER.debug("Trying to reduce the number of workers");
                if (!determineRgcsToExclude(Math.min(activeRgcList.size(), estimatedNumberOfRgcs), setOfMovesWithMaxRgcs)) {
                    LOGGER.debug("Not enough workers, attempting to increase by one");
                    // If the target cannot be met without losing moves, retry with one more RGC
                    // and stop iterating.
                    determineRgcsToExclude(Math.min(_rgcList.size(), estimatedNumberOfRgcs + 1), setOfMovesWithMaxRgcs);
                    break;
                }
                activeRgcList = getActiveRgcList();
            } else {
                LOGGER.debug("No need to reduce number of workers");
                break;
            }
        }

        // Every track gets the same row range. A row value of -1 means the RGC was never assigned,
        // so it is skipped.
        for (RgcStatus theRgc : getActiveRgcList()) {
            if (theRgc.getRowStart() != -1 && theRgc.getRowEnd() != -1) {
                for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
                    theRgc.setStartRowBoundaryIndices(colIdx, theRgc.getRowStart());
                    theRgc.setEndRowBoundaryIndices(colIdx, theRgc.getRowEnd());
                }
            }
        }
    }

    protected RgcCompositeMoveData findDualCycleMoveInRow(int inRow, RgcCompositeMoveData inCompositeMoveData) {
        RgcCompositeMoveData dualCycleMove = null;
        // Returns the first move in the row on another column that pairs with the given move and
        // is leveled off for every active RGC, or null if there is none.
        for (RgcCompositeMoveData candidateMove : _feasibleMoveView.getFeasibleMovesForRow(inRow)) {
            if ((!(candidateMove.getColIdx() == inCompositeMoveData.getColIdx()) &&
                    candidateMove.isDualCycleMoveForMove(inCompositeMoveData)) && isLeveledOffDualCycleMove(candidateMove)) {
                dualCycleMove = candidateMove;
                break;
            }
        }
        return dualCycleMove;
    }

    /*
    *return true if every active RGC has deemed the move a valid leveled Off Move
    * */
    protected boolean isLeveledOffDualCycleMove(@NotNull RgcCompositeMoveData inCompositeMove) {
        List<RgcStatus> activeRgcs = getActiveRgcList();
        // With no active RGCs this returns true.
        boolean isValid = true;
        for (RgcStatus rgc : activeRgcs) {
            isValid = rgc.isLeveledOffMove(inCompositeMove.getMoveType(), null, inCompositeMove);
            if (!isValid) {
                break;
            }
        }
        return isValid;
    }
	protected double[] _proposedLastKnownPositions;
	protected final Map<Serializable, IRgcMove> _latestInProgressMove = new HashMap<Serializable, IRgcMove>();

	/**
	 * Locks an active rgc's moves when the move is assigned to it, is in a lockable stage, has an
	 * EMT, and has both distances along track inside its che zone. Its whole row must also be
	 * covered. The set is then cut at the first large EMT gap and topped up with earlier moves.
	 * Finally each row is left to a single rgc.
	 */
	protected void determineLockedMoves() {
		LOGGER.debug("*** Calculating locked moves");
		// Clearing before initializing leaves an empty list for every rgc in _rgcList. The later
		// get(...).remove() calls here, in unLockRow and in clearLockedMovesOfDeactivatedRgc rely
		// on that list being present.
		clearLockedData(); // Clear any data from previous solve pass
		_emtSortedLockedMoveList.clear();
		initializeLockedMoveLists();
		// if it is a RGC rebalance, we don't need to look for locked moves since the last solve
		if (_isRebalanceSolve) {
			// A rebalance returns with empty lists and leaves _latestInProgressMove untouched.
			return;
		}
		lockTopMovesForRgcs();
		// One bucket per active row, indexed by the composite move's row index.
		List<ArrayList<IRgcMove>> lockedMovesPerRow = new ArrayList<>();
		for (int rowIdx = 0; rowIdx < _solverModel.getNumActiveRows(); rowIdx++) {
			ArrayList<IRgcMove> moveList = new ArrayList<>();
			lockedMovesPerRow.add(moveList);
		}
		// Determine possible in-progress moves for all available rgcs
		List<RgcStatus> activeRgcList = getActiveRgcList();
		for (RgcStatus rgcStatus : activeRgcList) {
			IRgcWorker rgcWorker = rgcStatus.getWorker();
			ArrayList<IRgcMove> rgcMoveList = new ArrayList<>();
			for (RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getAllCompositeMoves()) {
				// Composite moves with no initial work are never locked.
				if (compositeMoveData.getInitialWork() == 0) {
					continue;
				}
				IRgcMove rgcMove;
				rgcMove = compositeMoveData.getFirstMove();
				double onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
				double inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
				if (rgcMove.getAssignedWorker() != null
						&& rgcWorker.getGkey().equals(rgcMove.getAssignedWorker().getGkey())
						&& rgcMove.isInMoveStageToBeLocked()
						&& rgcMove.getEstimatedMoveTime() != null
						&& rgcStatus.isWithinCheZone(onTrainDist)
						&& rgcStatus.isWithinCheZone(inTzDist)
						&& isVirtualBayFullyCovered(rgcMove, rgcStatus)) {
					rgcMove.getMutator().setMoveIsLocked(true);
					rgcMoveList.add(rgcMove);
					LOGGER.debug("Locking Move : [" + rgcMove.getNameKey() + "] for rgc: [" + rgcMove.getAssignedWorker().getNameKey() + "]");
				}
				if (rgcMove.isTwinMove() && compositeMoveData.getMoves().size() > 1) {
					rgcMove = compositeMoveData.getSecondMove();
					onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
					inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
					if (rgcMove.getAssignedWorker() != null
							&& rgcWorker.getGkey().equals(rgcMove.getAssignedWorker().getGkey())
							&& rgcMove.isInMoveStageToBeLocked()
							&& rgcMove.getEstimatedMoveTime() != null
							&& rgcStatus.isWithinCheZone(onTrainDist)
							&& rgcStatus.isWithinCheZone(inTzDist)
							&& isVirtualBayFullyCovered(rgcMove, rgcStatus)) {
						LOGGER.debug("Locking Move : [" + rgcMove.getNameKey() + "] for rgc: [" + rgcMove.getAssignedWorker().getNameKey() + "]");
						rgcMove.getMutator().setMoveIsLocked(true);
						rgcMoveList.add(rgcMove);
					}
				}
			}

			if (rgcMoveList.isEmpty()) {
				// There is no in progress move found for the rgc
				LOGGER.trace("There is no in progress move found for " + rgcStatus.getLoggingLabel());
				_latestInProgressMove.put(rgcWorker.getGkey(), null);
				_emtSortedLockedMoveList.put(rgcWorker.getGkey(), rgcMoveList);
			} else {
				// Scan through list of locked moves to remove any that follow moves that have estimated move times that are too long
				Collections.sort(rgcMoveList, new RgcMoveEmtComparator());
				Date lastMoveTime = null;
				Date curMoveTime = null;
				IRgcMove prevMove = null;
				IRgcMove latestMove = null;

				Date now = new Date();
				for (int i = 0; i < rgcMoveList.size(); i++) {
					IRgcMove rgcMove = rgcMoveList.get(i);
					curMoveTime = rgcMove.getEstimatedMoveTime();
					// If even the earliest move is due more than the configured gap from now, the
					// cutoff becomes now and nothing later stays locked; latestMove stays null.
					// Seconds are truncated, so with a 60 s limit a move 60.9 s ahead still
					// passes.
					if(i == 0 && curMoveTime != null) {
						if(TimeUnit.SECONDS.convert(curMoveTime.getTime() - now.getTime(), TimeUnit.MILLISECONDS) > _configProvider.getMaxTimeDifferenceBetweenEMTsToLockInSeconds()) {
							lastMoveTime = now;
							break;
						}
					}
					// On the first pass lastMoveTime is still null, so the first move is always
					// kept. The cutoff is the last move before the first EMT gap above the limit.
					// Example with a 60 s limit: EMTs 10:00:00, 10:00:30, 10:02:00 give a 90 s
					// gap, so the cutoff is 10:00:30.
					if (lastMoveTime != null && curMoveTime != null && TimeUnit.SECONDS.convert(curMoveTime.getTime() - lastMoveTime.getTime(), TimeUnit.MILLISECONDS) > _configProvider.getMaxTimeDifferenceBetweenEMTsToLockInSeconds()) {
						latestMove = prevMove;
						lastMoveTime = prevMove.getEstimatedMoveTime();
						break;
					} else {
						latestMove = rgcMove;
						lastMoveTime = rgcMove.getEstimatedMoveTime();
						prevMove = rgcMove;
					}
				}

				// Every move here has a non-null EMT, since only such moves were added. Moves
				// strictly after the cutoff are unlocked.
				for (Iterator<IRgcMove> it = rgcMoveList.iterator(); it.hasNext(); ) {
					IRgcMove rgcMove = it.next();
					if (rgcMove.getEstimatedMoveTime().after(lastMoveTime)) {
						rgcMove.getMutator().setMoveIsLocked(false);
						LOGGER.debug("Unlocking In-Progress Move : [" + rgcMove.getNameKey() + "] for rgc: [" + rgcMove.getAssignedWorker().getNameKey() + "]");
						it.remove();
					}
				}
				// The list can only be empty here when the cutoff was set to now in the first-move
				// check.
				if (rgcMoveList.isEmpty()) {
					LOGGER.debug("All in progress moves are cleared because of the emt gap for: " + rgcStatus.getWorker().getNameKey());
					_latestInProgressMove.put(rgcWorker.getGkey(), null);
					_emtSortedLockedMoveList.put(rgcWorker.getGkey(), rgcMoveList);
				} else {
					_latestInProgressMove.put(rgcWorker.getGkey(), latestMove);

					// Make sure we assigned the move to rgcmoveList. There could be moves that have the same EMT and we don't want to leave out those.
					for (RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getAllCompositeMoves()) {
						if (compositeMoveData.getInitialWork() == 0) {
							continue;
						}
						IRgcMove rgcMove;
						rgcMove = compositeMoveData.getFirstMove();
						double onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
						double inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
						if (rgcMove.getAssignedWorker() != null
								&& rgcWorker.getGkey().equals(rgcMove.getAssignedWorker().getGkey())
								&& rgcMove.getEstimatedMoveTime() != null
								&& !rgcMove.getEstimatedMoveTime().after(lastMoveTime)
								&& rgcStatus.isWithinCheZone(onTrainDist)
								&& rgcStatus.isWithinCheZone(inTzDist)
								&& isVirtualBayFullyCovered(rgcMove, rgcStatus)) {
							// Moves already locked in the first scan are already in rgcMoveList;
							// this check keeps them from being added twice.
							if (!rgcMove.isLocked()) {
								rgcMove.getMutator().setMoveIsLocked(true);
								rgcMoveList.add(rgcMove);
								LOGGER.debug("Locking Move : [" + rgcMove.getNameKey() + "] for rgc: [" + rgcMove.getAssignedWorker().getNameKey() + "]");
							}
							List<IRgcMove> moveList = lockedMovesPerRow.get(compositeMoveData.getRowIndex());
							moveList.add(rgcMove);
						}
						if (rgcMove.isTwinMove() && compositeMoveData.getMoves().size() > 1) {
							rgcMove = compositeMoveData.getSecondMove();
							onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
							inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
							if (rgcMove.getAssignedWorker() != null
									&& rgcWorker.getGkey().equals(rgcMove.getAssignedWorker().getGkey())
									&& rgcMove.getEstimatedMoveTime() != null
									&& !rgcMove.getEstimatedMoveTime().after(lastMoveTime)
									&& rgcStatus.isWithinCheZone(onTrainDist)
									&& rgcStatus.isWithinCheZone(inTzDist)
									&& isVirtualBayFullyCovered(rgcMove, rgcStatus)) {
								if (!rgcMove.isLocked()) {
									rgcMove.getMutator().setMoveIsLocked(true);
									rgcMoveList.add(rgcMove);
									LOGGER.debug("Locking Move : [" + rgcMove.getNameKey() + "] for rgc: [" + rgcMove.getAssignedWorker().getNameKey() + "]");
								}
								List<IRgcMove> moveList = lockedMovesPerRow.get(compositeMoveData.getRowIndex());
								moveList.add(rgcMove);
							}
						}
					}
					// Sort again, because the second scan appends moves out of EMT order.
					Collections.sort(rgcMoveList, new RgcMoveEmtComparator());

					_emtSortedLockedMoveList.put(rgcWorker.getGkey(), rgcMoveList);
				}
			}
		}
		// Only one rgc keeps locked moves in a row; moves locked to any other rgc in that row are unlocked
		for (int rowIdx = 0; rowIdx < _solverModel.getNumActiveRows(); rowIdx++){
			List<IRgcMove> lockedMoveList = lockedMovesPerRow.get(rowIdx);
			if(!lockedMoveList.isEmpty()) {
				// The row owner is the worker of the first move recorded for the row, which
				// follows active-rgc order. A WI sequence solve instead picks the worker of the
				// first move by WQ order and WI sequence.
				IRgcWorker firstRgcWorker = lockedMoveList.get(0).getAssignedWorker();
				if(_isWiSequenceSolve) {
					List<IRgcMove> sortedLockedMoveList = lockedMoveList.stream().sorted(BaseRgcSchedulerSolveStrategy::compareMovesByWqOrderAndWiSequence).collect(Collectors.toList());
					firstRgcWorker = sortedLockedMoveList.get(0).getAssignedWorker();
				}
				_lockedRgcForRow[rowIdx] = firstRgcWorker.getGkey();
				for (IRgcMove rgcMove : lockedMoveList){
					IRgcWorker curRgcWorker = rgcMove.getAssignedWorker();
					if (curRgcWorker != null && !curRgcWorker.getGkey().equals(firstRgcWorker.getGkey())){
						LOGGER.debug("rowIdx: " + rowIdx + " has two locked rgcs, rgc1: [" + firstRgcWorker.getNameKey() + "], rgc2: [" + curRgcWorker.getNameKey() + "],  unlocking move locked to rgc2");
						rgcMove.getMutator().setMoveIsLocked(false);
						_emtSortedLockedMoveList.get(curRgcWorker.getGkey()).remove(rgcMove);
					}
				}
			}
		}
	}

	@Nullable
	protected IRgcWorker getLockedRgc(IRgcMove inRgcMove) {
		if (!inRgcMove.isLocked()) {
			return null;
		}
		return inRgcMove.getAssignedWorker();
	}

	/**
	 * A row counts as covered only if both distances of every move with work in it lie in this
	 * rgc's che zone. A row holding only zero-work moves is covered. The move must be in the move
	 * matrix, because its lookup result is dereferenced.
	 */
	protected boolean isVirtualBayFullyCovered(IRgcMove inRgcMove, RgcStatus inRgcStatus) {
		int rowIdx = _solverModel.getMoveMatrix().lookupCompositeMove(inRgcMove).getRowIndex();
		boolean isCovered = true;
		List<RgcCompositeMoveData> movesInRow = _solverModel.getMoveMatrix().getCompositeMovesInRow(rowIdx);
		for (RgcCompositeMoveData compositeMoveData : movesInRow) {
			if (compositeMoveData.getInitialWork() == 0) {
				continue;
			}
			IRgcMove currentMove = compositeMoveData.getFirstMove();
			if (currentMove == null) {
				continue;
			}
			double onTrainDist = compositeMoveData.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
			double inTzDist = compositeMoveData.getDistanceAlongTrackFirstMoveInTzInCentimeters();
			if (!inRgcStatus.isWithinCheZone(onTrainDist) || !inRgcStatus.isWithinCheZone(inTzDist)) {
				isCovered = false;
				break;
			}
			if (currentMove.isTwinMove() && compositeMoveData.getMoves().size() > 1) {
				currentMove = compositeMoveData.getSecondMove();
				if (currentMove == null) {
					continue;
				}
				onTrainDist = compositeMoveData.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
				inTzDist = compositeMoveData.getDistanceAlongTrackSecondMoveInTzInCentimeters();
				if (!inRgcStatus.isWithinCheZone(onTrainDist) || !inRgcStatus.isWithinCheZone(inTzDist)) {
					isCovered = false;
					break;
				}
			}
		}
		return isCovered;
	}


	/**
	 * Unlike the locking scan, this does not skip zero-work moves. Each move's assigned worker
	 * must have a list in _emtSortedLockedMoveList, or the remove call fails.
	 */
	protected void unLockRow(int inIndex) {
		LOGGER.debug("Unlocking row: [" + inIndex + "]");
		for (RgcCompositeMoveData compositeMoveData : _solverModel.getMoveMatrix().getCompositeMovesInRow(inIndex)) {
			IRgcMove firstMove = compositeMoveData.getFirstMove();
			if (firstMove != null) {
				if (firstMove.isLocked()) {
					firstMove.getMutator().setMoveIsLocked(false);
					LOGGER.debug("   Unlocking Move: [" + firstMove.getNameKey() + "]");
				}
				IRgcWorker rgcWorker = firstMove.getAssignedWorker();
				if (rgcWorker != null) {
					_emtSortedLockedMoveList.get(rgcWorker.getGkey()).remove(firstMove);
				}
			}
			IRgcMove secondMove = compositeMoveData.getSecondMove();
			if (secondMove != null) {
				if (secondMove.isLocked()) {
					secondMove.getMutator().setMoveIsLocked(false);
					LOGGER.debug("   Unlocking Move: [" + secondMove.getNameKey() + "]");
				}
				IRgcWorker rgcWorker = secondMove.getAssignedWorker();
				if (rgcWorker != null) {
					_emtSortedLockedMoveList.get(rgcWorker.getGkey()).remove(secondMove);
				}
			}
		}
		_lockedRgcForRow[inIndex] = null;
	}


	/**
	 * Releases the rows locked to the given rgc and unlocks all of its locked moves.
	 *
	 * @param inRgcStatus the deactivated rgc
	 */
	protected void clearLockedMovesOfDeactivatedRgc(RgcStatus inRgcStatus) {
		LOGGER.debug("Unlocking Moves from " + inRgcStatus.getLoggingLabel());
		IRgcWorker rgcWorker = inRgcStatus.getWorker();
		// Frees every row this rgc owns so that another rgc can lock it.
		for (int i = 0; i < _solverModel.getNumActiveRows(); i++) {
			if (Objects.equals(_lockedRgcForRow[i], rgcWorker.getGkey())) {
				_lockedRgcForRow[i] = null;
			}
		}
		// The worker must have a list from initializeLockedMoveLists; a missing entry throws here.
		List<IRgcMove> moveList = _emtSortedLockedMoveList.get(rgcWorker.getGkey());
		for (IRgcMove move : moveList) {
			if (move.isLocked()) {
				LOGGER.debug("Unlocking Move: [" + move.getNameKey() + "]");
				move.getMutator().setMoveIsLocked(false);
			}
		}
		_emtSortedLockedMoveList.get(rgcWorker.getGkey()).clear();
	}


	/**
	 * Counts, per active rgc, the rows where a neighbouring rgc comes closer than the minimum separation distance.
	 *
	 * @return the highest share of such rows over all active rgcs
	 */
	protected double predictCollisionPercentages() {
		// Neighbours are rgcs whose ids differ by one, compared row by row from each one's
		// rowStart. Returns 0.0 when no rgc is active.
		List<RgcStatus> activeRgcList = getActiveRgcList();
		double[] totalCollisions = new double[activeRgcList.size()];
		double[] collisionPercentage = new double[activeRgcList.size()];
		int maxRows = 0;
		for (RgcStatus r : activeRgcList) {
			if (maxRows < r.getRowEnd() - r.getRowStart()) {
				maxRows = r.getRowEnd() - r.getRowStart();
			}
		}
		for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
			for (RgcStatus r1 : activeRgcList) {
				int index = activeRgcList.indexOf(r1);
				if (r1.getRowStart() + rowIdx > r1.getRowEnd()) {
					continue;
				}
				for (RgcStatus r2 : activeRgcList) {
					if (r1.getId() != r2.getId() &&
							Math.abs(r1.getId() - r2.getId()) <= 1 &&
							r2.getRowStart() + rowIdx <= r2.getRowEnd()) {
						// For the lower id, r2's end extent is compared with r1's start extent at
						// the same row offset; the reverse applies for the higher id. The
						// threshold keeps a 10% margin, e.g. a 500 cm minimum flags gaps under 550
						// cm.
						if (r1.getId() < r2.getId() &&
								Math.abs(_railAlignmentCalculator.determineEndExtentForRow(r2.getRowStart() + rowIdx) - _railAlignmentCalculator.determineStartExtentForRow(r1.getRowStart() + rowIdx)) < (_configProvider.getMinSeparationDistanceInCentimeters() * 1.1)) {
							totalCollisions[index] = totalCollisions[index] + 1;
						} else if (r1.getId() > r2.getId() &&
								Math.abs(_railAlignmentCalculator.determineStartExtentForRow(r2.getRowStart() + rowIdx) - _railAlignmentCalculator.determineEndExtentForRow(r1.getRowStart() + rowIdx)) < (_configProvider.getMinSeparationDistanceInCentimeters() * 1.1)) {
							totalCollisions[index] = totalCollisions[index] + 1;
						}
					}
				}
			}
		}
		double maxPercentage = 0.0;
		for (RgcStatus r : activeRgcList) {
			int index = activeRgcList.indexOf(r);
			LOGGER.debug("Total collisions = " + totalCollisions[index]);
			// The share is hits over the rows in the rgc's inclusive range, e.g. 3 hits over rows
			// 4..9 give 3/6 = 0.5. Each neighbour counts separately, so an rgc with two neighbours
			// can exceed 1.0.
			collisionPercentage[index] = totalCollisions[index] / (1 + r.getRowEnd() - r.getRowStart());
			LOGGER.debug("Collision percentage = " + collisionPercentage[index]);
			if (collisionPercentage[index] > maxPercentage) {
				maxPercentage = collisionPercentage[index];
			}
		}

		return maxPercentage;
	}
	
	protected IRgcSchedulerConfigurationProvider getConfigProvider() {
		// A provider of another type fails the cast; a null one is reported as a BizFailure.
		IRgcSchedulerConfigurationProvider configProvider = (IRgcSchedulerConfigurationProvider) (getProblemSolver().getConfigurationProvider());
		if (configProvider == null) {
			throw new BizFailure(null, new Exception("A configuration provider is required for this implementation of the RGC Scheduler"), null);
		}
		return configProvider;
	}

	/**
	 * inSortedRgcWorkers must hold at least getNumRgcs workers, and each rgc's id is its position
	 * in that list. _cheZoneMap must give each worker its zone start at index 0 and end at index
	 * 1.
	 */
	protected void initializeRgcStatus(List<IRgcWorker> inSortedRgcWorkers, List<RgcStatus> inRgcStatusList) {
		double minSeparationDistanceCm = _configProvider.getMinSeparationDistanceInCentimeters();
		inRgcStatusList.clear();
		for (int r = 0; r < _solverModel.getNumRgcs(); r++) {
			IRgcWorker w = inSortedRgcWorkers.get(r);
			RgcStatus rgc = new RgcStatus();
			rgc.initializeRgc(r, RgcStatus.CURRENTRGCACTION.STOPPED, RgcStatus.CURRENTACTIONCATEGORY.NOOP, true, w, _solverModel.getNumTracks(), minSeparationDistanceCm);
			IRgcWorker assignedWorker = (getRgcModel().getAssignedWorkers().findByNameKey(rgc.getWorker().getNameKey()));
			rgc.setAssignedWorker(assignedWorker);
			rgc.setOriginalCheZoneStartDistanceAlongTrack(_cheZoneMap.get(rgc.getWorker()).get(0));
			rgc.setOriginalCheZoneEndDistanceAlongTrack(_cheZoneMap.get(rgc.getWorker()).get(1));
			LOGGER.debug("=== " + rgc.getLoggingLabel() + ": che start distance along track: " + rgc.getCheZoneStartDistanceAlongTrack() + ", che end distance along track: " + rgc.getCheZoneEndDistanceAlongTrack());
			inRgcStatusList.add(rgc);
		}

		// Positions are reconciled before the feasibility check, and an infeasible setup throws
		// instead of returning.
		_proposedLastKnownPositions = _positionCalculator.reconcileLastKnownPositions(inSortedRgcWorkers, _cheZoneMap);

		if (isProblemFeasible() == false) {
			LOGGER.error("Problem is not feasible due to some combination of che zone and minimum separation definitions");
			throw BizFailure.create("Infeasible problem specified.  There are too many rgcs and not enough total che span to guarantee minimum separation distance.");
		}
	}

	protected void reactivateRgcs() {
		for (RgcStatus rgc : _rgcList) {
			// Only suspended, unavailable rgcs come back. Their start position is marked invalid
			// so that it is set again before use.
			if (rgc.isAvailable() == false && rgc.isSuspended()) {
				rgc.setAvailability(true);
				rgc.setStartPositionIsValid(false);
				rgc.setSuspended(false);
			}
		}
	}

	/**
	 * Inactive rgcs in _rgcList get a list too, so lookups by their gkey never return null.
	 */
	protected void initializeLockedMoveLists() {
		for(RgcStatus rgcStatus : _rgcList) {
			ArrayList<IRgcMove> emptyList = new ArrayList<IRgcMove>();
			_emtSortedLockedMoveList.put(rgcStatus.getWorker().getGkey(), emptyList);
		}
	}

	/**
	 * Returns true if rebalancing should be done. Rebalancing should be done if the assigned work to any rgc is less than RebalanceWorkThreshold % of the total assigned work This is meant
	 * to deal with cases where some engineer is not able to accomplish any move
	 *
	 * @return true if rebalancing is required
	 */
	protected boolean rebalancingIsRequired() {
		if (!_configProvider.isThresholdRebalancingEnabled()) {
			return false;
		}

		double threshold = _configProvider.getRebalancePercentage();
		// A zero or negative percentage turns threshold rebalancing off.
		if (threshold <= 0D) {
			return false;
		}

		int totalMoves = 0;
		// Stays infinite only when no RGC added a percentage, and in that case dropLockedMoves is
		// already false.
		double minPercentage = Double.POSITIVE_INFINITY;

		for (RgcStatus rgc : _rgcList) {
			totalMoves += rgc.getSequencedMoveList().size();
		}

		// With MIN_MOVES_FACTOR 1 and three RGCs, three or fewer moves in total skips rebalancing.
		if (totalMoves <= MIN_MOVES_FACTOR * _rgcList.size()) {
			return false;
		}

		boolean dropLockedMoves = true;
		int ind = 0;
		int numActiveRgcs = 0;
		for (RgcStatus rgc : _rgcList) {
			double nMoves = rgc.getSequencedMoveList().size();
			numActiveRgcs++;

			int numberLockedMoves = countNumberOfLockedMoves(rgc.getSequencedMoveList()); //in case of previous locked moves dropping/rebalancing should be done regardless of the work percentages
			// An RGC whose locked count exceeds nMoves times LOCKED_MOVES_PERCENTAGE adds no
			// percentage and makes the whole check return false.
			if (numberLockedMoves <= nMoves * LOCKED_MOVES_PERCENTAGE) {
				// Fraction of all sequenced moves held by this RGC, e.g. 5 of 40 moves gives
				// 0.125. It is compared with the configured threshold as is, so the threshold must
				// be on the same 0..1 scale.
				double workPercentage = nMoves / totalMoves;
				// check if any of the workers has the percentage less than the threshold
				minPercentage = Math.min(minPercentage, workPercentage);
			} else {
				dropLockedMoves = false;
			}
			ind++;
		}

		LOGGER.debug("Checking min percentage for Threshold Rebalancing - min rgc percentage = " + minPercentage + " threshold = " + threshold);
		// A single RGC has nobody to hand work to, so at least two are required.
		return dropLockedMoves && (numActiveRgcs > 1) && minPercentage < threshold;
	}

	protected int countNumberOfLockedMoves(List<IRgcMove> inMoveList) {
		int count = 0;
		for (IRgcMove rgcMove : inMoveList) {
			if (rgcMove.isLocked()) {
				count++;
			}
		}
		return count;
	}

	@SuppressWarnings({"MethodWithMultipleLoops"})
	protected void clearAssignedMoves() {
		for (RgcStatus rgc : _rgcList) {
			rgc.getWorker().getAssignedMoves().clear();
		}
	}

	protected void computeUnbalancedMoveCounts() {
		for (RgcStatus rgc : _rgcList) {
			IRgcWorker rgcWorker = rgc.getWorker();
			// Records each worker's move count before rebalancing changes the lists.
			rgcWorker.getMutator().setMoveCountBeforeRebalance(rgc.getSequencedMoveList().size());
		}
	}

	protected void clearLockedMoveStatus() {

		// Both halves of a twin are unlocked; single moves only have the first.
		for (RgcCompositeMoveData compositMove : _solverModel.getMoveMatrix().getAllCompositeMoves()) {
			compositMove.getFirstMove().getMutator().setMoveIsLocked(false);
			//noinspection VariableNotUsedInsideIf
			if (compositMove.isTwin()) {
				compositMove.getSecondMove().getMutator().setMoveIsLocked(false);
			}
		}
	}

	protected void lockTopMovesForRgcs() {
		long numMovesToLock = _configProvider.getNumberofExistingMovesToLock();
		// Locking applies only to WI sequence solves with a non-zero limit.
		if (!_isWiSequenceSolve || numMovesToLock == 0) {
			return;
		}
		for (RgcStatus rgc : _rgcList) { //choose the first numMovesToLock in the list
			List<IRgcMove> moveList = getAssignedMovesForRgc(rgc);
			// The list is sorted in place, so the first entries are the earliest by queue order
			// and then by sequence.
			sortMovesBySequence(moveList);
			// For example, 10 moves with a limit of 3 locks 3, and 2 moves lock 2.
			long nMoves = Math.min(moveList.size(), numMovesToLock);
			LOGGER.debug(
					"Locking top " + nMoves +
					" moves for " + rgc.getLoggingLabel() +
					" size: " + moveList.size() +
					" Max moves to lock: " + numMovesToLock);
			for (int i = 0; i < nMoves; i++) {
				IRgcMove moveToLock = moveList.get(i);
				// Only marks the move to be locked; the locked flag itself is not set here.
				moveToLock.getMutator().setInMoveStageToBeLocked(Boolean.TRUE);
				LOGGER.debug("Locking move " + moveToLock.getNameKey() + " for " + rgc.getLoggingLabel());
			}
		}
	}

	/**
	 * Propagate the RGC using the work instruction sequence
	 *
	 * @param inResetRgcPositions: reported in the debug log only
	 */
	@SuppressWarnings("MethodWithMultipleLoops")
	protected void propagateRgcsUsingWiSequence(boolean inResetRgcPositions) {
		LOGGER.debug("*** Starting propagateRgcsUsingWiSequence - ResetRgcPosition = " + inResetRgcPositions + " currentTime = " + _currentTime);
		List<RgcStatus> activeRgcList = getActiveRgcList();//could be different than _rgcList when we are doing rebalancing

		Map<Serializable, List<IRgcMove>> sequenceSortedMoveMap = createSortedMovesBySequence(activeRgcList);
		for (RgcStatus rgc : activeRgcList) {
			// The working direction is updated before initializeRgcPosition runs; keep this order.
			if (!rgc.hasValidStartPosition()) {
				rgc.updateCurrentWorkingDirection(determineRgcWorkingDirection(rgc));
				initializeRgcPosition(rgc); //the position will be set in this method
			}
			// Propagation cannot start without a position, so this fails the solve.
			if (rgc.getCurrentPosition() == null) {
				throw BizFailure.create("Couldn't initialize position of " + rgc.getLoggingLabel());
			}

			rgc.setRemainingMovesPerTrain(_solverModel);
			LOGGER.debug(rgc.getLoggingLabel() + "  current time = " + rgc.getCurrentTime());
		}

		// Running maximum of all RGC times. Each gantry is advanced only until it passes this
		// time, so gantries progress in step instead of one finishing its whole list first.
		double currentTime = _currentTime;
		List<IRgcMove> moveList;
		//move each rgc to the next available job to follow the sequence
		int doneCounter;
		// Ends only once every active RGC is done. An RGC is marked done only when its list is
		// empty, and each call to moveToNextInSequenceMove removes one or more entries, so the
		// loop always ends.
		do {
			doneCounter = 0;
			for (RgcStatus rgc : activeRgcList) {
				if (currentTime < rgc.getCurrentTime()) {
					currentTime = rgc.getCurrentTime();
				}
				if (rgc.isDone()) {
					doneCounter++;
					continue;
				}
				//start scheduling moves for this gantry until it hits the current time
				while (rgc.getCurrentTime() <= currentTime) {
					// createSortedMovesBySequence puts a list for every active RGC, so this lookup
					// finds a list for each of them.
					moveList = sequenceSortedMoveMap.get(rgc.getWorker().getGkey());
					if (moveList.isEmpty()) {
						rgc.setDone();
						rgc.setFinishTime(rgc.getCurrentTime());
						LOGGER.debug(rgc.getLoggingLabel() + " finish Time: " + rgc.getCurrentTime());
						break;
					}
					moveToNextInSequenceMove(rgc, moveList);
				}

				if (rgc.isDone()) {
					doneCounter++;
				}
				if (currentTime < rgc.getCurrentTime()) {
					currentTime = rgc.getCurrentTime();
				}
			}
		} while (doneCounter < activeRgcList.size());
		// Keeps the latest time reached by any gantry for later steps.
		_currentTime = currentTime;
	}

	/**
	 * Gets the next move in the list and schedules it
	 * @param inRgc the gantry that does the move
	 * @param inMoveList the sequence-sorted moves of the gantry
	 * @return false if no move was left to schedule
	 */
	protected boolean moveToNextInSequenceMove(@NotNull RgcStatus inRgc, @NotNull List<IRgcMove> inMoveList) {
		IRgcMove rgcMove = null;
		RgcCompositeMoveData compositeMoveData = null;

		//removes the already scheduled moves from the beginning of the list
		//also removes moves whose holds are not released yet
		while (!inMoveList.isEmpty()) {
			rgcMove = inMoveList.get(0);
			compositeMoveData = _solverModel.getMoveMatrix().lookupCompositeMove(rgcMove);
			if (compositeMoveData.hasBeenScheduled()) {
				inMoveList.remove(0);
				rgcMove = null;
				compositeMoveData = null;

			} else if (rgcMove.isHeldLoadAlreadyInTz() || rgcMove.isHeldDischargeAndChassisInTz()) {//if the hold is released later
				if (_isRebalanceSolve) //mark this move as not schedulable and let another gantry do it (if any)
				{
					// A first EMT of 0.0 for this worker marks the move as not schedulable for
					// this gantry.
					compositeMoveData.setFirstEmt(0.0, inRgc.getWorker());
				}
				//skip this move for the time being
				LOGGER.debug("Skipping propagation of " + rgcMove + " due to it having a hold and unit or chassis in the rail TP");
				inMoveList.remove(0);
				rgcMove = null;
				compositeMoveData = null; // Note - this causes the gantry to move past holds that are not available. - We need to change this behavior

			} else {
				break;
			}
		}

		//no more moves to schedule
		if (compositeMoveData == null) {
			return false;
		}

		// The sequence wins over leveling off; a violation is only logged.
		if (!inRgc.isLeveledOffMove(compositeMoveData.getMoveType(), rgcMove, compositeMoveData)) {
			LOGGER.warn("Next  move in sequence[" + rgcMove.getNameKey() + "] for " + inRgc.getLoggingLabel() + " violates leveling off constraint but will be scheduled as per sequence");
		}
		LOGGER.debug("Scheduling next move in sequence[" + rgcMove.getNameKey() + "] for " + inRgc.getLoggingLabel());
		executeMove(compositeMoveData.getRowIndex(), rgcMove, inRgc, getActiveRgcList(), false); //we schedule the move even if not able to get the position
		// The scheduled move is taken off the head only after executeMove.
		inMoveList.remove(0);
		return true;
	}

	/**
	 * Creates a map of moves sorted by work instruction sequence ( wiSequence ) - goes through each composite move
	 *
	 * @param inActiveRgcs: list of active RGCs for processing
	 * @return the map of moves
	 */
	protected Map<Serializable, List<IRgcMove>> createSortedMovesBySequence(@NotNull List<RgcStatus> inActiveRgcs) {
		Map<Serializable, List<IRgcMove>> sequenceSortedMoveMap = new HashMap<Serializable, List<IRgcMove>>();
		for (RgcStatus rgc : inActiveRgcs) {
			// Every active RGC gets a list, even one with no moves, so later lookups by worker
			// gkey find an entry.
			sequenceSortedMoveMap.put(rgc.getWorker().getGkey(), new ArrayList<IRgcMove>());
		}
		for (RgcCompositeMoveData compositeMove : _solverModel.getMoveMatrix().getAllCompositeMoves()) {
			RgcStatus rgcForMove = getRgcAssignedToMove(compositeMove.getRowIndex(), compositeMove.getColIdx(), inActiveRgcs);
			// Moves outside every RGC's row boundaries, or not schedulable, are left out of all
			// lists.
			if (rgcForMove != null && compositeMove.isSchedulable()) {
				// Only the first move of a composite is listed; for a twin, its second move is not
				// added.
				sequenceSortedMoveMap.get(rgcForMove.getWorker().getGkey()).add(compositeMove.getFirstMove());
			}
		}
		for (List<IRgcMove> moveList : sequenceSortedMoveMap.values()) {
			sortMovesBySequence(moveList);
		}
		return sequenceSortedMoveMap;
	}

	protected RgcStatus getRgcAssignedToMove(int inRowIdx, int inColIdx, @NotNull List<RgcStatus> inActiveRgcs) {
		for (RgcStatus rgc : inActiveRgcs) {
			// Bounds are inclusive and read per column. The first RGC in list order whose range
			// holds the row wins, and null means no RGC covers it.
			if (
					inRowIdx >= rgc.getStartRowBoundaryIndices().get(inColIdx) &&
							inRowIdx <= rgc.getEndRowBoundaryIndices().get(inColIdx)
					) {
				return rgc;
			}
		}
		return null;
	}

	/**
	 * Sort the move list by work queue order and then by wiSequence.
	 *
	 * @param inRgcMoveList: list of moves that we want to sort
	 */
	protected void sortMovesBySequence(@NotNull List<IRgcMove> inRgcMoveList) {

		inRgcMoveList.sort(
				BaseRgcSchedulerSolveStrategy::compareMovesByWqOrderAndWiSequence
		);
	}


	protected static int compareMovesByWqOrderAndWiSequence(
			@NotNull final IRgcMove inMove1,
			@NotNull final IRgcMove inMove2
	) {

		// Queue order decides first, and wiSequence only breaks ties. Within one queue, sequences
		// 5, null and 2 sort as 2, 5, null.
		int wqCmp = compareMovesByWqOrders(inMove1, inMove2);

		if (wqCmp == 0) {

			if (inMove1.getWiSequence() != null && inMove2.getWiSequence() != null) {
				return Long.compare(inMove1.getWiSequence(), inMove2.getWiSequence());

			} else {
				return inMove1.getWiSequence() == null ?
						(inMove2.getWiSequence() == null
								? 0
								: 1) : -1;
			}
		}

		return wqCmp;
	}

	protected static int compareMovesByWqOrders(
			@NotNull final IRgcMove inMove1,
			@NotNull final IRgcMove inMove2
	) {

		// Moves of the same queue tie here before any order is read. getWqGkey of the first move
		// must not be null.
		if (inMove1.getWqGkey().equals(inMove2.getWqGkey())) {
			return 0;

		} else {

			// if either is null then that one should be last
			if (inMove1.getWqOrder() != null && inMove2.getWqOrder() != null) {

				// Lower queue order comes first.
				int wqCmp = Double.compare(inMove1.getWqOrder(), inMove2.getWqOrder());

				if (wqCmp == 0) {

					// a discharge queue goes before any other type
					final WqTypeEnum wqType1 = inMove1.getWqType();
					final WqTypeEnum wqType2 = inMove2.getWqType();

					// With the same order and type, the earlier activated queue comes first, and a
					// missing activation time goes last.
					if (wqType1.equals(wqType2)) {

						// same order AND type then the earlier activated first
						Date wqDate1 = inMove1.getWqLastActivationTime();
						Date wqDate2 = inMove2.getWqLastActivationTime();
						if (wqDate1 == null) {
							return wqDate2 == null ? 0 : 1;
						} else if (wqDate2 == null) {
							return -1; // can assume wqDate1 is not null
						} else {
							return wqDate1.compareTo(wqDate2);
						}

					} else {

						// A discharge queue goes before any other type. Two different
						// non-discharge types tie.
						if (WqTypeEnum.DISCH.equals(wqType1)) {
							return -1;
						}
						if (WqTypeEnum.DISCH.equals(wqType2)) {
							return 1;
						}
						return 0;
					}
				} else {
					return wqCmp;
				}

			} else {
				// A missing queue order goes last.
				return inMove1.getWqOrder() == null ?
						 (inMove2.getWqOrder() == null
								? 0
								: 1) : -1;
			}
		}
	}

	protected String getOutputPath() {
		return _configProvider.getOutputPath();
	}

	protected boolean isRebalanceSolve() {
		return _isRebalanceSolve;
	}

	/**
	 * See if the site is configured to do manual re-balancing.
	 *
	 * @return boolean
	 */
	protected boolean isManualRebalance() {
		// Manual rebalancing needs both the model flag and WI sequencing turned on.
		return (getRgcModel().isRebalanceEnabled() && _configProvider.isWiSequencingEnabled());
	}

	class PotentialSwap implements Comparable<PotentialSwap> {
		final double _delta;
		final int _deltaIndex;
		final double _amountOfWork;
		final int _listIndex;

		PotentialSwap(double inDelta, int inDeltaIndex, double inAmountOfWork, int inListIndex) {
			_delta = inDelta;
			_deltaIndex = inDeltaIndex;
			_amountOfWork = inAmountOfWork;
			_listIndex = inListIndex;
		}

		@Override
		public int compareTo(@NotNull PotentialSwap inPotentialSwap) { //larger amount of work first, then the smaller delta
			if (Double.compare(_amountOfWork, inPotentialSwap._amountOfWork) == 1) {
				return -1;
			} else if (Double.compare(_amountOfWork, inPotentialSwap._amountOfWork) == 0 && Double.compare(_delta, inPotentialSwap._delta) == -1) {
				return -1;
			} else if (Double.compare(_amountOfWork, inPotentialSwap._amountOfWork) == 0 && Double.compare(_delta, inPotentialSwap._delta) == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public boolean equals(Object inObj) {
			if (this == inObj) {
				return true;
			}
			if (inObj == null || getClass() != inObj.getClass()) {
				return false;
			}

			PotentialSwap that = (PotentialSwap) inObj;

			if (Double.compare(that._amountOfWork, _amountOfWork) != 0) {
				return false;
			}
			if (Double.compare(that._delta, _delta) != 0) {
				return false;
			}
			if (_deltaIndex != that._deltaIndex) {
				return false;
			}
			return _listIndex == that._listIndex;
		}

		@Override
		public int hashCode() {
			long temp;
			temp = Double.doubleToLongBits(_delta);
			// Folds each double's 64 bits into an int, the same way Double.hashCode does.
			int result = (int) (temp ^ (temp >>> 32));
			result = 31 * result + _deltaIndex;
			temp = Double.doubleToLongBits(_amountOfWork);
			result = 31 * result + (int) (temp ^ (temp >>> 32));
			result = 31 * result + _listIndex;
			return result;
		}
	}

	protected IRgcModel getRgcModel() {
		return _solverModel.getRgcModel();
	}


	protected static final boolean LEVELINGOFF = true;
	protected static final boolean NOGANTRYOVERMENWORKING = false;
	protected static final boolean SKIPMOVESREQUIRINGGANTRYOVERMENWORKING = false;

	protected static final String CSV_DELIMITER = ",";

	protected static final double EPSILON = 1E-06;

	/**
	 * Multiplied by the RGC count in rebalancingIsRequired to get the smallest total that still
	 * allows rebalancing.
	 */
	protected static final int MIN_MOVES_FACTOR = 1;
	/**
	 * Multiplied by an RGC's move count to get the locked-move limit in rebalancingIsRequired.
	 */
	protected static final double LOCKED_MOVES_PERCENTAGE = 2.0;




}
