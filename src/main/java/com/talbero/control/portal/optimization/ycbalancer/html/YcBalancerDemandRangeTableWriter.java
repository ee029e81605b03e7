/*
 * Lists every demand range of the model's demand profile as one table row. Each row shows the
 * source description, move kind, time frame, demand, priority multiplier, block and bay span. Rows
 * are sorted by source description and then by block name; because List.sort is stable, ranges
 * that tie on both keep the profile's order.
 */
package com.talbero.control.portal.optimization.ycbalancer.html;

import com.google.common.collect.Lists;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandRange;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;

import java.util.Comparator;
import java.util.List;

public class YcBalancerDemandRangeTableWriter extends AbstractGoogleTableWriter {

  private final RiseShell _shell;
  private final IYcBalancerModel _model;

  protected static final String FLOAT_FORMAT = "%.1f";

  public YcBalancerDemandRangeTableWriter(RiseShell inShell) {
    _shell = inShell;
    YcBalancerProblemData problemData = (YcBalancerProblemData) inShell.findResource(RiseResources.PROBLEM_DATA);
    _model = problemData.getModel();
  }

  @Override
  protected void addColumns() {
    // There are eight columns, and addData fills them in the same order with eight cells per
    // range.
    addStringColumn("description");
    addStringColumn("move kind");
    addStringColumn("time frame");
    addNumberColumn("demand");
    addNumberColumn("priority");
    addStringColumn("block");
    addNumberColumn("start row");
    addNumberColumn("end row");
  }

  @Override
  protected void addData() {
    // The ranges are copied into a new list, so sorting leaves the profile's collection untouched.
    List<DemandRange> ranges = Lists.newArrayList(_model.getDemandProfile().getAllDemandRanges());
    ranges.sort(Comparator.comparing((DemandRange r) -> r.getDemandSource().getDescription())
            .thenComparing((DemandRange r) -> r.getBlockRange().getBlockName()));
    for (DemandRange range : ranges) {
      rowStart();
      addStringCell(range.getDemandSource().getDescription());
      addStringCell(range.getDemandSource().getMoveKind().getName());
      addStringCell(range.getTimeFrame().name());
      addNumberCellWithFormat(range.getDemand(), FLOAT_FORMAT);
      // The priority column shows the source's priority multiplier, not a rank.
      addNumberCellWithFormat(range.getDemandSource().getPriorityMultiplier(), FLOAT_FORMAT);
      addStringCell(range.getBlockRange().getBlockName());
      // The start row and end row are the first and last bay indices of the block range.
      addNumberCellInt(range.getBlockRange().getFirstBayIndex());
      addNumberCellInt(range.getBlockRange().getLastBayIndex());
      rowEnd();
    }
  }
}
