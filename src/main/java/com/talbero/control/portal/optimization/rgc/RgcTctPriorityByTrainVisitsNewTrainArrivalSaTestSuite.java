/*
 * Checks, across three solves of the RGC scheduler on one track plan, that moves of train visits
 * given a TCT priority come first for each of three machines. It also checks that moves given an
 * assigned chassis come back locked. Finally, once those moves are completed and a held-back
 * discharge queue is reactivated, the next solve must again start each machine with priority
 * moves. Test data is loaded in separate Hibernate sessions, and each database change is made in a
 * session that ends before the next solve opens its own. Each solve returns a fresh results model,
 * so workers are looked up by name again and moves are regrouped per worker, sorted and checked by
 * position.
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
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.business.entity.TrainVisitDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A JUnit-style test case on the shared RGC scheduler base class. Its one test drives the whole
 * scenario, and it depends on the two XML data files named in the constants at the bottom.
 */
public class RgcTctPriorityByTrainVisitsNewTrainArrivalSaTestSuite extends BaseRgcSchedulerTestCase {

    /**
     * The test name is passed straight to the base class.
     */
    public RgcTctPriorityByTrainVisitsNewTrainArrivalSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        startHibernateAtYard1111();
        // Removes any track plan named TRPL1 before the test builds its own, so each run starts
        // without a leftover plan of that name. This happens in its own Yard 1111 session opened
        // after the base setup.
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }

    /**
     * Runs three solve phases in sequence; later phases depend on the database changes and results
     * of earlier ones. Any count or unit ID asserted below is tied to the contents of LAYOUT_DATA
     * and MOVES_DATA, so editing those files means updating these expectations.
     */
    public void testTctPriorityNewTrainArrival() throws Exception {

        // The second constructor argument is left null; only the layout document is supplied at
        // construction and the moves document is set afterwards.
        final RgcSchedulerTestData data = new RgcSchedulerTestData(LAYOUT_DATA, null);

        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        // Layout data must be initialised before the moves document is set and loaded, since moves
        // refer to the layout; each load gets its own session.
        data.setMoveDataDocument(MOVES_DATA);

        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // The session opened here is the one the first database change runs in. The finally block
        // closes a session whenever an assertion or exception leaves the try early.
        startHibernateAtYard1111();

        try {
            RgcSchedulerSolveCompletionEvent rgcSolveCompletionEvent;
            IRgcModel resultsModel;

            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;
            List<IRgcMove> listRgc0Moves = new ArrayList<>();
            List<IRgcMove> listRgc1Moves = new ArrayList<>();
            List<IRgcMove> listRgc2Moves = new ArrayList<>();

            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            //Throttle down one of the Discharge Work queue so the moves on the other ones are prioritised over it.
            Map<String, WorkQueue> workQueues = data.getWorkQueues();
            // DQ2 is the discharge queue held back during the first two phases. A missing key
            // would yield null and fail at the next call.
            WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("DQ2");

            //mark the Work Queue inactive
            Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();
            // The queue is reloaded by its gkey through Hibernate so the inactive flag is set on
            // the instance bound to the open session, not on the object held by the test data.
            WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(false);

            endHibernate();


            // One provider instance is reused by all three solves, so any setting changed here
            // applies to every phase.
            RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
            configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
            configurationProvider.setMinTctSlackTime(60D);
            configurationProvider.setMinTctSlackTime(60D);


            // Prioritized DGW assignments for moves belonging to a TrainVisit reaching the Top of Tc Queue
            List<TrainVisitDetails> tvdList = new ArrayList<>();
            // Train visit keys not present in the test data are skipped silently, so tvdList may
            // hold fewer than two entries.
            for (int i = 0; i < HIGH_PRIORITY_TRAIN_VISITS.length; i++) {
                TrainVisitDetails tvd = data.getTrainVisits().get(HIGH_PRIORITY_TRAIN_VISITS[i]);
                if (tvd != null) {
                    tvdList.add(tvd);
                }
            }
            // TCT_OFFSET is 10 × 60 × 1000 = 600,000 ms, so the TCT time is ten minutes after the
            // current time. The same value is later passed to each priority-ordering check.
            Date tctTime = new Date(TimeUtils.getCurrentTimeMillis() + TCT_OFFSET);
            setTctPriorityForTrainVisits(tvdList, tctTime);

            LOGGER.info("Running solver for first phase...");
            startHibernateAtYard1111();

            // The solve runs inside its own session against the track plan created by
            // initLayoutData.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            // The completion event is cast to the RGC-specific type to reach the results model.
            // Any other event type fails the test with a ClassCastException.
            rgcSolveCompletionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = rgcSolveCompletionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for first phase...");


            // Maps names to local variables with an offset: RGC1 goes to rgcWorker0, RGC2 to
            // rgcWorker1 and RGC3 to rgcWorker2. A name not matched leaves its variable null, or
            // leaves it holding the previous phase's worker in later phases.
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

            // Workers are matched by reference identity, so moves must be compared against workers
            // from the same results model. Moves assigned to any other worker, or to none, are not
            // collected.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // After sorting with RgcMoveEmtComparator, index 0 is the first move in that
            // comparator's order, which is the order the positional assertions below rely on.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // 15 moves per machine, 45 in all for this phase with DQ2 inactive.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            // Each machine's first move must be a priority move that is not yet locked, because no
            // chassis has been assigned.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertFalse(listRgc0Moves.get(0).isLocked());

            // The second move is expected to be a non-priority move; it is one of the five units
            // given a chassis in phase two.
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertFalse(listRgc0Moves.get(1).isLocked());

            // Delegates to a base class helper with the counts 3 and 6 and the TCT time. The loop
            // below starts at index 9, the sum of those two counts.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 3, 6, tctTime);

            // Every move from index 9 to the last of the 15 must be non-priority.
            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
            }


            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc1Moves, 3, 6, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
            }


            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertFalse(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertFalse(listRgc2Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc2Moves, 3, 6, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
            }


            // The lists are reused by the next phase, so they are emptied before moves from the
            // new results model are added.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();


            //Assign a chassis to the first scheduled moves so they are locked for the next solve.
            LOGGER.info("Running solver for 2nd phase...");
            startHibernateAtYard1111();
            // Iterates the first phase's results model, which must still be in scope, to find the
            // work instructions of the five units asserted at the front of each machine's
            // sequence.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(unitId) ||
                        "TEST020102".equals(unitId) ||
                        "TEST010401".equals(unitId) ||
                        "TEST020402".equals(unitId) ||
                        "TEST010701".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // Setting an assigned chassis ID on these five work instructions is what the
                    // second solve is expected to report as locked.
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            endHibernate();


            startHibernateAtYard1111();

            // Re-solves with the same configuration; DQ2 is still inactive, so the move count per
            // machine stays at 15.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            rgcSolveCompletionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = rgcSolveCompletionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for 2nd phase...");


            // The previous phase's worker variables are overwritten here so identity matching
            // below uses this model's workers.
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

            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);


            // The same first two units per machine as phase one are expected, now locked, showing
            // that assigning a chassis pins both their place and their worker.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            // The same counts as phase one are passed to the helper, so the tail checked from
            // index 9 also matches.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 3, 6, tctTime);

            // Beyond the ninth move, none of the moves may be locked or priority; only the
            // chassis-assigned units are locked.
            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }


            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc1Moves, 3, 6, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }


            // Only one of the five chassis-assigned units belongs to RGC3, so only its first move
            // is checked here.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertPriorityMovesScheduledFirst(listRgc2Moves, 3, 6, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }


            // The lists are cleared again before they are refilled from the third solve's model.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();


            //Complete the locked moves and place each RGC at the position of its last completed move.
            LOGGER.info("Running solver for 3rd phase...");
            startHibernateAtYard1111();
            // Again walks the phase-two results model. For one unit per machine it records the
            // destination position, then marks all five chassis-assigned moves complete.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();

                // TEST020102 is the second locked move of RGC1 and TEST020402 that of RGC2, while
                // TEST010701 is RGC3's only locked move. Their destination positions become each
                // machine's new location.
                if ("TEST020102".equals(unitId)) {
                    //Get us the last wi so we can set the new position for it
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST020402".equals(unitId)) {
                    //Get us the last wi so we can set the new position for it
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST010701".equals(unitId)) {
                    //Get us the last wi so we can set the new position for it
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                // The same five units that were given a chassis in phase two.
                if ("TEST010101".equals(unitId) ||
                        "TEST020102".equals(unitId) ||
                        "TEST010401".equals(unitId) ||
                        "TEST020402".equals(unitId) ||
                        "TEST010701".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // Completing these work instructions removes the locked moves from the work
                    // left to schedule, so the third solve starts with no locked moves.
                    wi.completeForMockTestUnit();
                }
            }

            // Looks up each CHE by the worker's gkey and sets its last known position and time.
            // The next solve then begins each machine where its last completed move ended instead
            // of at its earlier location.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    // retrieve the last wi to set equipment position
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                    che.setCheLastTime(ArgoUtils.timeNow());
                } else if ("RGC2".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    // retrieve the last wi to set equipment position
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                    che.setCheLastTime(ArgoUtils.timeNow());
                } else if ("RGC3".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    // retrieve the last wi to set equipment position
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
            }


            //Unlimit the Discharge Work queue so the moves on the other ones get moves from there.
            //mark the Work Queue active
            wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(true);
            endHibernate();

            startHibernateAtYard1111();
            // Third solve with DQ2 active again. Its moves now join the pool, which is why the
            // totals rise from 45 to 49.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            rgcSolveCompletionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = rgcSolveCompletionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for 3rd phase...");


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


            // 16, 16 and 17 moves for RGC1, RGC2 and RGC3: the five completed moves are gone and
            // DQ2's moves have been added.
            assertTrue(listRgc0Moves.size() == 16);
            assertTrue(listRgc1Moves.size() == 16);
            assertTrue(listRgc2Moves.size() == 17);


            // The first move on each machine is now a new unlocked priority move; none of the
            // earlier locked units remain.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020106"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertFalse(listRgc0Moves.get(0).isLocked());

            // Each equipment will have at least two priority moves. Verify (for RGC1) that the second move
            // is a priority too
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertFalse(listRgc0Moves.get(1).isLocked());

            // The counts here are 5 and 2 instead of 3 and 6. Their sum, 7, is where the following
            // loop starts checking for non-priority, unlocked moves.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 5, 2, tctTime);

            // This verifies the non-locked moves get scheduled once all priority moves are scheduled
            for (int i = 7; i < 16; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }


            // Each equipment will have at least two priority moves. Verify (for RGC2) that the second move
            // is a priority too
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020406"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc1Moves, 5, 2, tctTime);

            for (int i = 7; i < 16; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }


            // Each equipment will have at least two priority moves. Verify (for RGC3) that the second move
            // is a priority too
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020706"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertFalse(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertFalse(listRgc2Moves.get(1).isLocked());

            assertPriorityMovesScheduledFirst(listRgc2Moves, 5, 2, tctTime);

            // RGC3 has 17 moves, so this tail check runs one index further than those for the
            // other two machines.
            for (int i = 7; i < 17; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            // The lists are emptied at the end of the test, so nothing from this run is left in
            // them.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            // Ends the session whenever control leaves the try block, including after a failed
            // assertion.
            endHibernate();
        }
    }

    /**
     * Ten minutes in milliseconds, added to the current time to form the TCT time.
     */
    private static long TCT_OFFSET = 10 * 60 * 1000L;
    private static final String TRACK_PLAN_NAME = "TRPL1";
    /**
     * Keys into the test data's train visits; only these visits receive a TCT priority.
     */
    private static final String[] HIGH_PRIORITY_TRAIN_VISITS = {"TVA", "TVF"};

    /**
     * Classpath-relative XML inputs. The asserted unit IDs and move counts are tied to their
     * contents.
     */
    private static final String LAYOUT_DATA = "testdata/rgcdata/LockedRgcNewTrainArrivalLayoutData.xml";
    private static final String MOVES_DATA = "testdata/rgcdata/LockedMultipleLoadsAndDischargesNewTrainArrival.xml";
    private static final Logger LOGGER = Logger.getLogger(RgcTctPriorityByTrainVisitsNewTrainArrivalSaTestSuite.class);

}
