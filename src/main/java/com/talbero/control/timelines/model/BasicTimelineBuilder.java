/*
 * Builds a BasicTimeline from a stream of events by pairing each accepted event with the one
 * accepted before it and turning each pair into an interval. Events that fail the filter are
 * dropped before pairing. Each pair goes to a replaceable handler. It starts as the builder
 * itself, and its return value becomes the handler for the next pair, so subclasses can switch
 * behaviour between events. The builder's own handling adds the interval and makes the current
 * event the new previous one.
 */
package com.talbero.control.timelines.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.events.IEventHandler;

import java.util.List;

import org.apache.log4j.Logger;

public class BasicTimelineBuilder implements ITimelineBuilder, IEventHandler {
    private static final Logger LOGGER = Logger.getLogger(BasicTimelineBuilder.class);

    protected final BasicTimeline _timeline;
    /**
     * it will filter only some events into the constructed {@link IInterval} if specified
     */
    protected Predicate<IEvent> _eventFilter;
    /**
     * previous event.  Could be null
     */
    protected IEvent _prevEvent;

    /**
     * Handler for the next previous/current pair; after every pair it is replaced by whatever the
     * current handler returned.
     */
    private IEventHandler _eventHandler;

    public BasicTimelineBuilder(
            String inLabel,
            TimelineType inTimelineType) {
        this(inLabel, inTimelineType, null);
    }

    public BasicTimelineBuilder(
            String inLabel,
            TimelineType inTimelineType,
            String inEquipementId) {
        _timeline = new BasicTimeline(inLabel, inTimelineType);
        _timeline.setEquipmentId(inEquipementId);
        // With no filter given, every event is accepted.
        _eventFilter = Predicates.alwaysTrue();
        _eventHandler = this;
    }

    public BasicTimelineBuilder withFilter(Predicate<IEvent> inFilter) {
        _eventFilter = inFilter;
        return this;
    }

    protected void setEventHandler(IEventHandler inHandler) {
        if (inHandler != _eventHandler) { // don't print a TRACE log message if they are the same
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(getLabel() + " setEventHandler: " + inHandler);
            }
            _eventHandler = inHandler;
        }
    }

    @Override
    public void processEvents(List<? extends IEvent> inEvents) {
        for (IEvent e : inEvents) {
            addEvent(e);
        }
    }

    public boolean addEvent(IEvent inEvent) {
        Preconditions.checkNotNull(inEvent);
        // A rejected event is never remembered as the previous one, so the next accepted event
        // pairs with the last accepted event; false tells the caller the event was dropped.
        if (!_eventFilter.apply(inEvent)) {
            return false;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(getLabel() + " handling event: " + inEvent + ", " + _eventHandler);
        }

        // With the builder as handler, accepted events at t1, t2, t3 give two intervals, t1 to t2
        // and t2 to t3; a single event gives none.
        if (_prevEvent == null) {
            // first event: remember it as the start of the next interval
            _prevEvent = inEvent;
        } else {
            // handle the previous-current event pair.
            setEventHandler(_eventHandler.handleEvent(_prevEvent, inEvent));
        }
        return true;
    }

    @Override
    public IEventHandler handleEvent(final IEvent inPrevEvent, final IEvent inEvent) {
        // The interval takes its code from the earlier event of the pair, the one that opens it.
        BasicInterval interval = new BasicInterval(inPrevEvent.getEventCode());
        interval.setStartEvent(inPrevEvent);
        interval.setEndEvent(inEvent);
        // If the timeline rejects the interval and throws, the line below does not run, so the
        // previous event is not advanced.
        addIntervalToTimeline(interval, _timeline);
        // The current event becomes the start of the next interval.
        _prevEvent = inEvent;
        return this;
    }

    protected void addIntervalToTimeline(IInterval inInterval, ITimeline inTimeline) {
        inTimeline.addInterval(inInterval);
    }

    protected boolean isSameTimestamp(final IEvent inEventOne, final IEvent inEventTwo) {
        return inEventOne.getEventTimestamp().equals(inEventTwo.getEventTimestamp());
    }

    @Override
    public ITimeline getTimeline() {
        return _timeline;
    }

    @Override
    public String getLabel() {
        return _timeline.getLabel();
    }

    protected static Predicate<IEvent> eventIsOneOf(final String... inStrings) {
        return Timelines.predEventIsOneOf(inStrings);
    }

    protected static Predicate<IEvent> eventIs(final String inString) {
        return Timelines.predEventIs(inString);
    }

    /**
     * Predicate that tests to see if incoming event code starts with a given String.
     */
    protected static Predicate<IEvent> eventStartsWith(final String inString) {
        return new Predicate<IEvent>() {
            @Override
            public boolean apply(IEvent inEvent) {
                return inEvent.getEventCode().startsWith(inString);
            }
        };
    }

    @Override
    public String toString() {
        return "BasicTimelineBuilder{" +
                "_timeline=" + _timeline +
                '}';
    }
}
