/*
 * Checks the delay detector end to end against a fixed timeline data set. A shared supplier sets
 * every threshold, enables the detector and turns off the refinement calculator and output files,
 * and most tests take their own tester from it. Tests assert exact delay counts per crane and
 * type, that delay durations equal interval durations minus the threshold, and that each delay
 * sits at the head or tail of its source interval as its type requires. Two more tests run the
 * disabled path and a search with a tiny outlier cap.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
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

import java.util.List;
import java.util.function.Supplier;

import org.easymock.EasyMock;

public class QcHalfCycleDelayDetectorSaTestSuite extends BaseTimelineTest {
    /**
     * The expected counts below depend on these exact values; changing any threshold changes which
     * half-cycles exceed it.
     */
    private static final Supplier<TimelineTester> TEST_SUPPLIER = TimelineTestFactory.getMaerskKure()
            .with(QcHalfCycleDelayDetector.ENABLED, true)
            .with(QcHalfCycleDelayDetector.MAIN_CRANE_LADEN_DSCH_PLATFORM_THRESHOLD_MS, 41_790L)
            .with(QcHalfCycleDelayDetector.MAIN_CRANE_LADEN_LOAD_PLATFORM_THRESHOLD_MS, 47_524L)
            .with(QcHalfCycleDelayDetector.MAIN_CRANE_LADEN_LOAD_DIRECT_THRESHOLD_MS, 202_236L)
            .with(QcHalfCycleDelayDetector.MAIN_CRANE_LADEN_DSCH_DIRECT_THRESHOLD_MS, 274_492L)
            .with(QcHalfCycleDelayDetector.MAIN_CRANE_UNLADEN_DSCH_THRESHOLD_MS, 247_974L)
            .with(QcHalfCycleDelayDetector.MAIN_CRANE_UNLADEN_LOAD_THRESHOLD_MS, 49_506L)
            .with(QcHalfCycleDelayDetector.SINGLE_CRANE_LADEN_DSCH_THRESHOLD_MS, 58_047L)
            .with(QcHalfCycleDelayDetector.SINGLE_CRANE_LADEN_LOAD_THRESHOLD_MS, 60_086L)
            .with(QcHalfCycleDelayDetector.SINGLE_CRANE_UNLADEN_DSCH_THRESHOLD_MS, 118_656L)
            .with(QcHalfCycleDelayDetector.SINGLE_CRANE_UNLADEN_LOAD_THRESHOLD_MS, 61_040L)
            .with(QcHalfCycleDelayDetector.PORTAL_CRANE_LADEN_DSCH_THRESHOLD_MS, 45_553L)
            .with(QcHalfCycleDelayDetector.PORTAL_CRANE_LADEN_LOAD_THRESHOLD_MS, 43_313L)
            .with(QcHalfCycleDelayDetector.PORTAL_CRANE_UNLADEN_DSCH_THRESHOLD_MS, 75_870L)
            .with(QcHalfCycleDelayDetector.PORTAL_CRANE_UNLADEN_LOAD_THRESHOLD_MS, 56_010L)
            .with(QcDelayRefinementCalculator.ENABLED, false)
            .with(TimelineController.CREATE_OUTPUT_FILES, false);

    /**
     * SQC53 has portal delays, so it has a portal crane: its main-crane delays are counted on
     * QC_MAIN_DELAY and its portal delays on QC_PORTAL_DELAY.
     */
    public void testHalfCycleDelayCounts() {
        TimelineTester tester = TEST_SUPPLIER.get();

        assertDelayCountsMainCrane(tester, "SQC51", IntervalType.QC_DELAY_LADEN_DSCH_PLATFORM, 157);
        assertDelayCountsMainCrane(tester, "SQC51", IntervalType.QC_DELAY_LADEN_LOAD_PLATFORM, 108);

        assertDelayCountsMainCrane(tester, "SQC53", IntervalType.QC_DELAY_LADEN_LOAD_DIRECT, 11);
        assertDelayCountsMainCrane(tester, "SQC52", IntervalType.QC_DELAY_LADEN_DSCH_DIRECT, 1);
        assertDelayCountsMainCrane(tester, "SQC57", IntervalType.QC_DELAY_UNLADEN_DSCH, 3);
        assertDelayCountsMainCrane(tester, "SQC57", IntervalType.QC_DELAY_UNLADEN_LOAD, 27);

        assertDelayCountsMainCrane(tester, "QC24", IntervalType.QC_DELAY_LADEN_DSCH_DIRECT, 59);
        assertDelayCountsMainCrane(tester, "QC24", IntervalType.QC_DELAY_LADEN_LOAD_DIRECT, 79);
        assertDelayCountsMainCrane(tester, "QC24", IntervalType.QC_DELAY_UNLADEN_DSCH, 8);
        assertDelayCountsMainCrane(tester, "QC24", IntervalType.QC_DELAY_UNLADEN_LOAD, 30);

        assertDelayCountsPortalCrane(tester, "SQC53", IntervalType.QC_DELAY_LADEN_DSCH_PLATFORM, 89);
        assertDelayCountsPortalCrane(tester, "SQC53", IntervalType.QC_DELAY_LADEN_LOAD_PLATFORM, 130);
        assertDelayCountsPortalCrane(tester, "SQC53", IntervalType.QC_DELAY_UNLADEN_DSCH, 37);
        assertDelayCountsPortalCrane(tester, "SQC53", IntervalType.QC_DELAY_UNLADEN_LOAD, 64);
    }

    /**
     * With ENABLED false, init returns before reading the timeline manager from the controller, so
     * the run finds no delays.
     */
    public void testDisabled() {
        TimelineTester tester = new TimelineTester();
        tester.putInstance(ITimelineManager.class, EasyMock.createMock(ITimelineManager.class));
        tester.putValue(QcHalfCycleDelayDetector.ENABLED, false);

        new QcHalfCycleDelayDetector().run(tester);
    }

    /**
     * Each recorded delay lasts its interval's duration minus the threshold, so the sums differ by
     * count times threshold: intervals of 50,000 and 60,000 ms with a 47,524 ms threshold give
     * 110,000 minus 95,048, or 14,952 ms of delay.
     */
    public void testDelayDuration() {
        TimelineTester tester = TEST_SUPPLIER.get();
        long threshold = tester.findResource(QcHalfCycleDelayDetector.MAIN_CRANE_LADEN_LOAD_PLATFORM_THRESHOLD_MS);

        ITimeline qcTimeline = tester.getTimelineManager().findTimelineMaybeNull("SQC53", TimelineType.QC_MAIN_CRANE);
        ITimeline delayTimeline = tester.getTimelineManager().findTimelineMaybeNull("SQC53", TimelineType.QC_MAIN_DELAY);

        List<IInterval> loadIntervals = FluentIterable.from(qcTimeline)
                .filter(IntervalType.QCLOAD_PLATFORM)
                .filter(Timelines.predIntervalDurationGreaterThan(threshold))
                .toList();

        List<IInterval> recordedDelays = FluentIterable.from(delayTimeline)
                .filter(IntervalType.QC_DELAY_LADEN_LOAD_PLATFORM)
                .toList();

        // The counts match only if no qualifying load interval exceeds the detector's outlier cap,
        // since recordDelays skips those without recording a delay.
        assertEquals("unexpected number of delays", recordedDelays.size(), loadIntervals.size());

        long delayCount = loadIntervals.size();
        long total1 = loadIntervals.stream().mapToLong(IInterval::getDurationMillis).sum();
        long total2 = recordedDelays.stream().mapToLong(IInterval::getDurationMillis).sum();

        assertEquals("unexpected delay duration", total1 - delayCount * threshold, total2);
    }

    public void testDelayIntervals() {
        TimelineTester tester = TEST_SUPPLIER.get();
        long threshold = tester.findResource(QcHalfCycleDelayDetector.MAIN_CRANE_LADEN_LOAD_PLATFORM_THRESHOLD_MS);

        ITimeline qcTimeline = tester.getTimelineManager().findTimelineMaybeNull("SQC53", TimelineType.QC_MAIN_CRANE);
        ITimeline delayTimeline = tester.getTimelineManager().findTimelineMaybeNull("SQC53", TimelineType.QC_MAIN_DELAY);

        // Both delay shapes start inside their source interval, so the interval containing the
        // delay's start is the half-cycle it came from.
        for (IInterval delay : delayTimeline) {
            IInterval other = qcTimeline.findIntervalContaining(delay.getStartTime());
            assertTrue("delay interval cannot exceed the duration of the other",
                    delay.getDurationMillis() <= other.getDurationMillis());
            // Matching UNLADEN in the type name mirrors UNLADEN_DELAYS: unladen delays share the
            // source end time, laden delays the source start time.
            if (delay.getIntervalType().name().contains("UNLADEN")) {
                assertTrue("delay should be at the end of the interval", delay.getEndTime().equals(other.getEndTime()));
            } else {
                assertTrue("delay should be the beginning of interval", delay.getStartTime().equals(other.getStartTime()));
            }
        }
    }

    /**
     * Sets the fields directly instead of calling init, then reruns the search with a 10 ms cap;
     * every interval passing a threshold here is over 41,790 ms, so each is skipped as an outlier
     * and this pass adds no delay.
     */
    public void testMaxDelayDuration() {
        TimelineTester tester = TEST_SUPPLIER.get();

        QcHalfCycleDelayDetector detector = new QcHalfCycleDelayDetector();
        detector.setController(tester);
        detector._timelineManager = tester.getTimelineManager();
        detector._maxDelayMs = 10;

        detector.findDelays();
    }

    /**
     * Counts intervals of one delay type on the crane's main delay timeline; the portal variant
     * below differs only in reading QC_PORTAL_DELAY.
     */
    protected void assertDelayCountsMainCrane(TimelineTester inTester, String inQcName, IntervalType inDelayType, int inExpectedCount) {
        ITimeline timeline = inTester.getTimelineManager().findTimelineMaybeNull(inQcName, TimelineType.QC_MAIN_DELAY);
        int actualCount = Iterables.size(Iterables.filter(timeline, inDelayType));

        assertEquals("unexpected number of intervals " + inQcName + " " + inDelayType, inExpectedCount, actualCount);
    }

    protected void assertDelayCountsPortalCrane(TimelineTester inTester, String inQcName, IntervalType inDelayType, int inExpectedCount) {
        ITimeline timeline = inTester.getTimelineManager().findTimelineMaybeNull(inQcName, TimelineType.QC_PORTAL_DELAY);
        int actualCount = Iterables.size(Iterables.filter(timeline, inDelayType));

        assertEquals("unexpected number of intervals " + inQcName + " " + inDelayType, inExpectedCount, actualCount);
    }
}
