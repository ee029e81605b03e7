/*
 * Runs one integration test of the RGC scheduler over four solves against the same track plan,
 * with dual cycles turned on for high priority moves. It loads layout and move XML, marks two
 * train visits as high priority, then alternates between Hibernate sessions that edit work
 * instructions and CHE positions and runs of runRgcScheduler that read them back. After each of
 * the last three solves, the included moves are split by assigned worker, sorted with
 * RgcMoveEmtComparator and checked index by index for unit id, priority and lock flags. Each
 * round's result model supplies the work instruction keys and worker keys that the next round
 * edits, so the rounds must run in this order.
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
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.business.entity.TrainVisitDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Heavyweight tests that check how the RGC scheduler orders high priority train visit moves
 * with dual cycles enabled, together with locked moves, over several solve and execute rounds.
 */
public class RgcHighPriorityByTrainVisitsDualCycleAndLockedMovesSaTestSuite extends
        BaseRgcSchedulerTestCase {

    /**
     * Layout document, loaded first by initLayoutData through the shared RgcSchedulerTestData
     * object before any move data is set.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";
    /**
     * Move document swapped in after the layout is loaded; the unit ids matched throughout the
     * test must exist among the moves it yields, or the lookups find nothing and the size and
     * index assertions fail.
     */
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";
    /**
     * Purged in setUp, so each run starts without a plan of this name left by an earlier run.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";

    /**
     * Keys into the train visit map of the loaded data; a key with no entry is skipped when the
     * high priority list is built, so at most two visits are passed on.
     */
    private static final String[] HIGH_PRIORITY_TRAIN_VISITS = new String[]
            {"TVA", "TVD"};

    /**
     * Passes the test name straight to the base test case; no state of its own is set here.
     */
    public RgcHighPriorityByTrainVisitsDualCycleAndLockedMovesSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The purge runs inside a session opened here and ended before the test body starts, which
        // opens its own session for each step.
        startHibernateAtYard1111();

        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);

        endHibernate();
    }

    public void testHighPriorityAndLockingSequenceAndExecuting() throws Exception {
        // Starts with layout data only: the move document argument is null and is set later, once
        // the layout has been initialised in its own session.
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        // Mix the loads and discharges
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
        // Move data is loaded in a separate session after the layout session has ended, using the
        // document set just above.
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // One provider object serves all four solves, so the dual cycle flag set next stays on for
        // every round.
        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.TRUE);


        List<TrainVisitDetails> tvdList = new ArrayList<TrainVisitDetails>();
        // Looks up each listed visit by key; for example, if TVD were absent from the data, only
        // TVA would be in the list.
        for (int i = 0; i < HIGH_PRIORITY_TRAIN_VISITS.length; i ++) {
            TrainVisitDetails tvd = data.getTrainVisits().get(HIGH_PRIORITY_TRAIN_VISITS[i]);
            if (tvd != null) {
                tvdList.add(tvd);
            }
        }
        // Called before the first solve and outside any session opened in this method.
        setHighPriorityForTrainVisits(tvdList);

        startHibernateAtYard1111();

        try {
            // First solve; its results are not asserted and only supply the moves whose work
            // instruction keys the edits below load. The cast assumes the completion event is an
            // RgcSchedulerSolveCompletionEvent; any other type throws ClassCastException here.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();

            // Ends the solve session; a new one is opened below for the chassis edits.
            endHibernate();
            // Last known positions for RGC1, RGC2 and RGC3; they stay null until the matching unit
            // is met in a move loop and carry over from round to round.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;
            // Per-worker move lists, reused in each round and cleared after that round's
            // assertions.
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

            // Workers of the current result model; reassigned after every solve because moves are
            // matched to them by reference.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            startHibernateAtYard1111();

            /***
             * Test case 1:
             * Give the 0101 to 0901 and 0104 to 0904 moves the same chassis number,
             * solve again and check the results.
             */
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Unit ids are matched by exact string equality; a move whose unit is not listed
                // is left unchanged.
                String unitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(unitId) ||  "TEST010201".equals(unitId) || "TEST010301".equals(unitId)
                        || "TEST010401".equals(unitId) || "TEST010501".equals(unitId) || "TEST010601".equals(unitId)
                        || "TEST010701".equals(unitId) || "TEST010801".equals(unitId) || "TEST010901".equals(unitId)
                        || "TEST020104".equals(unitId) || "TEST020204".equals(unitId) || "TEST020304".equals(unitId)
                        || "TEST020404".equals(unitId) || "TEST020504".equals(unitId) || "TEST020604".equals(unitId)
                        || "TEST020704".equals(unitId) || "TEST020804".equals(unitId) || "TEST020904".equals(unitId)) {
                    // Each matched move's work instruction is loaded by its key in the open
                    // session and given the same assigned chassis id, 18 moves in all: nine TEST01
                    // units ending in 01 and nine TEST02 units ending in 04.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            // Closes the edit session before the second solve, which runs in a session of its own.
            endHibernate();

            startHibernateAtYard1111();
            // Second solve on the same track plan and provider; its model replaces the first one.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                // Name keys map with an offset of one onto the local names: RGC1 to rgcWorker0,
                // RGC2 to rgcWorker1 and RGC3 to rgcWorker2. A name that is not found leaves the
                // variable null in this first round.
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            // Moves are split by the identity of the assigned worker; a move assigned to any other
            // worker goes into none of the three lists.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }
            // Sorting with RgcMoveEmtComparator fixes the order that the index-based checks below
            // read; index 0 is the first move in that comparator's order.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // 15 moves per RGC, 45 across the three workers in this round.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            // First 6 moves are priority and locked moves
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            // The priority moves alternate a TEST01 unit with the TEST02 unit that has the same
            // middle digits, for example TEST010101 then TEST020104; RGC1 gets middle digits 01 to
            // 03.
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020104"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020204"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());
            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020304"));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());
            // The remaining nine moves, indices 6 through 14, must carry neither flag, so priority
            // and locking end after the sixth move.
            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            // First 6 moves are priority and locked moves
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            // RGC2 receives the units with middle digits 04 to 06 in the same alternating pattern.
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020404"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020504"));
            assertTrue(listRgc1Moves.get(3).isPriority());
            assertTrue(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(4).isPriority());
            assertTrue(listRgc1Moves.get(4).isLocked());
            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020604"));
            assertTrue(listRgc1Moves.get(5).isPriority());
            assertTrue(listRgc1Moves.get(5).isLocked());
            // Indices 6 to 14 of RGC2 must be plain moves.
            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            // First 6 moves are priority and locked moves
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            // RGC3 gets middle digits 07 to 09, in the same order.
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020704"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020804"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());
            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());
            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020904"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());
            // As for the other two workers, the last nine moves carry no flag.
            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            // Empties the lists so that the next round's moves are not appended after this
            // round's.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            /***
             * Test case 2:
             * Change 6 loads move's chassis number to same
             */
            startHibernateAtYard1111();
            // Loops over the second solve's model, which still holds the moves and work
            // instruction keys that this round edits, completes and reads positions from.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST020302".equals(unitId) ||  "TEST020303".equals(unitId) || "TEST020602".equals(unitId)
                        || "TEST020603".equals(unitId) || "TEST020902".equals(unitId)
                        || "TEST020903".equals(unitId)) {
                    // Six moves get the shared chassis id: TEST020302, TEST020303, TEST020602,
                    // TEST020603, TEST020902 and TEST020903.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
                /*
                * Remember the 0104, 0404 and 0704 move target positions as the last known
                * positions of RGC1, RGC2 and RGC3, then complete the first two moves of each RGC
                */
                if ("TEST020104".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // The to-position is read here, before the completion block further down runs
                    // for this same unit in the same iteration.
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

                if ("TEST010101".equals(unitId) ||  "TEST020104".equals(unitId) || "TEST010401".equals(unitId)
                        || "TEST020404".equals(unitId) || "TEST010701".equals(unitId)
                        || "TEST020704".equals(unitId)) {
                    // The six moves completed here are exactly those at index 0 and 1 of each
                    // RGC's sorted list checked above.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            // Loads each CHE by its worker's key and gives it the position captured above; a
            // position left null because its unit was never met is passed on as null. Each name
            // key matches at most one of the separate ifs.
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
            // Ends the session holding the chassis edits, completions and positions before the
            // third solve runs.
            endHibernate();

            startHibernateAtYard1111();
            // Third solve, run after the completions; the 13-move checks below expect the six
            // completed moves to be absent from its model.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // Workers are looked up again in the new model, since the old references would not
            // match its moves by ==.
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

            // 15 moves minus the 2 completed per RGC leaves 13.
            assertTrue(listRgc0Moves.size() == 13);
            assertTrue(listRgc1Moves.size() == 13);
            assertTrue(listRgc2Moves.size() == 13);

            // First 4 moves are priority and locked moves, the next 3 are locked only
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020204"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020304"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());
            // After the four remaining priority moves come three locked, non-priority ones:
            // TEST020305, TEST020303 and TEST020302, in that order. The last two are the ones
            // given the shared chassis id in this round.
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020305"));
            assertFalse(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());
            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
            assertFalse(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020302"));
            assertFalse(listRgc0Moves.get(6).isPriority());
            assertTrue(listRgc0Moves.get(6).isLocked());

            // Indices 7 to 12, six moves, must be plain.
            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            // RGC2 follows the same shape: middle digits 05 and 06 for priority moves, then
            // TEST020605, TEST020603 and TEST020602 as locked moves.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020504"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020604"));
            assertTrue(listRgc1Moves.get(3).isPriority());
            assertTrue(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020605"));
            assertFalse(listRgc1Moves.get(4).isPriority());
            assertTrue(listRgc1Moves.get(4).isLocked());
            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020603"));
            assertFalse(listRgc1Moves.get(5).isPriority());
            assertTrue(listRgc1Moves.get(5).isLocked());
            assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020602"));
            assertFalse(listRgc1Moves.get(6).isPriority());
            assertTrue(listRgc1Moves.get(6).isLocked());

            // The six trailing moves of RGC2 must carry neither flag.
            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            // RGC3 repeats the shape with middle digits 08 and 09, then TEST020905, TEST020903 and
            // TEST020902.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020804"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020904"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());
            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020905"));
            assertFalse(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());
            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
            assertFalse(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());
            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020902"));
            assertFalse(listRgc2Moves.get(6).isPriority());
            assertTrue(listRgc2Moves.get(6).isLocked());

            // The six trailing moves of RGC3 must carry neither flag.
            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            // Cleared before the third round fills the lists again.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            /***
             * Test case 3:
             * Complete the remaining high priority moves and the 0305, 0605 and 0905 moves,
             * then check the locked moves that are left
             */
            startHibernateAtYard1111();
            /*
            * Remember the 0305, 0605 and 0905 move target positions as the last known
            * positions of RGC1, RGC2 and RGC3
            */

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Iterates the third solve's model, whose work instruction keys are used for both
                // the position reads and the completions below.
                String unitId = move.getUnit().getUnitId();

                if ("TEST020305".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }

                if ("TEST020605".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }

                if ("TEST020905".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                // Completes 15 moves: the twelve priority moves left (four per RGC) and
                // TEST020305, TEST020605 and TEST020905, so each RGC loses five.
                if ("TEST010201".equals(unitId) ||  "TEST020204".equals(unitId) || "TEST010301".equals(unitId)
                        || "TEST020304".equals(unitId) || "TEST010501".equals(unitId)
                        || "TEST020504".equals(unitId) || "TEST010601".equals(unitId)
                        || "TEST020604".equals(unitId) || "TEST010801".equals(unitId)
                        || "TEST020804".equals(unitId) || "TEST010901".equals(unitId) || "TEST020904".equals(unitId)
                        || "TEST020305".equals(unitId)
                        || "TEST020605".equals(unitId)
                        || "TEST020905".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }

            }

            // Same CHE update as in the previous round, now with the positions taken from the
            // units ending in 05.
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

            // Closes the session with the completions and new positions before the final solve.
            endHibernate();

            startHibernateAtYard1111();
            // Fourth and last solve, whose model the remaining checks read.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // Workers are re-resolved against the fourth model for the reference comparison below.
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

            // Partitioned exactly as in the earlier rounds.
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

            // 13 moves minus 5 completed leaves 8 per RGC.
            assertTrue(listRgc0Moves.size() == 8);
            assertTrue(listRgc1Moves.size() == 8);
            assertTrue(listRgc2Moves.size() == 8);

            // First 2 moves are locked but not priority moves
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020303"));
            // Only the two chassis-edited units remain locked, with TEST020303 ahead of
            // TEST020302, the same relative order as in the previous round.
            assertFalse(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020302"));
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());
            // Indices 2 to 7 must be plain.
            for (int i = 2; i < 8; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            // First 2 moves are locked but not priority moves
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020603"));
            // RGC2 keeps TEST020603 then TEST020602 as its only locked moves.
            assertFalse(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020602"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            // The six trailing moves of RGC2 must carry neither flag.
            for (int i = 2; i < 8; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            // First 2 moves are locked but not priority moves
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020903"));
            // RGC3 keeps TEST020903 then TEST020902 as its only locked moves.
            assertFalse(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020902"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());
            // The six trailing moves of RGC3 must carry neither flag.
            for (int i = 2; i < 8; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            // Cleared as after the earlier rounds.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

        } finally {
            // Runs whether an assertion throws or the test completes, so a failure in any round
            // still reaches endHibernate.
            endHibernate();
        }
    }
}
