/*
 * An interval defined by a type and two dates, held as a closed-open range. The label is the
 * type's name, and the start, end and duration are all read from that range.
 */
package com.talbero.control.timelines.model;

import com.google.common.collect.Range;
import com.talbero.control.timelines.Timelines;

import java.util.Date;

public class TwoDateInterval extends AbstractInterval {

    private final IntervalType _intervalType;
    private final Range<Date> _dateRange;

    public TwoDateInterval(IntervalType inIntervalType, Date inStart, Date inEnd) {
        _intervalType = inIntervalType;
        // The start is included and the end excluded. Range.closedOpen throws if inEnd is before
        // inStart, and equal dates give an empty range.
        _dateRange = Range.closedOpen(inStart, inEnd);
    }

    @Override
    public IntervalType getIntervalType() {
        return _intervalType;
    }

    @Override
    public String getLabel() {
        return _intervalType.name();
    }

    @Override
    public Range<Date> getRange() {
        return _dateRange;
    }

    @Override
    public boolean isBounded() {
        // The interval is bounded because both endpoints are fixed when it is built.
        return true;
    }

    @Override
    public long getDurationMillis() {
        return Timelines.getDurationMillis(_dateRange);
    }

    @Override
    public Date getEndTime() {
        return _dateRange.upperEndpoint();
    }

    @Override
    public Date getStartTime() {
        return _dateRange.lowerEndpoint();
    }

    @Override
    public String toString() {
        return "TwoDateInterval{" +
            "_intervalType=" + _intervalType +
            ", _dateRange=" + _dateRange +
            '}';
    }
}
