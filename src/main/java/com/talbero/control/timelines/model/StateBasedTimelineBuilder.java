package com.talbero.control.timelines.model;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.events.IEventHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides a state machine based class to create timelines based on events. Contains the code to manage the timeline event context, and the logic to determine which state the process is in at any point in time.
 * 
 * This can be specialized to handle different situations by:
 * 1) Adding different states
 * 2) Defining the behavior (predicates) to recognize those states from a sequence of events. 
 */
public class StateBasedTimelineBuilder extends BasicTimelineBuilder {
    
    private static final Logger LOGGER = Logger.getLogger(StateBasedTimelineBuilder.class);
    
    protected BasicInterval _currentInterval;
    
    protected IEventHandler _unknownState = new UnknownState();

    protected List<StateHandler> _states = new LinkedList<>();
    
    public StateBasedTimelineBuilder(String inTimelineName, TimelineType inTimelineType) {
        super(inTimelineName, inTimelineType);
        setEventHandler(_unknownState);
    }
        
    public final void addState(StateHandler inStateHandler){
        _states.add(inStateHandler);
    }

    /**
     * Defines how IEventHandler responds differently based on a current _state.
     */
    public class StateHandler implements IEventHandler {
        
        /**
         * By default a handler never starts and ends on any event, until startsWith and endsWith
         * replace these.
         */
        protected Predicate<IEvent> _startPredicate = Predicates.alwaysFalse();
        protected Predicate<IEvent> _endPredicate   = Predicates.alwaysTrue();
        protected List<Predicate<IEvent>> _allEndings = new ArrayList<>();
        
        private final IntervalType _intervalType;
        private final Map<Predicate<IEvent>, IntervalType> _revisions = new LinkedHashMap<>();
        
        public StateHandler(IntervalType inIntervalType) {
            _intervalType = inIntervalType;
        }
        
        public StateHandler startsWith(Predicate<IEvent> inPredicate){
            _startPredicate = inPredicate;
            return this;
        }
        
        public StateHandler endsWith(Predicate<IEvent> inPredicate){
            _allEndings.add(inPredicate);
            // Endings are OR-ed, so any registered ending closes the interval; the first endsWith
            // call replaces the alwaysTrue default.
            _endPredicate = Predicates.or(_allEndings);
            return this;
        }

        public StateHandler reviseIfEndsWith(Predicate<IEvent> inPredicate, IntervalType inType){
            endsWith(inPredicate);
            // Insertion order is kept, so if several revision predicates match the end event, the
            // earliest registered one sets the type.
            _revisions.put(inPredicate, inType);
            return this;
        }
        
        boolean isStart(IEvent inEvent){
            return _startPredicate.apply(inEvent);
        }
        
        boolean isEnd(IEvent inEvent){
            return _endPredicate.apply(inEvent);
        }
        
        @Override
        public IEventHandler handleEvent(IEvent inPrevEvent, IEvent inEvent) {
            // The end event is added before the interval closes, so it belongs to the interval it
            // ends.
            _currentInterval.addEvent(inEvent);
            if ( isEnd(inEvent) || isUnexpectedTermination(inEvent) ){
                finishInterval(inEvent);
                return _unknownState;
            }
            _prevEvent = inEvent;        
            return this;            
        }

        boolean isUnexpectedTermination(IEvent inEvent){
            // Another state's start event also closes this interval. Since _prevEvent becomes that
            // event, the next call can open that state's interval from it.
            for (StateHandler s : _states) {
                if (s != this && s.isStart(inEvent)){
                    LOGGER.warn(getLabel() + " unexpected termination: " + _currentInterval + " " + inEvent);
                    return true;
                }
            }            
            return false;
        }
        
        /**
         * Revision must run before the interval is added to the timeline, so the stored interval
         * carries the final type and label.
         */
        void finishInterval(IEvent inEndEvent) {
            reviseIntervalType(inEndEvent);
            _currentInterval.setEndEvent(inEndEvent);
            addIntervalToTimeline(_currentInterval, _timeline);
            _currentInterval = null;
            _prevEvent = inEndEvent;
        }

        private void reviseIntervalType(IEvent inEndEvent) {
            for(Map.Entry<Predicate<IEvent>, IntervalType> e : _revisions.entrySet()){
                if (e.getKey().apply(inEndEvent)){
                    _currentInterval.setIntervalType(e.getValue());
                    _currentInterval.setLabel(e.getValue().name());
                    return;
                }
            }
            _currentInterval.setIntervalType(_intervalType);
            _currentInterval.setLabel(_intervalType.name());
        }
    }
    
    /**
     * Handles the unknown _state. Loop through the configured states. If an event matches a starting condition then switch to that state.
     */
    private class UnknownState implements IEventHandler {
        @Override
        public IEventHandler handleEvent(IEvent inPrevEvent, IEvent inEvent) {
            // States are checked in the order addState registered them, and the first one whose
            // start matches wins.
            for(StateHandler s : _states){
                // The start predicate is tested on the previous event, not the current one. A new
                // interval therefore starts at inPrevEvent, and the new state handles inEvent at
                // once, so that event can close the interval immediately.
                if (s.isStart(inPrevEvent)){
                    _currentInterval = new BasicInterval(s._intervalType);
                    _currentInterval.setStartEvent(inPrevEvent);
                    return s.handleEvent(inPrevEvent, inEvent);
                }
            }
            _prevEvent = inEvent; // ensure the prevEvent is perpetually moved up the timeline.
            return this;
        }
    }    
    
}
