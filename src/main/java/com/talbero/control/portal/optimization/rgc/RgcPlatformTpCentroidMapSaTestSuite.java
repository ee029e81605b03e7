/*
 * Runs the RGC scheduler on discharge fixtures with multi-platform railcars and checks the
 * platform-to-track-position geometry map built for one railcar. Before each test, setUp purges
 * the TRPL1 track plan and reloads the shared layout. Each test then loads its move document, runs
 * the scheduler, and reads the railcar at index 1 from the original snapshot's model, expecting
 * its map to hold exactly three entries.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Exercise the RGC scheduler to validate the platform to track position geometry map of railcars.
 *
 */

@SuppressWarnings({"ClassWithTooManyFields", "ClassWithTooManyMethods"})

public class RgcPlatformTpCentroidMapSaTestSuite extends BaseRgcSchedulerTestCase {

    // Hands the test name to the base test case unchanged.
    public RgcPlatformTpCentroidMapSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    // Purge and layout load run in separate sessions, so each test starts from the same layout
    // with no leftover TRPL1 plan.
    @Override
    protected void setUp() throws Exception {

        super.setUp();
        startHibernateAtYard1111();
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();

      // Initialize the test data fixtures.
        startHibernateAtYard1111();
        _data.initLayoutData();
        endHibernate();
    }

    // Reads the geometry map from the original snapshot's model rather than from the results
    // model.
    public void testMultiPlatformDischarge() throws Exception {
        _data.setMoveDataDocument(MULTIPLE_RAIL_DISCHARGE_MOVE_DATA_XML);
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();

        // Run the RGC scheduler to obtain the SA solution.
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

        // Verify solve completed and returned a results model.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        IRgcModel resultsModel = completionEvent.getResultsModel();
        assertNotNull("Result Model should not be null.", resultsModel);
        boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
        assertTrue("Result model should have move planned.", hasMoves);

        startHibernateAtYard1111();
        // Both assertions read the railcar at index 1; the isEmpty check runs first so an empty
        // map fails with its own message before the size check.
        assertFalse("Platform TP Centroid should not be null", completionEvent.getOriginalSnapshot().getModel().getRailCars().getByIndex(1).getPlatformToTpGeometryMap().isEmpty());
        // Requires exactly three entries, so two or four platforms fail alike.
        assertTrue("Platform TP Centroid map should contain 3 platforms", completionEvent.getOriginalSnapshot().getModel().getRailCars().getByIndex(1).getPlatformToTpGeometryMap().size() == 3);
        endHibernate();

    }

    // Same checks as the plain multi-platform case, run on the forties move document.
    public void testMultiPlatformDischargeWithFortyFootContainers() throws Exception {
        _data.setMoveDataDocument(MULTIPLE_RAIL_DISCHARGES_WITH_FORTIES_MOVE_DATA_XML);
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();

        // Run the RGC scheduler to obtain the SA solution.
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

        // Verify solve completed and returned a results model.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        IRgcModel resultsModel = completionEvent.getResultsModel();
        assertNotNull("Result Model should not be null.", resultsModel);
        boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
        assertTrue("Result model should have move planned.", hasMoves);

        startHibernateAtYard1111();
        assertFalse("Platform TP Centroid should not be null", completionEvent.getOriginalSnapshot().getModel().getRailCars().getByIndex(1).getPlatformToTpGeometryMap().isEmpty());
        assertTrue("Platform TP Centroid map should contain 3 platforms", completionEvent.getOriginalSnapshot().getModel().getRailCars().getByIndex(1).getPlatformToTpGeometryMap().size() == 3);
        endHibernate();

    }

    // ##########################    FIXTURE DATA     ########################

    private RgcSchedulerTestData _data = new RgcSchedulerTestData(BASIC_RGC_LAYOUT_DATA_XML, null);

    // #######################    CONSTANTS    #############################

    private static final String BASIC_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcLayoutData.xml";
    // Move documents chosen per test; the layout document is shared by both tests.
    private static final String MULTIPLE_RAIL_DISCHARGE_MOVE_DATA_XML = "testdata/rgcdata/MultiplatformRailcarDischarges.xml";
    private static final String MULTIPLE_RAIL_DISCHARGES_WITH_FORTIES_MOVE_DATA_XML = "testdata/rgcdata/MultiplatformRailcarDischargesWithForties.xml";
    // Track plan purged in setUp before each test.
    private static final String TRACK_PLAN_NAME = "TRPL1";

    private static final Logger LOGGER = Logger.getLogger(RgcPlatformTpCentroidMapSaTestSuite.class);


}
