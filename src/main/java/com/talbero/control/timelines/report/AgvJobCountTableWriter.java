/*
 * Tallies intervals across all AGV timelines and writes one table row per AGV job phase, with
 * counts of completed, cancelled, aborted and incomplete intervals and a red warning comment.
 * addColumns computes the counts before emitting headers, which works because getTableContent
 * calls addColumns before addData.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;

public class AgvJobCountTableWriter extends AbstractGoogleTableWriter
{
    protected final ITimelineManager _timelineManager;
    protected Multiset<IntervalType> _counts;

    public AgvJobCountTableWriter(ITimelineManager inTimelineManager)
    {
        super();
        _timelineManager = inTimelineManager;
    }

    @Override
    protected void addColumns()
    {
        initCounts();

        addStringColumn("job type");
        addNumberColumn("completed" + BREAK + "count");
        addNumberColumn("cancelled" + BREAK + "count");
        addNumberColumn("aborted" + BREAK + "count");
        addNumberColumn("incomplete" + BREAK + "count");
        addStringColumn(BREAK + "comment");
    }

    private void initCounts()
    {
        // Concatenates all AGV timelines into one iterable, so the counts cover the whole fleet.
        _counts = Timelines.countIntervals(Iterables.concat(_timelineManager.ofType(TimelineType.AGV)));
    }

    @Override
    protected void addData()
    {
        addRowForJobType(IntervalType.AGV_TO_VESSEL_TO_COLLECT);
        addRowForJobType(IntervalType.AGV_AT_VESSEL_TO_COLLECT);
        addRowForJobType(IntervalType.AGV_TO_VESSEL_TO_DELIVER);
        addRowForJobType(IntervalType.AGV_AT_VESSEL_TO_DROP);

        addRowForJobType(IntervalType.AGV_TO_YARD_TO_COLLECT);
        addRowForJobType(IntervalType.AGV_AT_YARD_TO_COLLECT);
        addRowForJobType(IntervalType.AGV_TO_YARD_TO_DELIVER);
        addRowForJobType(IntervalType.AGV_AT_YARD_TO_DELIVER);
    }

    protected void addRowForJobType(IntervalType inType)
    {
        rowStart();
        addStringCell(inType.name());
        int count = countType(inType);
        // Variant types are found by name suffix, so each listed type needs matching _CANCELLED,
        // _ABORTED and _INCOMPLETE constants, or IntervalType.valueOf throws
        // IllegalArgumentException.
        int cancelledCount = countType(IntervalType.valueOf(inType.name() + "_CANCELLED"));
        int abortedCount = countType(IntervalType.valueOf(inType.name() + "_ABORTED"));
        int invalidCount = countType(IntervalType.valueOf(inType.name() + "_INCOMPLETE"));
        // These go through addNumberCellInt, so each count column is also totalled.
        addNumberCellInt(count);
        addNumberCellInt(cancelledCount);
        addNumberCellInt(abortedCount);
        addNumberCellInt(invalidCount);

        // comments
        _stringBuilder.append("'<font color=\"red\">");
        // Each warning compares against 10% of the completed count: with 50 completed, 6
        // cancellations exceed 5.0 and add a message; with none completed, any nonzero count does.
        if(cancelledCount > (0.1f * count))
        {
            _stringBuilder.append("cancellations exceed 10%").append(BREAK);
        }
        if(abortedCount > (0.1f * count))
        {
            _stringBuilder.append("aborts exceed 10%").append(BREAK);
        }
        if(invalidCount > (0.1f * count))
        {
            _stringBuilder.append("incomplete count exceeds 10%");
        }
        _stringBuilder.append("</font>'");
        // The comment cell is written straight into the builder, so nextCell still has to append
        // the separator that rowEnd trims.
        nextCell();
        rowEnd();
    }

    protected int countType(IntervalType inType)
    {
        // Multiset returns 0 for types never seen.
        return _counts.count(inType);
    }
}
