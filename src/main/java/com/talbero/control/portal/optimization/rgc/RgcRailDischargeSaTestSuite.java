package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcRailDischargeSaTestSuite extends BaseRgcSchedulerTestCase {

    public RgcRailDischargeSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // purge the track plan
        startHibernateAtYard1111();
        // Purging and layout loading run in separate sessions, so each test starts without
        // leftover track plan data.
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();

        startHibernateAtYard1111();
        _data.initLayoutData();
        endHibernate();
    }

    /**
     * Test Single Move Discharge from Rail
     */
    public void testSingleRailDischarge() throws Exception {
        _data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML);

        // create real moves in DB
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();

        // run rgcScheduler for the rail move added above
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

        // solution event should tell us whether it returned valid results
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        IRgcModel resultsModel = completionEvent.getResultsModel();
        assertNotNull("Result Model should not be null.", resultsModel);

        // there should be a move on result model
        boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
        assertTrue("Result model should have move planned.", hasMoves);

        IRgcMove unitMove = null;
        // Stops at the first move for the unit, so any later duplicate moves for it are not
        // examined.
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
            String unitId = move.getUnit().getUnitId();
            if ("DISC000001".equals(unitId)) {
                unitMove = move;
                break;
            }
        }

        assertNotNull("Scheduler should have move planned", unitMove);

        // move should have a WI reference
        Long wiGkey = unitMove.getWiGkey();
        assertNotNull("move should have WI reference", wiGkey);

        // A fresh session is opened to load the work instruction as the scheduler left it after
        // the solve.
        startHibernateAtYard1111();
        WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
        assertNotNull("Work instruction does not exist", wi);

        // WI should have an estimated move time by now
        assertNotNull("WorkInstruction does not have EMT", wi.getWiEstimatedMoveTime());

        // WI should have a nominated CHE
        assertNotNull("WorkInstruction does not have Nominated Che", wi.getWiNominatedChe());

        endHibernate();
    }

    /**
     * Test rail discharge with a carry underway: unit DISC000003 must not get a move planned, while unit
     * DISC000002 must.
     */
    public void testRailDischargeWithCarryUnderway() throws Exception {
        _data.setMoveDataDocument(RAIL_DISCHARGE_WITH_CARRY_UNDERWAY_MOVE_DATA_XML);

        // create real moves in DB
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();

        // run rgcScheduler for the rail moves added above
        ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

        // solution event should tell us whether it returned valid results
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        IRgcModel resultsModel = completionEvent.getResultsModel();
        assertNotNull("Result Model should not be null.", resultsModel);

        // there should be a move on result model
        boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
        assertTrue("Result model should have move planned.", hasMoves);

        IRgcMove unitMove2 = null;
        IRgcMove unitMove3 = null;
        // No break here, because both units have to be looked for across all included moves.
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
            String unitId = move.getUnit().getUnitId();
            if ("DISC000002".equals(unitId)) {
                unitMove2 = move;
            } else if ("DISC000003".equals(unitId)) {
                unitMove3 = move;
            }
        }

        // DISC000003 must be missing from the included moves entirely. This is checked before
        // DISC000002 so the carry-underway case is reported first.
        assertNull("Scheduler should not have move planned for unit DISC000003 ", unitMove3);
        assertNotNull("Scheduler should have move planned for unit DISC000002 ", unitMove2);
        // move should have a WI reference
        Long wiGkey = unitMove2.getWiGkey();
        assertNotNull("move should have WI reference", wiGkey);

        startHibernateAtYard1111();
        WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
        assertNotNull("Work instruction does not exist", wi);

        // WI should have an estimated move time by now
        assertNotNull("WorkInstruction does not have EMT", wi.getWiEstimatedMoveTime());

        // WI should have a nominated CHE
        assertNotNull("WorkInstruction does not have Nominated Che", wi.getWiNominatedChe());

        endHibernate();
    }

    ///////////////
    // CONSTANTS
    ///////////////
    private RgcSchedulerTestData _data = new RgcSchedulerTestData(BASIC_RGC_LAYOUT_DATA_XML, null);

    private static final String TRACK_PLAN_NAME = "TRPL1";

    private static final String BASIC_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcLayoutData.xml";

    private static final String SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML = "testdata/rgcdata/SingleRailDischarge.xml";

    private static final String RAIL_DISCHARGE_WITH_CARRY_UNDERWAY_MOVE_DATA_XML = "testdata/rgcdata/RailDischargeWithCarryUnderway.xml";

    private final static Logger LOGGER = Logger.getLogger(RgcRailDischargeSaTestSuite.class);
}
