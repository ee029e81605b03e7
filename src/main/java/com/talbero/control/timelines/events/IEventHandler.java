package com.talbero.control.timelines.events;

/**
 * Handles the next event of a stream and says which handler takes the event after it.
 */
public interface IEventHandler {

    /**
     * @param inPrevEvent the event before, or null
     * @param inEvent the event to handle
     * @return the handler of the next event
     */
    IEventHandler handleEvent(IEvent inPrevEvent, IEvent inEvent);
}
