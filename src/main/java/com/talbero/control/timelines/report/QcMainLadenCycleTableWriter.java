/*
 * Writes the same crane-by-interval-type table shape as the full-cycle writer, but reads the
 * QC_MAIN_CRANE timeline and the QCLOAD/QCDSCH interval types. The crane name appears as plain
 * quoted text. Each statistic is converted with toSeconds and printed through "%ds", so 95 seconds
 * shows as "95s".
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

public class QcMainLadenCycleTableWriter extends AbstractGoogleTableWriter {

    protected final ITimelineManager _timelineManager;

    public QcMainLadenCycleTableWriter(ITimelineManager inTimelineManager) {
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

            // nextCell closes the name cell before the statistic cells begin.
            inSingleQuotes(qcName);
            nextCell();

            Iterable<IInterval> timeline =
                    _timelineManager.findTimelineMaybeNull(qcName, TimelineType.QC_MAIN_CRANE);
            // A missing timeline becomes an empty list, so the crane's row is filled with
            // placeholder cells rather than skipped.
            if (timeline == null) {
                timeline = Collections.emptyList();
            }

            addStatCellsToCurrentRow(timeline, IntervalType.QCLOAD_PLATFORM);
            addStatCellsToCurrentRow(timeline, IntervalType.QCDSCH_PLATFORM);
            addStatCellsToCurrentRow(timeline, IntervalType.QCLOAD_DIRECT);
            addStatCellsToCurrentRow(timeline, IntervalType.QCDSCH_DIRECT);

            rowEnd();
        }
    }

    protected void addStatCellsToCurrentRow(Iterable<IInterval> inIntervals, IntervalType inType) {

        Iterable<IInterval> it = Iterables.filter(inIntervals, inType);

        IntervalStatistics stats = new IntervalStatistics();
        stats.compute(it);

        // The same threshold of more than 20 intervals applies; below it, three placeholder cells
        // fill the triplet.
        if (stats.getIntervalCount() > 20) {

            addNumberCellWithFormat(toSeconds(stats.getAverageDuration()), "%ds");

            // Truncated 90th percentile in milliseconds, used as the cutoff that drops the slowest
            // intervals from the second average.
            long p90 = (long) stats.getPercentile(90);
            int averageExcludingOutliers =
                    toSeconds(stats.getAverageDuration(Timelines.predIntervalDurationLessThan(p90)));
            addNumberCellWithFormat(averageExcludingOutliers, "%ds");

            // The 10th percentile is reported as the best observed time, in whole seconds.
            int bestObserved = toSeconds(stats.getPercentile(10));
            addNumberCellWithFormat(bestObserved, "%ds");
        } else {
            invalidNumberCell(3);
        }

    }

}
