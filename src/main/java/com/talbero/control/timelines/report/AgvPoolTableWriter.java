/*
 * Writes one table row for each pool the manager yields. Each row holds a link to the pool's chart
 * page, the maximum size, the rounded average size, and four cells giving time in minutes plus a
 * percentage of the report window. The window bounds are read from the manager once, at
 * construction.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Range;
import com.talbero.control.timelines.model.IAgvPool;
import com.talbero.control.timelines.model.IAgvPoolManager;

import java.util.concurrent.TimeUnit;

public class AgvPoolTableWriter extends AbstractGoogleTableWriter {

    private final IAgvPoolManager _agvPoolManager;
    private long _startTime;
    private long _endTime;

    public AgvPoolTableWriter(IAgvPoolManager inAgvPoolManager) {
        _agvPoolManager = inAgvPoolManager;
        _startTime = _agvPoolManager.getStartDate().getTime();
        _endTime = _agvPoolManager.getEndDate().getTime();
    }

    @Override
    protected void addColumns() {
        addStringColumn("pool name");
        addNumberColumn("max pool size");
        addNumberColumn("average pool size");
        addNumberColumn("active time<BR>(at least one AGV in pool)");
        addNumberColumn("availability 1<BR>(at least 1 idle AGV)");
        addNumberColumn("availability 2<BR>(at least 2 idle AGVs)");
        addNumberColumn("availability 3<BR>(at least 3 idle AGVs)");
    }

    @Override
    protected void addData() {
        for (IAgvPool agvPool : _agvPoolManager) {
            addRow(agvPool);
        }
    }

    private void addRow(IAgvPool inAgvPool) {
        rowStart();
        // Links to agv_pool_chart_<poolId>.html, with the pool ID also used as the link text.
        addStringCell(getHtmlLoc(inAgvPool.getPoolID()));
        addNumberCellInt(inAgvPool.maxSize());
        addNumberCellInt((int) Math.round(inAgvPool.averagePoolSize(_startTime, _endTime)));
        long totalActiveTime = inAgvPool.getActiveTimeMillis(_startTime, _endTime);
        long total = _endTime - _startTime;
        // This is float arithmetic, so a zero-length window gives Infinity or NaN rather than an
        // exception. Example: 2,700,000 ms active in a 3,600,000 ms window is 75.0, shown as "45
        // minutes (75.0%)".
        float percentage = totalActiveTime * 100f / total;
        // toMinutes truncates, so 119,999 ms shows as "1 minutes".
        String durationWords = TimeUnit.MILLISECONDS.toMinutes(totalActiveTime) + " minutes";
        addNumberCellWithFormat(percentage, durationWords + " (%.1f%%)");
        addAvailability(inAgvPool, 1);
        addAvailability(inAgvPool, 2);
        addAvailability(inAgvPool, 3);
        rowEnd();
    }

    private void addAvailability(IAgvPool inPool, int inValue) {
        long total = _endTime - _startTime;
        // Range.atLeast(inValue) asks for the time inside the window when the idle count is
        // inValue or more, matching the "at least n idle AGVs" column headers.
        long availability1 = inPool.getIdle().getTotalMillis(_startTime, _endTime, Range.atLeast(inValue));
        float precentageIdle = availability1 * 100f / total;
        String durationWords = TimeUnit.MILLISECONDS.toMinutes(availability1) + " minutes";
        addNumberCellWithFormat(precentageIdle, durationWords + " (%.1f%%)");
    }

    private String getHtmlLoc(String inChePoolId) {
        return "<a href=\"agv_pool_chart_" + inChePoolId + ".html\">" + inChePoolId + "</a>";
    }
}
