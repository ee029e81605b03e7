package com.talbero.control.timelines.model;

import com.google.common.collect.Range;
import com.talbero.control.timelines.events.IEvent;

import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;

/*
 * An ordered sequence of non-overlapping intervals.
 */
public interface ITimeline extends Iterable<IInterval> {
    int size();

    /**
     * Find interval containing the given date, inclusive of start and exclusive of end, or null if none.
     */
    IInterval findIntervalContaining(Date inDate);

    /**
     * Find the first interval returned by listIterator(inDate), or null if none.
     */
    default IInterval findIntervalContainingOrAfter(Date inDate) {
        // The result follows listIterator's positioning. For BasicTimeline an interval still
        // running at inDate is returned, and zero-length intervals at inDate are skipped.
        final Iterator<IInterval> it = listIterator(inDate);
        return it.hasNext() ? it.next() : null;
    }

    /**
     * ListIterator positioned at the given date.
     */
    ListIterator<IInterval> listIterator(Date inDate);

    /**
     * Add an interval that does not overlap the existing set of intervals.
     */
    void addInterval(IInterval inInterval);

    /**
     * The timeline as a stream of events.
     */
    Iterable<IEvent> asEventStream();

    String getLabel();

    // return first or null
    Date getStart();

    // return last or null
    Date getEnd();

    /**
     * Range from the timeline start to its end.
     * Use 'hasLowerBound()' and 'hasUpperBound()' to determine if start and end are set
     *
     * @return a Range() view. Range may be unbounded.
     */
    Range<Date> getTimelineRange();

    TimelineType getTimelineType();

    String getEquipmentId();

    /**
     * For BasicTimeline the result is read-only and includes intervals that only partly overlap
     * inRange.
     */
    ITimeline getSubTimeline(Range<Date> inRange);


    /**
     * Provides a capacity model for use in operation on the time interval collection.
     * <p>
     * null if it does not exist.
     *
     * @return the capacity model or null.
     */
    ICapacityModel getCapacityModel();

}
