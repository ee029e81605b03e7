/*
 * Fills the story delay HTML template with a fixed header, the number of stories that have a QC
 * delay, and the output of a QcTopDelayTableWriter that writes into this template.
 */
package com.talbero.control.timelines.report;

import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;

import java.io.StringWriter;

public class AllDelaysHtmlBuilder extends AbstractFileTemplate {
    private static final String TEMPLATE_LOCATION = "testdata/timelines/story_delay_template.html";
    private final TimelineController _controller;

    public AllDelaysHtmlBuilder(TimelineController inController) {
        _controller = inController;
    }

    @Override
    protected void makeReplacements(StringWriter inWriter) {
        replace("$Header", "All Stories With QC Delays");
        replace("$DelayCount", Integer.toString(getDelayCount()));
        new QcTopDelayTableWriter(_controller, Integer.MAX_VALUE).write(this);
    }

    protected int getDelayCount() {
        StoryManager storyManager = _controller.getInstance(StoryManager.class);

        // Counts all stories for which hasQcDelay is true, then narrows the long count to int.
        return (int) storyManager.getAllStories().stream().filter(IMoveStory::hasQcDelay).count();
    }

    @Override
    protected String getTemplateLocation() {
        return TEMPLATE_LOCATION;
    }
}
