/*
 * An interval between two events, which takes its start and end times from their timestamps. The
 * constructor rejects an end earlier than the start, so the range and duration are never negative.
 */
package com.talbero.control.timelines.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.talbero.control.timelines.events.IEvent;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TwoEventInterval extends AbstractInterval {

    final String _label;
    final IntervalType _type;
    final IEvent _startEvent;
    final IEvent _endEvent;

    public TwoEventInterval(String inLabel, IntervalType inType, IEvent inStartEvent, IEvent inEndEvent) {
        // Only timestamps are compared, equal times pass, and a failure throws
        // IllegalArgumentException before any field is set.
        Preconditions.checkArgument(!inEndEvent.getEventTimestamp().before(inStartEvent.getEventTimestamp())); // end event must be later than or equal to start
        _label = inLabel;
        _type = inType;
        _startEvent = inStartEvent;
        _endEvent = inEndEvent;
    }

    @Override
    public IEvent getStartEvent() {
        return _startEvent;
    }

    @Override
    public IEvent getEndEvent() {
        return _endEvent;
    }

    @Override
    public Date getStartTime() {
        return _startEvent.getEventTimestamp();
    }

    @Override
    public Date getEndTime() {
        return _endEvent.getEventTimestamp();
    }

    @Override
    public IntervalType getIntervalType() {
        return _type;
    }

    @Override
    public Range<Date> getRange() {
        // The range is built on each call from the event timestamps, with the start included and
        // the end excluded.
        return Range.closedOpen(getStartTime(), getEndTime());
    }

    @Override
    public List<IEvent> getEvents() {
        // Returns only the two boundary events, start first, in a fixed-size list.
        return Arrays.asList(_startEvent, _endEvent);
    }

    @Override
    public String getLabel() {
        return _label;
    }

    @Override
    public boolean isBounded() {
        return true;
    }

    @Override
    public long getDurationMillis() {
        // The duration is computed straight from the timestamps, so a start at 1000 ms and an end
        // at 4500 ms give 3500.
        return _endEvent.getEventTimestamp().getTime() - _startEvent.getEventTimestamp().getTime();
    }

    @Override
    public String toString() {
        // The interval type is left out of the string, which shows only the label and both events.
        return "TwoEventInterval{" +
            "_label='" + _label + '\'' +
            ", _startEvent=" + _startEvent +
            ", _endEvent=" + _endEvent +
            '}';
    }
}
