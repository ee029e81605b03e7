/*
 * Holds the ordered events of a labelled, typed interval and derives its date range from the
 * boundary events. The first event added becomes the start event and sets a closed lower bound at
 * its timestamp. setEndEvent appends the end event if needed and sets an open upper bound, so
 * events at 10 and 20 give the range [10,20). Events must arrive in non-decreasing timestamp
 * order, and each may appear only once.
 */
package com.talbero.control.timelines.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.talbero.control.timelines.events.IEvent;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BasicInterval extends AbstractInterval {

    protected String _label;
    private IEvent _startEvent;
    private IEvent _endEvent;
    /**
     * Starts as Range.all(); each bound is set at most once, by setStartTime or setEndTime.
     */
    private Range<Date> _range;
    protected IntervalType _intervalType;
    private final LinkedList<IEvent> _list = new LinkedList<>();

    public BasicInterval(String inLabel) {
        this(inLabel, IntervalType.UNKNOWN);
    }

    public BasicInterval(IntervalType inIntervalType) {
        this(inIntervalType.name(), inIntervalType);
    }

    public BasicInterval(String inLabel, IntervalType inIntervalType) {
        setLabel(inLabel);
        setIntervalType(inIntervalType);
        _range = Range.all();
    }

    public void setIntervalType(IntervalType inIntervalType) {
        _intervalType = Preconditions.checkNotNull(inIntervalType);
    }

    public void setLabel(String inLabel) {
        _label = Preconditions.checkNotNull(inLabel);
    }

    @Override
    public List<IEvent> getEvents() {
        // Read-only view over the live list, so events added later show through it.
        return Collections.unmodifiableList(_list);
    }

    /**
     * Equal timestamps are allowed and only one earlier than the current last event is rejected.
     * Duplicates are found with List.contains, which uses equals. Both failures throw
     * IllegalStateException.
     */
    public void addEvent(IEvent inEvent) {
        if (_list.isEmpty()) {
            setStartEvent(inEvent);
        }
        else {
            final IEvent lastEvent = _list.getLast();
            Preconditions.checkState(!inEvent.getEventTimestamp().before(lastEvent.getEventTimestamp()), "events must be added in order %s %s", lastEvent, inEvent);
            Preconditions.checkState(!_list.contains(inEvent), "interval already contains event: " + inEvent);
            _list.add(inEvent);
        }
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
    public Range<Date> getRange() {
        return _range;
    }

    @Override
    public String getLabel() {
        return _label;
    }

    @Override
    public IntervalType getIntervalType() {
        return _intervalType;
    }

    /**
     * Only valid on an empty interval, which is why addEvent routes the first event here. The
     * identity check against the end event matters when setEndEvent ran first on an empty list,
     * because that path records the end event without adding it to the list.
     */
    public void setStartEvent(final IEvent inStartEvent) {
        Preconditions.checkState(_startEvent == null, "start event has already been set: " + toString());
        Preconditions.checkState(_list.isEmpty(), "start event must be the first event");
        _startEvent = Preconditions.checkNotNull(inStartEvent);
        Preconditions.checkState(_startEvent != _endEvent, "start event cannot be same as end event");
        _list.add(_startEvent);
        setStartTime(_startEvent.getEventTimestamp());
    }

    /**
     * If the end event is already last, as when it came in through addEvent, it is not appended
     * again; otherwise addEvent applies the ordering and duplicate checks.
     */
    public void setEndEvent(final IEvent inEndEvent) {
        Preconditions.checkState(_endEvent == null, "end event has already been set: " + toString());
        _endEvent = Preconditions.checkNotNull(inEndEvent);
        if (!_list.isEmpty() && _list.getLast() != _endEvent) {
            addEvent(inEndEvent);
        }
        setEndTime(inEndEvent.getEventTimestamp());
    }

    /**
     * Once a lower bound exists, further calls change nothing. If the range already ends before
     * the given start, the two ranges are disconnected and Guava's intersection throws
     * IllegalArgumentException.
     */
    public void setStartTime(final Date inStartTime) {
        if (!_range.hasLowerBound()) {
            _range = _range.intersection(Range.atLeast(inStartTime));
        }
    }

    public void setEndTime(final Date inEndTime) {
        if (!_range.hasUpperBound()) {
            _range = _range.intersection(Range.lessThan(inEndTime));
        }
    }

    @Override
    public String toString() {
        return "Interval[" +
                "_label=" + _label +
                ", _startEvent=" + _startEvent +
                ", _endEvent=" + _endEvent +
                ", _range=" + _range +
                ']';
    }
}
