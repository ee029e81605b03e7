/*
 * Collects delays as intervals of an internal timeline that has an empty name and an unknown type,
 * and keeps a running sum of their durations beside it. Size, start, end, range and the delay list
 * are all read from that timeline, while the total duration comes from the separate sum.
 */
package com.talbero.control.timelines.model;

import com.google.common.collect.Range;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TimelineDelayCollection implements IDelayCollection {

    private BasicTimeline _delays;
    /**
     * Sum of the durations of delays added through addDelay, which is the only place it changes.
     */
    private long _delayMillis;
    
    public TimelineDelayCollection() {
        _delays = new BasicTimeline("", TimelineType.UNKNOWN);
    }

    @Override
    public int size() {
        return _delays.size();
    }

    @Override
    public boolean isEmpty() {
        return _delays.size() == 0;
    }

    @Override
    public Iterator<IDelay> iterator() {
        // The cast goes through the raw type so the timeline's interval iterator can be returned
        // as an iterator of delays.
        return (Iterator<IDelay>) (Iterator) _delays.iterator();
    }

    @Override
    public Date getDelayStart() {
        return _delays.getStart();
    }

    @Override
    public Date getDelayEnd() {
        return _delays.getEnd();
    }

    @Override
    public long getDelayTotalDurationMillis() {
        return _delayMillis;
    }

    @Override
    public long getDelayRangeMillis() {
        // The span from the timeline's start to its end, which is not the same value as the summed
        // durations.
        return getDelayEnd().getTime() - getDelayStart().getTime();
    }

    @Override
    public Range<Date> getDelayRange() {
        return _delays.getTimelineRange();
    }

    @Override
    public List<IDelay> getDelays() {
        return (List<IDelay>) (List) _delays.getIntervals();
    }
    
    @Override
    public void addDelay(IDelay inDelay) {
        _delayMillis += inDelay.getDurationMillis();
        _delays.addInterval(inDelay);
    }   
}
