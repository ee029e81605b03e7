/*
 * Represents a delay by pairing an interval with a cause note. Every interval accessor, iteration
 * included, is forwarded to the wrapped interval, so times, events, range, label and type are
 * always the interval's own. Only the cause is held here, and it can be replaced after
 * construction.
 */
package com.talbero.control.timelines.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BasicDelay implements IDelay {

    /**
     * Fixed at construction and checked for null; the delay keeps no timing data of its own.
     */
    protected final IInterval _delayInterval;
    /**
     * Replaceable cause; the constructor and setCause both reject null, so getCause never returns
     * null.
     */
    protected Note _cause;

    /**
     * Without an explicit cause, the delay gets an uncategorized-delay note stamped with the
     * interval's start time.
     */
    public BasicDelay(final IInterval inDelayInterval) {
        this(inDelayInterval, NoteType.UNCATEGORIZED_DELAY.createNote(inDelayInterval.getStartTime()));
    }

    public BasicDelay(final IInterval inDelayInterval, final Note inCause) {
        _delayInterval = Preconditions.checkNotNull(inDelayInterval);
        _cause = Preconditions.checkNotNull(inCause);
    }

    @Override
    public Note getCause() {
        return _cause;
    }

    @Override
    public void setCause(final Note inCause) {
        _cause = Preconditions.checkNotNull(inCause);
    }

    @Override
    public List<IEvent> getEvents() {
        return _delayInterval.getEvents();
    }

    @Override
    public IEvent getStartEvent() {
        return _delayInterval.getStartEvent();
    }

    @Override
    public IEvent getEndEvent() {
        return _delayInterval.getEndEvent();
    }

    @Override
    public Date getStartTime() {
        return _delayInterval.getStartTime();
    }

    @Override
    public Date getEndTime() {
        return _delayInterval.getEndTime();
    }

    @Override
    public long getDurationMillis() {
        return _delayInterval.getDurationMillis();
    }

    @Override
    public boolean isBounded() {
        return _delayInterval.isBounded();
    }

    @Override
    public Range<Date> getRange() {
        return _delayInterval.getRange();
    }

    @Override
    public String getLabel() {
        return _delayInterval.getLabel();
    }

    @Override
    public IntervalType getIntervalType() {
        return _delayInterval.getIntervalType();
    }

    @Override
    public Iterator<IEvent> iterator() {
        return _delayInterval.iterator();
    }

    @Override
    public String toString() {
        return "BasicDelay{" +
                "_interval=" + _delayInterval +
                ", _cause=" + _cause +
                '}';
    }
}
