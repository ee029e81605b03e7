/*
 * Turns the pool's capacity models into a step-shaped time series by gathering every time point at
 * which any of the five models records a value, plus the pool manager's start and end dates, and
 * writing one row per point. Each row pairs a time with the occupancies held since the previous
 * point, so values change only when the next point is reached.
 */
package com.talbero.control.timelines.report;

import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IAgvPool;
import com.talbero.control.timelines.model.IAgvPoolManager;
import com.talbero.control.timelines.model.ICapacityModel;

import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * AgvPoolChartWriter writes a Google Visualization JavaScript table into a stringBuilder to act as
 * a template replacement in a static HTML file. The table shows, over time, how many AGVs of the pool
 * are unavailable, laden, unladen working, stalled and presumed idle.
 */
public class AgvPoolChartWriter extends AbstractGoogleTableWriter
{
    private final IAgvPool _agvPool;
    private final ICapacityModel _laden;
    private final ICapacityModel _unladen;
    private final ICapacityModel _unavailable;
    private final ICapacityModel _idle;
    private final ICapacityModel _stalled;
    private final IAgvPoolManager _agvPoolManager;

    public AgvPoolChartWriter(IAgvPool inAgvPool, TimelineController inController)
    {
        super();

        _agvPool = inAgvPool;
        _agvPoolManager = inController.getInstance(IAgvPoolManager.class);

        _laden = _agvPool.getLadenWorking();
        _unladen = _agvPool.getUnladenWorking();
        _unavailable = _agvPool.getUnavailable();
        _stalled = _agvPool.getStalled();
        _idle = _agvPool.getIdle();
    }

    @Override
    protected void addColumns()
    {
        addDateTimeColumn("Time");
        addNumberColumn("Unavailable");
        addNumberColumn("Laden");
        addNumberColumn("Unladen (Working)");
        addNumberColumn("Stalled");
        addNumberColumn("Presumed Idle");
    }

    @Override
    protected void addData()
    {
        // The set always holds the start and end dates, so the first next() has an element.
        Iterator<Long> it = getTimes().iterator();
        Long prev = it.next();

        // The first row uses its own time for both stamp and values: with points 1000, 5000 and
        // 9000, rows stamped 1000, 5000 and 9000 show values at 1000, 1000 and 5000.
        addRows(prev, prev);
        while (it.hasNext())
        {
            Long time = it.next();

            // time 0 gets no row
            if(time != 0)
            {
                addRows(prev, time);
            }
            // prev advances even past a skipped zero time, so the next row reads values at 0.
            prev = time;
        }
    }

    private SortedSet<Long> getTimes()
    {
        // A TreeSet sorts the times and merges duplicates shared by several models.
        SortedSet<Long> timeSet = new TreeSet<>();
        timeSet.add(_agvPoolManager.getStartDate().getTime());
        timeSet.add(_agvPoolManager.getEndDate().getTime());
        timeSet.addAll(_laden.getTimeSeries().keySet());
        timeSet.addAll(_unladen.getTimeSeries().keySet());
        timeSet.addAll(_unavailable.getTimeSeries().keySet());
        timeSet.addAll(_idle.getTimeSeries().keySet());
        timeSet.addAll(_stalled.getTimeSeries().keySet());
        return timeSet;
    }

    
    private void addRows(Long inPrev, Long inNext)
    {
        rowStart();
        addDateCell(new Date(inNext));
        // Cell order must follow the column order set in addColumns.
        addNumberCellInt(_unavailable.getOccupancyAtTime(inPrev));
        addNumberCellInt(_laden.getOccupancyAtTime(inPrev));
        addNumberCellInt(_unladen.getOccupancyAtTime(inPrev));
        addNumberCellInt(_stalled.getOccupancyAtTime(inPrev));
        addNumberCellInt(_idle.getOccupancyAtTime(inPrev));
        rowEnd();

    }
}
