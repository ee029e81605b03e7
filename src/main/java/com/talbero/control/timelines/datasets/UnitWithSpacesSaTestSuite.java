/*
 * Checks that unit identifiers containing spaces survive event processing. The event file is
 * loaded through a shared supplier, and the test counts the container names from the timeline
 * manager that still contain a space.
 */
package com.talbero.control.timelines.datasets;

import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;

import java.util.Set;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Testing unit id with spaces in it.
 *
 */
public class UnitWithSpacesSaTestSuite extends BaseTimelineTest {

    private static final Logger LOGGER = Logger.getLogger(UnitWithSpacesSaTestSuite.class);
    public static final Supplier<TimelineTester> TEST_SUPPLIER = TimelineTestFactory.newBuilder()
            .with(TimelineController.EC_EVENT_PATH, "../extrafiles/timelines/ecevents/ec_events_unitId_spaces.txt");

    /**
     * Tests test unit id read as expected during the event processing.
     */
    public void testCheckUnitId() {

        TimelineTester tester = TEST_SUPPLIER.get();

        ITimelineManager manager = tester.getTimelineManager();
        Set<String> containerId = manager.getContainerNames();

        int count = 0;
        // Only names with at least one space are counted: for "ABCU 123" and "ABCU123" the count
        // is 1. An identifier split or trimmed at its space would not be counted, so the expected
        // total of two would not be reached.
        for (String id : containerId) {
            if (id.contains(" ")) {
                count++;
            }
        }
        assertEquals("unexpected number of units", 2, count);
    }
}
