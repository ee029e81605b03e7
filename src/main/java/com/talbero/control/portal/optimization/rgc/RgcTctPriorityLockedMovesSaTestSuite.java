/*
 * Runs the RGC scheduler end to end over three solve rounds on moves that are both TCT-priority
 * and locked, and checks each worker's resulting sequence. Layout and move data are loaded from
 * XML, and one track is given a TCT ten minutes ahead. The test then solves, assigns a chassis to
 * chosen work instructions and solves again, expecting those moves back as locked. Between later
 * rounds it completes the locked moves, sets each worker's equipment position to where its last
 * completed move ended, assigns chassis to the next moves and re-solves. Every database read,
 * write or solve sits inside a startHibernateAtYard1111/endHibernate pair.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers called unqualified here, such as runRgcScheduler, setTctPriorityForTrack,
 * assertPriorityMovesScheduledFirst and the session start/end calls, are not declared in this
 * class and so come from BaseRgcSchedulerTestCase or its ancestors.
 */
public class RgcTctPriorityLockedMovesSaTestSuite extends BaseRgcSchedulerTestCase {

    /**
     * setUp purges this track plan, and the test sets the TCT priority on it, so each run starts
     * from a fresh plan with the same name.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";
    /**
     * Only this one track is given the TCT time, so only moves tied to it are expected to carry
     * the priority flag.
     */
    private static final String[] HIGH_PRIORITY_TRACKS = new String[] {"TRA"};

    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600,000, added to the current clock to form
     * the TCT time.
     */
    private static long TCT_OFFSET = 10L * 60L * 1000L;

    /**
     * Layout resource, handed to RgcSchedulerTestData first and stored by initLayoutData before
     * any move data is read.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML =
            "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";
    /**
     * Move resource, set on the same data object only after the layout has been stored.
     */
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES =
            "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";

    /**
     * The test name goes straight to the superclass constructor, as JUnit 3 style suites require
     * for a named test case.
     */
    public RgcTctPriorityLockedMovesSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
	protected void setUp() throws Exception {
		super.setUp();
		// The purge runs in its own short session, opened and closed here, so the test method
		// starts with no session open.
		startHibernateAtYard1111();
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
	}


    /**
     * Schedules TCT priority and locked moves over three rounds, executing the locked moves between rounds,
     * and checks the sequence of each RGC.
     */
    public void testTctPriorityAndLockingSequenceAndExecuting () throws Exception {

        // Only the layout document is given at construction; the move document is attached later
        // with setMoveDataDocument.
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
        startHibernateAtYard1111();
        // Layout must be stored before the move document is set and loaded, because the moves are
        // placed on this layout.
        data.initLayoutData();
        endHibernate();
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);

        startHibernateAtYard1111();
        // Loads the moves in a separate session from the layout, so the layout is already stored
        // when the moves are read.
        data.initMoveData();
        endHibernate();

        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        // Both settings are made on the shared default provider before any solve, and all three
        // rounds reuse this same provider.
        configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
        configurationProvider.setMinTctSlackTime(60.0);

        // Taken from the TimeUtils clock, so if that clock reads T the TCT is T + 600,000 ms. The
        // same Date is later handed to every priority check.
        Date tctTime = new Date(TimeUtils.getCurrentTimeMillis() + TCT_OFFSET);
        setTctPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS, tctTime);

        startHibernateAtYard1111();
        try {

            // The first solve's result is not asserted; it only supplies the moves whose work
            // instruction keys are looked up next.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            endHibernate();

            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;


            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            startHibernateAtYard1111();
            // Gives a chassis to the first two moves of each of the three workers; the asserts
            // after the next solve expect these six moves to come back locked.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(unitId) || "TEST020104".equals(unitId) || "TEST010401".equals(unitId) ||
                    "TEST020404".equals(unitId) || "TEST010701".equals(unitId) || "TEST020704".equals(unitId)){
                     Long wiGkey = move.getWiGkey();
                    // The work instruction is fetched by its key inside the open session, and the
                    // chassis field is set on the instance that fetch returns.
                    WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            endHibernate();

            startHibernateAtYard1111();

            // Re-solves after the chassis change; resultsModel now points at the new model, and
            // all the checks below read from it.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // Each worker is found by name key: RGC1 goes to rgcWorker0, RGC2 to rgcWorker1, RGC3
            // to rgcWorker2. Any other name is ignored.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            // Moves are bucketed by reference equality against workers taken from this same model;
            // a move whose worker matches none of the three is dropped.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }
            // Each list is put in the order RgcMoveEmtComparator defines, and every index checked
            // below depends on that order.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());


            // 3 × 15 = 45 moves across the three workers in round one.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            // The two moves given a chassis must head the sequence; the first must also carry the
            // TCT priority flag.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020104"));
            assertTrue(listRgc0Moves.get(1).isLocked());

            // Checks the priority block after the two locked moves, passing 3 and 6; the tail loop
            // below starts at index 9, which is 3 + 6.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 3, 6, tctTime);

            // Indexes 9 to 14 are the last six of the 15 moves, and none of them may be priority
            // or locked.
            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            // RGC2 gets the same pattern, led by its own two chassis-assigned moves.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020404"));
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertPriorityMovesScheduledFirst(listRgc1Moves, 3, 6, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            // RGC3 follows the same pattern with its two chassis-assigned moves at the head.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020704"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertPriorityMovesScheduledFirst(listRgc2Moves, 3, 6, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            // ----- Execute the first round. set the che positions, prep chss for the second round, and reschedule again.
            listRgc0Moves.clear();
            // The lists are reused for round two, so they are emptied before being refilled from
            // the next model.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Round one execution: in one session the test assigns chassis for round two, records
            // end positions and completes the first six moves.
            startHibernateAtYard1111();

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // These six units are the next moves to lock; the round-two asserts expect each
                // worker's first two entries to be drawn from them.
                if ("TEST020105".equals(unitId) || "TEST010201".equals(unitId) || "TEST020405".equals(unitId) ||
                        "TEST010501".equals(unitId) || "TEST020705".equals(unitId) || "TEST010801".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }

                // Each worker's second locked move sets where its equipment will be placed:
                // TEST020104 for RGC1, TEST020404 for RGC2, TEST020704 for RGC3.
                if ("TEST020104".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST020404".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST020704".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                // The same six moves that were locked in round one are completed here, so they
                // drop out of the next solve's included moves.
                if ("TEST010101".equals(unitId) || "TEST020104".equals(unitId) || "TEST010401".equals(unitId) ||
                        "TEST020404".equals(unitId) || "TEST010701".equals(unitId) || "TEST020704".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }
            // Places each worker's equipment at the recorded to-position so the next solve plans
            // from where round one ended; a worker whose unit was not found keeps a null position.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                }
                if ("RGC2".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                }
                if ("RGC3".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            endHibernate();

            startHibernateAtYard1111();
            // Third solve, run after the completions and position updates are written and that
            // session is closed.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // 14 + 14 + 11 = 39, which is 45 minus the six moves completed above.
            assertTrue(listRgc0Moves.size() == 14);
            assertTrue(listRgc1Moves.size() == 14);
            assertTrue(listRgc2Moves.size() == 11);
            // RGC1 is checked with 2 and 5 this round, and its tail loop below starts at index 7,
            // which is 2 + 5.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 2,5, tctTime);

            // TEST020105 leads while locked but not priority, showing a locked move is kept ahead
            // of the priority move behind it.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020105"));
            assertFalse(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());

            // Indexes 7 to 13 are the last seven of the 14 moves and must be neither priority nor
            // locked.
            for (int i = 7; i < 14; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            // RGC2 repeats the pattern, with TEST020405 locked first and TEST010501 as the first
            // priority move.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020405"));
            assertFalse(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertPriorityMovesScheduledFirst(listRgc1Moves, 2,5, tctTime);

            for (int i = 7; i < 14; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            // RGC3's second move must be both priority and locked; for the other two workers only
            // its priority is checked.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020705"));
            assertFalse(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertPriorityMovesScheduledFirst(listRgc2Moves, 2,5, tctTime);

            // RGC3 has only 11 moves, so its tail check runs from index 7 to 10.
            for (int i = 7; i < 11; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            // ----- Execute the second round. set the che positions, prep chss for the third round, and reschedule again.
            listRgc0Moves.clear();
            // Emptied again so round three starts with empty lists.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Round two execution: only the three priority moves from second place are handled;
            // the locked leaders TEST020105, TEST020405 and TEST020705 are left pending.
            startHibernateAtYard1111();

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // Their chassis was already set in the previous session; setting it again leaves
                // the same value on these three work instructions.
                if ("TEST010201".equals(unitId) || "TEST010501".equals(unitId) || "TEST010801".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }

                // The to-position of each completed move becomes that worker's next starting
                // point, replacing the position from round one.
                if ("TEST010201".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST010501".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST010801".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }
                // Completes three moves, one per worker, so the next solve should include 39 − 3 =
                // 36 moves.
                if ("TEST010201".equals(unitId) || "TEST010501".equals(unitId) || "TEST010801".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }
            // Same per-name position update as in round one, now using the positions captured in
            // this round.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                }
                if ("RGC2".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                }
                if ("RGC3".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            endHibernate();

            startHibernateAtYard1111();
            // Fourth and final solve, reading the state left by the completions in round two.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // 13 + 13 + 10 = 36, matching the three completions.
            assertTrue(listRgc0Moves.size() == 13);
            assertTrue(listRgc1Moves.size() == 13);
            assertTrue(listRgc2Moves.size() == 10);
            // TEST020105 was locked but never completed, so it is still expected first for RGC1.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020105"));
            assertFalse(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            // From here on 1 and 5 are passed, and the tail loops start at index 6, which is 1 +
            // 5.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 1,5, tctTime);

            for (int i = 6; i < 13; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020405"));
            assertFalse(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertPriorityMovesScheduledFirst(listRgc1Moves, 1,5,tctTime);

            for (int i = 6; i < 13; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020705"));
            assertFalse(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertPriorityMovesScheduledFirst(listRgc2Moves,1,5,tctTime);

            // RGC3 has 10 moves, so its tail check covers indexes 6 to 9.
            for (int i = 6; i < 10; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }
            // Clears the lists once the final round's checks are done.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

        } finally {
            // Runs on every exit from the try, so a failure while a session is open still reaches
            // endHibernate.
            endHibernate();
        }

    }

    private static final Logger LOGGER = Logger.getLogger(RgcTctPriorityLockedMovesSaTestSuite.class);

}
