package com.talbero.control.timelines.model;

import com.google.common.collect.Range;
import com.talbero.control.timelines.events.IEvent;

import java.util.Date;
import java.util.List;

/**
 * A span of time on a timeline, with the events that mark it; iterating gives its events in order.
 */
public interface IInterval extends Iterable<IEvent> {

    /**
     * @return the events of the interval, in order
     */
    List<IEvent> getEvents();

    /**
     * @return the event that starts the interval, or null
     */
    IEvent getStartEvent();

    /**
     * @return the event that ends the interval, or null
     */
    IEvent getEndEvent();

    /**
     * @return the start of the interval, or null if it has none
     */
    Date getStartTime();

    /**
     * @return the end of the interval, or null if it has none
     */
    Date getEndTime();

    /**
     * @return the length of the interval in milliseconds; the interval must be bounded
     */
    long getDurationMillis();

    /**
     * @return whether the interval has both a start and an end
     */
    boolean isBounded();

    /**
     * @return the dates the interval covers
     */
    Range<Date> getRange();

    /**
     * @return the label of the interval
     */
    String getLabel();

    /**
     * @return the kind of the interval
     */
    IntervalType getIntervalType();
}
