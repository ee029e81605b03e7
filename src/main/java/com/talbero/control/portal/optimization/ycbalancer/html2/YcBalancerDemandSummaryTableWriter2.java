/*
 * Renders a per-lane summary table. For each block group of the layout, sorted by name, it shows
 * how many cranes currently sit in it, the lane's demand in each time frame, the total demand and
 * the demand per crane. Crane counts are computed once per addData call from each crane's last
 * known position and are then looked up by lane name.
 */
package com.talbero.control.portal.optimization.ycbalancer.html2;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.rise.visualization2.AbstractDataTableWriter;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.yard.business.layout.IBlockGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class YcBalancerDemandSummaryTableWriter2 extends AbstractDataTableWriter {

    final IYcBalancerModel _model;

    /**
     * Largest single-frame lane demand seen by addData. It starts at 1, so only demands above 1
     * replace it, and it carries over from one addData call to the next.
     */
    double _maxDemand = 1;
    protected static final String FLOAT_FORMAT = "%.1f";

    public YcBalancerDemandSummaryTableWriter2(RiseShell inShell) {
        YcBalancerProblemData problemData = (YcBalancerProblemData) inShell.findResource(RiseResources.PROBLEM_DATA);
        _model = problemData.getModel();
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
            addCell(lane.getGroupName());
            // Multiset.count gives 0 for a lane with no crane, which makes the ratio below
            // non-finite.
            int craneCount = craneCounts.count(lane.getGroupName());
            addCell(craneCount);
            double sum = 0;
            // The per-frame cells follow the order of DemandTimeFrame.VALUES, matching the headers
            // added in addColumns.
            for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
                double demand = demandValues.getDemandForLane(lane, t);
                if (demand > _maxDemand) {
                    _maxDemand = demand;
                }
                sum += demand;
                addCell(demand);
            }
            addCell(sum);
            // The ratio is the total demand of the lane over its crane count. For example, 6.0
            // demand with 2 cranes gives 3.0. A lane with no crane shows "--".
            double ratio = sum / craneCount;
            addCell(Double.isFinite(ratio) ? ratio : "--");
            rowEnd();
        }
    }

    /**
     * Maps each crane to the name of the block group that contains its last known position and
     * counts the names, so two cranes in lane "A" give "A" a count of 2.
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
