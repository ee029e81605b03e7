/*
 * Writes one Google table row per job in the problem data. Each row describes the move, the crane
 * whose current assignment holds it, its estimated time, its reefer, priority and readiness flags,
 * its planned truck and arrival stage, and its start and end yard positions. The optional
 * target-time column is decided once in addColumns and read again in addData, so columns must be
 * added before data for the headers and cells to line up.
 */
package com.talbero.control.rise.visualization;

import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.yard.business.layout.ICoordinate;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

public class RtgMovesTableWriter extends AbstractGoogleTableWriter {


    final YardCraneProblemData _problemData;
    final SearchResult _searchResults;
    /**
     * Set by setDisplayTargetTimeRange; true when at least one job has a target time range.
     */
    boolean _displayTargetTimeRange = false;

    public RtgMovesTableWriter(YardCraneProblemData inProblemData, SearchResult inSearchResults) {
        _problemData = inProblemData;
        _searchResults = inSearchResults;
    }

    @Override
    protected void addColumns() {
        setDisplayTargetTimeRange();
        addNumberColumn("jobIndex");
        addStringColumn("unit");
        addStringColumn("movePurpose");
        addStringColumn("dispatchedTo");
        addStringColumn("moveKind");
        addStringColumn("moveTime");

        if (_displayTargetTimeRange) {
            addStringColumn("targetTime");
        }
        addStringColumn("isReefer");
        addStringColumn("priorityFetch");
        addStringColumn("readyToExecute");
        addStringColumn("plannedTruck");
        addStringColumn("truckArrivalState");
        addStringColumn("startBlock");
        addNumberColumn("startRow");
        addNumberColumn("startCell");
        addNumberColumn("startTier");
        addStringColumn("endBlock");
        addNumberColumn("endRow");
        addNumberColumn("endCell");
        addNumberColumn("endTier");
    }

    protected void setDisplayTargetTimeRange() {
        // When every range is null the column is dropped entirely, giving 19 columns instead of
        // 20.
        _displayTargetTimeRange = Arrays.stream(_problemData.getJobs())
                .map(IRtgMove::getTargetTimeRange)
                .anyMatch(Objects::nonNull);
    }

    @Override
    protected void addData() {

        // Times print as hour:minute:second in the JVM default time zone; the date part is
        // dropped.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        for (IRtgMove move : _problemData.getJobs()) {
            rowStart();
            addNumberCellInt(move.getIndex());
            addStringCell(move.getContainerId());
            addStringCell(move.getWaMovePurpose().getKey());

            addDispatchedCrane(move);

            String moveKindString = (move.getWiMoveKind() != null) ? move.getWiMoveKind().getName() : "UNKNOWN";
            addStringCell(moveKindString);
            // The estimated time is treated as epoch milliseconds; a null time shows --.
            addStringCell(move.getEstimatedMoveTime() != null ? sdf.format(new Date(move.getEstimatedMoveTime())) : "--");
            if (_displayTargetTimeRange) {
                addStringCell(Objects.toString(move.getTargetTimeRange(), "--"));
            }
            Boolean moveIsReefer = move.getValue(IRtgMove.IS_REEFER);
            // A move without the reefer value prints -- rather than null.
            addStringCell(Objects.toString(moveIsReefer,"--"));
            addStringCell(String.valueOf(move.isMarkedForPriority()));
            addStringCell(String.valueOf(move.isReadyToExecute()));

            addStringCell(move.getTruck().getTruckName());
            ITruckProperties.ArrivalStage arrivalStage = move.getTruck().getTruckArrivalStage();
            String displayTruckStage = arrivalStage.toString();

            // An inbound move whose truck is not dispatched and is not a future truck is shown as not on a truck
            if (move.isInbound() && ITruckProperties.ArrivalStage.NOT_DISPATCHED.equals(arrivalStage) && !move.getTruck().getTruckName().startsWith("futureTruck-")) {
                displayTruckStage = "NOT_ON_TRUCK";
            }
            addStringCell(displayTruckStage);
            addCoordinate(move.getStartCoordinate());
            addCoordinate(move.getEndCoordinate());
            rowEnd();
        }
    }

    /**
     * Scans the cranes in order and takes the first whose current assignment contains the move, so
     * each row may cost a pass over all cranes. A crane with no current assignment is skipped, and
     * an unmatched move gets an empty cell so later columns stay aligned.
     */
    void addDispatchedCrane(IRtgMove inMove) {
        IRtgCrane executingThisMove = null;
        for (IRtgCrane crane : _problemData.getCranes()) {
            IRtgAssignment currentAssignment = crane.getCurrentAssignment();
            if (currentAssignment != null && currentAssignment.getMoves().contains(inMove)) {
                executingThisMove = crane;
                break;
            }
        }

        if (executingThisMove != null) {
            addStringCell(executingThisMove.getCheName());
        } else {
            addEmptyStringCell();
        }
    }

    /**
     * Writes four cells: the block name, then the first bay, cell and tier index; the bay index
     * fills the Row column.
     */
    void addCoordinate(ICoordinate inCoordinate) {
        addStringCell(inCoordinate.getBlockName());
        addNumberCellInt(inCoordinate.getFirstBayIndex());
        addNumberCellInt(inCoordinate.getFirstCellIndex());
        addNumberCellInt(inCoordinate.getFirstTierIndex());
    }

}
