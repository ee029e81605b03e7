/*
 * Fills the AGV pool report template with the pool ID and software version, then has
 * AgvPoolChartWriter substitute its table under its default key "$AgvPoolChartWriter" and hands
 * the same template to AgvPoolPieChartWriter.
 */
package com.talbero.control.timelines.report;

import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IAgvPool;

import java.io.StringWriter;

public class AgvPoolHtmlBuilder extends AbstractFileTemplate
{
    private final IAgvPool _agvPool;
    private final TimelineController _controller;

    public AgvPoolHtmlBuilder(IAgvPool inAgvPool, TimelineController inController)
    {
        super();
        _agvPool = inAgvPool;
        _controller = inController;
    }

    @Override
    protected void makeReplacements(StringWriter inWriter)
    {
        replace("$ChePoolId", _agvPool.getPoolID());
        replace("$Version", _controller.getSoftwareVersion());

        // Each writer edits this builder's buffer through replace, so write or
        // getProcessedContents must already have loaded the template.
        new AgvPoolChartWriter(_agvPool, _controller).write(this);
        new AgvPoolPieChartWriter(_controller, _agvPool).write(this);
    }

    @Override
    protected String getTemplateLocation()
    {
        return "testdata/timelines/agv_pool_template.html";
    }
}
