package com.talbero.optimization.portal.simulation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the optimisation library's event calendar (scheduled events in time order): only what this module calls. */
public class SimulationCalendar implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Events ordered by time; events of the same time keep the order they were added in. */
    private final List<SimulationEvent> _events = new ArrayList<>();

    /** Adds an event. @return true */
    public synchronized boolean add(final SimulationEvent inEvent) {
        int index = _events.size();
        while (index > 0 && _events.get(index - 1).getEventTime() > inEvent.getEventTime()) {
            index--;
        }
        _events.add(index, inEvent);
        return true;
    }

    /** Removes an event. @return true if it was scheduled */
    public synchronized boolean remove(final SimulationEvent inEvent) {
        return _events.remove(inEvent);
    }

    /** Takes the events of the earliest scheduled time off the calendar. @return them, empty when none is left */
    public synchronized List<SimulationEvent> next() {
        List<SimulationEvent> next = new ArrayList<>();
        if (!_events.isEmpty()) {
            long time = _events.get(0).getEventTime();
            while (!_events.isEmpty() && _events.get(0).getEventTime() == time) {
                next.add(_events.remove(0));
            }
        }
        return next;
    }

    /** @return a copy of the scheduled events in time order */
    public synchronized List<SimulationEvent> getEvents() {
        return new ArrayList<>(_events);
    }
}
