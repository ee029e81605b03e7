/*
 * Builds a two-column table of state name and whole seconds for one AGV pool, plus a color list
 * kept in step with it, so that each pie slice gets a chosen color. Most rows count seconds from
 * the pool's state-time multiset, which is read once in the constructor. The idle and unavailable
 * rows instead integrate capacity models over the pool manager's start and end dates. write calls
 * the base write before getColors, so any rows added during that call already have their colors in
 * the list.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IAgvPool;
import com.talbero.control.timelines.model.IAgvPoolManager;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.control.timelines.model.IntervalType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import static com.talbero.control.timelines.model.IntervalType.*;

/**
* Helper Class to create the needed arrays for a Google PieChart
*/
public class AgvPoolPieChartWriter extends AbstractGoogleTableWriter {
    final TimelineController _controller;
    final IAgvPool _agvPool;
    /**
     * Per-state seconds. count returns 0 for a state that never occurred, so such a row still
     * appears with zero.
     */
    final Multiset<IntervalType> _times;
    /**
     * Gets one entry per addRow call, in row order, so color index i belongs to table row i.
     */
    final List<Color> _colors = new ArrayList<>();

    public AgvPoolPieChartWriter(TimelineController inController, IAgvPool inAgvPool) {
        _controller = inController;
        _agvPool = inAgvPool;
        _times = _agvPool.getStateTimesInSeconds();
    }

    @Override
    public void write(IStringTemplate inTemplate) {
        super.write(inTemplate);
        // The key is built from the runtime simple class name, for example
        // "$AgvPoolPieChartWriter.colors", so a subclass writes under its own key.
        inTemplate.replace('$' + getClass().getSimpleName() + ".colors", getColors());
    }

    @Override
    protected void addColumns() {
        addStringColumn("state");
        addNumberColumn("time (s)");
    }

    @Override
    protected void addData() {
        Color baseGreen = Color.decode("#008000");
        // Idle seconds come from integrating the pool's idle model over the manager's date range,
        // not from _times.
        addRow("PRESUMED_IDLE", getSeconds(_agvPool.getIdle()), baseGreen);
        addRow(AGV_STATUS_STALLED, Color.LIGHT_GRAY);
        Color myBlue = Color.decode("#2929a3");
        addRow(AGV_STATUS_UNLADEN_DRIVING, myBlue);
        // myBlue is reassigned on every call, so each waiting row gets brighter applied once more
        // than the row before it, and all of them derive from the driving color.
        addRow(AGV_STATUS_UNLADEN_WAITING_AFTER_DISPATCH, myBlue = brighter(myBlue));
        addRow(AGV_STATUS_UNLADEN_WAITING_AT_ASC, myBlue = brighter(myBlue));
        addRow(AGV_STATUS_UNLADEN_WAITING_AT_QC, myBlue = brighter(myBlue));
        addRow(AGV_STATUS_UNLADEN_WAITING_AT_PB, myBlue = brighter(myBlue));
        addRow(AGV_STATUS_UNLADEN_WAITING_AT_RAIL, myBlue = brighter(myBlue));
        Color myOrange = Color.decode("#b35900");
        addRow(AGV_STATUS_LADEN_DRIVING, myOrange);
        addRow(AGV_STATUS_LADEN_WAITING_AFTER_DISPATCH, myOrange = brighter(myOrange));
        addRow(AGV_STATUS_LADEN_WAITING_AT_ASC, myOrange = brighter(myOrange));
        addRow(AGV_STATUS_LADEN_WAITING_AT_QC, myOrange = brighter(myOrange));
        addRow(AGV_STATUS_LADEN_WAITING_AT_PB, myOrange = brighter(myOrange));
        addRow(AGV_STATUS_LADEN_WAITING_AT_RAIL, myOrange = brighter(myOrange));
        addRow(AGV_STATUS_LADEN_WITHOUT_JOB, myOrange = brighter(myOrange));

        Color baseRed = Color.decode("#991f00");
        // Recharge seconds are taken out of the unavailable total and shown as their own slice, so
        // they are not counted twice. For example, 3600 s unavailable with 900 s of recharge gives
        // 2700 here.
        addRow("UNAVAILABLE", getSeconds(_agvPool.getUnavailable()) - _times.count(AGV_STATUS_RECHARGE), baseRed);
        addRow(AGV_STATUS_RECHARGE, brighter(baseRed));
    }

    protected void addRow(IntervalType inType, Color inColor) {
        addRow(inType.name(), _times.count(inType), inColor);
    }

    /**
     * Integrates the status over time and extracts the seconds
     * @param inModel The model to integrate
     */
    protected int getSeconds(ICapacityModel inModel) {
        IAgvPoolManager manager = _controller.getInstance(IAgvPoolManager.class);
        long startTime = manager.getStartDate().getTime();
        long endTime = manager.getEndDate().getTime();
        // Adding 500 before the integer division by 1000 rounds milliseconds half up to seconds:
        // 1499 ms becomes 1999 / 1000 = 1, and 1500 ms becomes 2000 / 1000 = 2.
        long idle = (long)inModel.integrate(startTime, endTime) + 500;//rounding!
        return (int) (idle / 1000);
    }

    protected void addRow(String inName, int inSeconds, Color inColor) {
        _colors.add(inColor);
        rowStart();
        addStringCell(inName);
        addNumberCellInt(inSeconds);
        rowEnd();
    }

    protected String getColors() {
        StringBuilder sb = new StringBuilder();

        sb.append('[');
        // Produces "[c1,c2,...]" using colorToString for each color, and "[]" when no row has been
        // added.
        Joiner.on(',').appendTo(sb, Iterables.transform(_colors, AbstractGoogleTableWriter::colorToString));
        sb.append(']');

        return sb.toString();
    }
}
