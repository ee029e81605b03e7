package com.talbero.control.timelines.story.factory;

import com.talbero.control.timelines.story.IMoveStory;

/**
 * Builds the story of a move from the units it concerns.
 */
public interface IStoryBuilder {

    /**
     * @param inUnitId the id of a unit of the story
     */
    void addUnit(String inUnitId);

    /**
     * @return the story built
     */
    IMoveStory build();
}
