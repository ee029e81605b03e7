/*
 * Renders one HTML table listing every demand range of the model's demand profile. Each row shows
 * the range's source description, move kind, time frame, demand, priority multiplier, block, and
 * the bay bounds the range covers. The eight cells written per row in addData match, in order, the
 * columns declared in addColumns.
 */
package com.talbero.control.portal.optimization.ycbalancer.html2;

import com.google.common.collect.Lists;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandRange;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.rise.visualization2.AbstractDataTableWriter;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;

import java.util.Comparator;
import java.util.List;

/**
 * Writes a list of the {@link com.talbero.control.portal.optimization.ycbalancer.model.DemandRange DemandRange}
 * objects
 *
 */
public class YcBalancerDemandRangeTableWriter2 extends AbstractDataTableWriter {

    private final RiseShell _shell;
    private final IYcBalancerModel _model;

    protected static final String FLOAT_FORMAT = "%.1f";

    public YcBalancerDemandRangeTableWriter2(RiseShell inShell) {
        _shell = inShell;

        YcBalancerProblemData problemData = (YcBalancerProblemData) inShell.findResource(RiseResources.PROBLEM_DATA);
        _model = problemData.getModel();
    }

    @Override
    protected void addColumns() {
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
        // The ranges are copied into a new list so they can be sorted without touching the
        // profile. They are sorted by source description and then by block name; List.sort is
        // stable, so ties keep the profile's order.
        List<DemandRange> ranges = Lists.newArrayList(_model.getDemandProfile().getAllDemandRanges());
        ranges.sort(
                Comparator.comparing((DemandRange r) -> r.getDemandSource().getDescription())
                        .thenComparing((DemandRange r) -> r.getBlockRange().getBlockName()));

        for (DemandRange range : ranges) {
            rowStart();
            addCell(range.getDemandSource().getDescription());
            addCell(range.getDemandSource().getMoveKind().getName());
            addCell(range.getTimeFrame().name());
            addCell(range.getDemand());
            addCell(range.getDemandSource().getPriorityMultiplier());
            addCell(range.getBlockRange().getBlockName());
            // The start row and end row columns are filled from the first and last bay indexes of
            // the range.
            addCell(range.getBlockRange().getFirstBayIndex());
            addCell(range.getBlockRange().getLastBayIndex());
            rowEnd();
        }
    }
}
