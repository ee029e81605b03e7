/*
 * Summarises demand per lane. For each block group of the layout, sorted by name, it writes the
 * number of cranes whose last known position lies in that lane, the demand in each time frame, the
 * total, and the demand-to-crane ratio. While filling rows it tracks the largest single-frame
 * demand, which write publishes under the template key suffixed ".max".
 */
package com.talbero.control.portal.optimization.ycbalancer.html;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.control.timelines.report.IStringTemplate;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.yard.business.layout.IBlockGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class YcBalancerDemandSummaryTableWriter extends AbstractGoogleTableWriter {

  protected static final String FLOAT_FORMAT = "%.1f";

  final IYcBalancerModel _model;
  /**
   * Starts at 1.0, so the published maximum is never below 1.0, even when every demand is smaller
   * or zero.
   */
  double _maxDemand = 1.0;

  public YcBalancerDemandSummaryTableWriter(RiseShell inShell) {
    YcBalancerProblemData problemData = (YcBalancerProblemData) inShell.findResource(RiseResources.PROBLEM_DATA);
    _model = problemData.getModel();
  }

  @Override
  public void write(IStringTemplate inTemplate) {
    super.write(inTemplate);
    inTemplate.replaceAll(getTemplateKey() + ".max", Float.toString((float)_maxDemand));
  }

  @Override
  protected void addColumns() {
    addStringColumn("lane");
    addNumberColumn("current<BR>num cranes");

    for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
      addNumberColumn("demand<BR>" + t.name());
    }
    addNumberColumn("demand<BR>total");
    addNumberColumn("demand to crane<BR>ratio");
  }

  @Override
  protected void addData() {
    List<IBlockGroup> lanes = new ArrayList<>(_model.getLayout().getBlockGroups());
    lanes.sort(Comparator.comparing(IBlockGroup::getGroupName));
    Multiset<String> craneCounts = getCraneCounts();
    IDemandValues demandValues = _model.getDemandValues();
    for (IBlockGroup lane : lanes) {
      rowStart();
      addStringCell(lane.getGroupName());
      // A lane with no cranes gets a count of 0 from the multiset rather than a missing entry.
      int craneCount = craneCounts.count(lane.getGroupName());
      addNumberCellInt(craneCount);
      double sum = 0;
      for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
        double demand = demandValues.getDemandForLane(lane, t);
        if (demand > _maxDemand) {
          _maxDemand = demand;
        }
        sum += demand;
        addNumberCellWithFormat(demand, FLOAT_FORMAT);
      }
      addNumberCellWithFormat(sum, FLOAT_FORMAT);

      // The division is done in double: a demand of 30.0 over 4 cranes gives 7.5. With 0 cranes
      // the result is infinity, or NaN when demand is also zero, and either is written with the
      // "--" format.
      double ratio = sum / craneCount;
      if (Double.isFinite(ratio)) {
        addNumberCellWithFormat(ratio, FLOAT_FORMAT);
      } else {
        addNumberCellWithFormat(ratio, "--");

      }
      rowEnd();
    }
  }

  /**
   * Each crane is counted once, under the name of the block group containing its last known
   * position, so the counts over all lanes add up to the number of cranes.
   */
  protected Multiset<String> getCraneCounts() {
    Multiset<String> set = HashMultiset.create();
    for (IYcBalancerCrane c : _model.getCranes()) {
      String laneName = _model.getLayout().findBlockGroupContaining(c.getLastKnownPosition()).getGroupName();
      set.add(laneName);
    }
    return set;
  }
}
