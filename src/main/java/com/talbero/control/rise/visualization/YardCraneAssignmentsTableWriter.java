/*
 * Writes a grid of crane assignments from the best solution. There is one row per model crane, in
 * reverse of the model's order, giving its index, name and last position, then one cell per time
 * slot from now up to the highest slot assigned in the results. Each assigned cell shows an HTML
 * summary of the job in that slot, and an empty slot shows --.
 */
package com.talbero.control.rise.visualization;

import com.google.common.collect.Lists;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Write a table of crane assignments by time slot
 */
public class YardCraneAssignmentsTableWriter extends AbstractGoogleTableWriter {
    final YardCraneProblemData _problemData;
    final SearchResult _searchResults;
    /**
     * Highest assigned slot; columns run from t-now to t+ this value, so a maximum of 3 gives
     * t-now, t+1, t+2 and t+3.
     */
    final int _maxAssignedTimeSlot;

    final boolean _hasTransferZones;

    public YardCraneAssignmentsTableWriter(YardCraneProblemData inProblemData, SearchResult inSearchResults) {
        _problemData = inProblemData;
        _searchResults = inSearchResults;

        YardCraneResults results = (YardCraneResults) _searchResults.getBestSolution().getResults();
        _maxAssignedTimeSlot = results.getMaxAssignedTimeSlot();
        _hasTransferZones = _problemData.getModel().getRtgLane().getAllBlocks().stream().anyMatch(IBlockRange::isTransferZone);
    }

    @Override
    protected void addColumns() {
        addNumberColumn("craneIndex");
        addStringColumn("crane");
        addStringColumn("lastPosition");
        addStringColumn("t-now");
        for (int i=0; i< _maxAssignedTimeSlot ; i++) {
            addStringColumn("t+" + (i+1));
        }
    }

    @Override
    protected void addData() {
        // Reads the first decision-state entry, which must be a CraneAssignmentDv; any other type
        // fails the cast.
        CraneAssignmentDv dv = (CraneAssignmentDv) _searchResults.getBestSolution().getDecisionState().get(0);
        List<IRtgCrane> craneList = Lists.reverse(new ArrayList<>(_problemData.getModel().getCranes()));
        for (IRtgCrane crane : craneList) {
            CraneAssignmentDv.Assignment[] assignments = dv.getAssignmentsForCrane(crane.getIndex());
            rowStart();
            addNumberCellInt(crane.getIndex());
            addStringCell(crane.getCheName());
            // The second argument of the section-name lookup is the block name and first bay
            // joined by a dot, so block A1, bay 12 gives A1.12.
            addStringCell(crane.findResource(IRtgCrane.LAST_SECTION_NAME, crane.getLastKnownPosition().getBlockName() + "." + crane.getLastKnownPosition().getFirstBayIndex()));
            // The inclusive bound makes the cell count the maximum plus one, matching the columns;
            // each crane's assignment array must hold at least that many entries.
            for (int t=0 ; t<=_maxAssignedTimeSlot ; t++) {
                addAssignmentCell(assignments[t]);
            }
            rowEnd();
        }
    }

    protected void addAssignmentCell(CraneAssignmentDv.Assignment inAssignment) {
        if (inAssignment == null) {
            addStringCell("--");
        } else {
            // The assignment's job index is used directly as a position in the problem's job
            // array.
            IRtgMove move = _problemData.getJobs()[inAssignment.getJobIndex()];
            addStringCell(getMoveDetails(move));
        }
    }

    private String getMoveDetails(IRtgMove inRtgMove) {
        ICoordinate coord = inRtgMove.getStowageBlockCoordinate();
        String position = inRtgMove.findResource(IRtgMove.SECTION_NAME, (coord.getBlockName() + "." + coord.getFirstBayIndex()));

        // A current move gets an asterisk after its name, and a priority-marked move gets an extra
        // PRIORITY_FETCH line before its purpose and position.
        return "<b>" + inRtgMove.getNameKey()
                + ((inRtgMove.isCurrentMove()) ? "*" : "")
                + "</b><br>"
                + ((inRtgMove.isMarkedForPriority()) ? "PRIORITY_FETCH<br>" : "")
                + inRtgMove.getWaMovePurpose().getName()
                + " at "
                + position;
    }
}
