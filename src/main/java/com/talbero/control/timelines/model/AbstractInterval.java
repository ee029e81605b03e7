/*
 * Derives an interval's start, end, length and boundedness from the one Guava range a subclass
 * supplies, so a subclass needs only getRange and getLabel. Each method calls getRange anew, so a
 * subclass whose range changes is always read as it currently stands.
 */
package com.talbero.control.timelines.model;

import com.google.common.collect.Range;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.events.IEvent;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An interval whose times and length follow from its range. It has no events unless a subclass gives them, and
 * is of unknown kind unless a subclass says otherwise.
 */
public abstract class AbstractInterval implements IInterval {

    @Override
    public List<IEvent> getEvents() {
        return Collections.emptyList();
    }

    @Override
    public IEvent getStartEvent() {
        return null;
    }

    @Override
    public IEvent getEndEvent() {
        return null;
    }

    @Override
    public Date getStartTime() {
        final Range<Date> range = getRange();
        // An unbounded side gives null instead of the exception lowerEndpoint would throw. Open
        // and closed bounds both give their endpoint.
        return range.hasLowerBound() ? range.lowerEndpoint() : null;
    }

    @Override
    public Date getEndTime() {
        final Range<Date> range = getRange();
        return range.hasUpperBound() ? range.upperEndpoint() : null;
    }

    @Override
    public long getDurationMillis() {
        // Timelines computes the length from the range; IInterval requires the interval to be
        // bounded here.
        return Timelines.getDurationMillis(getRange());
    }

    @Override
    public boolean isBounded() {
        final Range<Date> range = getRange();
        return range.hasLowerBound() && range.hasUpperBound();
    }

    @Override
    public IntervalType getIntervalType() {
        return IntervalType.UNKNOWN;
    }

    @Override
    public Iterator<IEvent> iterator() {
        // This iterates the same list getEvents returns, so by default nothing is iterated.
        return getEvents().iterator();
    }
}
