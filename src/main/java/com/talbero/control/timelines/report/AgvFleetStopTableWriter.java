/*
 * Lists each AGV fleet stop interval reported by the AgvFleetStopCalculator as a table row with a
 * running number starting at 1, the duration in seconds and the start and end times.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Range;
import com.talbero.control.timelines.analysis.AgvFleetStopCalculator;
import com.talbero.control.timelines.control.TimelineController;

import java.util.Date;

public class AgvFleetStopTableWriter extends AbstractGoogleTableWriter
{
    private final AgvFleetStopCalculator _fleetStopCalculator;

    public AgvFleetStopTableWriter(TimelineController inController)
    {
        super();
        _fleetStopCalculator = inController.getInstance(AgvFleetStopCalculator.class);
    }

    @Override
    protected void addColumns()
    {
        addNumberColumn("id");
        addNumberColumn("duration");
        addDateTimeColumn("start");
        addDateTimeColumn("end");
    }

    @Override
    protected void addData()
    {
        int rowNumber = 1;
        // Guava's lowerEndpoint and upperEndpoint throw for unbounded ranges, so every range must
        // be bounded on both ends.
        for (Range<Date> r : _fleetStopCalculator.asRanges())
        {
            rowStart();
            Date start = r.lowerEndpoint();
            Date end = r.upperEndpoint();
            long duration = duration(start, end);

            addNumberCellInt(rowNumber++);
            // Durations are truncated to whole seconds: a stop from 10:00:00 to 10:01:30 lasts
            // 90,000 ms and shows "90s".
            addNumberCellWithFormat(toSeconds(duration), "%ds");
            addDateCell(start);
            addDateCell(end);
            rowEnd();
        }
    }

    protected long duration(Date inStart, Date inEnd)
    {
        return (inEnd.getTime() - inStart.getTime());
    }
}
