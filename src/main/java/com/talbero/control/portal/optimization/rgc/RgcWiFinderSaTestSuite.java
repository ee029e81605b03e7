/*
 * Integration tests that run the RGC scheduler on a track plan where one railcar visit has its
 * platform transfer points set to null, then check which work instructions end up planned. setUp
 * purges the named track plan and loads the shared layout, each in its own Hibernate session. Each
 * test then loads its move document, clears the transfer points of visit RCRA1, runs the scheduler
 * and reads the results model from the completion event. Every persistence step sits between
 * startHibernateAtYard1111 and endHibernate in try/finally, so the session is ended even when the
 * step throws.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.business.entity.RailManagerPea;
import com.talbero.rail.business.entity.RailcarVisit;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcWiFinderSaTestSuite extends BaseRgcSchedulerTestCase {

    public RgcWiFinderSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // The purge of TRPL1 runs and ends its session before initLayoutData opens a fresh one, so
        // the layout load never shares a session with the purge.
        startHibernateAtYard1111();
        try {
            RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            _data.initLayoutData();
        } finally {
            endHibernate();
        }
    }


    /**
     * Tests that a rail load move on a railcar with no platform transfer points is excluded and not planned
     *
     * @throws Exception if anything goes wrong during test execution
     */
    public void testMultipleRailLoadNullPlatformTP() throws Exception {
        // The move document must be set before initMoveData, which reads it; the layout loaded in
        // setUp stays in _data.
        _data.setMoveDataDocument(MULTIPLE_RAIL_LOAD_MOVE_DATA_XML);
        startHibernateAtYard1111();
        try {
            _data.initMoveData();
        } finally {
            endHibernate();
        }

        RailManagerPea railManagerPea = new RailManagerPea();

        startHibernateAtYard1111();
        try {
            Map<String, RailcarVisit> railcarVisitsMap = _data.getRailcarVisits();
            // RCRA1 must be a key in the loaded move data; a missing key ends the test with a
            // NullPointerException rather than an assertion failure.
            Serializable railKey = railcarVisitsMap.get("RCRA1").getRcarvGkey();
            // Passing null leaves RCRA1's visit with no platform transfer points, the condition
            // under which the test expects the first load move to stay unplanned.
            railManagerPea.updateRcarvPlatTransferPoints(railKey, null);
        } finally {
            endHibernate();
        }

        // Runs the scheduler on the track plan loaded in setUp, only once the update session has
        // ended.
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

        // The cast assumes the completion event is the RGC scheduler's own type; any other type
        // fails the test with a ClassCastException.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        IRgcModel resultsModel = completionEvent.getResultsModel();
        assertNotNull("Result Model should not be null.", resultsModel);

        // Guards against both a null and an empty move collection before moves are looked up by
        // name key.
        boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
        assertTrue("Result model should have moves planned.", hasMoves);

        // LOAD000001 excluded
        IRgcMove unitMoveExcluded = resultsModel.getRgcMoves().findByNameKey("RgcMove:LOAD000001");
        // If LOAD000001 is not among the moves, findByNameKey's result is dereferenced here and
        // the test fails with a NullPointerException.
        Long wiGkey = unitMoveExcluded.getWiGkey();
        assertNotNull("move should have WI reference", wiGkey);
        // The excluded move still carries a WI key; only its work instruction must stay unplanned,
        // while LOAD000002 on the same plan must be planned.
        asserWiIsNotPlanned(wiGkey);

        // LOAD000002 included
        IRgcMove unitMoveIncluded = resultsModel.getRgcMoves().findByNameKey("RgcMove:LOAD000002");
        wiGkey = unitMoveIncluded.getWiGkey();
        assertNotNull("move should have WI reference", wiGkey);
        assertWiIsPlanned(wiGkey);
    }


    /**
     * Tests that a rail discharge move on a railcar with no platform transfer points is excluded and not planned
     *
     * @throws Exception if anything goes wrong during test execution
     */
    public void testMultipleRailDischargeNullPlatformTP() throws Exception {
        _data.setMoveDataDocument(MULTIPLE_RAIL_DISCHARGE_MOVE_DATA_XML);
        startHibernateAtYard1111();
        try {
            _data.initMoveData();
        } finally {
            endHibernate();
        }

        RailManagerPea railManagerPea = new RailManagerPea();

        startHibernateAtYard1111();
        try {
            Map<String, RailcarVisit> railcarVisitsMap = _data.getRailcarVisits();
            // Same railcar visit as in the load test, so DISC000001 is the move expected to stay
            // unplanned and DISC000002 the one expected to be planned.
            Serializable railKey = railcarVisitsMap.get("RCRA1").getRcarvGkey();
            railManagerPea.updateRcarvPlatTransferPoints(railKey, null);
        } finally {
            endHibernate();
        }

        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        IRgcModel resultsModel = completionEvent.getResultsModel();
        assertNotNull("Result Model should not be null.", resultsModel);

        boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
        assertTrue("Result model should have move planned.", hasMoves);

        // DISC000001 excluded
        IRgcMove unitMoveExcluded = resultsModel.getRgcMoves().findByNameKey("RgcMove:DISC000001");
        Long wiGkey = unitMoveExcluded.getWiGkey();
        assertNotNull("move should have WI reference", wiGkey);
        asserWiIsNotPlanned(wiGkey);

        // DISC000002 included
        IRgcMove unitMoveIncluded = resultsModel.getRgcMoves().findByNameKey("RgcMove:DISC000002");
        wiGkey = unitMoveIncluded.getWiGkey();
        assertNotNull("move should have WI reference", wiGkey);
        assertWiIsPlanned(wiGkey);
    }

    /**
     * Built with the layout document and null as the second argument; each test sets its own move
     * document on it before calling initMoveData.
     */
    private RgcSchedulerTestData _data = new RgcSchedulerTestData(BASIC_RGC_LAYOUT_DATA_XML,null);


    /**
     * The layout file is loaded in every setUp; each move file is loaded only by the test that
     * names it.
     */
    private static final String BASIC_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcLayoutData.xml";
    private static final String MULTIPLE_RAIL_LOAD_MOVE_DATA_XML = "testdata/rgcdata/MultipleRailLoad.xml";
    private static final String MULTIPLE_RAIL_DISCHARGE_MOVE_DATA_XML = "testdata/rgcdata/MultipleRailDischarge.xml";
    private static final String TRACK_PLAN_NAME = "TRPL1";


    private static final Logger LOGGER = Logger.getLogger(RgcWiFinderSaTestSuite.class);

}
