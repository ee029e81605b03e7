package com.talbero.control.timelines.story.factory;

/**
 * IStoryBuilder.
 */
public interface IStoryBuilder {

}
