package com.talbero.optimization.portal.simulation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the optimisation library's simulation event (a type at a simulation time, with attributes): only what this module calls. */
public class SimulationEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long _eventTime;
    private final String _eventType;
    private final Map<String, Object> _attributes;

    /** Creates an event without attributes. */
    public SimulationEvent(final long inEventTime, final String inEventType) {
        this(inEventTime, inEventType, null);
    }

    /** Creates an event; a null map stands for no attributes. */
    public SimulationEvent(final long inEventTime, final String inEventType, final Map<String, Object> inAttributes) {
        _eventTime = inEventTime;
        _eventType = inEventType;
        _attributes = inAttributes == null ? new HashMap<>() : inAttributes;
    }

    /** @return the simulation time of the event */
    public long getEventTime() {
        return _eventTime;
    }

    /** @return the event type */
    public String getEventType() {
        return _eventType;
    }

    /** @return the attributes */
    public Map<String, Object> getAttributes() {
        return _attributes;
    }

    /** @return the attribute of the given name, or null */
    public Object getAttribute(final String inName) {
        return _attributes.get(inName);
    }

    @Override
    public String toString() {
        return "SimulationEvent[time=" + _eventTime + ", type=" + _eventType + "]";
    }
}
