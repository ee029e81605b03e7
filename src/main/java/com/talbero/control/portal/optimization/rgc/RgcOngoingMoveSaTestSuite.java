/*
 * Runs the RGC scheduler on XML fixtures that contain moves already in progress and checks how the
 * solver's results treat them. Each test selects a move document on the shared _data fixture and
 * loads it in its own Hibernate session. It then runs the scheduler with no session open, and
 * opens a fresh session to reload persisted work instructions by the keys found on the result
 * moves. setUp purges the TRPL1 track plan and reloads the same layout before each test, so only
 * the move data differs between tests. Single-move tests look for a new unit among included moves
 * and an ongoing unit among excluded moves; multi-move tests compare where the first two RGCs
 * start.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.util.JTSUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Exercise the RGC scheduler to validate handling of ongoing moves.
 *
 */

@SuppressWarnings({"ClassWithTooManyFields", "ClassWithTooManyMethods"})

public class RgcOngoingMoveSaTestSuite extends BaseRgcSchedulerTestCase {

    // Hands the test name to the base test case unchanged.
    public RgcOngoingMoveSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    // The purge and the layout load each run in their own session, so the layout is loaded only
    // after the purge's session has ended.
    @Override
    protected void setUp() throws Exception {

        super.setUp();
        startHibernateAtYard1111();
        // Removes any track plan named TRPL1 left from an earlier test, so the layout loaded below
        // starts without it.
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();

      // Initialize the test data fixtures.
        startHibernateAtYard1111();
        // Loads the layout document passed to the _data constructor; move data is loaded per test
        // because each test names its own move document.
        _data.initLayoutData();
        endHibernate();
    }

    // Load case with one new move and one move in progress. The new unit must be planned among
    // included moves, and the ongoing unit must be kept out of planning as an excluded move. Both
    // must still point at work instructions that carry an estimated move time and a nominated CHE
    // and are not in the priority-fetch state.
    public void testOneLoadOneOngoingMove() throws Exception {
        // Selects the move document that initMoveData then loads, so it must be set before that
        // call.
        _data.setMoveDataDocument(RAIL_LOAD_ONGOING_MOVE);
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();

        // Run the RGC scheduler to obtain the SA solution.
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

        // Verify solve completed and returned a results model.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        IRgcModel resultsModel = completionEvent.getResultsModel();
        assertNotNull("Result Model should not be null.", resultsModel);
        // Null and empty move lists both fail this check; the null test comes first so isEmpty is
        // never called on null.
        boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
        assertTrue("Result model should have move planned.", hasMoves);

        IRgcMove newMove = null;
        IRgcMove ongoingMove = null;
        // Only the first included move whose unit id matches is kept; if none matches, newMove
        // stays null and the assertion below fails.
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
            String unitId = move.getUnit().getUnitId();
            if ("LOADO00001".equals(unitId)) {
               newMove = move;
               break;
            }
        }

        // The ongoing unit is searched for only in the excluded list, so the assertion below fails
        // if the scheduler did not exclude it.
        for (IRgcMove move : resultsModel.getExcludedRgcMoves()) {
            String unitId = move.getUnit().getUnitId();
            if ("LOADO00002".equals(unitId)) {
                ongoingMove = move;
                break;
            }
        }

        assertNotNull("Scheduler should have move planned for LOADO00001", newMove);
        assertNotNull("Scheduler should have excluded ongoing move LOADO00002", ongoingMove);

        // The gkeys come from the in-memory result moves; the work instructions they name are
        // fetched from the store in a new session below.
        Long wiGkey1 = newMove.getWiGkey();
        Long wiGkey2 = ongoingMove.getWiGkey();

        assertNotNull("move should have WI reference for LOADO00001", wiGkey1);
        assertNotNull("move should have WI reference for LOADO00002", wiGkey2);

        // The scheduler ran with no session open, so a new one is opened to read the persisted
        // work instructions and is closed once both are checked.
        startHibernateAtYard1111();
        WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey1);
        assertNotNull("Work instruction does not exist ", wi1);
        assertNotNull("WorkInstruction does not have EMT ", wi1.getWiEstimatedMoveTime());
        assertNotNull("WorkInstruction does not have Nominated Che ", wi1.getWiNominatedChe());
        // Calling equals on PRIORITY_FETCH means a null fetch state counts as not prioritized
        // instead of throwing.
        assertFalse("WorkInstruction should no be prioritized", WiEcStateEnum.PRIORITY_FETCH.equals(wi1.getWiEcStateFetch()));

        WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey2);
        assertNotNull("Work instruction does not exist ", wi2);
        assertNotNull("WorkInstruction does not have EMT ", wi2.getWiEstimatedMoveTime());
        assertNotNull("WorkInstruction does not have Nominated Che ", wi2.getWiNominatedChe());
        // The ongoing move's work instruction must not be raised to priority fetch either.
        assertFalse("WorkInstruction should not be prioritized for ongoing jobs", WiEcStateEnum.PRIORITY_FETCH.equals(wi2.getWiEcStateFetch()));

        endHibernate();

    }

    // Discharge counterpart of the load case, with the same lookups and work-instruction checks
    // except that the priority-fetch state is not asserted.
    public void testOneDischargeOneOngoingMove() throws Exception {
        _data.setMoveDataDocument(RAIL_DISCHARGE_ONGOING_MOVE);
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

        IRgcMove newMove = null;
        IRgcMove ongoingMove = null;
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
            String unitId = move.getUnit().getUnitId();
            if ("DISCO00001".equals(unitId)) {
                newMove = move;
                break;
            }
        }

        for (IRgcMove move : resultsModel.getExcludedRgcMoves()) {
            String unitId = move.getUnit().getUnitId();
            if ("DISCO00002".equals(unitId)) {
                ongoingMove = move;
                break;
            }
        }

        assertNotNull("Scheduler should have move planned for DISCO00001", newMove);
        assertNotNull("Scheduler have excluded ongoing move DISCO00002", ongoingMove);

        Long wiGkey1 = newMove.getWiGkey();
        Long wiGkey2 = ongoingMove.getWiGkey();

        assertNotNull("move should have WI reference for DISCO00001", wiGkey1);
        assertNotNull("move should have WI reference for DISCO00002", wiGkey2);

        startHibernateAtYard1111();
        WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey1);
        assertNotNull("Work instruction does not exist ", wi1);
        assertNotNull("WorkInstruction does not have EMT ", wi1.getWiEstimatedMoveTime());
        assertNotNull("WorkInstruction does not have Nominated Che ", wi1.getWiNominatedChe());

        WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey2);
        assertNotNull("Work instruction does not exist ", wi2);
        assertNotNull("WorkInstruction does not have EMT ", wi2.getWiEstimatedMoveTime());
        assertNotNull("WorkInstruction does not have Nominated Che ", wi2.getWiNominatedChe());

        endHibernate();

    }

    // Repeats the load setup, lookups and work-instruction checks, then checks that the first
    // RGC's planned path begins exactly where the ongoing move ends.
    public void testOneLoadOneOngoingMoveStartDistance() throws Exception {
        _data.setMoveDataDocument(RAIL_LOAD_ONGOING_MOVE);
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

        IRgcMove newMove = null;
        IRgcMove ongoingMove = null;
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
            String unitId = move.getUnit().getUnitId();
            if ("LOADO00001".equals(unitId)) {
                newMove = move;
                break;
            }
        }

        for (IRgcMove move : resultsModel.getExcludedRgcMoves()) {
            String unitId = move.getUnit().getUnitId();
            if ("LOADO00002".equals(unitId)) {
                ongoingMove = move;
                break;
            }
        }

        assertNotNull("Scheduler should have move planned for LOADO00001", newMove);
        assertNotNull("Scheduler should have excluded ongoing move LOADO00002", ongoingMove);

        Long wiGkey1 = newMove.getWiGkey();
        Long wiGkey2 = ongoingMove.getWiGkey();

        assertNotNull("move should have WI reference for LOADO00001", wiGkey1);
        assertNotNull("move should have WI reference for LOADO00002", wiGkey2);

        startHibernateAtYard1111();
        WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey1);
        assertNotNull("Work instruction does not exist ", wi1);
        assertNotNull("WorkInstruction does not have EMT ", wi1.getWiEstimatedMoveTime());
        assertNotNull("WorkInstruction does not have Nominated Che ", wi1.getWiNominatedChe());

        WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey2);
        assertNotNull("Work instruction does not exist ", wi2);
        assertNotNull("WorkInstruction does not have EMT ", wi2.getWiEstimatedMoveTime());
        assertNotNull("WorkInstruction does not have Nominated Che ", wi2.getWiNominatedChe());

        // Projects the centroid of the ongoing move's end waypoint onto the model's anchor line
        // string and takes its distance along that line.
        double ongoingMoveEndDistanceAlongTrack = JTSUtils.getDistanceAlongLineString(resultsModel
                .getAnchorLineString(), ongoingMove.getEndWaypoint().getCentroid());
        // Reads the y ordinate of the first coordinate of the first line in the first RGC status;
        // the test treats that y as distance along the track, since it is compared with the
        // distance above. Index 0 needs at least one RGC status and one line, or get throws.
        double startingDistanceOfRgc = completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y;

        // The comparison is exact, so an end distance of 12.0 against a start of 12.000000001
        // fails.
        assertTrue("Rgc should start at the end waypoint distance of the ongoing move", ongoingMoveEndDistanceAlongTrack == startingDistanceOfRgc);

        // The session stays open through the geometry reads and is closed only after the last
        // assertion.
        endHibernate();

    }

    // Discharge counterpart of the start-distance case, with the same lookups, work-instruction
    // checks and exact position comparison.
    public void testOneDischargeOneOngoingMoveStartDistance() throws Exception {
        _data.setMoveDataDocument(RAIL_DISCHARGE_ONGOING_MOVE);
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

        IRgcMove newMove = null;
        IRgcMove ongoingMove = null;
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
            String unitId = move.getUnit().getUnitId();
            if ("DISCO00001".equals(unitId)) {
                newMove = move;
                break;
            }
        }

        for (IRgcMove move : resultsModel.getExcludedRgcMoves()) {
            String unitId = move.getUnit().getUnitId();
            if ("DISCO00002".equals(unitId)) {
                ongoingMove = move;
                break;
            }
        }

        assertNotNull("Scheduler should have move planned for DISCO00001", newMove);
        assertNotNull("Scheduler have excluded ongoing move DISCO00002", ongoingMove);

        Long wiGkey1 = newMove.getWiGkey();
        Long wiGkey2 = ongoingMove.getWiGkey();

        assertNotNull("move should have WI reference for DISCO00001", wiGkey1);
        assertNotNull("move should have WI reference for DISCO00002", wiGkey2);

        startHibernateAtYard1111();
        WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey1);
        assertNotNull("Work instruction does not exist ", wi1);
        assertNotNull("WorkInstruction does not have EMT ", wi1.getWiEstimatedMoveTime());
        assertNotNull("WorkInstruction does not have Nominated Che ", wi1.getWiNominatedChe());

        WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey2);
        assertNotNull("Work instruction does not exist ", wi2);
        assertNotNull("WorkInstruction does not have EMT ", wi2.getWiEstimatedMoveTime());
        assertNotNull("WorkInstruction does not have Nominated Che ", wi2.getWiNominatedChe());

        double ongoingMoveEndDistanceAlongTrack = JTSUtils.getDistanceAlongLineString(resultsModel
                .getAnchorLineString(), ongoingMove.getEndWaypoint().getCentroid());
        double startingDistanceOfRgc = completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y;

        assertTrue("Rgc should start at the end waypoint distance of the ongoing move", ongoingMoveEndDistanceAlongTrack == startingDistanceOfRgc);

        endHibernate();

    }

    // With several ongoing discharges, the first RGC must start at the end of its own ongoing
    // move, and the second RGC must start exactly one minimum separation distance further along.
    public void testDischargesMultipleOngoingMoveStartDistance() throws Exception {
        _data.setMoveDataDocument(RAIL_MULTIPLE_DISCHARGE_ONGOING_MOVE);
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();

        // Run the RGC scheduler to obtain the SA solution.
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

        // Verify solve completed and returned a results model.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        IRgcModel resultsModel = completionEvent.getResultsModel();
        // Runs the shared result assertions on the completion event, with the flag false, before
        // the model checks below.
        runAssertions(completionEvent, false);
        assertNotNull("Result Model should not be null.", resultsModel);
        boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
        assertTrue("Result model should have move planned.", hasMoves);

        // Here the ongoing move is taken from the worker of the first RGC status instead of being
        // looked up by unit id in the excluded list.
        double ongoingMove1EndDistanceAlongTrack = JTSUtils.getDistanceAlongLineString(resultsModel
                .getAnchorLineString(), completionEvent.getRgcStatusList().get(0).getWorker().getOngoingMove().getEndWaypoint().getCentroid());
        double startingDistanceOfRgc1 = completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y;

        assertTrue("Rgc should start at the end waypoint distance of the ongoing move", ongoingMove1EndDistanceAlongTrack == startingDistanceOfRgc1);

        // Like the first RGC, the second RGC's start is the y of its first line's first
        // coordinate; this needs at least two RGC statuses.
        double startingDistanceOfRgc2 = completionEvent.getRgcStatusList().get(1).getLineList().get(0).getCoordinate(0).y;

        // The separation is read from the first RGC's status only; the second RGC's value is not
        // used.
        double minimumSeparationDistance = completionEvent.getRgcStatusList().get(0).getMinSeparationDistance();

        // Worked example: if the ongoing move ends at 40.0 and the minimum separation is 15.0, the
        // second RGC must start at exactly 55.0; a start of 54.9 or 55.5 fails.
        assertTrue("Rgc should start at one minimum separation distance from the ongoing move of the previous rgc", ongoingMove1EndDistanceAlongTrack + minimumSeparationDistance == startingDistanceOfRgc2);

        endHibernate();

    }

    // Load counterpart of the multiple-ongoing-move discharge case, with the same start position
    // and separation checks.
    public void testLoadsMultipleOngoingMoveStartDistance() throws Exception {
        _data.setMoveDataDocument(RAIL_MULTIPLE_LOAD_ONGOING_MOVE);
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();

        // Run the RGC scheduler to obtain the SA solution.
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

        // Verify solve completed and returned a results model.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        IRgcModel resultsModel = completionEvent.getResultsModel();
        runAssertions(completionEvent, false);
        assertNotNull("Result Model should not be null.", resultsModel);
        boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
        assertTrue("Result model should have move planned.", hasMoves);

        double ongoingMove1EndDistanceAlongTrack = JTSUtils.getDistanceAlongLineString(resultsModel
                .getAnchorLineString(), completionEvent.getRgcStatusList().get(0).getWorker().getOngoingMove().getEndWaypoint().getCentroid());
        double startingDistanceOfRgc1 = completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y;

        assertTrue("Rgc should start at the end waypoint distance of the ongoing move", ongoingMove1EndDistanceAlongTrack == startingDistanceOfRgc1);

        double startingDistanceOfRgc2 = completionEvent.getRgcStatusList().get(1).getLineList().get(0).getCoordinate(0).y;

        double minimumSeparationDistance = completionEvent.getRgcStatusList().get(0).getMinSeparationDistance();

        assertTrue("Rgc should start at one minimum separation distance from the ongoing move of the previous rgc", ongoingMove1EndDistanceAlongTrack + minimumSeparationDistance == startingDistanceOfRgc2);

        endHibernate();

    }

    // ##########################    FIXTURE DATA     ########################

    private RgcSchedulerTestData _data = new RgcSchedulerTestData(BASIC_RGC_LAYOUT_DATA_XML, null);

    // #######################    CONSTANTS    #############################

    private static final String BASIC_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcLayoutData.xml";
    // Move documents, each chosen by a test through setMoveDataDocument before initMoveData; the
    // layout document is shared by every test.
    private static final String RAIL_LOAD_ONGOING_MOVE = "testdata/rgcdata/RailLoadOngoingMove.xml";
    private static final String RAIL_DISCHARGE_ONGOING_MOVE = "testdata/rgcdata/RailDischargeOngoingMove.xml";
    private static final String RAIL_MULTIPLE_DISCHARGE_ONGOING_MOVE = "testdata/rgcdata/RailDischargeMultipleOngoingMoves.xml";
    private static final String RAIL_MULTIPLE_LOAD_ONGOING_MOVE = "testdata/rgcdata/RailLoadMultipleOngoingMoves.xml";
    // Track plan purged in setUp before each test.
    private static final String TRACK_PLAN_NAME = "TRPL1";

    private static final Logger LOGGER = Logger.getLogger(RgcOngoingMoveSaTestSuite.class);

}
