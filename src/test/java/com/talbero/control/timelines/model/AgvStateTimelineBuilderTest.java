/*
 * Feeds AgvStateTimelineBuilder events for AGV01 and reads the status intervals on its timeline.
 * build() sets all three stall thresholds to Long.MAX_VALUE and overrides getLastAgvEvent to
 * return the list's last element. event() makes a BasicEvent at a whole minute with a code, a move
 * purpose and an operational position.
 */
package com.talbero.control.timelines.model;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.BasicEvent;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.framework.util.typedkey.TypedMap;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * AGV status intervals built from the events of one AGV.
 */
public class AgvStateTimelineBuilderTest {

    /**
     * Servicing still open when the events run out is closed by the terminator.
     */
    @Test
    public void testServicingOpenAtEndIsFlushed() {
        // Both events are servicing, from minute 0 to minute 10, and the single interval covers
        // minute 5.
        final ITimeline timeline = build(event(0, "DSPT", WaMovePurposeEnum.ITV_SERVICING, null),
                event(10, "RPSN", WaMovePurposeEnum.ITV_SERVICING, null));
        assertEquals(1, timeline.size());
        assertEquals(IntervalType.AGV_STATUS_SERVICING, timeline.findIntervalContaining(minute(5)).getIntervalType());
    }

    /**
     * A servicing after a recharge, starting with no operational position, is no recharge.
     */
    @Test
    public void testServicingAfterRechargeIsNoRecharge() {
        // Minute 0 has position RECH01 and counts as a recharge until the deliver at minute 5.
        // Minute 10 has no position and stays servicing until minute 20, so minutes 2 and 12 fall
        // in intervals of different kinds.
        final ITimeline timeline = build(event(0, "DSPT", WaMovePurposeEnum.ITV_SERVICING, "RECH01"),
                event(5, "DSPT", WaMovePurposeEnum.ITV_DELIVER, null),
                event(10, "DSPT", WaMovePurposeEnum.ITV_SERVICING, null),
                event(20, "DSPT", WaMovePurposeEnum.ITV_DELIVER, null));
        assertEquals(IntervalType.AGV_STATUS_RECHARGE, timeline.findIntervalContaining(minute(2)).getIntervalType());
        assertEquals(IntervalType.AGV_STATUS_SERVICING, timeline.findIntervalContaining(minute(12)).getIntervalType());
    }

    private static ITimeline build(final IEvent... inEvents) {
        final TypedMap props = TypedMap.create();
        // The maximum long threshold means no wait, drive or laden-without-job span in these tests
        // can reach it.
        props.putValue(AgvStateTimelineBuilder.STALLED_AGV_WAIT_THRESHOLD_MS, Long.MAX_VALUE);
        props.putValue(AgvStateTimelineBuilder.STALLED_AGV_DRIVE_THRESHOLD_MS, Long.MAX_VALUE);
        props.putValue(AgvStateTimelineBuilder.STALLED_AGV_LADEN_WITHOUT_JOB_THRESHOLD_MS, Long.MAX_VALUE);
        final AgvStateTimelineBuilder builder = new AgvStateTimelineBuilder(new TimelineController(props), "AGV01") {
            @Override
            IEvent getLastAgvEvent(final List<? extends IEvent> inList) {
                // Always returns the list's last element, whatever the events contain.
                return inList.get(inList.size() - 1);
            }
        };
        builder.processEvents(Arrays.asList(inEvents));
        return builder.getTimeline();
    }

    private static Date minute(final long inMinute) {
        return new Date(TimeUnit.MINUTES.toMillis(inMinute));
    }

    private static IEvent event(final long inMinute, final String inCode, final WaMovePurposeEnum inPurpose, final String inPos) {
        // The minute value also serves as the event gkey, and the instance initializer of the
        // anonymous subclass applies the setters at construction.
        return new BasicEvent(minute(inMinute), inMinute) {
            {
                setEceventCheName("AGV01");
                setEceventTypeDescription(inCode);
                setWaMovePurpose(inPurpose);
                setEceventPosOperationalPosId(inPos);
            }
        };
    }
}
