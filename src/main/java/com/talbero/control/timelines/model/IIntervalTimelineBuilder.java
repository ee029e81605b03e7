package com.talbero.control.timelines.model;

import java.util.Collection;

/**
 * Builds timelines from the intervals of other timelines.
 */
public interface IIntervalTimelineBuilder {

    /**
     * @param inTimelines the timelines whose intervals are read
     */
    void processIntervals(Collection<? extends ITimeline> inTimelines);

    /**
     * @return the timelines built
     */
    Collection<ITimeline> getTimelines();
}
