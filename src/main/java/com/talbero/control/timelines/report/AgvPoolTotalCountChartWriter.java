/*
 * Emits a time-series table with a date-time column and one occupancy column per pool. It has one
 * row for each distinct timestamp found in any pool's total series, plus the manager's end date. A
 * row stamped at a given time shows each pool's occupancy taken at the timestamp before it.
 */
package com.talbero.control.timelines.report;

import com.talbero.control.timelines.model.IAgvPool;
import com.talbero.control.timelines.model.IAgvPoolManager;

import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class AgvPoolTotalCountChartWriter extends AbstractGoogleTableWriter {
    private final IAgvPoolManager _agvPoolManager;

    public AgvPoolTotalCountChartWriter(IAgvPoolManager inAgvPoolManager) {
        _agvPoolManager = inAgvPoolManager;
    }

    @Override
    protected void addColumns() {
        addDateTimeColumn("Time");
        for (IAgvPool p : _agvPoolManager) {
            addNumberColumn(p.getPoolID());
        }
    }

    @Override
    protected void addData() {
        Iterator<Long> it = getTimes().iterator();
        // The set always contains the end date, so next() has an element. The first row uses the
        // same time for both the stamp and the lookup.
        Long prev = it.next();

        addRows(prev, prev);

        while (it.hasNext()) {
            Long time = it.next();
            // A timestamp of 0 produces no row, but it still becomes prev, so the next row reads
            // occupancy at time 0.
            if (time != 0) {
                addRows(prev, time);
            }
            prev = time;
        }
    }

    private void addRows(Long inPrev, Long inNext) {
        rowStart();
        addDateCell(new Date(inNext));

        for (IAgvPool p : _agvPoolManager) {
            addNumberCellInt(p.getTotal().getOccupancyAtTime(inPrev));
        }
        rowEnd();
    }

    private SortedSet<Long> getTimes() {
        SortedSet<Long> timeSet = new TreeSet<>();

        for (IAgvPool p : _agvPoolManager) {
            timeSet.addAll(p.getTotal().getTimeSeries().keySet());
        }
        timeSet.add(_agvPoolManager.getEndDate().getTime());

        return timeSet;
    }

    @Override
    public void write(IStringTemplate inTemplate) {
        // Fills "$AgvPoolChartWriter" rather than a key derived from this class name, and does not
        // go through the base write.
        inTemplate.replace("$AgvPoolChartWriter", getTableContent());
    }
}
