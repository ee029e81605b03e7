/*
 * Checks that the QC half-cycle delay detector rebuilds each crane's main delay timeline
 * consistently with the one the test setup produced. testIntervalReplacement first swaps every
 * QC's delay timelines in the manager for empty copies and keeps the old main delay timelines
 * aside. It then runs the detector and compares each saved timeline with the one the manager now
 * holds. The two timelines must cover the same time, and each saved interval's type must be an
 * allowed match for the type of the detector interval covering its start.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.BasicTimeline;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class QcDelayRefinementCalculatorSaTestSuite extends BaseTimelineTest {
    /**
     * Each get() builds a random tester with the delay refinement calculator switched on and
     * output file writing switched off.
     */
    private static final Supplier<TimelineTester> TEST_SUPPLER = TimelineTestFactory.random()
            .with(QcDelayRefinementCalculator.ENABLED, true)
            .with(TimelineController.CREATE_OUTPUT_FILES, false);

    public void testIntervalReplacement() {
        TimelineTester tester = TEST_SUPPLER.get();
        ITimelineManager timelineManager = tester.getTimelineManager();

        // Holds each QC's main delay timeline as it was before the detector ran, keyed by QC name,
        // for the comparison after detection.
        Map<String, ITimeline> previousDelays = new HashMap<String, ITimeline>();
        for (String qc : timelineManager.getQcNames()) {
            ITimeline delays = timelineManager.findTimelineMaybeNull(qc, TimelineType.QC_MAIN_DELAY);
            // The manager now holds an empty timeline with the same label, type and equipment id,
            // while the old one lives on only in previousDelays.
            timelineManager.replace(makeReplacement(delays));
            previousDelays.put(qc, delays);

            if (timelineManager.hasPortalCrane(qc)) {
                // Portal delay timelines are emptied the same way but not saved, so the checks
                // below never compare them.
                timelineManager.replace(makeReplacement(timelineManager.findTimelineMaybeNull(qc, TimelineType.QC_PORTAL_DELAY)));
            }
        }

        new QcHalfCycleDelayDetector().run(tester);

        for (String qc : timelineManager.getQcNames()) {
            // Despite its name, this is the timeline the manager holds after the detector ran,
            // while refinedDelays is the one saved before replacement.
            ITimeline originalDelays = timelineManager.findTimelineMaybeNull(qc, TimelineType.QC_MAIN_DELAY);
            ITimeline refinedDelays = previousDelays.get(qc);

            assertSameRangeSet(originalDelays, refinedDelays);
            assertIntervalTypes(originalDelays, refinedDelays);

        }
    }

    protected void assertSameRangeSet(ITimeline inTimeline1, ITimeline inTimeline2) {
        assertEquals("timelines must span the same ranges", toRangeSet(inTimeline1), toRangeSet(inTimeline2));
    }

    protected void assertIntervalTypes(ITimeline inDelays, ITimeline inRefined) {
        // Keys are types found in the saved timeline, and values are the detector types they may
        // fall inside. Each plain delay type maps only to itself, and each wait or ready type maps
        // to one or two delay types. For example, QC_WAIT_FOR_UNLADEN_AGV may lie within
        // QC_DELAY_UNLADEN_DSCH or QC_DELAY_LADEN_DSCH_DIRECT.
        Multimap<IntervalType, IntervalType> allowed = MultimapBuilder.enumKeys(IntervalType.class).arrayListValues().build();
        allowed.put(IntervalType.QC_DELAY_LADEN_DSCH_DIRECT, IntervalType.QC_DELAY_LADEN_DSCH_DIRECT);
        allowed.put(IntervalType.QC_DELAY_LADEN_DSCH_PLATFORM, IntervalType.QC_DELAY_LADEN_DSCH_PLATFORM);
        allowed.put(IntervalType.QC_DELAY_LADEN_LOAD_DIRECT, IntervalType.QC_DELAY_LADEN_LOAD_DIRECT);
        allowed.put(IntervalType.QC_DELAY_LADEN_LOAD_PLATFORM, IntervalType.QC_DELAY_LADEN_LOAD_PLATFORM);
        allowed.put(IntervalType.QC_DELAY_UNLADEN_DSCH, IntervalType.QC_DELAY_UNLADEN_DSCH);
        allowed.put(IntervalType.QC_DELAY_UNLADEN_LOAD, IntervalType.QC_DELAY_UNLADEN_LOAD);

        allowed.put(IntervalType.QC_WAIT_FOR_PLATFORM_SPACE, IntervalType.QC_DELAY_UNLADEN_DSCH);
        allowed.put(IntervalType.QC_WAIT_FOR_PLATFORM_SPACE, IntervalType.QC_DELAY_LADEN_DSCH_PLATFORM);
        allowed.put(IntervalType.QC_WAIT_FOR_UNLADEN_AGV, IntervalType.QC_DELAY_UNLADEN_DSCH);
        allowed.put(IntervalType.QC_WAIT_FOR_UNLADEN_AGV, IntervalType.QC_DELAY_LADEN_DSCH_DIRECT);

        allowed.put(IntervalType.QC_WAIT_FOR_CONTAINER_ON_PLATFORM, IntervalType.QC_DELAY_UNLADEN_LOAD);
        allowed.put(IntervalType.QC_DELAY_CONTAINER_READY_ON_PLATFORM, IntervalType.QC_DELAY_UNLADEN_LOAD);
        allowed.put(IntervalType.QC_WAIT_FOR_LADEN_AGV, IntervalType.QC_DELAY_UNLADEN_LOAD);
        allowed.put(IntervalType.QC_DELAY_CONTAINER_READY_ON_AGV, IntervalType.QC_DELAY_UNLADEN_LOAD);

        for (IInterval refinedInterval : inRefined) {
            // Only the saved interval's start time is looked up, so an interval that runs past the
            // end of the covering detector interval still passes this check.
            IInterval originalInterval = inDelays.findIntervalContaining(refinedInterval.getStartTime());

            // assert non-null
            assertNotNull(originalInterval);

            // containsEntry needs the exact (saved type, detector type) pair, so any saved type
            // that is absent as a key always fails here.
            assertTrue("unexpected interval types "
                            + originalInterval  + ">" + refinedInterval,
                    allowed.containsEntry(refinedInterval.getIntervalType(), originalInterval.getIntervalType()));
        }

    }

    /**
     * TreeRangeSet merges connected ranges, so two intervals where one ends at the time the next
     * starts become one range. Timelines therefore compare equal when they cover the same total
     * time, even if they are split into intervals differently.
     */
    protected RangeSet<Date> toRangeSet(Iterable<IInterval> inIntervals) {
        RangeSet<Date> set = TreeRangeSet.create();
        for (IInterval i : inIntervals) {
            set.add(i.getRange());
        }
        return set;
    }

    /**
     * Copies only the label, type and equipment id, so the replacement starts with no intervals.
     */
    protected BasicTimeline makeReplacement(ITimeline inTimeline) {
        BasicTimeline replacement = new BasicTimeline(inTimeline.getLabel(), inTimeline.getTimelineType());
        replacement.setEquipmentId(inTimeline.getEquipmentId());
        return replacement;
    }
}
