/*
 * Checks that the RGC scheduler puts priority and locked moves at the head of each crane's
 * sequence and keeps them there as work goes on. The test loads a yard layout and moves, gives
 * train visits TVA and TVD a TCT deadline, and runs the scheduler four times with the same
 * configuration. Between runs it edits persisted work instructions: it assigns a chassis id,
 * completes some moves, and moves each crane to the destination of a completed move. After runs
 * two, three and four it groups the included moves by worker (RGC1, RGC2, RGC3) and sorts them. It
 * then asserts per-crane counts (15, 13, 12), the units at the head of each list and their
 * priority and locked flags. Every database access happens between a startHibernateAtYard1111 and
 * endHibernate pair, and the next solve starts in a fresh session.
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
import com.talbero.rail.business.entity.TrainVisitDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The main idea here is that the locked and priority moves should not thrashing each other and executable moves should be picked first
 * based on locked property and priority followed by tct,
 */
public class RgcTctPriorityByTrainVisitsLockedMovesSaTestSuite extends BaseRgcSchedulerTestCase {
    /**
     * Hands the test name to the base test case, which uses it to pick the test method to run.
     */
    public RgcTctPriorityByTrainVisitsLockedMovesSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Called before each test case
     *
     * @throws Exception if there is a failure during setup
     */
    @Override
    protected void setUp() throws Exception {
        // Base setup runs first, so the helpers used below, such as startHibernateAtYard1111, are
        // ready when the purge runs.
        super.setUp();

        startHibernateAtYard1111();

        // Removes any track plan named TRACK_PLAN_NAME left from an earlier run, so each test
        // starts with no plan under that name.
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);

        endHibernate();
    }

    public void testTctPriorityAndLockingSequenceAndExecuting() throws Exception {
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);

        startHibernateAtYard1111();

        // Initialize the yard location, yard blocks, and bays
        data.initLayoutData();

        endHibernate();
        //set Generic Scenario to access Multiple Discharges and Loads.
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // One provider object is changed here and reused for all four scheduler runs, so these
        // settings hold for every solve in the test.
        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();

        configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
        // priority moves for the following train visits
        List<TrainVisitDetails> tvdList = new ArrayList<>();
        // Looks up each high-priority visit id in the loaded data; ids the move document did not
        // create give null and are skipped, so tvdList can be shorter than the array.
        for (int i = 0; i < HIGH_PRIORITY_TRAIN_VISITS.length; i++) {
            TrainVisitDetails tvd = data.getTrainVisits().get(HIGH_PRIORITY_TRAIN_VISITS[i]);
            if (tvd != null) {

                tvdList.add(tvd);
            }
        }
        // increase minimum slack time to ensure high priority moves are scheduled accordingly
        configurationProvider.setMinTctSlackTime(60D);
        //Required for assertions
        Date tctTime = new Date(TimeUtils.getCurrentTimeMillis() + TCT_OFFSET);
        // tctTime is computed once, as now plus TCT_OFFSET (600000 ms, ten minutes), and the same
        // value goes to every assertPriorityMovesScheduledFirst call below.
        setTctPriorityForTrainVisits(tvdList, tctTime);
        startHibernateAtYard1111();
        try {
            // First solve; its model is only used to find the work instructions of six units, and
            // no ordering is asserted on it.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(
                    data.getTrackPlanGkey(),
                    configurationProvider);

            // The completion event is cast without a check, so a different event type would fail
            // here with ClassCastException.
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // These positions stay null until the loops below find the matching unit; if that unit
            // is not among the included moves, null is what gets stored as the crane position.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;

            List<IRgcMove> listRgc0Moves = new ArrayList();
            List<IRgcMove> listRgc1Moves = new ArrayList();
            List<IRgcMove> listRgc2Moves = new ArrayList();

            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            startHibernateAtYard1111();

            // The six units listed are the ones the second solve's assertions expect at positions
            // 0 and 1 of the three cranes' lists, two per crane.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

                String unitId = move.getUnit().getUnitId();
                if (("TEST010101").equals(unitId) || ("TEST020104").equals(unitId) ||
                        ("TEST010401").equals(unitId) || ("TEST020404").equals(unitId) ||
                        ("TEST010701").equals(unitId) || ("TEST020704").equals(unitId)) {

                    Long wiGkey = move.getWiGkey();
                    // The chassis id is written on the WorkInstruction entity rather than on the
                    // IRgcMove, and the test checks its effect only after the next solve.
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);

                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");

                }
            }

            endHibernate();

            startHibernateAtYard1111();
            // Second solve, run in a new session after the chassis ids were set.
            solveStatusEvent = runRgcScheduler(
                    data.getTrackPlanGkey(),
                    configurationProvider);

            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();


            // Crane names map with an offset: RGC1 goes to rgcWorker0, RGC2 to rgcWorker1 and RGC3
            // to rgcWorker2, and the list names follow the same offset.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();

                if (("RGC1").equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if (("RGC2").equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if (("RGC3").equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }

            }
            //Assigned moves to the workers

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Workers are matched by reference (==), so the worker variables must come from
                // the same resultsModel as the moves. A move whose worker matches none of the
                // three is left out of every list. If a crane name was not found, its variable
                // stays null and unassigned moves would land in that list.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // The index-based asserts below read each list in the order this comparator produces,
            // so index 0 is the first move in that ordering.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());


            // Forty-five included moves in all, fifteen per crane; the later counts of 13 and 12
            // are derived from this figure.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            //For RGC0. One load At the back and one load in the block.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020104"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            //For RGC1. One load At the back and one load in the block.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020404"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());


            //For RGC2. One load At the back and one load in the block.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020704"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            // In each round the assertFalse loop starts at the sum of the two counts passed to
            // assertPriorityMovesScheduledFirst (6 + 3 = 9 here, 4 + 3 = 7 and 3 + 3 = 6 later),
            // so from that index to the end every move must be neither priority nor locked.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 6, 3, tctTime);
            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }
            assertPriorityMovesScheduledFirst(listRgc1Moves, 6, 3, tctTime);
            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }
            assertPriorityMovesScheduledFirst(listRgc2Moves, 6, 3, tctTime);
            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            // The lists are cleared and refilled after the next solve, while the worker variables
            // are reassigned from each new model.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            startHibernateAtYard1111();

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

                String unitId = move.getUnit().getUnitId();

                // These are the six units the third solve expects at the head of the cranes'
                // lists, two per crane, so they receive a chassis id now.
                if (("TEST010201").equals(unitId) || ("TEST020204").equals(unitId) ||
                        ("TEST010501").equals(unitId) || ("TEST020504").equals(unitId) ||
                        ("TEST010801").equals(unitId) || ("TEST020804").equals(unitId)) {

                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);

                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");

                }

                // Before TEST020104 is completed later in this same iteration, the destination of
                // its work instruction is saved; it is the second move RGC1 was asserted to make.
                if (("TEST020104").equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if (("TEST020404").equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if (("TEST020704").equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                // Completes the six moves asserted at positions 0 and 1 in the second solve, two
                // per crane, so each crane's count drops from 15 to 13.
                if (("TEST010101").equals(unitId) || ("TEST020104").equals(unitId) || ("TEST010401").equals(unitId) || ("TEST020404").equals(unitId) || ("TEST010701").equals(unitId) || ("TEST020704").equals(unitId)) {

                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();

                }
            }

            // Each crane's last known position is set to the destination saved above, so the next
            // solve sees RGC1 at the end of TEST020104's move, RGC2 at TEST020404's and RGC3 at
            // TEST020704's.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();

                if (("RGC1").equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                }

                if (("RGC2").equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                }

                if (("RGC3").equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            // Ends the session that holds the chassis, completion and position changes before the
            // next solve opens a new one.
            endHibernate();

            startHibernateAtYard1111();


            // Third solve, which sees the completed moves and the new crane positions.
            solveStatusEvent = runRgcScheduler(
                    data.getTrackPlanGkey(),
                    configurationProvider);

            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();

            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();

                if (("RGC1").equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if (("RGC2").equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if (("RGC3").equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }

            }
            //Assigned moves to the workers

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


            // Thirteen per crane: the fifteen from the second solve minus the two completed for
            // each crane.
            assertTrue(listRgc0Moves.size() == 13);
            assertTrue(listRgc1Moves.size() == 13);
            assertTrue(listRgc2Moves.size() == 13);

            //For RGC0. One load At the back and one load in the block.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020204"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isPriority());

            //For RGC1. One load At the back and one load in the block.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020504"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isPriority());

            //For RGC2. One load At the back and one load in the block.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020804"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            // Four and three here, so the assertFalse loop starts at index 7 and covers the last
            // six of the thirteen moves.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 4, 3, tctTime);
            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }
            assertPriorityMovesScheduledFirst(listRgc1Moves, 4, 3, tctTime);
            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }
            assertPriorityMovesScheduledFirst(listRgc2Moves, 4, 3, tctTime);
            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }


            // Clears the lists for the fourth round.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            startHibernateAtYard1111();


            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

                String unitId = move.getUnit().getUnitId();
                // Covers the second-placed unit of each crane from the third solve (the ...04
                // units) plus the ...05 unit behind it. The fourth solve expects both of them
                // locked, with only the ...04 unit flagged as priority.
                if (("TEST020204").equals(unitId) || ("TEST020205").equals(unitId) ||
                        ("TEST020504").equals(unitId) || ("TEST020505").equals(unitId) ||
                        ("TEST020804").equals(unitId) || ("TEST020805").equals(unitId)) {

                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);

                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");

                }
                // This time the saved position comes from each crane's first move in the third
                // solve (TEST010201, TEST010501, TEST010801), not from its second.
                if (("TEST010201").equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if (("TEST010501").equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if (("TEST010801").equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }
                // Only the three first-placed moves are completed, one per crane, so the counts
                // drop from 13 to 12.
                if (("TEST010201").equals(unitId) || ("TEST010501").equals(unitId) || ("TEST010801").equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();

                }
            }

            // Same position update as before, now placing each crane at the destination of its
            // single completed move.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();

                if (("RGC1").equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                }

                if (("RGC2").equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                }

                if (("RGC3").equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }

            endHibernate();

            startHibernateAtYard1111();

            // Fourth and last solve.
            solveStatusEvent = runRgcScheduler(
                    data.getTrackPlanGkey(),
                    configurationProvider);

            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();

                if (("RGC1").equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if (("RGC2").equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if (("RGC3").equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }

            }
            //Assigned moves to the workers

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


            // Twelve per crane: thirteen minus the one move completed for each crane.
            assertTrue(listRgc0Moves.size() == 12);
            assertTrue(listRgc1Moves.size() == 12);
            assertTrue(listRgc2Moves.size() == 12);

            //For RGC0. One load At the back and one load in the block.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020204"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            // A locked move that is not a priority move is expected right after the locked
            // priority move, ahead of the unlocked moves from index 6 onward.
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020205"));
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            //For RGC1. One load At the back and one load in the block.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020504"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020505"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            //For RGC2. One load At the back and one load in the block.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020804"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020805"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            // Three and three here, so the assertFalse loop starts at index 6 and covers the last
            // six of the twelve moves.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 3, 3, tctTime);
            for (int i = 6; i < 12; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }
            assertPriorityMovesScheduledFirst(listRgc1Moves, 3, 3, tctTime);
            for (int i = 6; i < 12; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }
            assertPriorityMovesScheduledFirst(listRgc2Moves, 3, 3, tctTime);
            for (int i = 6; i < 12; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

        } finally {
            // Ends the open session when an assertion or a solve fails partway through the test.
            endHibernate();
        }
    }


    // ----------------------------------------------------------------------------------------
    // FIELDS
    // ----------------------------------------------------------------------------------------

    private static final String[] HIGH_PRIORITY_TRAIN_VISITS = {"TVA", "TVD"};
    // ten minutes in milliseconds
    private static long TCT_OFFSET = 600000L;

    /**
     * Classpath-relative layout document that RgcSchedulerTestData loads in initLayoutData.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";
    /**
     * Move document loaded by initMoveData after the layout; the unit ids asserted above come from
     * this data.
     */
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";
    /**
     * Name of the track plan that setUp purges before each test.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";


    private static final Logger LOGGER = Logger.getLogger(RgcTctPriorityByTrainVisitsLockedMovesSaTestSuite.class);

}
