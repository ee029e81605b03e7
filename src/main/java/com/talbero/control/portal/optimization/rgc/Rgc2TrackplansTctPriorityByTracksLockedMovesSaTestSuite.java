/*
 * Drives the RGC scheduler through a series of solves on two separately loaded track plans. It
 * checks that moves on tracks given a TCT priority come first in each crane's sequence, and that
 * they stay locked as work is completed. For each plan it loads layout and move data, solves once,
 * gives chosen work instructions a chassis id, and solves again. Then, in two further rounds, it
 * completes some work instructions, moves each crane's last known position to where that work
 * ended, solves, and checks per-crane move counts and order. Every database step runs between
 * startHibernateAtYard1111 and endHibernate, and setUp and tearDown purge both track plans around
 * the test.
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
 * Rgc Scheduler test case for testing TCT Priority by Tracks configuration set in RGC SA.
 */

@SuppressWarnings("UnusedDeclaration")
public class Rgc2TrackplansTctPriorityByTracksLockedMovesSaTestSuite extends BaseRgcSchedulerTestCase {

    /**
     * Passes the test name straight to the base class constructor; nothing else is set up here.
     */
    public Rgc2TrackplansTctPriorityByTracksLockedMovesSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Runs the base set-up before anything else, then purges both track plans inside a session of
     * their own, so the test starts without either plan present.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        startHibernateAtYard1111();
        // Both names are purged because the single test method builds both plans, one after the
        // other.
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME2);
        endHibernate();
    }

    /**
     * Purges in a fresh session and only then calls the base tear-down, the reverse of the order
     * used in setUp.
     */
    @Override
    protected void tearDown() throws Exception {
        startHibernateAtYard1111();
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME2);
        endHibernate();
        super.tearDown();
    }

    /**
     * Runs the same three-round sequence twice: first on plan TRPL1 with cranes RGC1 to RGC3, then
     * on plan TRPL2 with cranes RGC4 to RGC6, each under its own configuration provider and
     * priority tracks.
     */
    public void testTctPriorityAndLockingSequenceAndExecuting() throws Exception {

        // Layout data is loaded before move data, and each load gets its own session; the second
        // constructor argument is passed as null and the move document is supplied afterwards.
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        // The move document is set only after the layout has been loaded, and initMoveData then
        // runs in a separate session.
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // Dual cycles for high priority moves are disabled with the following config
        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
        // This provider is the one passed to every solve of the first plan, so these two settings
        // apply to all three TRPL1 rounds.
        configurationProvider.setMinTctSlackTime(60.0);

        // TCT_OFFSET is 540000 ms, so the TCT is nine minutes after the current time. The same
        // instant is used for both plans and passed to every assertPriorityMovesScheduledFirst
        // call.
        Date tctTime = new Date(TimeUtils.getCurrentTimeMillis() + TCT_OFFSET);
        // Marks tracks TRA and TRD of plan TRPL1 with the TCT priority at tctTime; the plan name
        // here is a literal that must match TRACK_PLAN_NAME.
        setTctPriorityForTrack("TRPL1", HIGH_PRIORITY_TRACKS, tctTime);

        // A second provider carries the same two settings and is passed only to the solves of plan
        // TRPL2.
        RgcTestConfigurationProvider configurationProvider2 = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        configurationProvider2.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
        configurationProvider2.setMinTctSlackTime(60.0);
        // Plan TRPL2 gets its own priority tracks, TR1 and TR4, but the same TCT instant.
        setTctPriorityForTrack("TRPL2", HIGH_PRIORITY_TRACKS2, tctTime);

        // The session wraps only the solve; the finally block at the end of this try ends it if a
        // failure leaves it open.
        startHibernateAtYard1111();
        try {
            // No assertions are made on this first solve; its model is used only to find the work
            // instructions that get a chassis before the solve that is checked.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            // The cast assumes the scheduler reports an RgcSchedulerSolveCompletionEvent; any
            // other event type would throw ClassCastException here.
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();

            // The session is closed before the model is read, so the code below uses only the
            // in-memory results until the next session opens.
            endHibernate();

            // These hold each crane's new last known position. They stay null until the completion
            // rounds set them from the to-position of a finished work instruction.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;

            // One list per crane, indexed 0 to 2 in the order RGC1, RGC2, RGC3 for this plan.
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

            // Filled by name after each solve, because moves are matched to these exact worker
            // objects by reference.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            //Assigning GENERIC_CHESSIS to First Moves of RGC1,RGC2,RGC3
            startHibernateAtYard1111();
            // Each matching move's work instruction is loaded by its gkey in the open session and
            // given the chassis id; the six units are the pairs asserted first for the three
            // cranes after the next solve.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(unitId) || "TEST020104".equals(unitId)
                        || "TEST010401".equals(unitId) || "TEST020404".equals(unitId)
                        || "TEST010701".equals(unitId) || "TEST020704".equals(unitId)) {

                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            // The chassis values are set inside this session, which is ended before the next solve
            // starts in a session of its own.
            endHibernate();

            startHibernateAtYard1111();
            // This second solve is the first one whose output is checked; it reuses the same
            // provider and track plan gkey.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // Picks each crane's worker out of this model by name key. Worker names other than the
            // three are ignored, and a missing name leaves the matching variable at its earlier
            // value.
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

            // Uses reference equality against this model's workers. The else-if puts each move in
            // at most one list, and moves assigned to any other worker are dropped.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // Sorting with RgcMoveEmtComparator fixes the order that every index used in the
            // assertions below refers to.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // 15 moves per crane, 45 across the three cranes, before any work has been completed.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            //In case of unsynchronized tct priority moves ,all high priority moves will be scheduled first in the order
            //of discharge moves followed by load moves
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020104"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            // Called with 6 and 3 for this round; the loop below starts at 9, the sum of those two
            // counts.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 6, 3, tctTime);

            // Positions 9 to 14 are the last six of the 15 moves, and none of them may be priority
            // or locked.
            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            // RGC2 must show the same shape as RGC1: a locked priority pair first, then the same
            // split of the remaining moves.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020404"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc1Moves, 6, 3, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            // RGC3 is checked the same way, with its own first pair.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020704"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc2Moves, 6, 3, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            //Completing the priority moves
            listRgc0Moves.clear();
            // The lists are reused for the next model, so all three are emptied before being
            // refilled.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // One session covers the chassis assignment, the capture of positions, the completions
            // and the crane position updates, so all of them are in place before the next solve.
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // Gives the chassis to the pairs asserted first in the following round, such as
                // TEST010201 and TEST020204 for RGC1.
                if ("TEST010201".equals(unitId) || "TEST020204".equals(unitId)
                        || "TEST010501".equals(unitId) || "TEST020504".equals(unitId)
                        || "TEST010801".equals(unitId) || "TEST020804".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
                // TEST020104 is the second move of RGC1's first pair, so its to-position becomes
                // that crane's last known position once the pair is completed.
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
                // Completes each crane's first pair, six work instructions in all, which is why
                // each list drops from 15 to 13 after the next solve.
                if ("TEST010101".equals(unitId) || "TEST020104".equals(unitId)
                        || "TEST010401".equals(unitId) || "TEST020404".equals(unitId)
                        || "TEST010701".equals(unitId) || "TEST020704".equals(unitId)) {

                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            // Walks the workers of the model from the second solve and loads each crane's Che by
            // the worker gkey. A position left null because its unit was absent would be stored as
            // null.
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
            // Ending the session before the solve session opens keeps these edits apart from the
            // scheduler run.
            endHibernate();
            startHibernateAtYard1111();
            // Third solve; its model replaces resultsModel, so the worker lookup below must run
            // again on the new model.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // Workers are looked up again because moves in the new model point to the new model's
            // worker objects.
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

            // 13 per crane: 15 minus the two moves completed for that crane.
            assertTrue(listRgc0Moves.size() == 13);
            assertTrue(listRgc1Moves.size() == 13);
            assertTrue(listRgc2Moves.size() == 13);

            //SInce TEST010101 and TEST020104 are completed only their synchronized pairs TEST010201
            //and TEST020204 when compared with other moves have more slack time,So they are scheduled first.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020204"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            // Called with 4 and 3 this round, so the non-priority check starts at index 7, their
            // sum.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 4, 3, tctTime);

            // Indices 7 to 12 are the final six moves of the 13.
            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            // RGC2's next priority pair, given a chassis in the previous round, must now lead its
            // list.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020504"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc1Moves, 4, 3, tctTime);

            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            // RGC3 follows the same pattern with its own next pair.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020804"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc2Moves, 4, 3, tctTime);

            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            //Completing the priority moves
            listRgc0Moves.clear();
            // Emptied again before the model from the fourth solve is split by crane.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // A new session for the second round of completions and position updates.
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // Chassis go to each crane's remaining priority move and to the move expected to
                // follow it, such as TEST020204 and TEST020205 for RGC1.
                if ("TEST020204".equals(unitId) || "TEST020205".equals(unitId)
                        || "TEST020504".equals(unitId) || "TEST020505".equals(unitId)
                        || "TEST020804".equals(unitId) || "TEST020805".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
                // The last known position is taken from TEST010201, the one move of RGC1 completed
                // in this round.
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
                // Only one move per crane is completed this time, so each list goes from 13 to 12.
                if ("TEST010201".equals(unitId) || "TEST010501".equals(unitId)
                        || "TEST010801".equals(unitId)) {

                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            // Same position update as the previous round, now using the positions taken from this
            // round's completed moves.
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
            // Fourth solve, whose results are checked below.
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

            // 12 per crane after one more completion each.
            assertTrue(listRgc0Moves.size() == 12);
            assertTrue(listRgc1Moves.size() == 12);
            assertTrue(listRgc2Moves.size() == 12);

            //In the below listings the synchronized tct priority move pair is scheduled first
            //followed by the non tct priority move of other dcm.

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020204"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020205"));
            // The second move is locked but not priority, so locking is checked on its own and is
            // not taken to follow from priority.
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            // Counts 3 and 3 this round; the loop below covers indices 6 to 11.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 3, 3, tctTime);

            for (int i = 6; i < 12; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020504"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020505"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc1Moves, 3, 3, tctTime);

            for (int i = 6; i < 12; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020804"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020805"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc2Moves, 3, 3, tctTime);

            for (int i = 6; i < 12; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            // The lists are emptied, although nothing in this try block uses them afterwards.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            // Ends the session if a failure between a start and an end call left one open.
            endHibernate();
        }

        // The second plan loads its own layout and move files, each in its own session, as the
        // first plan did.
        RgcSchedulerTestData data2 = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML2, null);
        startHibernateAtYard1111();
        data2.initLayoutData();
        endHibernate();

        // Move data for the second plan is loaded only after its layout, as for the first plan.
        data2.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES2);
        startHibernateAtYard1111();
        data2.initMoveData();
        endHibernate();

        startHibernateAtYard1111();
        try {
            // Every solve of this plan uses configurationProvider2 and data2's track plan gkey.
            ISolveStatusEvent solveStatusEvent2 = runRgcScheduler(data2.getTrackPlanGkey(), configurationProvider2);
            RgcSchedulerSolveCompletionEvent completionEvent2 = (RgcSchedulerSolveCompletionEvent) solveStatusEvent2.getCompletionEvent();
            IRgcModel resultsModel2 = completionEvent2.getResultsModel();

            endHibernate();

            // Fresh locals in this try block, so nothing carries over from the first plan's run.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;

            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            //Assigning GENERIC_CHESSIS to First Moves of RGC4,RGC5,RGC6
            startHibernateAtYard1111();
            // Chassis ids for the first pairs of RGC4, RGC5 and RGC6, looked up from the first
            // unchecked solve of this plan.
            for (IRgcMove move : resultsModel2.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST210101".equals(unitId) || "TEST220104".equals(unitId)
                        || "TEST210401".equals(unitId) || "TEST220404".equals(unitId)
                        || "TEST210701".equals(unitId) || "TEST220704".equals(unitId)) {

                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            endHibernate();

            startHibernateAtYard1111();
            // The second solve of this plan is the first whose output is checked, as for TRPL1.
            solveStatusEvent2 = runRgcScheduler(data2.getTrackPlanGkey(), configurationProvider2);
            completionEvent2 = (RgcSchedulerSolveCompletionEvent) solveStatusEvent2.getCompletionEvent();
            resultsModel2 = completionEvent2.getResultsModel();
            endHibernate();

            // RGC4, RGC5 and RGC6 take the slots rgcWorker0 to rgcWorker2, so the list names keep
            // their indices 0 to 2.
            for (IRgcWorker rgcWorker : resultsModel2.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC4".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC5".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC6".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            for (IRgcMove move : resultsModel2.getIncludedRgcMoves()) {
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

            // 15 moves per crane, as in the first plan.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            //In case of unsynchronized tct priority moves ,all high priority moves will be scheduled first in the order
            //of discharge moves followed by load moves
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST210101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST220104"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            // Same counts as the first plan's matching round: 6 and 3, with the plain check
            // starting at 9.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 6, 3, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST210401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST220404"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            // RGC5 is checked with the same counts.
            assertPriorityMovesScheduledFirst(listRgc1Moves, 6, 3, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST210701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST220704"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            // RGC6 is checked with the same counts.
            assertPriorityMovesScheduledFirst(listRgc2Moves, 6, 3, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            //Completing the priority moves
            listRgc0Moves.clear();
            // Reset before the completion round of the second plan.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel2.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // Chassis go to the pairs expected first after the next solve, such as TEST210201
                // and TEST220204 for RGC4.
                if ("TEST210201".equals(unitId) || "TEST220204".equals(unitId)
                        || "TEST210501".equals(unitId) || "TEST220504".equals(unitId)
                        || "TEST210801".equals(unitId) || "TEST220804".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
                // To-position of the second move of RGC4's first pair, used as that crane's last
                // known position.
                if ("TEST220104".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST220404".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST220704".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }
                // Completes the six first-pair moves, two per crane, taking each list from 15 to
                // 13.
                if ("TEST210101".equals(unitId) || "TEST220104".equals(unitId)
                        || "TEST210401".equals(unitId) || "TEST220404".equals(unitId)
                        || "TEST210701".equals(unitId) || "TEST220704".equals(unitId)) {

                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            // Crane positions are updated by name for RGC4 to RGC6, in the same order as the
            // worker slots.
            for (IRgcWorker rgcWorker : resultsModel2.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC4".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                }
                if ("RGC5".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                }
                if ("RGC6".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            endHibernate();

            startHibernateAtYard1111();
            // Third solve of the second plan, run in a fresh session.
            solveStatusEvent2 = runRgcScheduler(data2.getTrackPlanGkey(), configurationProvider2);
            completionEvent2 = (RgcSchedulerSolveCompletionEvent) solveStatusEvent2.getCompletionEvent();
            resultsModel2 = completionEvent2.getResultsModel();
            endHibernate();

            // Workers are matched again on the new model before the moves are grouped.
            for (IRgcWorker rgcWorker : resultsModel2.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC4".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC5".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC6".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            for (IRgcMove move : resultsModel2.getIncludedRgcMoves()) {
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

            // 13 moves per crane after two completions each.
            assertTrue(listRgc0Moves.size() == 13);
            assertTrue(listRgc1Moves.size() == 13);
            assertTrue(listRgc2Moves.size() == 13);

            //SInce TEST210101 and TEST220104 are completed only their synchronized pairs TEST210201
            //and TEST220204 when compared with other moves have more slack time,So they are scheduled first.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST210201"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST220204"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            // Counts 4 and 3, with non-priority moves from index 7 on.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 4, 3, tctTime);

            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST210501"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST220504"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc1Moves, 4, 3, tctTime);

            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST210801"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST220804"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc2Moves, 4, 3, tctTime);

            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            //Completing the priority moves
            listRgc0Moves.clear();
            // Reset before the final completion round of the second plan.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel2.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // Chassis go to the remaining priority move and its successor on each crane.
                if ("TEST220204".equals(unitId) || "TEST220205".equals(unitId)
                        || "TEST220504".equals(unitId) || "TEST220505".equals(unitId)
                        || "TEST220804".equals(unitId) || "TEST220805".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
                // RGC4's new position comes from TEST210201, the one move completed for it in this
                // round.
                if ("TEST210201".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST210501".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST210801".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }
                // One completion per crane, leaving 12 moves each after the next solve.
                if ("TEST210201".equals(unitId) || "TEST210501".equals(unitId)
                        || "TEST210801".equals(unitId)) {

                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            // Writes the positions captured in this round to each crane's Che.
            for (IRgcWorker rgcWorker : resultsModel2.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC4".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                }
                if ("RGC5".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                }
                if ("RGC6".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            endHibernate();
            startHibernateAtYard1111();
            // Last solve of the second plan, whose results are checked below.
            solveStatusEvent2 = runRgcScheduler(data2.getTrackPlanGkey(), configurationProvider2);
            completionEvent2 = (RgcSchedulerSolveCompletionEvent) solveStatusEvent2.getCompletionEvent();
            resultsModel2 = completionEvent2.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel2.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC4".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC5".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC6".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            for (IRgcMove move : resultsModel2.getIncludedRgcMoves()) {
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

            // 12 moves per crane after three completions each.
            assertTrue(listRgc0Moves.size() == 12);
            assertTrue(listRgc1Moves.size() == 12);
            assertTrue(listRgc2Moves.size() == 12);

            //In the below listings the synchronized tct priority move pair is scheduled first
            //followed by the non tct priority move of other dcm.

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST220204"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST220205"));
            // As in the first plan, the second move is locked without being priority.
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            // Counts 3 and 3, with the plain check covering indices 6 to 11.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 3, 3, tctTime);

            for (int i = 6; i < 12; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST220504"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST220505"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc1Moves, 3, 3, tctTime);

            for (int i = 6; i < 12; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST220804"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST220805"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc2Moves, 3, 3, tctTime);

            for (int i = 6; i < 12; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            // Cleared, although the method ends after this block.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            // Ends any session still open if a failure occurred inside this second block.
            endHibernate();
        }

    }

    /**
     * setUp and tearDown purge by these names, while setTctPriorityForTrack is given the same
     * names as literals, so a rename must change both places.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";
    private static final String TRACK_PLAN_NAME2 = "TRPL2";
    /**
     * The tracks of TRPL1 that get the TCT priority.
     */
    private static final String[] HIGH_PRIORITY_TRACKS = {"TRA", "TRD"};
    /**
     * The tracks of TRPL2 that get the TCT priority.
     */
    private static final String[] HIGH_PRIORITY_TRACKS2 = {"TR1", "TR4"};
    /**
     * In milliseconds: added to the current time to give the TCT, 540000 ms being nine minutes.
     */
    private static long TCT_OFFSET = 540000;
    /**
     * Classpath-relative test data files: one layout file and one move file for each of the two
     * plans.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML =
            "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML2 =
            "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData2.xml";
    /**
     * The move file for the first plan, loaded only after its layout file.
     */
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES =
            "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES2 =
            "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow2.xml";


    private static final Logger LOGGER = Logger.getLogger(Rgc2TrackplansTctPriorityByTracksLockedMovesSaTestSuite.class);

}
