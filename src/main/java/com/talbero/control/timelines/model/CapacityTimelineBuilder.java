package com.talbero.control.timelines.model;

import com.google.common.collect.Range;
import com.talbero.control.timelines.events.DateOnlyEvent;
import com.talbero.control.timelines.events.IEvent;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Builds a timeline of occupancy intervals from a capacity model.
 */
public class CapacityTimelineBuilder {
    /**
     * Every buildFrom call adds to this same timeline and returns it, so repeated calls accumulate
     * intervals.
     */
    final BasicTimeline _timeline;

    public CapacityTimelineBuilder(final String inTimelineLabel, final TimelineType inType) {
        _timeline = new BasicTimeline(inTimelineLabel, inType);
    }

    /**
     * Both ends of inRange must be bounded, since Guava's lowerEndpoint/upperEndpoint throw
     * otherwise. For a series {10:3} with occupancy 2 at 0, range [0,20) yields intervals [0,10)
     * labelled "2" and [10,20) labelled "3".
     */
    public ITimeline buildFrom(final ICapacityModel inModel, final Range<Long> inRange) {
        /* Local constants. */
        final long startTime = inRange.lowerEndpoint();
        final long endTime = inRange.upperEndpoint();

        /* Local variables. */
        final SortedMap<Long, Double> timeSeries;

        /* Copy the part of the time series within the range. */
        timeSeries = new TreeMap<>(inModel.getTimeSeries().subMap(startTime, endTime));

        /* Add the occupancy at the range endpoints, each of which will be an event on the timeline. */
        timeSeries.put(startTime, (double) inModel.getOccupancyAtTime(startTime));
        timeSeries.put(endTime, (double) inModel.getOccupancyAtTime(endTime));

        /* Translate consecutive points into intervals on the timeline */
        Iterator<Map.Entry<Long, Double>> it = timeSeries.entrySet().iterator();
        // The map is never empty, because startTime was put. If startTime equals endTime there is
        // one point and no interval.
        Map.Entry<Long, Double> entry = it.next();
        IEvent prevEvent = createEvent(entry.getKey());
        Double currentValue = entry.getValue();
        while (it.hasNext()) {
            entry = it.next();
            final IEvent nextEvent = createEvent(entry.getKey());
            // The label is the occupancy at the interval's start, truncated to an int.
            _timeline.addInterval(
                    new TwoEventInterval(
                            Integer.toString(currentValue.intValue()),
                            IntervalType.UNKNOWN,
                            prevEvent,
                            nextEvent
                    ));
            currentValue = entry.getValue();
            prevEvent = nextEvent;
        }
        _timeline.setCapacityModel(inModel);
        return _timeline;
    }

    private static IEvent createEvent(Long inUtcMillis) {
        return new DateOnlyEvent(new Date(inUtcMillis));
    }


}
