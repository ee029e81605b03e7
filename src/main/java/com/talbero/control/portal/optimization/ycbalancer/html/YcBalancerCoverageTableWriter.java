/*
 * Builds a per-block coverage table for one solution of the balancer model, choosing the baseline
 * or the recommended solution by the name passed in. The name also suffixes the template key, so a
 * baseline table and a recommended table can sit on the same page. addColumns and addData must
 * stay in step: two string columns come first, then seven number columns per time frame, which
 * addTimeFrame fills with seven cells in the same order.
 */
package com.talbero.control.portal.optimization.ycbalancer.html;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.optimization.rise.soln.Solution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Class {@code YcBalancerCoverageTableWriter} writes a table for each block with the coverage of each time frame
 */
public class YcBalancerCoverageTableWriter extends AbstractGoogleTableWriter {
  public static final String BASELINE = "baseline";
  public static final String RECOMMENDED = "recommended";
  protected static final String FLOAT_FORMAT = "%.1f";
  protected static final String BOLD_FLOAT_FORMAT = "<b>%.1f</b>";

  final IYcBalancerModel _model;
  final Solution _solution;
  final YcBalancerResults _results;
  final String _name;

  /**
   * Any name other than BASELINE, including null, selects the recommended solution. The solution's
   * results are cast to YcBalancerResults, which every per-cell lookup below relies on.
   */
  public YcBalancerCoverageTableWriter(RiseShell inShell, String inName) {
    YcBalancerProblemData problemData = (YcBalancerProblemData) inShell.findResource(RiseResources.PROBLEM_DATA);
    _model = problemData.getModel();
    _solution = BASELINE.equals(inName) ? _model.getBaselineSolution() : _model.getRecommendedSolution();
    _results = (YcBalancerResults)_solution.getResults();
    _name = inName;
  }

  @Override
  protected String getTemplateKey() {
    // For the name "baseline" the key is "$YcBalancerCoverageTableWriter-baseline". The simple
    // name comes from the runtime class, so a subclass gets its own key.
    return '$' + getClass().getSimpleName() + '-' + _name;
  }

  @Override
  protected void addColumns() {
    addStringColumn("lane");
    addStringColumn("block");
    for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
      addNumberColumn(t.name() + "<BR>demand");
      addNumberColumn(t.name() + "<BR>coverage");
      addNumberColumn(t.name() + "<BR>capacity");
      addNumberColumn(t.name() + "<BR>surplus");

      // The cumulative columns are added inside the loop, once per time frame, to match the seven
      // cells addTimeFrame writes for each frame.
      addNumberColumn("cumul<BR>demand");
      addNumberColumn("cumul<BR>coverage");
      addNumberColumn("cumul<BR>deficit");
    }
  }

  @Override
  protected void addData() {
    List<IYcBalancerBlock> blocks = new ArrayList<>(_model.getBalancerBlocks().values());
    // Rows are ordered by lane name, then by block name. The sort runs on a new list, so the
    // model's map is not reordered.
    blocks.sort(Comparator.comparing(IYcBalancerBlock::getLaneName)
            .thenComparing(IYcBalancerBlock::getBlockName));
    for (IYcBalancerBlock block : blocks) {
      rowStart();
      addStringCell(block.getLaneName());
      addStringCell(block.getBlockName());
      for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
        addTimeFrame(block, t);
      }
      rowEnd();
    }
  }

  void addTimeFrame(IYcBalancerBlock inBlock, DemandTimeFrame inTimeFrame) {
    double demand = inBlock.getDemand().getDemand(inTimeFrame.ordinal());
    double capacity = _results.getCraneCapacity(inBlock, inTimeFrame);
    double coverage = getCoverage(inBlock, inTimeFrame);
    // Surplus is capacity minus coverage and may be negative; for example, capacity 8.0 and
    // coverage 10.5 give -2.5.
    double surplus = capacity - coverage;

    double cumulativeDemand = inBlock.getDemand().getCumulativeDemand(inTimeFrame.ordinal());
    double cumulativeCoverage = _results.getCoverage(inBlock).getCumulativeCoverage(inTimeFrame.ordinal());
    // The deficit is clamped at zero: cumulative demand 12 and coverage 9 give 3, while demand 9
    // and coverage 12 give 0 rather than -3.
    double cumulativeDeficit = Math.max(cumulativeDemand - cumulativeCoverage, 0.0);

    addNumberCellWithFormat(demand, FLOAT_FORMAT);
    addNumberCellWithFormat(coverage, FLOAT_FORMAT);
    addNumberCellWithFormat(capacity, FLOAT_FORMAT);
    addNumberCellWithFormat(surplus, FLOAT_FORMAT);

    // The cumulative values use the bold format so they stand out from the per-frame figures.
    addNumberCellWithFormat(cumulativeDemand, BOLD_FLOAT_FORMAT);
    addNumberCellWithFormat(cumulativeCoverage, BOLD_FLOAT_FORMAT);
    addNumberCellWithFormat(cumulativeDeficit, BOLD_FLOAT_FORMAT);
  }

  protected double getCoverage(IYcBalancerBlock inBlock, DemandTimeFrame inTimeFrame) {
    IBlockCoverage coverage = _results.getCoverage(inBlock);
    return coverage.getCoverageDuring(inTimeFrame.ordinal());
  }

}
