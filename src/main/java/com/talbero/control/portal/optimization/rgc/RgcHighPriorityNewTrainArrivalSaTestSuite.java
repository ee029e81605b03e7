/*
 * JUnit test case that loads an RGC layout and move set, then solves the RGC scheduler four times
 * against one track plan and checks each worker's ordered moves and their priority and locked
 * flags. Between solves it changes persisted state: it turns work queue DQ2 off and later back on,
 * sets an assigned chassis id on chosen work instructions, completes some of them, and moves each
 * CHE to the to-position of a finished instruction. Each change finds its work-instruction gkeys
 * in the previous solve's results model, so the phases must run in order. Every database step runs
 * in its own session opened by startHibernateAtYard1111 and closed by endHibernate.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.api.ArgoUtils;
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
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Relies on BaseRgcSchedulerTestCase for the session helpers, runRgcScheduler and
 * setHighPriorityForTrack. The single test method holds all four phases, and its locals (worker
 * references, per-worker lists, CHE positions) are shared from one phase to the next.
 */
public class RgcHighPriorityNewTrainArrivalSaTestSuite extends BaseRgcSchedulerTestCase {

    public RgcHighPriorityNewTrainArrivalSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Clears the track plan named by TRACK_PLAN_NAME before each test, inside its own yard
     * session, so the layout loaded by the test is not mixed with a plan left by an earlier run.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        startHibernateAtYard1111();
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }

    /**
     * Phase 1 solves with DQ2 inactive, phase 2 after chassis ids are assigned, phase 3 after
     * completing three instructions and reactivating DQ2, and phase 4 after completing five more.
     * After each solve the same steps repeat: map worker names, group the moves by worker, sort
     * the groups, then assert on them.
     */
    public void testHighPriorityNewTrainArrival() throws Exception {
        // The second constructor argument is null. Layout data is loaded and its session is closed
        // before the moves document is set and loaded in a separate session.
        RgcSchedulerTestData data = new RgcSchedulerTestData(LAYOUT_DATA, null);
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        data.setMoveDataDocument(MOVES_DATA);
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // This session stays open through the DQ2 lookup and is closed at the end of that step;
        // the finally block below still calls endHibernate if an assertion or a cast fails
        // mid-phase.
        startHibernateAtYard1111();

        try {
            // Filled in phases 3 and 4 from the to-position of a chosen instruction, then written
            // to the matching CHE. If that unit is not among the included moves, the variable
            // keeps its earlier value, or null in phase 3.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;

            // One list per worker, reused in every phase and cleared after that phase's
            // assertions, so each phase counts only its own solve's moves.
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

            // Rebound after every solve because moves are matched to workers with ==. A worker
            // object from an earlier results model would therefore match nothing in a later one.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            // DQ2 is looked up in the loaded data and then reloaded by gkey through HibernateApi,
            // so the deactivation is applied to an instance from the current session. The gkey is
            // kept for phase 3, which reactivates the queue.
            final Map<String, WorkQueue> workQueues = data.getWorkQueues();
            WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("DQ2");
            Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();
            WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(false);

            endHibernate();

            // The same provider instance is passed to all four solves, so turning dual cycles off
            // for high-priority moves holds in every phase.
            final RgcTestConfigurationProvider configurationProvider =
                    RgcTestConfigurationProvider.getDefaultTestConfigProvider();
            configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
            // Marks track TRF as high priority in plan TRPL1. This call sits between sessions,
            // after endHibernate and before the solve's own session is opened.
            setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);
            LOGGER.info("Running solver for first phase...");
            startHibernateAtYard1111();

            // The completion event is cast to RgcSchedulerSolveCompletionEvent; any other event
            // type ends the test with a ClassCastException. The results model taken from it is
            // used both for the assertions and, in later phases, to find work-instruction gkeys.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for first phase...");

            // Names are mapped with an offset: RGC1 goes to rgcWorker0, RGC2 to rgcWorker1 and
            // RGC3 to rgcWorker2. A worker with any other name is ignored.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                final String cheName = rgcWorker.getNameKey();

                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            // Each included move is placed by the identity of its assigned worker. A move assigned
            // to no worker, or to a worker not named RGC1 to RGC3, lands in no list and is not
            // counted by the size checks.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // The index-based assertions below depend on RgcMoveEmtComparator's ordering. Changing
            // the comparator changes which unit id is expected at each position.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // The size checks come before the indexed loops, so a short list fails here on an
            // assertion rather than later with IndexOutOfBoundsException.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            // With DQ2 inactive, the test expects no priority move for any worker even though
            // track TRF has been marked high priority.
            for (int i = 0; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            for (int i = 0; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            for (int i = 0; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            LOGGER.info("Running solver for 2nd phase...");
            startHibernateAtYard1111();
            // Phase 2 iterates the phase 1 results model to get the instruction gkey of six units,
            // two per worker, and sets their assigned chassis id to "GENERIC_CHESSIS". Nothing is
            // completed, and DQ2 stays inactive.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(unitId) ||
                        "TEST020103".equals(unitId) ||
                        "TEST010401".equals(unitId) ||
                        "TEST020403".equals(unitId) ||
                        "TEST010701".equals(unitId) ||
                        "TEST020704".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            endHibernate();
            startHibernateAtYard1111();
            // Solves again with the same track plan gkey and provider. The phase 1 model is then
            // replaced by the new results model.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for 2nd phase...");

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                final String cheName = rgcWorker.getNameKey();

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

            // The counts stay at 15 per worker because phase 2 completes no instruction and adds
            // no queue.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);
            // RGC1's first three moves are expected to be locked. They include TEST020102, which
            // was not given a chassis id; its neighbours TEST010101 and TEST020103 were. None of
            // them is priority.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertFalse(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertFalse(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            for (int i = 3; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // RGC2 follows the same pattern: TEST010401 and TEST020403 got chassis ids, TEST020402
            // between them did not, and all three are expected locked.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertFalse(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020403"));
            assertFalse(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());

            for (int i = 3; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 is expected to have four locked moves, from TEST010701 through TEST020704, the
            // last of which got a chassis id. The locked checks for RGC3 therefore start their
            // unlocked loop at index 4 instead of 3.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertFalse(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertFalse(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020704"));
            assertFalse(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            for (int i = 4; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            LOGGER.info("Running solver for 3rd phase...");
            startHibernateAtYard1111();
            // Phase 3 pass over the phase 2 model. It gives TEST020104 a chassis id, reads the
            // to-position of the first locked unit of each worker, and completes those three
            // instructions. In each iteration the position is read before the completion block for
            // that same unit.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST020104".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }

                if ("TEST010101".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }

                if ("TEST010401".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }

                if ("TEST010701".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                // Completes the instructions of TEST010101, TEST010401 and TEST010701, the first
                // move of RGC1, RGC2 and RGC3 in phase 2.
                if ("TEST010101".equals(unitId) ||
                        "TEST010401".equals(unitId) ||
                        "TEST010701".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            // Each CHE, found by the worker's gkey, gets the position captured above and the
            // current time as its last known location. Every phase-3 edit happens in the session
            // opened before the loop.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                final String cheName = rgcWorker.getNameKey();

                if ("RGC1".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }

                if ("RGC2".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }

                if ("RGC3".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
            }


            // DQ2 is reloaded by the gkey saved in phase 1 rather than reusing the instance from
            // the closed session, and it is reactivated before the session ends.
            wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(true);
            endHibernate();

            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for 3rd phase...");

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                final String cheName = rgcWorker.getNameKey();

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

            // Worked count: phase 2 held 45 moves. Completing 3 leaves 42, and the expected 16 +
            // 17 + 18 = 51 is 9 more. Those 9 match the priority moves asserted below: 2 for RGC1,
            // 3 for RGC2 and 4 for RGC3.
            assertTrue(listRgc0Moves.size() == 16);
            assertTrue(listRgc1Moves.size() == 17);
            assertTrue(listRgc2Moves.size() == 18);

            // RGC1 now starts with three locked, non-priority moves, TEST020102 to TEST020104;
            // TEST020104 received its chassis id this phase. Two unlocked priority moves follow.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
            assertFalse(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020104"));
            assertFalse(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020106"));
            // Priority moves are expected only after the locked ones, and none of them is locked.
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020206"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertFalse(listRgc0Moves.get(4).isLocked());

            for (int i = 5; i < 16; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // RGC2 keeps two locked moves after TEST010401 was completed, followed by three
            // priority moves, with TEST020306 placed after TEST020506.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020402"));
            assertFalse(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020403"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020406"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020506"));
            assertTrue(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020306"));
            assertTrue(listRgc1Moves.get(4).isPriority());
            assertFalse(listRgc1Moves.get(4).isLocked());

            for (int i = 5; i < 17; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 keeps three locked moves after TEST010701 was completed, followed by four
            // priority moves ending with TEST020606.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020702"));
            assertFalse(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020704"));
            assertFalse(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020706"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020806"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020906"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020606"));
            assertTrue(listRgc2Moves.get(6).isPriority());
            assertFalse(listRgc2Moves.get(6).isLocked());

            for (int i = 7; i < 18; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
            LOGGER.info("Running solver for 4th phase...");
            startHibernateAtYard1111();
            // Phase 4 pass over the phase 3 model. It captures the to-positions of TEST020103,
            // TEST020402 and TEST020703 for RGC1, RGC2 and RGC3, and completes five instructions.
            // DQ2 stays active.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST020103".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }

                if ("TEST020402".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }

                // The local variable name here refers to RGC1, but the position it reads is stored
                // in locPositionForRGC2 and goes to the CHE named RGC3.
                if ("TEST020703".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC1.getWiToPosition();
                }

                // Completes TEST020102 and TEST020103 from RGC1, TEST020402 from RGC2, and
                // TEST020702 and TEST020703 from RGC3.
                if ("TEST020102".equals(unitId) ||
                        "TEST020103".equals(unitId) ||
                        "TEST020402".equals(unitId) ||
                        "TEST020702".equals(unitId) ||
                        "TEST020703".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            // Moves each CHE to the position captured in this pass. The edits and completions
            // above stay in one session, which is closed before the solve opens a new one.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                final String cheName = rgcWorker.getNameKey();

                if ("RGC1".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }

                if ("RGC2".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }

                if ("RGC3".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
            }

            endHibernate();
            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for 4th phase...");

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                final String cheName = rgcWorker.getNameKey();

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

            // Worked count: 51 minus 5 completed gives 46 = 15 + 16 + 15. Per worker, RGC1 goes 16
            // - 2 + 1 = 15, RGC2 goes 17 - 1 - 1 + 1 = 16, and RGC3 goes 18 - 2 - 1 = 15, as the
            // priority moves shift as asserted below.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 16);
            assertTrue(listRgc2Moves.size() == 15);

            // RGC1 keeps only TEST020104 locked and now holds TEST020306, which phase 3 expected
            // under RGC2.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020104"));
            assertFalse(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020106"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertFalse(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020206"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertFalse(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020306"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertFalse(listRgc0Moves.get(3).isLocked());

            for (int i = 4; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // RGC2 keeps only TEST020403 locked, gives up TEST020306, and now holds TEST020606,
            // which phase 3 expected under RGC3.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020403"));
            assertFalse(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020406"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020506"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020606"));
            assertTrue(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());

            for (int i = 4; i < 16; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 keeps only TEST020704 locked, followed by three priority moves. The nine
            // priority moves are now split three per worker.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020704"));
            assertFalse(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020706"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertFalse(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020806"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertFalse(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020906"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertFalse(listRgc2Moves.get(3).isLocked());

            for (int i = 4; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            // Runs on success and on any assertion failure or exception, so a session left open by
            // an interrupted phase is closed.
            endHibernate();
        }
    }

    /**
     * Used both by setUp to purge the plan and by the test to mark high-priority tracks in it.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";

    /**
     * The only track marked high priority, passed to setHighPriorityForTrack before the first
     * solve.
     */
    private static final String[] HIGH_PRIORITY_TRACKS = new String[]{"TRF"};

    /**
     * Layout document given to RgcSchedulerTestData; it must provide work queue DQ2 and workers
     * named RGC1 to RGC3 for the lookups in the test.
     */
    private static final String LAYOUT_DATA = "testdata/rgcdata/LockedRgcNewTrainArrivalLayoutData.xml";

    /**
     * Moves document loaded after the layout; the unit ids asserted in every phase must exist in
     * it.
     */
    private static final String MOVES_DATA = "testdata/rgcdata/LockedMultipleLoadsAndDischargesNewTrainArrival.xml";

    private static final Logger LOGGER = Logger.getLogger(RgcHighPriorityNewTrainArrivalSaTestSuite.class);
}
