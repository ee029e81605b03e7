package com.talbero.control.timelines.model;

import com.talbero.control.timelines.events.IEvent;

import java.util.List;

/**
 * Builds a timeline from a stream of events.
 */
public interface ITimelineBuilder {

    /**
     * @param inEvents the events, in order of time
     */
    void processEvents(List<? extends IEvent> inEvents);

    /**
     * @return the timeline built
     */
    ITimeline getTimeline();

    /**
     * @return the label of the timeline
     */
    String getLabel();
}
