package com.talbero.control.timelines.model;

/**
 * IIntervalTimelineBuilder.
 */
public interface IIntervalTimelineBuilder {

}
