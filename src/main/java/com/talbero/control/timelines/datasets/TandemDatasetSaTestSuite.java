/*
 * Smoke test for a single dated LBCT event file. It builds the timelines with that file as the
 * event source and passes when build completes without throwing. The static block raises only this
 * class's logger to DEBUG.
 */
package com.talbero.control.timelines.datasets;

import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.control.TimelineController;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TandemDatasetSaTestSuite extends BaseTimelineTest {

    private static final Logger LOGGER = Logger.getLogger(TandemDatasetSaTestSuite.class);
    static {
        LOGGER.setLevel(Level.DEBUG);
    }

    public void testSample() throws Exception {
        String ecEvents = "../extrafiles/timelines/ecevents/lbct/ecvents20160315.txt";
        TimelineTestFactory.newBuilder()
                .with(TimelineController.EC_EVENT_PATH, ecEvents)
                .build();
    }
}
