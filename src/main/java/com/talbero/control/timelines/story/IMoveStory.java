package com.talbero.control.timelines.story;

/**
 * IMoveStory.
 */
public interface IMoveStory {

}
