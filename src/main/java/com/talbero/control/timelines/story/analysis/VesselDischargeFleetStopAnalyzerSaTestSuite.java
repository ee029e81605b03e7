/*
 * Sets up tests of the fleet-stop analyzer against a recorded EC event file, with helpers that
 * fetch every story and the AGV fleet stop calculator from the controller. The only test is a
 * placeholder that always passes.
 */
package com.talbero.control.timelines.story.analysis;

import com.google.common.collect.Lists;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.analysis.AgvFleetStopCalculator;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;

import java.util.List;
import java.util.function.Supplier;

public class VesselDischargeFleetStopAnalyzerSaTestSuite extends BaseTimelineTest {

    /**
     * Builds a controller that reads events from the given file path, with output files turned
     * off.
     */
    private static final Supplier<TimelineTester> TEST_SUPPLIER= TimelineTestFactory.newBuilder()
            .with(TimelineController.EC_EVENT_PATH, "../extrafiles/timelines/ecevents/RWG CMA Jack London_CJACB153_20160413/EcEvents.txt")
            .with(TimelineController.CREATE_OUTPUT_FILES, false);


    /**
     * Copies the stories into a list so callers can index or reuse them.
     */
    private List<IMoveStory> getAllStories() {
        TimelineController controller = TEST_SUPPLIER.get();
        StoryManager sm = controller.getInstance(StoryManager.class);
        return Lists.newArrayList(sm.getAllStories());
    }

    private AgvFleetStopCalculator getFleetStopCalculator() {
        return TEST_SUPPLIER.get().getInstance(AgvFleetStopCalculator.class);
    }

    public void testEmpty(){ assertTrue("needs one test", true);}


}
