/*
 * Standalone tests that check how the RGC scheduler handles che zone layouts. Each test loads one
 * layout XML document and then the single rail discharge move data, each in its own Hibernate
 * session at yard 1111. It then runs the scheduler on the resulting track plan. Overlapping
 * layouts, duplicate or fully contained, must fail with a specific message key. Valid layouts must
 * succeed with the workers in an expected order. setUp purges the shared track plan so every test
 * starts without it.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Suite of standalone unit tests for the Rgc Scheduler Portal.
 */
public class RgcCheZoneConfigurationSaTestSuite extends BaseRgcSchedulerTestCase {
    public RgcCheZoneConfigurationSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * The parent setup runs first, then the purge runs in a session that is closed again before
     * the test body opens its own sessions.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Wipe out track plan data.
        startHibernateAtYard1111();
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }

    /**
     * Two ches configured with the same zone range must make the solve fail with the duplicate
     * range message, not merely with some error.
     */
    public void testDuplicateCheZoneRanges() throws Exception {
        final RgcSchedulerTestData data = new RgcSchedulerTestData(DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML, null);

        // Layout data is loaded and its session closed before the move data document is set and
        // loaded in a second session, so the move data load sees the committed layout.
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML);

        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // The track plan gkey comes from the move data load, and the solve runs outside any
        // session opened by this test.
        final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        // Failure is checked three ways: the event status, the presence of any error message, and
        // the exact message key.
        assertTrue("The test should fail.", solveStatusEvent.isFailure());

        assertTrue("There should be an exception thrown.", solveStatusEvent.getMessages().hasError());
        assertTrue("expecting specific error", solveStatusEvent.getMessages().containsMessage(ControlPropertyKeys.RGC_SCHEDULER_DUPLICATE_CHE_RANGE_FOUND));
    }

    /**
     * A che zone range that lies wholly inside another che's range must be reported with the fully
     * contained message key.
     */
    public void testCheZoneRangeContainedByOther() throws Exception {
        final RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_CONTAINED_BY_OTHERRGC_LAYOUT_DATA_XML, null);

        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML);

        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        assertTrue("The test should fail.", solveStatusEvent.isFailure());

        assertTrue("There should be an exception thrown.", solveStatusEvent.getMessages().hasError());
        assertTrue("expecting specific error", solveStatusEvent.getMessages().containsMessage(ControlPropertyKeys.RGC_SCHEDULER_CHE_RANGE_FULLY_CONTAINED_BY_OTHER));
    }

    /**
     * With one staggered zone and two duplicate zones, the expected result is the duplicate range
     * message, so the duplicate takes precedence in this layout.
     */
    public void testCheZoneRangeOneStaggeredAndTwoDuplicate() throws Exception {
        final RgcSchedulerTestData data = new RgcSchedulerTestData(ONE_STAGGERED_AND_TWO_DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML, null);

        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML);

        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        assertTrue("The test should fail.", solveStatusEvent.isFailure());

        assertTrue("There should be an exception thrown.", solveStatusEvent.getMessages().hasError());
        assertTrue("expecting specific error", solveStatusEvent.getMessages().containsMessage(ControlPropertyKeys.RGC_SCHEDULER_DUPLICATE_CHE_RANGE_FOUND));
    }

    /**
     * In a valid layout, the status list order follows the zone order; here the expected order is
     * RGC1, RGC2, RGC3.
     */
    public void testCheZoneRangesOrdered123() throws Exception {
        final RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);

        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML);

        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        // The cast throws ClassCastException if the completion event is some other type, and a
        // status list with fewer than three entries fails on get.
        final RgcSchedulerSolveCompletionEvent completionEvent =
                (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        assertTrue("RGC1 should be the first worker", "RGC1".equals(completionEvent.getRgcStatusList().get(0).getWorker().getNameKey()));
        assertTrue("RGC2 should be the second worker", "RGC2".equals(completionEvent.getRgcStatusList().get(1).getWorker().getNameKey()));
        assertTrue("RGC3 should be the third worker", "RGC3".equals(completionEvent.getRgcStatusList().get(2).getWorker().getNameKey()));

        // Success is asserted after the order checks, so a wrong order is reported before a failed
        // solve.
        assertTrue(solveStatusEvent.isSuccess());
    }

    /**
     * Same checks as the 123 case, with the zones laid out so the expected order is RGC1, RGC3,
     * RGC2.
     */
    public void testCheZoneRangesOrdered132() throws Exception {
        final RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_132_RGC_LAYOUT_DATA_XML, null);

        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML);

        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        final RgcSchedulerSolveCompletionEvent completionEvent =
                (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        assertTrue("RGC1 should be the first worker", "RGC1".equals(completionEvent.getRgcStatusList().get(0).getWorker().getNameKey()));
        assertTrue("RGC3 should be the second worker", "RGC3".equals(completionEvent.getRgcStatusList().get(1).getWorker().getNameKey()));
        assertTrue("RGC2 should be the third worker", "RGC2".equals(completionEvent.getRgcStatusList().get(2).getWorker().getNameKey()));

        assertTrue(solveStatusEvent.isSuccess());
    }

    /**
     * Same checks again, with the layout giving the expected order RGC2, RGC3, RGC1.
     */
    public void testCheZoneRangesOrdered231() throws Exception {
        final RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_231_RGC_LAYOUT_DATA_XML, null);

        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML);

        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        final ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        final RgcSchedulerSolveCompletionEvent completionEvent =
                (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        assertTrue("RGC2 should be the first worker", "RGC2".equals(completionEvent.getRgcStatusList().get(0).getWorker().getNameKey()));
        assertTrue("RGC3 should be the second worker", "RGC3".equals(completionEvent.getRgcStatusList().get(1).getWorker().getNameKey()));
        assertTrue("RGC1 should be the third worker", "RGC1".equals(completionEvent.getRgcStatusList().get(2).getWorker().getNameKey()));

        assertTrue(solveStatusEvent.isSuccess());
    }

    private static final Logger LOGGER = Logger.getLogger(RgcCheZoneConfigurationSaTestSuite.class);

    /**
     * Test data paths are relative and are resolved by RgcSchedulerTestData; each layout file
     * pairs with one test above.
     */
    private static final String CHE_ZONE_CONTAINED_BY_OTHERRGC_LAYOUT_DATA_XML = "testdata/rgcdata/CheZoneContainedByOtherRgcLayoutData.xml";
    private static final String CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/CheZonesOrdered123.xml";
    private static final String CHE_ZONE_ORDERED_132_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/CheZonesOrdered132.xml";
    private static final String CHE_ZONE_ORDERED_231_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/CheZonesOrdered231.xml";
    private static final String DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/DuplicateCheZoneConfigurationRgcLayoutData.xml";
    private static final String ONE_STAGGERED_AND_TWO_DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/OneStaggeredAndTwoDuplicateCheZonesConfigurationRgcLayoutData.xml";

    private static final String SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML = "testdata/rgcdata/SingleRailDischarge.xml";

    // The track plan name used in the test data. This is only used for cleanup.
    private static final String TRACK_PLAN_NAME = "TRPL1";
}
