/*
 * Holds the scheduling state of one RGC: its worker, its current position in time and distance,
 * its che zone distance bounds and the rows they cover, its per-column row boundaries, and a table
 * of work still owed per train and rail track. initializeRgc must run first, because
 * getLoggingLabel dereferences the worker and the column marks are sized from the track count it
 * receives. The che zone distances have to be set before setCheZoneStartEndRow turns them into a
 * row range. The per-column boundary maps have to be filled before
 * setWorkZoneStartEndRowAfterRounding and setRemainingMovesPerTrain read them.
 * setRemainingMovesPerTrain fills the table that isLeveledOffMove reads and
 * decrementRemainingMovesPerTrain counts down, and updateCurrentPosition appends
 * time-versus-distance segments to the line list as time moves on.
 */
package com.talbero.control.portal.optimization.rgc;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RgcStatus {


    /**
     * _worker is the worker whose getNameKey labels every log line; _assignedWorker is kept
     * separately and gets the same working direction pushed to it.
     */
    protected IRgcWorker _worker;
    protected IRgcWorker _assignedWorker;

    protected int _iD;

    protected IRgcWaypoint _currentPosition;

    protected int _currentRow;
    protected int _currentCol;

    /**
     * Distance in the same units as the che zone bounds; updateCurrentPosition clamps it into the
     * current che zone, but setCurrentPosition stores it as given.
     */
    protected double _currentDistanceAlongTrack;

    protected CURRENTRGCACTION _currentState;

    /**
     * Holds RGC_MOVING_FORWARD or RGC_MOVING_BACKWARD when set through
     * updateCurrentWorkingDirection; any other value makes both isMovingForward and
     * isMovingBackward false.
     */
    protected int _currentDirection;

    public final static int RGC_MOVING_FORWARD = 1;
    public final static int RGC_MOVING_BACKWARD = -1;

    /**
     * The sentinels give an empty range before any boundary index is set, so
     * isWithinWorkZoneFineGrain is false for every row until then.
     */
    protected int _minStartRow = Integer.MAX_VALUE;
    protected int _maxEndRow = Integer.MIN_VALUE + 1;
    protected double _tctSlackTime;

    /**
     * Copied from _currentTime by updateLastPriorityMoveEmt.
     */
    protected double _lastPriorityMoveEmt;

    /**
     * RGC has a valid start position
     */
    protected boolean _startPositionIsValid;

    /**
     * RGC is suspended
     */
    protected boolean _suspended;

    public IRgcWaypoint getCurrentPosition() {
        return _currentPosition;
    }

    public IRgcWorker getWorker() {
        return _worker;
    }

    public IRgcWorker getAssignedWorker() {
        return _assignedWorker;
    }

    public int getId() {
        return _iD;
    }


    public CURRENTRGCACTION getCurrentState() {
        return _currentState;
    }

    public int getCurrentDirection() {
        return _currentDirection;
    }

    public boolean isMovingForward() {
        return (_currentDirection == RGC_MOVING_FORWARD);
    }

    public boolean isMovingBackward() {
        return (_currentDirection == RGC_MOVING_BACKWARD);
    }

    public int getRowStart() {
        return _rowStart;
    }

    public int getRowEnd() {
        return _rowEnd;
    }


    public int getCurrentRow() {
        return _currentRow;
    }

    public int getCurrentCol() {
        return _currentCol;
    }

    public int getCheZoneStart() {
        return _cheZoneStart;
    }

    public int getCheZoneEnd() {
        return _cheZoneEnd;
    }


    public double getWorkZoneStartDistanceAlongAnchorLineString() {
        return _workZoneStartDistanceAlongAnchorLineString;
    }

    public double getWorkZoneEndDistanceAlongAnchorLineString() {
        return _workZoneEndDistanceAlongAnchorLineString;
    }

    public CURRENTACTIONCATEGORY getCurrentActionCategory() {
        return _currentActionCategory;
    }

    public double getTctSlackTime() {
        return _tctSlackTime;
    }

    public double getLastPriorityMoveEmt() {
        return _lastPriorityMoveEmt;
    }

    public boolean isAvailable() {
        return _availableToBeScheduled;
    }

    public boolean hasValidStartPosition() {
        return _startPositionIsValid;
    }

    public boolean isSuspended() {
        return _suspended;
    }

    public void setWorker(IRgcWorker inWorker) {
        _worker = inWorker;
    }

    public void setAssignedWorker(IRgcWorker inWorker) {
        _assignedWorker = inWorker;
    }

    public void setId(int inId) {
        _iD = inId;
    }

    /**
     * Records the direction locally and pushes it to the mutator of each non-null worker, so the
     * RGC and both workers stay in agreement.
     */
    public void updateCurrentWorkingDirection(int inCurrentWorkingDirection) {
        _currentDirection = inCurrentWorkingDirection;
        if (_worker != null) {
            _worker.getMutator().setWorkingDirection(inCurrentWorkingDirection);
        }
        if(_assignedWorker != null) {
            _assignedWorker.getMutator().setWorkingDirection(inCurrentWorkingDirection);
        }
    }

    public void setRowStart(int inRowStart) {
        _rowStart = inRowStart;
    }

    public void setRowEnd(int inRowEnd) {
        _rowEnd = inRowEnd;
    }

    public void incrementTimeSpentInCollisionAvoidance(double inTimeToAdd) {
        _timeSpentInCollisionAvoidance += inTimeToAdd;
    }

    public double getTimeSpentInCollisionAvoidance() {
        return _timeSpentInCollisionAvoidance;
    }

    public void setCurrentActionCategory(CURRENTACTIONCATEGORY inCurrentActionCategory) {
        _currentActionCategory = inCurrentActionCategory;
    }

    public void setCurrentState(CURRENTRGCACTION inCurrentStateCategory) {
        _currentState = inCurrentStateCategory;
    }

    public void setTctSlackTime(double inSlackTime) {
        _tctSlackTime = inSlackTime;
    }

    /**
     * Clears the row range to -1, which makes isWithinWorkZoneCourseGrain false for every
     * non-negative row, and withdraws the RGC from scheduling; suspend does the same except that
     * it sets the suspended flag instead of clearing it.
     */
    protected void deactivate() {
        LOGGER.debug("Deactivating " + getLoggingLabel());
        setRowStart(-1);
        setRowEnd(-1);
        setAvailability(false);
        setStartPositionIsValid(false);
        setSuspended(false);
    }

    protected void suspend() {
        LOGGER.debug("Suspending " + getLoggingLabel());
        setRowStart(-1);
        setRowEnd(-1);
        setAvailability(false);
        setStartPositionIsValid(false);
        setSuspended(true);
    }

    /**
     * The argument is indexed first by move type value, then by row, then by 0 for the first move
     * and 1 for the last move of that row; the row count comes from the list at index 0. Valid
     * rows need not be contiguous, because the result spans from the lowest valid row to the
     * highest. For example, with rows 0 to 4 and only rows 1, 2 and 4 valid, the che zone rows
     * become 1 to 4.
     */
    public void setCheZoneStartEndRow(List<ArrayList<ArrayList<RgcCompositeMoveData>>> inFirstLastMovePerRow) {
        LOGGER.debug("*** Set start and end rows");
        boolean debugEnabled = LOGGER.isDebugEnabled();

        if (debugEnabled) {
            LOGGER.debug(getLoggingLabel());
            LOGGER.debug("_cheZoneStartDistanceAlongTrack " + _cheZoneStartDistanceAlongTrack);
            LOGGER.debug("_cheZoneEndDistanceAlongTrack " + _cheZoneEndDistanceAlongTrack);
        }

        // Seeded with inverted sentinels so that the first valid row sets both ends; if no row is
        // valid they stay inverted and the check after the loop deactivates the RGC.
        _cheZoneStart = Integer.MAX_VALUE;
        _cheZoneEnd = Integer.MIN_VALUE + 1;
        boolean validRow;


        for (int rowIdx = 0; rowIdx < inFirstLastMovePerRow.get(0).size(); rowIdx++) {

            if (debugEnabled) {
                LOGGER.debug("row " + rowIdx);
            }
            validRow = true;

            // a row whose first or last move of any move type lies outside the che zone
            // is not part of the RGC's row pool for scheduling purposes
            for (RgcMoveType moveType : RgcMoveType.values()) {
                // Only the move types declared before NONE are checked, so declaration order in
                // RgcMoveType decides which types count here.
                if (moveType == RgcMoveType.NONE) {
                    break;
                }
                if (debugEnabled) {
                    LOGGER.debug("moveType " + moveType);
                }

                // Make sure both tz and train track dist are within the che zone for this RGC
                RgcCompositeMoveData firstMove = inFirstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0);
                RgcCompositeMoveData lastMove = inFirstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(1);
                // A move type with no first or last move in this row cannot invalidate the row.
                if ((firstMove != null) && (lastMove != null)) {
                    double firstMoveDistTzCm = firstMove.getDistanceAlongTrackFirstMoveInTzInCentimeters();
                    double firstMoveDistTrainCm = firstMove.getDistanceAlongTrackFirstMoveOnTrainInCentimeters();
                    double lastMoveDistTzCm = lastMove.getDistanceAlongTrackSecondMoveInTzInCentimeters();
                    double lastMoveDistTrainCm = lastMove.getDistanceAlongTrackSecondMoveOnTrainInCentimeters();
                    if (debugEnabled) {
                        LOGGER.debug("First move " + firstMove);
                        LOGGER.debug("firstMoveDistTzCm " + firstMoveDistTzCm);
                        LOGGER.debug("firstMoveDistTrainCm " + firstMoveDistTrainCm);
                        LOGGER.debug("Last move " + lastMove);
                        LOGGER.debug("lastMoveDistTzCm " + lastMoveDistTzCm);
                        LOGGER.debug("lastMoveDistTrainCm " + lastMoveDistTrainCm);
                    }
                    // The comparisons are written as negations, so a NaN distance also counts as
                    // outside the zone. First moves are tested against the zone start and last
                    // moves against the zone end; with a zone from 1000 to 5000, a first move at
                    // 900 in the transfer zone invalidates the row even when its train distance is
                    // 1200.
                    if ((!(firstMoveDistTzCm >= _cheZoneStartDistanceAlongTrack) || !(firstMoveDistTrainCm >= _cheZoneStartDistanceAlongTrack))
                            || (!(lastMoveDistTzCm <= _cheZoneEndDistanceAlongTrack) || !(lastMoveDistTrainCm <= _cheZoneEndDistanceAlongTrack))) {
                        validRow = false;
                        if (debugEnabled) {
                            LOGGER.debug("row " + rowIdx + " is invalid for " + getLoggingLabel());
                        }
                    }
                }
            }
            if (validRow) {
                if (_cheZoneStart > rowIdx) {
                    _cheZoneStart = rowIdx;
                }
                if (_cheZoneEnd < rowIdx) {
                    _cheZoneEnd = rowIdx;
                }
            }
        }
        // This is only true when no row passed, since any valid row sets both ends to at least the
        // same index.
        if (_cheZoneEnd < _cheZoneStart) {
            if (debugEnabled) {
                LOGGER.debug(getLoggingLabel() + " has a che zone that does not overlap any moves");
            }
            deactivate();
        } else {
            if (debugEnabled) {
                LOGGER.debug(getLoggingLabel() + " che start row: " + _cheZoneStart + " che end row: " + _cheZoneEnd);
            }
        }
    }

    /**
     * Takes the smallest start and largest end across the columns 0 to _numTracks-1. For example,
     * starts {0:3, 1:5} and ends {0:9, 1:12} give rows 3 to 12. Each of those columns needs an
     * entry in both maps, because a missing entry unboxes null and throws.
     */
    protected void setWorkZoneStartEndRowAfterRounding() {
        if (isAvailable()) {
            int startRowIdx = Integer.MAX_VALUE;
            int endRowIdx = Integer.MIN_VALUE + 1;

            for (int colIdx = 0; colIdx < _numTracks; ++colIdx) {
                if (_startRowBoundaryIndices.get(colIdx) < startRowIdx) {
                    startRowIdx = _startRowBoundaryIndices.get(colIdx);
                }
                if (endRowIdx < _endRowBoundaryIndices.get(colIdx)) {
                    endRowIdx = _endRowBoundaryIndices.get(colIdx);
                }
            }
            _rowStart = startRowIdx;
            _rowEnd = endRowIdx;
        } else {
            // An unavailable RGC gets the same -1 range that deactivate and suspend set.
            _rowStart = -1;
            _rowEnd = -1;
        }

    }

    /**
     * Sets position without any time ordering, clamping or line segment, unlike
     * updateCurrentPosition. A null waypoint keeps the previous one, and a negative row or column
     * keeps the previous index.
     */
    public void setCurrentPosition(@Nullable IRgcWaypoint inWaypoint, int inRow, int inCol, double inDistance, double inTime) {
        if (inWaypoint != null) {
            _currentPosition = inWaypoint;
        }
        _currentTime = inTime;
        if (inRow >= 0) {
            _currentRow = inRow;
        }
        if (inCol >= 0) {
            _currentCol = inCol;
        }
        _currentDistanceAlongTrack = inDistance;
    }

    /**
     * Three cases depend on the incoming time: an earlier time only refreshes row and column, an
     * equal time does the same, and a later time moves the position, clamps the distance into the
     * che zone and records the travel as a segment of time against distance.
     */
    public void updateCurrentPosition(@Nullable IRgcWaypoint inWaypoint, int inRow, int inCol, double inDistanceAlongTrack, double inTime) {
        // A time earlier than the current one is not recorded as travel, so the line list never
        // runs backward in time; only non-negative row and column indices are taken.
        if (Double.compare(_currentTime, inTime) > 0) {
            LOGGER.debug("Ignoring inconsistent update from time: " + _currentTime + " to time: " + inTime + " for " + getLoggingLabel());
            if (inRow >= 0) {
                LOGGER.debug("Updating rowIdx from: " + _currentRow + " to " + inRow + " at time: " + _currentTime + " to time: " + inTime + " for " + getLoggingLabel());
                _currentRow = inRow;
            }
            if (inCol >= 0) {
                _currentCol = inCol;
            }
            return;
        }

        if (Double.compare(_currentTime, inTime) == 0) {
            if (inRow >= 0) {
                LOGGER.debug("Updating rowIdx from: " + _currentRow + " to " + inRow + " at time: " + _currentTime + " to time: " + inTime + " for " + getLoggingLabel());
                _currentRow = inRow;
            }
            if (inCol >= 0) {
                _currentCol = inCol;
            }
            return;
        }

        // The prior time and distance are captured before any field changes, because they become
        // the start point of the new segment.
        double priorTime = _currentTime;
        double priorDistance = _currentDistanceAlongTrack;
        if (inWaypoint != null) {
            _currentPosition = inWaypoint;
        }
        _currentTime = inTime;
        if (inRow >= 0) {
            _currentRow = inRow;
        }
        if (inCol >= 0) {
            _currentCol = inCol;
        }
        // For example, with a che zone from 1000 to 5000, an incoming 5200 is stored as 5000 and
        // an incoming 800 as 1000.
        if (inDistanceAlongTrack > _cheZoneEndDistanceAlongTrack) {
            LOGGER.debug("Limiting travel distance of RGC" + _iD + " within che zone at time " + inTime);
            _currentDistanceAlongTrack = _cheZoneEndDistanceAlongTrack;
        } else if (inDistanceAlongTrack < _cheZoneStartDistanceAlongTrack) {
            LOGGER.debug("Limiting travel distance of RGC" + _iD + " within che zone at time " + inTime);
            _currentDistanceAlongTrack = _cheZoneStartDistanceAlongTrack;
        } else {
            _currentDistanceAlongTrack = inDistanceAlongTrack;
        }

        // extend the last segment when the RGC stayed at the same distance, otherwise start a new one
        if (!_lineList.isEmpty() && Double.compare(priorDistance, _currentDistanceAlongTrack) == 0 && _lineList.get(_lineList.size() - 1).isHorizontal()) {
            // Segment coordinates are (time, distance), so a horizontal segment is one where the
            // distance did not change. Staying at 500 from time 10 to time 20 stretches the last
            // segment to end at (20, 500) instead of adding another.
            LineSegment ls = _lineList.get(_lineList.size() - 1);
            ls.setCoordinates(ls.getCoordinate(0), new Coordinate(inTime, _currentDistanceAlongTrack));
        } else {
            // The first segment starts from the previous _currentTime and
            // _currentDistanceAlongTrack, which are 0.0 after initializeRgc unless set earlier.
            addToLineList(new LineSegment(priorTime, priorDistance, _currentTime, _currentDistanceAlongTrack));
        }

    }

    public void setWorkZoneStartDistanceAlongAnchorLineString(double inDistance) {
        _workZoneStartDistanceAlongAnchorLineString = inDistance;
    }

    public void setWorkZoneEndDistanceAlongAnchorLineString(double inDistance) {
        _workZoneEndDistanceAlongAnchorLineString = inDistance;
    }


    public void addToLineList(@NotNull LineSegment inLineSegment) {
        _lineList.add(inLineSegment);
    }

    public void addToMoveList(@NotNull IRgcMove inRgcMove) {
        _sequencedMoveList.add(inRgcMove);
    }


    /**
     * Stores the current time as the last priority move time, so it must be called after the
     * current time has been moved forward.
     */
    public void updateLastPriorityMoveEmt() {
        _lastPriorityMoveEmt = _currentTime;
    }

    public List<IRgcMove> getSequencedMoveList() {
        return _sequencedMoveList;
    }

    public void setAvailability(boolean inAvailable) {
        _availableToBeScheduled = inAvailable;
    }

    public void setStartPositionIsValid(boolean inValidStartPostition) {
        _startPositionIsValid = inValidStartPostition;
    }

    public void setSuspended(boolean inSuspended) {
        _suspended = inSuspended;
    }

    public enum CURRENTRGCACTION {
        UNLADENTROLLEYTOLOAD(0), UNLADENTROLLEYTODISCHARGE(1),
        LADENTROLLEYTOLOAD(2), LADENTTROLLEYTODISCHARGE(3),
        UNLADENGANTRYTOLOAD(4), UNLADENGANTRYTODISCHARGE(5),
        LADENGANTRYTOLOAD(6), LADENGANTRYTODISHCARGE(7),
        LADENLIFTTOLOAD(8), LADENTLIFTTODISCHARGE(9),
        UNLADENLIFTTOLOAD(10), UNLADENLIFTTODISCHARGE(11),
        LADENSETTOLOAD(12), LADENSETTODISCHARGE(13),
        UNLADENSETTOLOAD(14), UNLADENSETTODISCHARGE(15),
        STOPPED(16), ONBREAK(17), DONE(18);

        private final int _id;

        CURRENTRGCACTION(int inId) {
            _id = inId;
        }

        public int getValue() {
            return _id;
        }

    }

    public enum CURRENTACTIONCATEGORY {
        LOADING(0), DISCHARGING(2), NOOP(3);
        private final int _id;

        CURRENTACTIONCATEGORY(int inId) {
            _id = inId;
        }

        public int getValue() {
            return _id;
        }

    }

    /**
     * Resets the current time to 0.0 and marks the start position invalid. It appends one false
     * mark per track to the column list, which resetCurrentColAlreadyWorked and
     * markColAlreadyWorked then index by column.
     */
    public void initializeRgc(int inId, CURRENTRGCACTION inCurrentState, CURRENTACTIONCATEGORY inCurrentActionCategory,
                              boolean inAvailability, @NotNull IRgcWorker inWorker, int inNumTracks, double inMinSeparationDistanceInCM) {
        _iD = inId;
        _currentState = inCurrentState;
        _currentActionCategory = inCurrentActionCategory;
        _availableToBeScheduled = inAvailability;
        _startPositionIsValid = false;
        _worker = inWorker;
        _currentTime = 0.0;

        _numTracks = inNumTracks;
        _minSeparationDistanceInCM = inMinSeparationDistanceInCM;
        for (int i = 0; i < _numTracks; ++i) {
            _currentColAlreadyWorked.add(false);
        }
    }

    /**
     * Expects the column list to hold at least _numTracks entries, as initializeRgc provides.
     */
    public void resetCurrentColAlreadyWorked() {
        for (int i = 0; i < _numTracks; ++i) {
            _currentColAlreadyWorked.set(i, false);
        }
    }

    /**
     * inColumn must be a valid index below the list size, or List.set throws.
     */
    public void markColAlreadyWorked(int inColumn) {
        _currentColAlreadyWorked.set(inColumn, true);
    }

    /**
     * Rebuilds the table from scratch for this round, so work recorded in an earlier round does
     * not carry over. Nothing happens for an unavailable RGC, and the table is then left as it
     * was.
     */
    public void setRemainingMovesPerTrain(@NotNull IRgcSchedulerSolverModel inSolverModel) {
        LOGGER.debug("*** Setting remaining moves per train for " + getLoggingLabel());
        if (!isAvailable()) {
            return;
        }

        boolean debugEnabled = LOGGER.isDebugEnabled();

        //Fill the table with correct RGC assignments for this round. We will decrement them as they get scheduled one by one.
        _remainingMovesPerTrain.clear();

        int numRows = inSolverModel.getNumActiveRows();

        // This check only logs a warning; the loop below still runs and applies its own per-column
        // check.
        if (_rowStart > numRows || _rowEnd < 0) {
            LOGGER.warn("The startRow index is: " + _rowStart + "and endRow index is: " + _rowEnd);
        }
        for (IRgcRailTrack railTrack : inSolverModel.getRgcModel().getRailTracks()) {
            if (debugEnabled) {
                LOGGER.debug("railTrack " + railTrack);
            }
            // The column index comes from the rail track, and the boundary maps must hold an entry
            // for it or unboxing throws.
            int colIdx = railTrack.getZeroBasedIndex();
            if (_startRowBoundaryIndices.get(colIdx) <= numRows && _endRowBoundaryIndices.get(colIdx) >= 0) {
                List<RgcCompositeMoveData> compositeMoves = inSolverModel.getMoveMatrix().getCompositeMovesInCol(colIdx);
                for (RgcCompositeMoveData compositeMoveData : compositeMoves) {
                    int rowIdx = compositeMoveData.getRowIndex();
                    // Row bounds are inclusive at both ends: with boundaries 3 to 7, rows 3 and 7
                    // are counted and row 8 is not.
                    if (rowIdx >= _startRowBoundaryIndices.get(colIdx) && _endRowBoundaryIndices.get(colIdx) >= rowIdx) {
                        int workAvailable = compositeMoveData.getInitialWork();
                        if (debugEnabled) {
                            LOGGER.debug("workAvailable " + workAvailable);
                        }
                        // Moves already scheduled or with no initial work are left out, so the
                        // table counts only outstanding work.
                        if ((!compositeMoveData.hasBeenScheduled()) && workAvailable > 0) {
                            IRgcMove theMove = compositeMoveData.getFirstMove();
                            IRgcTrain theTrain = theMove.getRailcar().getTrain();
                            int moveTypeValue = compositeMoveData.getMoveType().getValue();
                            if (debugEnabled) {
                                LOGGER.debug("theMove " + theMove);
                                LOGGER.debug("theTrain " + theTrain);
                                LOGGER.debug("moveType " + compositeMoveData.getMoveType());
                            }
                            // The key is the train of the composite's first move together with the
                            // rail track of the loop, not the rail track held by the railcar.
                            if (_remainingMovesPerTrain.get(theTrain, railTrack) == null) {
                                // Each new entry is a list of zeros, one for each move type
                                // declared before NONE, so each move type value used as an index
                                // must be smaller than that count.
                                ArrayList<Integer> tmpArrayList = new ArrayList<Integer>(RgcMoveType.values().length - 1);
                                for (RgcMoveType moveIdx : RgcMoveType.values()) {
                                    if (moveIdx == RgcMoveType.NONE) {
                                        break;
                                    }
                                    tmpArrayList.add(0);
                                }

                                // For example, two unscheduled composites on the same train and
                                // track with type value 1 and work 2 and then 3 produce a list
                                // such as [0, 5, 0].
                                tmpArrayList.set(moveTypeValue, workAvailable);
                                if (debugEnabled) {
                                    LOGGER.debug("tmpArrayList to put " + tmpArrayList);
                                }
                                _remainingMovesPerTrain.put(theTrain, railTrack, tmpArrayList);
                            } else {
                                ArrayList<Integer> tmpArrayList = _remainingMovesPerTrain.get(theTrain, railTrack);
                                if (debugEnabled) {
                                    LOGGER.debug("tmpArrayList to set " + tmpArrayList);
                                }
                                // Later composites for the same train and track add to the count
                                // for their move type rather than replacing it.
                                tmpArrayList.set(moveTypeValue, tmpArrayList.get(moveTypeValue) + workAvailable);
                            }
                        }
                    }
                }
            } else {
                LOGGER.warn("Detected invalid row assignment. StartRow index is: " + _startRowBoundaryIndices.get(colIdx) + " and EndRow index is: " + _endRowBoundaryIndices.get(colIdx));
            }
        }


    }

    /**
     * Returns true when no moves of a lower move type remain for the move's train and rail track in this RGC's assigned work
     */
    public boolean isLeveledOffMove(@NotNull RgcMoveType inMoveType, @Nullable IRgcMove inMove, @Nullable RgcCompositeMoveData inCompositeMove) {
        // With neither argument there is no train to look up, so the move is treated as not
        // leveled off.
        if (inMove == null && inCompositeMove == null) {
            LOGGER.debug("isLeveledOffMove call with both move and Composite Move null");
            return false;
        }
        if (inMoveType != RgcMoveType.DISCHARGETOP) {   // DISCHARGETOP is always considered leveled off
            IRgcTrain theTrain;
            IRgcRailTrack theRailTrack;
            // When both are given, the single move is used and the composite move is ignored.
            if (inMove != null) {
                theTrain = inMove.getRailcar().getTrain();
                theRailTrack = inMove.getRailcar().getRailTrack();
            } else {
                theTrain = inCompositeMove.getFirstMove().getRailcar().getTrain();
                theRailTrack = inCompositeMove.getFirstMove().getRailcar().getRailTrack();
            }

            // Every type with a smaller value than inMoveType must have zero remaining. For the
            // type with the lowest value the loop body never runs, so the result is true even for
            // a train missing from the table. For example, checking a type of value 2 against the
            // list [0, 1, 0] returns false because type 1 still has one move left.
            for (RgcMoveType priorMoveTypes : RgcMoveType.values()) {
                if (priorMoveTypes.getValue() < inMoveType.getValue()) {
                    if (!_remainingMovesPerTrain.contains(theTrain, theRailTrack)) {
                        LOGGER.debug("Train " + theTrain.toString() + " is not part of " + getLoggingLabel() + " assigned work");
                        if (inMove != null) {
                            LOGGER.debug("Move: " + inMove.getNameKey() + " not considered by the RGC");
                        }
                        return false;  // The train and track are not part of this RGC's assigned work
                    } else if (_remainingMovesPerTrain.get(theTrain, theRailTrack).get(priorMoveTypes.getValue()) > 0) {
                        return false;  // Moves of a lower move type are still outstanding on this train
                    }
                }
            }
        }
        return true;
    }

    /**
     * The train and track must already be in the table, or the lookup returns null and throws. The
     * count is not floored at zero, and isLeveledOffMove treats anything at or below zero as
     * finished.
     */
    public void decrementRemainingMovesPerTrain(RgcMoveType inMoveType, IRgcTrain inTrain, IRgcRailTrack inRailTrack) {
        _remainingMovesPerTrain.get(inTrain, inRailTrack).set(inMoveType.getValue(), _remainingMovesPerTrain.get(inTrain, inRailTrack).get(inMoveType.getValue()) - 1);
    }

    public List<LineSegment> getLineList() {
        return _lineList;
    }

    public double getCurrentDistAlongTrack() {
        return _currentDistanceAlongTrack;
    }

    public double getMinSeparationDistance() {
        return _minSeparationDistanceInCM;
    }

    public boolean isDone() {
        return _currentState == CURRENTRGCACTION.DONE;
    }

    public void setDone() {
        _currentState = CURRENTRGCACTION.DONE;
    }

    public double getCurrentTime() {
        return _currentTime;
    }

    public List<Boolean> getCurrentColMarks() {
        return _currentColAlreadyWorked;
    }

    @Nullable
    public IRgcMove getCurrentMove() {
        return _currentMove;
    }

    public void setCurrentMove(@Nullable IRgcMove inMove) {
        _currentMove = inMove;
    }


    public void setFinishTime(double inFinishTime) {
        _finishTime = inFinishTime;
    }

    public double getFinishTime() {
        return _finishTime;
    }


    public double getCheZoneStartDistanceAlongTrack() {
        return _cheZoneStartDistanceAlongTrack;
    }

    public double getCheZoneEndDistanceAlongTrack() {
        return _cheZoneEndDistanceAlongTrack;
    }

    public double getOriginalCheZoneStartDistanceAlongTrack() {
        return _cheZoneOriginalStartDistanceAlongTrack;
    }

    public double getOriginalCheZoneEndDistanceAlongTrack() {
        return _cheZoneOriginalEndDistanceAlongTrack;
    }

    public void setCheZoneStartDistanceAlongTrack(double inStartDistanceAlongTrack) {
        _cheZoneStartDistanceAlongTrack = inStartDistanceAlongTrack;
    }

    /**
     * Sets both the working end bound and the original end bound; setCheZoneEndDistanceAlongTrack
     * changes only the working one, so later narrowing or widening leaves the original intact.
     */
    public void setOriginalCheZoneEndDistanceAlongTrack(double inEndDistanceAlongTrack) {
        _cheZoneEndDistanceAlongTrack = inEndDistanceAlongTrack;
        _cheZoneOriginalEndDistanceAlongTrack = inEndDistanceAlongTrack;
    }

    /**
     * Sets both the working start bound and the original start bound, in the same way as the end
     * setter above.
     */
    public void setOriginalCheZoneStartDistanceAlongTrack(double inStartDistanceAlongTrack) {
        _cheZoneStartDistanceAlongTrack = inStartDistanceAlongTrack;
        _cheZoneOriginalStartDistanceAlongTrack = inStartDistanceAlongTrack;
    }

    public void setCheZoneEndDistanceAlongTrack(double inEndDistanceAlongTrack) {
        _cheZoneEndDistanceAlongTrack = inEndDistanceAlongTrack;
    }

    /**
     * Allows 1 cm of slack on each side. With a zone from 1000 to 5000, a distance of 999 passes
     * and 998 fails, and 5001 passes. With the default bounds of 1E06 and -1E06, no distance
     * passes.
     */
    public boolean isWithinCheZone(double inDistanceAlongTrackInCM) {
        double zoneBoundaryWidthInCM = 1;
        return Double.compare(_cheZoneStartDistanceAlongTrack, inDistanceAlongTrackInCM + zoneBoundaryWidthInCM) <= 0 && Double.compare(inDistanceAlongTrackInCM - zoneBoundaryWidthInCM, _cheZoneEndDistanceAlongTrack) <= 0;
    }

    /**
     * Uses the original bounds with no slack, so both ends are inclusive and exact.
     */
    public boolean isWithinOriginalCheZone(double inDistanceAlongTrackInCM) {
        return Double.compare(_cheZoneOriginalStartDistanceAlongTrack, inDistanceAlongTrackInCM) <= 0 && Double.compare(inDistanceAlongTrackInCM, _cheZoneOriginalEndDistanceAlongTrack) <= 0;
    }


    /**
     * Uses the row range from setRowStart, setRowEnd or setWorkZoneStartEndRowAfterRounding; after
     * deactivate the range is -1 to -1.
     */
    public boolean isWithinWorkZoneCourseGrain(int inRow) {
        return (inRow >= _rowStart && inRow <= _rowEnd);
    }

    /**
     * Uses the extremes reached by the boundary setters, which can be wider than the rounded row
     * range.
     */
    public boolean isWithinWorkZoneFineGrain(double inRow) {
        return (inRow >= _minStartRow && inRow <= _maxEndRow);
    }

    /**
     * The minimum is only ever lowered and never recomputed from the map. Calling this with (0, 2)
     * and then (0, 6) leaves the map at {0:6}, but the minimum stays at 2.
     */
    public void setStartRowBoundaryIndices(int inColIdx, int inRowIndex) {
        if (_minStartRow > inRowIndex) {
            _minStartRow = inRowIndex;
        }
        _startRowBoundaryIndices.put(inColIdx, inRowIndex);
    }

    /**
     * The maximum is only ever raised, mirroring the start setter, even when a column's entry is
     * overwritten with a smaller row.
     */
    public void setEndRowBoundaryIndices(int inColIdx, int inRowIndex) {
        if (_maxEndRow < inRowIndex) {
            _maxEndRow = inRowIndex;
        }
        _endRowBoundaryIndices.put(inColIdx, inRowIndex);
    }

    public int getMinStartRow() {
        return _minStartRow;
    }

    public int getMaxEndRow() {
        return _maxEndRow;
    }

    public Map<Integer, Integer> getStartRowBoundaryIndices() {
        return _startRowBoundaryIndices;
    }

    public Map<Integer, Integer> getEndRowBoundaryIndices() {
        return _endRowBoundaryIndices;
    }

    public void setMinimumAllowableStartDistanceInCM(double inDistance) {
        _minAllowableStartDistance = inDistance;
    }

    public void setMaxAllowableEndDistanceInCM(double inDistance) {
        _maxAllowableEndDistance = inDistance;
    }

    public double getMaxAllowableEndDistanceInCM() {
        return _maxAllowableEndDistance;
    }

    public void setLockedRows() {
        _rowsLocked = true;
    }


    public void clearLockedRows() {
        _rowsLocked = false;
    }

    public void setWorkAllocated(double inWork) {
        _amountOfWork = inWork;
    }

    public double getWorkAllocated() {
        return _amountOfWork;
    }

    public boolean rowsLocked() {
        return _rowsLocked;
    }

    public boolean startCheZoneExtendible() {
        return _startCheZoneExtendible;
    }

    public boolean endCheZoneExtendible() {
        return _endCheZoneExtendible;
    }

    public void setCurrentTime(double inTime) {
        _currentTime = inTime;
    }


    /**
     * Dereferences the worker, so any method that logs with this label throws until a worker is
     * set.
     */
    public final String getLoggingLabel() {
        return "RGC" + getId() + " worker [" + getWorker().getNameKey() + "]";
    }

    protected void setStartCheZoneNotExtendible() {
        _startCheZoneExtendible = false;
    }

    protected void setEndCheZoneNotExtendible() {
        _endCheZoneExtendible = false;
    }

    private static final Logger LOGGER = Logger.getLogger(RgcStatus.class);

    protected int _rowStart = -1;
    protected int _rowEnd = -1;

    protected int _cheZoneStart;
    protected int _cheZoneEnd;
    /**
     * The defaults are inverted, with start above end, so no distance counts as inside either che
     * zone until the setters run.
     */
    protected double _cheZoneStartDistanceAlongTrack = 1E06;
    protected double _cheZoneEndDistanceAlongTrack = -1E06;
    protected double _cheZoneOriginalStartDistanceAlongTrack = 1E06;  // original doesn't get updated by the plain che zone setters
    protected double _cheZoneOriginalEndDistanceAlongTrack = -1E06;


    /**
     * amount of work allocated to this rgc
     */
    protected double _amountOfWork;

    /**
     * _timeToFinish is set and read by nothing shown here.
     */
    protected double _timeToFinish;

    /**
     * finish time of this rgc; -1 when not set
     */
    protected double _finishTime = -1.0D;


    /**
     * the current work state categories; "loading", "discharging", "noop"
     */
    protected CURRENTACTIONCATEGORY _currentActionCategory;

    /**
     * When true the RGC is available to be scheduled.
     * When false or not-yet-set, the RGC is ignored.
     */
    protected boolean _availableToBeScheduled;

    /**
     * list of moves in  sequential order as computed from the rgc engine
     */
    protected ArrayList<IRgcMove> _sequencedMoveList = new ArrayList<>();

    /**
     * A table representing the remaining moves the RGC needs to do for each action type associated with each train
     * Train+track -> (action * count) list
     */
    protected Table<IRgcTrain, IRgcRailTrack, ArrayList<Integer>> _remainingMovesPerTrain = HashBasedTable.create();

    /**
     * work zone start position, in terms of distance along anchor line string
     */
    protected double _workZoneStartDistanceAlongAnchorLineString;

    /**
     * work zone end position, in terms of distance along anchor line string
     */
    protected double _workZoneEndDistanceAlongAnchorLineString;


    /**
     * represents the amount of space this rgc requires to allow safe passage
     */
    protected double _minSeparationDistanceInCM;

    /**
     * an ordered list of line segments representing the distance of an rgc worker vs time along the anchor line string
     */
    protected List<LineSegment> _lineList = new ArrayList<>();

    /**
     * a convenience field indicating the 'time' context of lineseqment list
     */
    protected double _currentTime;

    /**
     * the last move scheduled; may be null
     */
    protected IRgcMove _currentMove;

    /**
     * a list of boolean column marks to know if it already worked
     */
    protected List<Boolean> _currentColAlreadyWorked = new ArrayList<>();

    /**
     * number of tracks
     */
    protected int _numTracks;

    /**
     * start row index per column
     */
    protected Map<Integer, Integer> _startRowBoundaryIndices = new HashMap<>();

    /**
     * end row index per column
     */
    protected Map<Integer, Integer> _endRowBoundaryIndices = new HashMap<>();


    /**
     * a flag indicating the locking status of its row assignment, true for locked false for unlocked
     */
    protected boolean _rowsLocked;

    /**
     * Both flags start true and are only ever cleared, through the protected setters below.
     */
    protected boolean _startCheZoneExtendible = true;
    protected boolean _endCheZoneExtendible = true;

    /**
     * Recorded through the setters; only the maximum has a getter here.
     */
    protected double _minAllowableStartDistance = Double.MAX_VALUE;
    protected double _maxAllowableEndDistance = Double.MIN_VALUE;

    /**
     * a convenience field giving the running total of time spent on work zone collision avoidance
     */
    protected double _timeSpentInCollisionAvoidance = 0.0D;

}
