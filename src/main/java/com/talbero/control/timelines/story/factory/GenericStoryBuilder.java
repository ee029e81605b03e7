/*
 * Builds an OTHER story by copying every event of each queued unit's timeline into it, adding an
 * error note for a unit with no timeline.
 */
package com.talbero.control.timelines.story.factory;

import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryType;

public class GenericStoryBuilder extends AbstractStoryBuilder {

    public GenericStoryBuilder(TimelineController inController) {
        super(inController);
        _moveStory.setStoryType(StoryType.OTHER);
    }

    protected void processUnit(String inUnitId) {

        ITimeline unitTimeline = _timelineManager.getTimeline(inUnitId);
        if (unitTimeline == null) {
            _moveStory.attachNote(NoteType.error("cannot locate timeline for unit " + inUnitId));
            return;
        }

        // No filtering, and no related units are queued, so the story holds only units passed to
        // addUnit.
        unitTimeline.asEventStream().forEach(_moveStory::addEvent);
    }
}
