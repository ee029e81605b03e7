package com.talbero.control.portal.optimization.rgc;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.talbero.external.optimization.AbstractSolveStrategy;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base for RGC scheduler solve strategies that share rows among RGCs. Row arrays are indexed by
 * active row number.
 */
public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {

    protected IRgcSchedulerSolverModel _solverModel;
    protected boolean[] _assignableRow; // Boolean array of rows that are assignable
    protected Serializable[] _lockedRgcForRow; // Index represents row number, value represents RGC - row is locked to RGC

    private static final Logger LOGGER = Logger.getLogger( BaseRgcSchedulerSolveStrategy.class );

    // Estimated work per move type (outer index) and row (inner index)
    protected final List<ArrayList<Double>> _workPerRow = new ArrayList<ArrayList<Double>>();

    protected final List<RgcStatus> _rgcList = new ArrayList<RgcStatus>();

    protected IRailAlignmentCalculator _railAlignmentCalculator;

    // Intermediate lists of move data for first (index 0) and last (index 1) moves in row
    protected List<ArrayList<ArrayList<RgcCompositeMoveData>>> _firstLastMovePerRow;

    protected boolean _isWiSequenceSolve;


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
                                    (workPerRgc.get(rgcIdx) < 1.0E-6) || (lastRowThatIsLockedToCurrentRgc >= rowIdx)) && // Very small value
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

}
