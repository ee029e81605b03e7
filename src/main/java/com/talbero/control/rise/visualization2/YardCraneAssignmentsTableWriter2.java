/*
 * Lays out the best solution's crane assignments as a grid: one row per crane, in reverse of the
 * model's crane order, and one column per time slot from t-now to t+max. The constructor reads the
 * maximum assigned slot once from the best solution's results. That value sizes both the header
 * and the cell loop, so the two stay in step. Each slot cell describes the job assigned to that
 * crane at that time, or shows -- when the slot is empty.
 */
package com.talbero.control.rise.visualization2;

import com.google.common.collect.Lists;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes an table of all YC assignments, sorted by crane and with time left to right.
 */
public class YardCraneAssignmentsTableWriter2 extends AbstractDataTableWriter {

    final YardCraneProblemData _problemData;
    final SearchResult _searchResults;
    final int _maxAssignedTimeSlot;
    final boolean _hasTransferZones;

    public YardCraneAssignmentsTableWriter2(YardCraneProblemData inProblemData, SearchResult inSearchResults) {
        _problemData = inProblemData;
        _searchResults = inSearchResults;

        // The results must be YardCraneResults, or the cast fails.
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
        // With a maximum slot of 3, the headers are t-now, t+1, t+2 and t+3: four slot columns
        // after the three fixed ones.
        for (int i = 0; i < _maxAssignedTimeSlot; i++) {
            addStringColumn("t+" + (i + 1));
        }
    }

    @Override
    protected void addData() {
        // Only the first decision-state entry is read, and it must be a CraneAssignmentDv.
        CraneAssignmentDv dv = (CraneAssignmentDv) _searchResults.getBestSolution().getDecisionState().get(0);
        List<IRtgCrane> craneList = Lists.reverse(new ArrayList<>(_problemData.getModel().getCranes()));
        for (IRtgCrane crane : craneList) {
            CraneAssignmentDv.Assignment[] assignments = dv.getAssignmentsForCrane(crane.getIndex());
            rowStart();
            addCell(crane.getIndex());
            addCell(crane.getCheName());
            addCell(crane.findResource(IRtgCrane.LAST_SECTION_NAME, crane.getLastKnownPosition().getBlockName() + "." + crane.getLastKnownPosition().getFirstBayIndex()));
            // The bound is inclusive and slot 0 is t-now, so each crane's assignment array needs
            // at least max+1 entries.
            for (int t = 0; t <= _maxAssignedTimeSlot; t++) {
                addAssignmentCell(assignments[t]);
            }
            rowEnd();
        }
    }

    protected void addAssignmentCell(CraneAssignmentDv.Assignment inAssignment) {
        if (inAssignment == null) {
            addCell("--");
        } else {
            // The assignment's job index is a position in the problem's jobs array.
            IRtgMove move = _problemData.getJobs()[inAssignment.getJobIndex()];
            addCell(getMoveDetails(move));
        }
    }

    private String getMoveDetails(IRtgMove inRtgMove) {
        ICoordinate coord = inRtgMove.getStowageBlockCoordinate();
        String position = inRtgMove.findResource(IRtgMove.SECTION_NAME, coord.getBlockName() + "." + coord.getFirstBayIndex());
        // Builds HTML text: the name key in bold, with * for the current move, then PRIORITY_FETCH
        // when the move is flagged, then the purpose name followed by at and the position. addCell
        // appends this text unescaped.
        return "<b>" + inRtgMove.getNameKey() + (inRtgMove.isCurrentMove() ? "*" : "") + "</b>"
                + "<br>" + (inRtgMove.isMarkedForPriority() ? "PRIORITY_FETCH<br>" : "")
                + inRtgMove.getWaMovePurpose().getName()
                + " at " + position;
    }
}
