package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Shared allocation and feasibility helpers for RGC scheduling. They rely on _rgcList being
 * ordered from grid start to grid end.
 */
public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {
    protected IRgcSchedulerConfigurationProvider _configProvider;
    protected IRgcSchedulerSolverModel _solverModel;
    protected IRgcSchedulerFeasibleMoveView _feasibleMoveView;
    protected Serializable[] _lockedRgcForRow;

    private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);
    protected final List<RgcStatus> _rgcList = new ArrayList<>();
    protected IRailAlignmentCalculator _railAlignmentCalculator;
    final Map<IRgcWorker, ArrayList<IRgcMove>> _mapOfEligibleMovesPerWorker = new HashMap<>();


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
}
