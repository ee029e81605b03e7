/*
 * Produces a table of crane positions over time for the best solution, with one column per crane
 * ordered from the highest crane index to the lowest. Each timeslot from 0 through the maximum
 * assigned slot gets a start row at i and a lift row at i + 0.5, and after the last slot a single
 * end row is added at i + 1. For each slot, a map from crane index to assigned move is built
 * first. getMoveTooltipText uses that map to label each cell as container@position.
 */
package com.talbero.control.rise.visualization;

import com.google.common.collect.Lists;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.LinearCraneMotion;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YardCraneMotionTableWriter extends AbstractGoogleTableWriter {

    public YardCraneMotionTableWriter(YardCraneProblemData inProblemData, SearchResult inSearchResults) {
        _searchResults = inSearchResults;
        _problemData = inProblemData;
        // Table must order the cranes from right to left (largest index to smallest index).
        _orderedCranes = Lists.reverse(Arrays.asList(inProblemData.getCranes()));
    }

    @Override
    protected void addColumns() {
        // The first column carries the row's time value: whole slots for start and end rows, and
        // half slots for lift rows.
        addNumberColumn("timeslot");
        for(IRtgCrane crane : _orderedCranes) {
            addNumberColumn(crane.getCheName());
        }
    }

    @Override
    protected void addData() {

        Solution solution = _searchResults.getBestSolution();
        YardCraneResults results = (YardCraneResults) solution.getResults();
        // Decision state element 0 must be a CraneAssignmentDv; the cast fails on any other type.
        CraneAssignmentDv dv = (CraneAssignmentDv) solution.getDecisionState().get(0);

        int maxAssignedTimeslot = results.getMaxAssignedTimeSlot();

        // The bound is inclusive. For example, with a maximum slot of 2 the rows run 0, 0.5, 1,
        // 1.5, 2, 2.5 and end at 3, giving seven rows.
        for(int i = 0; i <= maxAssignedTimeslot; i++ ) {
            // Rebuilt for every slot by scanning all assignments; if two assignments share a crane
            // and slot, the later one overwrites the earlier one.
            Map<Integer, IRtgMove> craneJobMap = new HashMap<>();
            CraneAssignmentDv.Assignment[] assignments = dv.getAssignments();
            for(CraneAssignmentDv.Assignment assignment : assignments) {
                if (assignment.isAssigned() && assignment.getAssignedTimeSlot() == i) {
                   craneJobMap.put(assignment.getAssignedCrane(), _problemData.getJobs()[assignment.getJobIndex()]);
                }
            }


            // start row
            rowStart();
            addNumberCellInt(i);
            for(IRtgCrane crane : _orderedCranes) {
                LinearCraneMotion craneMotion = results.getCraneMotion(crane.getIndex(), i);
                // Positions are truncated to int for the cell value, while the tooltip keeps the
                // unrounded value.
                addNumberCellInt((int) results.getCraneMotion(crane.getIndex(), i).getStartPosition(),
                    getMoveTooltipText(craneJobMap, craneMotion, crane.getIndex(), "START"));
            }
            rowEnd();

            // move row
            rowStart();
            // The half-slot time is formatted with FLOAT_FORMAT, so slot 1 shows as 1.5.
            addNumberCellWithFormat(i + 0.5, FLOAT_FORMAT);
            for(IRtgCrane crane : _orderedCranes) {
                LinearCraneMotion craneMotion = results.getCraneMotion(crane.getIndex(), i);
                addNumberCellInt((int) results.getCraneMotion(crane.getIndex(), i).getIntermediatePosition(),
                    getMoveTooltipText(craneJobMap, craneMotion, crane.getIndex(), "LIFT"));
            }
            rowEnd();

            // end row
            if (i == maxAssignedTimeslot){
                rowStart();
                addNumberCellInt(i + 1);
                for(IRtgCrane crane : _orderedCranes) {
                    LinearCraneMotion craneMotion = results.getCraneMotion(crane.getIndex(), i);
                    addNumberCellInt((int) results.getCraneMotion(crane.getIndex(), i).getEndPosition(),
                        getMoveTooltipText(craneJobMap, craneMotion, crane.getIndex(), "SET"));
                }
                rowEnd();
            }

        }
    }

    /**
     * getMoveTooltipText should return a string which looks like the ToolTipText in the AngularGantt which
     * is containerName@position
     * @param inCraneJobMap a map of the assigned move to a crane, where the crane is denoted by the craneIndex
     * @param inCraneMotion the crane motion for the relative job
     * @param inCraneIndex index of the crane executing the move
     * @param inMoveStep identifier of the step of the move (one of START, LIFT, SET)
     * @return ToolTip String of the form "containerName@position"
     */

    private String getMoveTooltipText(Map<Integer, IRtgMove> inCraneJobMap, LinearCraneMotion inCraneMotion, int inCraneIndex, String inMoveStep) {
        // Null when the crane has no move in this slot; the container part of the tooltip then
        // stays "--".
        IRtgMove rtgMove =  inCraneJobMap.containsKey(inCraneIndex) ?
            inCraneJobMap.get(inCraneIndex) : null;
        String containerId = "--";
        String positionString = null;
        if (inMoveStep.equals("START")) {
            positionString = String.valueOf(inCraneMotion.getStartPosition());
        } else if (inMoveStep.equals("LIFT")) {
            if (rtgMove != null) {
                containerId = rtgMove.getContainerId();
                String logicalPos = rtgMove.findResource(IRtgMove.SECTION_NAME, rtgMove.getStartCoordinate().getBlockName() + "." + rtgMove.getStartCoordinate().getFirstBayIndex());
                positionString = logicalPos + " (" + (int) rtgMove.getStartCoordinate().getXCoord() + ")";
            } else {
                positionString = String.valueOf(inCraneMotion.getIntermediatePosition());
            }
        } else {
            positionString = String.valueOf(inCraneMotion.getEndPosition());
        }

        return containerId + "@" + positionString;
    }

    final SearchResult _searchResults;
    final YardCraneProblemData _problemData;
    final List<IRtgCrane> _orderedCranes;

    /**
     * One decimal place, used for the half-slot time values of the lift rows.
     */
    protected static final String FLOAT_FORMAT = "%.1f";
}
