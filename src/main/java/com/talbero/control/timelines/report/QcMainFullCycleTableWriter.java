/*
 * Builds a table with one row per quay crane name from the timeline manager. Each row has a linked
 * crane name cell, then statistics for four full-cycle interval types read from that crane's
 * QC_MAIN_FULL_CYCLES timeline. Each type gets one addColumnTriplet header in addColumns and one
 * addStatCellsToCurrentRow call in addData, and both calls must stay in the same order.
 * addStatCellsToCurrentRow writes three cells in both of its branches, which keeps every row
 * aligned with the headers.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Iterables;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.analysis.IntervalStatistics;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;

import java.util.Collections;

public class QcMainFullCycleTableWriter extends AbstractGoogleTableWriter {

    protected final ITimelineManager _timelineManager;

    public QcMainFullCycleTableWriter(ITimelineManager inTimelineManager) {
        _timelineManager = inTimelineManager;
    }

    @Override
    protected void addColumns() {
        addStringColumn("crane");
        addColumnTriplet("LOAD FROM PLATFORM");
        addColumnTriplet("DSCH TO PLATFORM");
        addColumnTriplet("LOAD DIRECT");
        addColumnTriplet("DSCH DIRECT");
    }

    @Override
    protected void addData() {
        for (String qcName : _timelineManager.getQcNames()) {
            rowStart();

            createHyperlinkForCrane(qcName);

            Iterable<IInterval> timeline =
                    _timelineManager.findTimelineMaybeNull(qcName, TimelineType.QC_MAIN_FULL_CYCLES);
            // A crane with no full-cycle timeline still gets a row: the empty list sends every
            // interval type to the placeholder branch.
            if (timeline == null) {
                timeline = Collections.emptyList();
            }

            addStatCellsToCurrentRow(timeline, IntervalType.FULL_CYCLE_LOAD_PLATFORM);
            addStatCellsToCurrentRow(timeline, IntervalType.FULL_CYCLE_DSCH_PLATFORM);
            addStatCellsToCurrentRow(timeline, IntervalType.FULL_CYCLE_LOAD_DIRECT);
            addStatCellsToCurrentRow(timeline, IntervalType.FULL_CYCLE_DSCH_DIRECT);

            rowEnd();
        }
    }

    /**
     * Writes the crane name as a single-quoted anchor pointing to "<name>.html" and then moves to
     * the next cell.
     */
    protected void createHyperlinkForCrane(String inCraneName) {
        _stringBuilder.append('\'');
        _stringBuilder.append("<a href=");
        _stringBuilder.append(inCraneName);
        _stringBuilder.append(".html>");
        _stringBuilder.append(inCraneName);
        _stringBuilder.append("</a>'");
        nextCell();
    }

    protected void addStatCellsToCurrentRow(Iterable<IInterval> inIntervals, IntervalType inType) {

        // The interval type serves as the Guava filter predicate. The filter is lazy, so it is
        // evaluated when the statistics are computed.
        Iterable<IInterval> it = Iterables.filter(inIntervals, inType);

        IntervalStatistics stats = new IntervalStatistics();
        stats.compute(it);

        // Statistics are only shown for 21 or more matching intervals. Otherwise three placeholder
        // cells keep the row aligned with the triplet of columns.
        if (stats.getIntervalCount() > 20) {

            addCycleTimeCell(stats.getAverageDuration());

            // The 90th percentile is truncated to whole milliseconds and used as the outlier
            // cutoff for the second average. For example, 120000.7 becomes 120000.
            long p90millis = (long) stats.getPercentile(90);
            double avgExcludingOutliers =
                    stats.getAverageDuration(Timelines.predIntervalDurationLessThan(p90millis));
            addCycleTimeCell(avgExcludingOutliers);

            // The 10th percentile is the third value, a near-best cycle time that does not depend
            // on the single fastest interval.
            addCycleTimeCell(stats.getPercentile(10));
        } else {
            invalidNumberCell(3);
        }

    }

}
