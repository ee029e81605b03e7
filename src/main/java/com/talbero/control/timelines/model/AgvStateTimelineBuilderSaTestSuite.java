/*
 * Checks the AGV status timelines built from a fixed recorded data set, and the stall rules of
 * AgvStateTimelineBuilder. Three tests read the shared data set through a timeline manager. One
 * pins interval counts per status, and two check the type of the interval around one known event.
 * The stall test builds its own builder with tiny thresholds and drives a single state by hand, so
 * it needs no recorded data.
 */
package com.talbero.control.timelines.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.DateOnlyEvent;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.framework.util.typedkey.TypedMap;

import java.util.Date;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * This test suite focuses on creating the AGV State timelines and verifying their intervals
 */
public class AgvStateTimelineBuilderSaTestSuite extends BaseTimelineTest {

    /**
     * Output files are switched off, so building the timelines for these tests creates no output
     * files.
     */
    private static final Supplier<TimelineTester> MAERSK_SIRAC = TimelineTestFactory.getMaerskSirac()
                                                                                    .with(TimelineController.CREATE_OUTPUT_FILES, false);

    private static final Logger LOGGER = Logger.getLogger(AgvStateTimelineBuilderSaTestSuite.class);

    public void testIntervalCounts() {

        ITimelineManager manager = MAERSK_SIRAC.get().getTimelineManager();

        // Intervals are counted by type across every AGV status timeline the manager holds, so
        // each expected figure below is a fleet-wide total for the data set; statuses not listed
        // here are not checked.
        Multiset<IntervalType> intervalCounts = Timelines.countIntervals(Timelines.asIntervals(manager.ofType(TimelineType.AGV_STATUS)));

        // Multiset.count returns 0 for a type with no entries, so a status that vanishes from the
        // data fails its assertion rather than throwing.
        assertCount(IntervalType.AGV_STATUS_LADEN_DRIVING                       , 3619, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_LADEN_UNAVAILABLE                   , 129, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_LADEN_WAITING_AFTER_DISPATCH        , 2235, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_LADEN_WAITING_AT_ASC                , 805, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_LADEN_WAITING_AT_PB                 , 1453, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_LADEN_WAITING_AT_QC                 , 1266, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_LADEN_WAITING_AT_RAIL               , 7, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_LADEN_WITHOUT_JOB                   , 2324, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_RECHARGE                            , 66, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_SERVICING                           , 1, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_UNLADEN_DRIVING                     , 3611, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_UNLADEN_UNAVAILABLE                 , 116, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_UNLADEN_WAITING_AFTER_DISPATCH      , 3056, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_ASC              , 827, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_PB               , 1119, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_QC               , 517, intervalCounts);
        assertCount(IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_RAIL             , 7, intervalCounts);
    }

    public void testMaxLengthIntervals() {

        //Check max-length interval thresholds of the AGV states
        AgvStateTimelineBuilder idleBuilder = createTimelineBuilder();

        // createTimelineBuilder sets the wait, drive and laden-without-job thresholds to 1, 2 and
        // 3 ms. These distinct values show which property each state's max duration came from, and
        // all five waiting states take the wait threshold.
        assertEquals(1L, idleBuilder._stateWaiting.getMaxDuration());
        assertEquals(1L, idleBuilder._stateWaitingRAIL.getMaxDuration());
        assertEquals(1L, idleBuilder._stateWaitingPB.getMaxDuration());
        assertEquals(1L, idleBuilder._stateWaitingASC.getMaxDuration());
        assertEquals(1L, idleBuilder._stateWaitingQC.getMaxDuration());

        assertEquals(2L, idleBuilder._stateDriving.getMaxDuration());

        assertEquals(3L, idleBuilder._stateLadenWithoutJob.getMaxDuration());

        // Long.MAX_VALUE is a limit that no real interval length reaches, so these states are
        // effectively never turned into stalled intervals.
        assertEquals(Long.MAX_VALUE, idleBuilder._statePresumedIdle.getMaxDuration());

        assertEquals(Long.MAX_VALUE, idleBuilder._stateService.getMaxDuration());
        assertEquals(Long.MAX_VALUE, idleBuilder._stateUnavailable.getMaxDuration());

        //Check max-length stalled interval threshold
        AgvStateTimelineBuilder stalled1 = createTimelineBuilder();

        BasicInterval i = new BasicInterval("someInterval", IntervalType.UNKNOWN);
        IEvent e1 = new DateOnlyEvent(new Date(0L));
        IEvent e2 = new DateOnlyEvent(new Date(5L));
        i.addEvent(e1);

        // The open interval is injected directly and starts with an event at 0 ms, so leaving the
        // state at 5 ms gives a 5 ms interval against the 1 ms wait limit.
        stalled1._stateWaitingQC._currentInterval = i;

        stalled1._stateWaitingQC.beforeLeavingState(e2);

        // Leaving the state emits exactly one interval. Because 5 ms is over the limit, its
        // UNKNOWN construction type is replaced by the stalled type, and its label becomes the
        // enum name instead of someInterval.
        assertEquals(1, stalled1._timeline.size());
        IInterval result = Iterables.get(stalled1.getTimeline(), 0);
        assertEquals(IntervalType.AGV_STATUS_STALLED, result.getIntervalType());
        assertEquals(IntervalType.AGV_STATUS_STALLED.name(), result.getLabel());

        //Check an interval below the stalled threshold keeps its state
        AgvStateTimelineBuilder stalled2 = createTimelineBuilder();

        BasicInterval i2 = new BasicInterval("someInterval", IntervalType.UNKNOWN);
        IEvent e12 = new DateOnlyEvent(new Date(0L));
        IEvent e22 = new DateOnlyEvent(new Date(2L));
        i2.addEvent(e12);

        // This interval runs from 0 to 2 ms against the 3 ms laden-without-job limit, so leaving
        // the state gives it that state's own type even though it was created as UNKNOWN.
        stalled2._stateLadenWithoutJob._currentInterval = i2;

        stalled2._stateLadenWithoutJob.beforeLeavingState(e22);

        assertEquals(1, stalled2._timeline.size());
        IInterval result2 = Iterables.get(stalled2.getTimeline(), 0);
        assertEquals(IntervalType.AGV_STATUS_LADEN_WITHOUT_JOB, result2.getIntervalType());
        assertEquals(IntervalType.AGV_STATUS_LADEN_WITHOUT_JOB.name(), result2.getLabel());
    }

    /**
     * Builds a fresh builder for one AGV id with stall thresholds of 1, 2 and 3 ms. Each scenario
     * calls it again, so intervals from one scenario never appear in another's timeline.
     */
    protected AgvStateTimelineBuilder createTimelineBuilder() {
        TypedMap props = TypedMap.create();

        props.putValue(AgvStateTimelineBuilder.STALLED_AGV_WAIT_THRESHOLD_MS, 1L);
        props.putValue(AgvStateTimelineBuilder.STALLED_AGV_DRIVE_THRESHOLD_MS, 2L);
        props.putValue(AgvStateTimelineBuilder.STALLED_AGV_LADEN_WITHOUT_JOB_THRESHOLD_MS, 3L);

        TimelineController controller = new TimelineController(props);

        final String equipmentId = "myAgv";

        return new AgvStateTimelineBuilder(controller, equipmentId);
    }

    public void testUnexpectedLadenStatus() {
        ITimelineManager manager = MAERSK_SIRAC.get().getTimelineManager();
        // The timeline for this AGV must exist in the data set; a null result makes the following
        // call throw and fail the test.
        ITimeline agvTimeline = manager.findTimelineMaybeNull("AGV122", TimelineType.AGV_STATUS);

        Iterable<IEvent> events = agvTimeline.asEventStream();

        // Iterables.find throws NoSuchElementException when no event has this key, so a change to
        // the data set fails here rather than at the assertions.
        IEvent targetEvent = Iterables.find(events, e -> e.getEventGkey().equals(27836109L));
        // The interval is looked up by the event's timestamp, so the assertions describe whichever
        // interval covers that moment, identified by its start and end codes and its laden type.
        IInterval targetInterval = agvTimeline.findIntervalContaining(targetEvent.getEventTimestamp());

        assertEquals("Unexpected Interval", "UNAV", targetInterval.getStartEvent().getEventCode());
        assertEquals("Unexpected Interval Ending", "ABLA", targetInterval.getEndEvent().getEventCode());
        assertEquals("Unexpected Status", IntervalType.AGV_STATUS_LADEN_UNAVAILABLE, targetInterval.getIntervalType());
    }

    public void testLadenStatusForServiceEvents() {
        ITimelineManager manager = MAERSK_SIRAC.get().getTimelineManager();
        ITimeline agvTimeline = manager.findTimelineMaybeNull("AGV118", TimelineType.AGV_STATUS);

        Iterable<IEvent> events = agvTimeline.asEventStream();

        // Same lookup as the previous test, for another AGV and event; this interval ends with
        // ABUL instead of ABLA and must be typed unladen unavailable.
        IEvent targetEvent = Iterables.find(events, e -> e.getEventGkey().equals(27898142L));
        IInterval targetInterval = agvTimeline.findIntervalContaining(targetEvent.getEventTimestamp());

        assertEquals("Unexpected Interval", "UNAV", targetInterval.getStartEvent().getEventCode());
        assertEquals("Unexpected Interval Ending", "ABUL", targetInterval.getEndEvent().getEventCode());
        assertEquals("Unexpected Status", IntervalType.AGV_STATUS_UNLADEN_UNAVAILABLE, targetInterval.getIntervalType());
    }

}
