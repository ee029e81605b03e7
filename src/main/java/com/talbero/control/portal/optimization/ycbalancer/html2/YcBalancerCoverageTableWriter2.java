/*
 * Renders one HTML data table of per-block coverage for a single solution, chosen by name as the
 * baseline or the recommended solution of the problem model. The constructor resolves the model,
 * the solution and its results once. addColumns and addData, called by the base writer, then emit
 * one row per block with seven numeric cells per demand time frame. The name also becomes part of
 * the template key, so a baseline table and a recommended table can be written into the same page
 * without clashing.
 */
package com.talbero.control.portal.optimization.ycbalancer.html2;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.control.rise.visualization2.AbstractDataTableWriter;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.optimization.rise.soln.Solution;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Prints the coverage detail.  In other words: What is each block covered with?
 *
 */
public class YcBalancerCoverageTableWriter2 extends AbstractDataTableWriter {

    /**
     * Name values for the constructor; the chosen one is also appended to the template key.
     */
    public static final String BASELINE = "baseline";
    public static final String RECOMMENDED = "recommended";

    final IYcBalancerModel _model;
    final Solution _solution;
    final YcBalancerResults _results;
    final String _name;

    protected static final String FLOAT_FORMAT = "%.1f";
    protected static final String BOLD_FLOAT_FORMAT = "<b>" + FLOAT_FORMAT + "</b>";

    /**
     * Constructs an instance of this table.  The inName parameter must be one of
     * the static constants {@link #BASELINE} or {@link #RECOMMENDED}.  Normally you'd only pick one,
     * just like in {@link NamedTreeMapWriter2}
     */
    public YcBalancerCoverageTableWriter2(RiseShell inShell, String inName) {
        YcBalancerProblemData problemData = (YcBalancerProblemData) inShell.findResource(RiseResources.PROBLEM_DATA);
        _model = problemData.getModel();

        // Only an exact BASELINE match selects the baseline solution; any other name, including
        // null, selects the recommended solution.
        Solution solution = BASELINE.equals(inName) ?
                _model.getBaselineSolution() :
                _model.getRecommendedSolution();

        _solution = solution;
        // The results are cast to YcBalancerResults, so the chosen solution's results must be of
        // that type or construction throws ClassCastException.
        _results = (YcBalancerResults) _solution.getResults();
        _name = inName;
    }

    @Override
    protected String getTemplateKey() {
        // For the baseline table this yields "$YcBalancerCoverageTableWriter2-baseline"; a
        // subclass would put its own simple name there instead.
        return '$' + this.getClass().getSimpleName() + '-' + _name;
    }

    @Override
    protected void addColumns() {
        addStringColumn("lane");
        addStringColumn("block");
        // Columns are declared in the same order addTimeFrame writes cells, seven per time frame,
        // so reordering one without the other misaligns the table. The three cumulative headers
        // carry no time-frame name, so they repeat unchanged once per frame.
        for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
            addNumberColumn(t.name() + "<BR>demand");
            addNumberColumn(t.name() + "<BR>coverage");
            addNumberColumn(t.name() + "<BR>capacity");
            addNumberColumn(t.name() + "<BR>surplus");

            addNumberColumn("cumul<BR>demand");
            addNumberColumn("cumul<BR>coverage");
            addNumberColumn("cumul<BR>deficit");
        }
    }

    @Override
    protected void addData() {
        List<IYcBalancerBlock> blocks = new ArrayList<>(_model.getBalancerBlocks().values());
        // The blocks are copied into a new list so they can be sorted, by lane name and then by
        // block name within a lane.
        blocks.sort(
                Comparator
                        .comparing(IYcBalancerBlock::getLaneName)
                        .thenComparing(IYcBalancerBlock::getBlockName));

        for (IYcBalancerBlock block : blocks) {
            block.getDemand();

            rowStart();
            addCell(block.getLaneName());
            addCell(block.getBlockName());
            for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
                addTimeFrame(block, t);
            }
            rowEnd();
        }
    }

    /**
     * Each value is written as text with one decimal place, for example 3 becomes "3.0".
     */
    void addTimeFrame(IYcBalancerBlock inBlock, DemandTimeFrame inTimeFrame) {

        DecimalFormat df = new DecimalFormat("0.0");
        double demand = inBlock.getDemand().getDemand(inTimeFrame.ordinal());

        double capacity = _results.getCraneCapacity(inBlock, inTimeFrame);
        double coverage = getCoverage(inBlock, inTimeFrame);
        // Surplus compares capacity with the coverage during this frame only and may be negative:
        // a capacity of 4.0 with coverage of 5.5 gives -1.5.
        double surplus = capacity - coverage;

        double cumulativeDemand = inBlock.getDemand().getCumulativeDemand(inTimeFrame.ordinal());
        double cumulativeCoverage = _results.getCoverage(inBlock).getCumulativeCoverage(inTimeFrame.ordinal());
        // The deficit is clamped at zero, so over-coverage shows as 0.0: a cumulative demand of 5
        // and coverage of 3 give 2, while 5 and 7 give 0.
        double cumulativeDeficit = Math.max(cumulativeDemand - cumulativeCoverage, 0);

        addCell(df.format(demand));

        addCell(df.format(coverage));

        addCell(df.format(capacity));

        addCell(df.format(surplus));

        addCell(df.format(cumulativeDemand));
        addCell(df.format(cumulativeCoverage));
        addCell(df.format(cumulativeDeficit));
    }

    /**
     * Returns the amount of coverage that is "during" the time frame,
     * as opposed to the amount of coverage that was just inherited from the past.
     */
    protected double getCoverage(IYcBalancerBlock inBlock, DemandTimeFrame inTimeFrame) {
        // Unlike the cumulative figure used for the deficit, this takes only the frame's own
        // coverage, indexed by the time frame's ordinal.
        IBlockCoverage coverage = _results.getCoverage(inBlock);
        return coverage.getCoverageDuring(inTimeFrame.ordinal());
    }
}
