/*
 * Integration tests check that the RGC scheduler pairs two named units' moves as twins. setUp
 * clears the track plan and loads the two-twenty layout, each step in its own Hibernate session.
 * Each test then selects a move-data XML document, loads it, and in some cases twins two
 * work-instruction plans first. It then runs the scheduler on the track plan key and passes the
 * completion event to assertTwinSuccess. The shared _data object holds the layout, the move data
 * and the work instructions across these steps.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Description : Unit tests for twin move pairing by the RGC scheduler
 */
public class RgcMovePairingSaTestSuite extends BaseRgcSchedulerTestCase {

    public RgcMovePairingSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    @SuppressWarnings({"OverlyCoupledMethod"})
    protected void setUp() throws Exception {
        super.setUp();
        // The purge runs in a session of its own that ends before the layout is loaded in a fresh
        // one, so earlier data for TRPL1 is cleared first.
        startHibernateAtYard1111();
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
        startHibernateAtYard1111();
        _data.initLayoutData();
        endHibernate();
    }

    public void testRailLoadFromSameTp() throws Exception {
        // The document must be set before initMoveData, which loads whichever document is
        // currently set.
        _data.setMoveDataDocument(RAIL_LOAD_IN_SAME_TP);
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();
        // The scheduler runs with no session open, after the move data has been written in the
        // session above.
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
        // The cast assumes the completion event is an RgcSchedulerSolveCompletionEvent; any other
        // type throws ClassCastException. A null event reaches assertTwinSuccess and fails there
        // with a message.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        // No plans are twinned beforehand in this case, so the scheduler itself must pair the two
        // loads.
        assertTwinSuccess(completionEvent, "LOADTP0001", "LOADTP0002");
    }

    public void testRailDiscTwoTwentyCoupled() throws Exception {
        _data.setMoveDataDocument(TWIN_RAIL_DISC_TWO_TWENTY_COUPLED);
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        assertTwinSuccess(completionEvent, "DISCTWTC01", "DISCTWTC02");
    }

    public void testRailDiscTwoTwentyDeCoupled() throws Exception {
        _data.setMoveDataDocument(TWIN_RAIL_DISC_TWO_TWENTY_DECOUPLED);
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        assertTwinSuccess(completionEvent, "DISCTWCD01", "DISCTWCD02");
    }

    public void testTwinRailLoad() throws Exception {
        _data.setMoveDataDocument(TWIN_RAIL_LOAD);
        startHibernateAtYard1111();
        _data.initMoveData();
        Che rgc1 = Che.findCheByShortName("RGC1", getYrd1111());
        assertNotNull(rgc1);
        // RGC1's flex string 1 is cleared before the run, so the "F" checked afterwards can only
        // have been written by the scheduler.
        rgc1.setCheECStateFlexString1(null);
        endHibernate();
 
        startHibernateAtYard1111();
        // Work instructions are looked up by unit ID in a second session, after the move data from
        // the first session has been stored.
        WorkInstruction wi1 = _data.getWorkInstructions().get("LOADTW0001");
        WorkInstruction wi2 = _data.getWorkInstructions().get("LOADTW0002");
        ControlTestUtils.twinUpPlans(wi1, wi2);

        endHibernate();

        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        assertTwinSuccess(completionEvent, "LOADTW0001", "LOADTW0002");

        startHibernateAtYard1111();
        Che rgc1after = Che.findCheByShortName("RGC1", getYrd1111());
        assertNotNull(rgc1after);
        String rgcWorkingDirectionString = rgc1after.getCheECStateFlexString1();
        // After a twin rail load, RGC1's stored working-direction string is expected to be "F".
        assertEquals("F", rgcWorkingDirectionString);
        endHibernate();
    }

    public void testTwinRailDischarge() throws Exception {
        _data.setMoveDataDocument(TWIN_RAIL_DISCHARGE);
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();
        startHibernateAtYard1111();
        WorkInstruction wi1 = _data.getWorkInstructions().get("DISCTWC001");
        WorkInstruction wi2 = _data.getWorkInstructions().get("DISCTWC002");
        ControlTestUtils.twinUpPlans(wi1, wi2);
        endHibernate();
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        assertTwinSuccess(completionEvent, "DISCTWC001", "DISCTWC002");
    }

    
    protected void assertTwinSuccess(RgcSchedulerSolveCompletionEvent inCompletionEvent, String inFirstUnitId, String inSecondUnitId) {
        // A null event gives a null model, so the assertion below fails with its message instead
        // of a NullPointerException.
        IRgcModel resultsModel = inCompletionEvent != null ? inCompletionEvent.getResultsModel() : null;
        // At least two included moves are required, because a twin pair is two moves.
        boolean isResultModelValid = resultsModel != null && resultsModel.getIncludedRgcMoves() != null && resultsModel.getIncludedRgcMoves().size() > 1;
        assertTrue("Scheduler should have planned moves.", isResultModelValid);
        IRgcMove firstMove = null;
        IRgcMove secondMove = null;
        // Each included move is matched by its unit ID. If a unit has several moves, the last one
        // seen is kept. If both IDs are the same, only firstMove is ever set.
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {          
            if (inFirstUnitId.equals(move.getUnit().getUnitId())) {
                firstMove = move;
            } else if (inSecondUnitId.equals(move.getUnit().getUnitId())) {
                secondMove = move;
            }
        }

        assertNotNull("There should be a move for " + inFirstUnitId, firstMove);
        assertNotNull("There should be a move for " + inSecondUnitId, secondMove);
        assertTrue("Move should be marked twin for " + inFirstUnitId, firstMove.isTwinMove());
        assertTrue("Move should be marked twin for " + inSecondUnitId, secondMove.isTwinMove());
        // The twin link is checked in both directions with equals, so a one-sided pairing fails.
        assertTrue("Move for " + inFirstUnitId + " should be twinned with move for " + inSecondUnitId, secondMove.equals(firstMove.getTwinMove()));
        assertTrue("Move for " + inSecondUnitId + " should be twinned with move for " + inFirstUnitId, firstMove.equals(secondMove.getTwinMove()));
    }

    /**
     * JUnit 3 builds a new instance for each test method, so every test starts with its own test
     * data object.
     */
    private RgcSchedulerTestData _data = new RgcSchedulerTestData(TWO_TWENTY_RGC_LAYOUT_DATA_XML, null);
    private static final String TWO_TWENTY_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/TwoTwentyRgcLayoutData.xml";
    private static final String TRACK_PLAN_NAME = "TRPL1";

    private static final String RAIL_LOAD_IN_SAME_TP = "testdata/rgcdata/RailLoadTwoTwentyInSameTransferPoint.xml";
    private static final String TWIN_RAIL_LOAD = "testdata/rgcdata/TwinRailLoad.xml";
    private static final String TWIN_RAIL_DISCHARGE = "testdata/rgcdata/TwinRailDischarge.xml";
    private static final String TWIN_RAIL_DISC_TWO_TWENTY_COUPLED = "testdata/rgcdata/TwinRailDiscTwoTwentyCoupleMode.xml";
    private static final String TWIN_RAIL_DISC_TWO_TWENTY_DECOUPLED = "testdata/rgcdata/TwinRailDiscTwoTwentyDecoupleMode.xml";
}
