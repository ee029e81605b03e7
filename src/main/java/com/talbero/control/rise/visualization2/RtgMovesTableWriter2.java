/*
 * Writes one row per job, in the order of the problem's jobs array: identity, purpose, the crane
 * currently holding the job, timing, flags, truck state, and start and end yard coordinates.
 * addColumns scans all jobs to decide whether a targetTime column appears, and addData reads the
 * same flag. This works only because getTableContent calls addColumns first. The search result is
 * stored, but every cell comes from the problem data.
 */
package com.talbero.control.rise.visualization2;

import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.yard.business.layout.ICoordinate;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/**
 * Writes a table of the RTG moves in the problem.
 */
public class RtgMovesTableWriter2 extends AbstractDataTableWriter {

    final YardCraneProblemData _problemData;
    final SearchResult _searchResults;
    /**
     * Stays false until addColumns runs, and both the header and the cells depend on it. That
     * keeps rows as wide as the header: 19 cells, or 20 with targetTime.
     */
    boolean _displayTargetTimeRange = false;

    public RtgMovesTableWriter2(YardCraneProblemData inProblemData, SearchResult inSearchResults) {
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
        // True when at least one job has a target time range; jobs without one then show -- in
        // that column.
        _displayTargetTimeRange = Arrays.stream(_problemData.getJobs())
                .map(IRtgMove::getTargetTimeRange)
                .anyMatch(Objects::nonNull);
    }

    @Override
    protected void addData() {
        // Shows only the time of day, in the JVM's default time zone, so moves at the same clock
        // time on different days look alike.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        for (IRtgMove move : _problemData.getJobs()) {
            rowStart();
            addCell(move.getIndex());
            addCell(move.getContainerId());
            addCell(move.getWaMovePurpose().getKey());
            addDispatchedCrane(move);
            String moveKindString = move.getWiMoveKind() != null ? move.getWiMoveKind().getName() : "UNKNOWN";
            addCell(moveKindString);
            // The estimated move time is read as epoch milliseconds, and a missing estimate shows
            // --.
            addCell(move.getEstimatedMoveTime() != null ? sdf.format(new Date(move.getEstimatedMoveTime())) : "--");
            if (_displayTargetTimeRange) {
                addCell(Objects.toString(move.getTargetTimeRange(), "--"));
            }
            // The cast fails with ClassCastException if the stored value is not a Boolean, and a
            // null value prints --.
            Boolean moveIsReefer = (Boolean) move.getValue(IRtgMove.IS_REEFER);
            addCell(Objects.toString(moveIsReefer, "--"));
            addCell(String.valueOf(move.isMarkedForPriority()));
            addCell(String.valueOf(move.isReadyToExecute()));
            addCell(move.getTruck().getTruckName());
            ITruckProperties.ArrivalStage arrivalStage = move.getTruck().getTruckArrivalStage();
            String displayTruckStage = arrivalStage.toString();
            if (move.isInbound() && ITruckProperties.ArrivalStage.NOT_DISPATCHED.equals(arrivalStage)) {
                // inbound moves whose truck is not dispatched are shown as NOT_ON_TRUCK,
                // except moves planned on placeholder future trucks
                if (!move.getTruck().getTruckName().startsWith("futureTruck-"))
                    displayTruckStage = "NOT_ON_TRUCK";
            }
            addCell(displayTruckStage);
            addCoordinate(move.getStartCoordinate());
            addCoordinate(move.getEndCoordinate());
            rowEnd();
        }
    }

    /**
     * Always adds four cells: block name, then first bay, cell and tier index. The bay index fills
     * the header's Row column.
     */
    void addCoordinate(ICoordinate inCoordinate) {
        addCell(inCoordinate.getBlockName());
        addCell(inCoordinate.getFirstBayIndex());
        addCell(inCoordinate.getFirstCellIndex());
        addCell(inCoordinate.getFirstTierIndex());
    }

    void addDispatchedCrane(IRtgMove inMove) {
        // Takes the first crane whose current assignment contains the move, skipping cranes that
        // have no current assignment. This costs one scan over all cranes for every row. When
        // nothing matches, an empty cell keeps the columns aligned.
        IRtgCrane executingThisMove = null;

        for (IRtgCrane crane : _problemData.getCranes()) {
            IRtgAssignment currentAssignment = crane.getCurrentAssignment();
            if (currentAssignment != null && currentAssignment.getMoves().contains(inMove)) {
                executingThisMove = crane;
                break;
            }
        }

        if (executingThisMove != null) {
            addCell(executingThisMove.getCheName());
        } else {
            addCell("");
        }
    }
}
