/*
 * Verifies the full-cycle timelines in both directions against a randomly built tester. The first
 * pass takes every full-cycle interval and checks that it covers exactly one unladen half followed
 * by one laden half, with matching bounds and durations. The second pass scans each crane timeline
 * for connected unladen-then-laden pairs and requires a cycle at each one. It then requires the
 * count of pairs found to equal the count of cycles.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;

import java.util.function.Supplier;

public class QcFullCycleCalculatorSaTestSuite extends BaseTimelineTest {
    /**
     * Unlike the delay refinement suite, this tester leaves the refinement calculator setting at
     * its default.
     */
    private static final Supplier<TimelineTester> TEST_SUPPLIER = TimelineTestFactory.random()
            .with(TimelineController.CREATE_OUTPUT_FILES, false);

    public void testMainCraneFullCycleProperties() {
        checkFullCycles(TimelineType.QC_MAIN_CRANE, TimelineType.QC_MAIN_FULL_CYCLES);
    }

    public void testPortalCraneFullCycleProperties() {
        checkFullCycles(TimelineType.QC_PORTAL_CRANE, TimelineType.QC_PORTAL_FULL_CYCLES);
    }

    private void checkFullCycles(TimelineType inCraneType, TimelineType inFullCycleType) {
        final ITimelineManager timelines = TEST_SUPPLIER.get().getTimelineManager();

        int fullCycleCount = 0;

        for (IInterval i : Timelines.asIntervals(timelines.ofType(inFullCycleType))) {
            fullCycleCount++;
            String qc = i.getStartEvent().getEventChe();
            // The QC name comes from the cycle's start event, and the crane timeline is cut to the
            // cycle's range.
            ITimeline halfCycles = timelines.findTimelineMaybeNull(qc, inCraneType).getSubTimeline(i.getRange());
            assertEquals("expecting two half cycles", 2, halfCycles.size());
            assertEquals("matching start date", halfCycles.getStart(), i.getStartTime());
            assertEquals("mathching end date", halfCycles.getEnd(), i.getEndTime());
            IInterval first = Iterables.get(halfCycles, 0);
            IInterval second = Iterables.get(halfCycles, 1);
            assertTrue("first interval must be unladen", IntervalType.isQcUnladen(first));
            assertTrue("second interval must be laden", IntervalType.isQcLaden(second));
            // The durations only add up when the two halves leave no gap, matching the continuity
            // the calculator requires.
            assertEquals("duration must match", i.getDurationMillis(),
                    first.getDurationMillis() + second.getDurationMillis());
        }
        // Without this check, a run with no cycles at all would pass both passes trivially, since
        // both counts would be zero.
        assertTrue("at least one full cycle must be present", fullCycleCount > 0);

        int foundIntervals = 0;
        for (ITimeline t : timelines.ofType(inCraneType)) {
            if (t.size() == 0) {
                continue;
            }
            String qc = t.getEquipmentId();
            ITimeline fullCycleTimeline = timelines.findTimelineMaybeNull(qc, inFullCycleType);
            // The peeking iterator lets the laden successor be inspected without consuming it, so
            // it is still visited in its own turn.
            PeekingIterator<IInterval> it = Iterators.peekingIterator(t.listIterator(t.getStart()));

            while (it.hasNext()) {
                IInterval interval = it.next();

                if (IntervalType.isQcUnladen(interval) && it.hasNext()) {
                    IInterval next = it.peek();
                    // Range.isConnected is true when the ranges touch or overlap, so this check
                    // accepts pairs the calculator's exact end-equals-start test would reject.
                    if (IntervalType.isQcLaden(next) && interval.getRange().isConnected(next.getRange())) {
                        IInterval fullCycle = fullCycleTimeline.findIntervalContaining(interval.getStartTime());
                        assertNotNull("full cycle must be present", fullCycle);
                        foundIntervals++;
                    }
                }
            }
        }

        // Equal counts, together with the first pass, tie each cycle to a distinct qualifying
        // pair.
        assertEquals("unexpected number of full cycles", fullCycleCount, foundIntervals);

    }

}
