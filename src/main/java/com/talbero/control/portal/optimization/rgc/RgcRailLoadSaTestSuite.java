package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.AbstractRgcSolveStatusHandler;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcRailLoadSaTestSuite extends BaseRgcSchedulerTestCase {

    public RgcRailLoadSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        // log info messages of the solve status handler
        Logger.getLogger(AbstractRgcSolveStatusHandler.class).setLevel(Level.INFO);

        super.setUp();

        // purge the track plan
        startHibernateAtYard1111();
        // Purging and layout loading run in separate sessions, so the purge finishes before the
        // layout is rebuilt.
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();

        startHibernateAtYard1111();
        _data.initLayoutData();
        endHibernate();
    }

    /**
     * Test Single Move Load from Rail
     */
    public void testSingleRailLoad() throws Exception {
        _data.setMoveDataDocument(SINGLE_RAIL_LOAD_MOVE_DATA_XML);

        // create real load move in DB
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
        // Stops at the first move for LOAD000001. Only included moves are searched, not every move
        // checked above.
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
            String unitId = move.getUnit().getUnitId();
            if ("LOAD000001".equals(unitId)) {
                unitMove = move;
                break;
            }

        }

        assertNotNull("Scheduler should have move planned", unitMove);

        // results model should have move with a WI reference
        Long wiGkey = unitMove.getWiGkey();
        assertNotNull("move should have WI reference", wiGkey);

        // A fresh session is opened to load the work instruction as the scheduler left it.
        startHibernateAtYard1111();
        WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
        assertNotNull("Work instruction does not exist", wi);

        // WI should have an estimated move time by now
        assertNotNull("WorkInstruction does not have EMT", wi.getWiEstimatedMoveTime());

        // WI should have a nominated CHE
        assertNotNull("WorkInstruction does not have Nominated Che", wi.getWiNominatedChe());

        // WI should not be prioritized
        assertFalse("WorkInstruction should not have prioritized ", WiEcStateEnum.PRIORITY_FETCH.equals(wi.getWiEcStateFetch()));
        endHibernate();
    }

    ///////////////
    // CONSTANTS
    ///////////////
    private RgcSchedulerTestData _data = new RgcSchedulerTestData(BASIC_RGC_LAYOUT_DATA_XML, null);

    private static final String TRACK_PLAN_NAME = "TRPL1";

    private static final String BASIC_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcLayoutData.xml";

    private static final String SINGLE_RAIL_LOAD_MOVE_DATA_XML = "testdata/rgcdata/SingleRailLoad.xml";

}
