package com.talbero.control.timelines.model;

/**
 * ITimelineBuilder.
 */
public interface ITimelineBuilder {

}
