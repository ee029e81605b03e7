/*
 * Builds the AGV imbalance HTML report by loading its template and filling a discharge and a load
 * section, each with a stacked chart and an imbalance table drawn from the AgvToQcCounter
 * registered on the controller. Each chart and table writer is handed this builder as its template
 * along with the key set through setTemplateKey. The template must contain every key; replace
 * throws on a missing one and fills only the first occurrence. Thresholds and the software version
 * fill the remaining placeholders.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.RangeSet;
import com.talbero.control.timelines.analysis.AgvToQcCounter;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.ICapacityModel;

import java.io.StringWriter;
import java.util.Map;

public class AgvImbalanceHtmlBuilder extends AbstractFileTemplate
{
    private final TimelineController _controller;
    private final AgvToQcCounter _agvCounter;

    public AgvImbalanceHtmlBuilder(TimelineController inController)
    {
        super();
        _controller = inController;
        _agvCounter = (AgvToQcCounter) inController.findResource(AgvToQcCounter.KEY);
    }

    @Override
    protected void makeReplacements(StringWriter inWriter)
    {
        writeDischargeAgvStackChart();
        writeDischargeAgvImbalanceTable();

        writeLoadAgvStackChart();
        writeLoadAgvImbalanceTable();

        replace("$Version", _controller.getSoftwareVersion());
    }

    protected void writeDischargeAgvStackChart()
    {
        Map<String, ICapacityModel> dischargeAgvCounts = _agvCounter.getDischargeAgvsTravelingToQc();
        StackedQcCountsChartWriter writer = new StackedQcCountsChartWriter(_controller);
        writer.setData(_agvCounter.getDateRange(), dischargeAgvCounts);
        writer.setTemplateKey("$DischargeAgvStackChart");
        writer.write(this);
    }

    protected void writeDischargeAgvImbalanceTable()
    {
        // The resource must be an Integer: anything else fails the cast, and null fails on
        // unboxing.
        final int threshold = (Integer) _controller.findResource(AgvToQcCounter.AGV_QC_IMBALANCE_DISCHARGE_THRESHOLD);
        RangeSet<Long> dischargeImbalances = _agvCounter.getDischargeImbalanceIntervals();
        Map<String, ICapacityModel> dischargeAgvCounts = _agvCounter.getDischargeAgvsTravelingToQc();
        QcImbalanceTableWriter writer = new QcImbalanceTableWriter(_controller);
        // The threshold given to the table is also written into the page text just below, so the
        // two always match.
        writer.setData(dischargeImbalances, dischargeAgvCounts, threshold);
        writer.setTemplateKey("$DischargeAgvImbalanceTable");
        writer.write(this);

        replace("$DischargeThreshold", Integer.toString(threshold));
    }

    protected void writeLoadAgvStackChart()
    {
        Map<String, ICapacityModel> loadAgvCounts = _agvCounter.getLoadAgvsTravelingToQc();
        StackedQcCountsChartWriter writer = new StackedQcCountsChartWriter(_controller);
        writer.setData(_agvCounter.getDateRange(), loadAgvCounts);
        writer.setTemplateKey("$LoadAgvStackChart");
        writer.write(this);
    }

    protected void writeLoadAgvImbalanceTable()
    {
        final int threshold = (Integer) _controller.findResource(AgvToQcCounter.AGV_QC_IMBALANCE_LOAD_THRESHOLD);
        RangeSet<Long> loadImbalances = _agvCounter.getLoadImbalanceIntervals();
        Map<String, ICapacityModel> loadAgvCounts = _agvCounter.getLoadAgvsTravelingToQc();
        QcImbalanceTableWriter writer = new QcImbalanceTableWriter(_controller);
        writer.setData(loadImbalances, loadAgvCounts, threshold);
        writer.setTemplateKey("$LoadAgvImbalanceTable");
        writer.write(this);

        replace("$LoadThreshold", Integer.toString(threshold));
    }

    @Override
    protected String getTemplateLocation()
    {
        return "testdata/timelines/agv_imbalance_template.html";
    }
}
