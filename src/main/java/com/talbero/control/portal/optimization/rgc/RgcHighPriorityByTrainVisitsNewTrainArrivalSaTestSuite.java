/*
 * Runs the RGC scheduler four times over one loaded yard and checks how its included moves are
 * split among the workers named RGC1, RGC2 and RGC3 as database state changes between runs. Train
 * visits TVA and TVF are marked high priority, and work queue DQ2 starts inactive. Between runs
 * the test writes through HibernateApi: it sets an assigned chassis id on chosen work
 * instructions, completes others, moves each CHE's last known position, and reactivates DQ2. Each
 * run's results model both feeds the assertions and picks the moves changed before the next run,
 * so the phases must run in order.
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
import com.talbero.rail.business.entity.TrainVisitDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Extends BaseRgcSchedulerTestCase, from which it uses startHibernateAtYard1111, endHibernate,
 * runRgcScheduler, setHighPriorityForTrainVisits and setWiUpdateTimes; a single test method drives
 * all four phases.
 */
public class RgcHighPriorityByTrainVisitsNewTrainArrivalSaTestSuite extends BaseRgcSchedulerTestCase {
    /**
     * Passes the test name unchanged to the base test case.
     */
    public RgcHighPriorityByTrainVisitsNewTrainArrivalSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Runs the base setup first, then purges any track plan named TRPL1 in its own session, so the
     * test's data loading starts without a plan of that name.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();

        startHibernateAtYard1111();
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }

    /**
     * Each phase follows the same pattern: run the solver in a session, map workers by name,
     * bucket the included moves by assigned worker, sort each bucket with RgcMoveEmtComparator,
     * then assert the bucket size and the unit id, priority and locked flags at fixed indexes.
     * Because the asserts use fixed indexes, any change to the data files, the comparator or the
     * solver's choices shows up as a failed index check.
     */
    public void testHighPriorityNewTrainArrival() throws Exception {

        // The layout file goes to the constructor and the second argument is left null; the layout
        // is written in its own session before any move data exists.
        RgcSchedulerTestData data = new RgcSchedulerTestData(LAYOUT_DATA, null);

        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        // The moves document is set only after the layout is initialised and is loaded in a
        // separate session, so layout and moves are stored in that order.
        data.setMoveDataDocument(MOVES_DATA);

        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // This session stays open until DQ2 is deactivated; the try/finally around the rest calls
        // endHibernate once more if anything throws or an assertion fails.
        startHibernateAtYard1111();
        try {
            // To-positions of a chosen completed work instruction per crane, filled before the
            // third and fourth runs and written onto the CHE records; they stay null if the chosen
            // unit is not among the included moves.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;

            // Per-worker buckets, reused by every phase after clear().
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

            // Index 0, 1 and 2 map to the workers named RGC1, RGC2 and RGC3; they are reassigned
            // from each new results model.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            Map<String, WorkQueue> workQueues = data.getWorkQueues();

            // DQ2 is looked up by key in the loaded work queues; a missing key would make the next
            // line throw NullPointerException.
            WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("DQ2");
            // The gkey is kept for the whole test so the same queue can be reloaded and
            // reactivated before the third run.
            Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();
            // Loaded through HibernateApi in the open session and set inactive for the first two
            // runs; it is made active again only before the third.
            WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(false);
            endHibernate();

            // Uses the default test configuration with dual cycles for high-priority moves turned
            // off; the same provider object is passed to all four runs.
            RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
            configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);

            List<TrainVisitDetails> tvdList = new ArrayList<TrainVisitDetails>();

            // Collects the TrainVisitDetails for TVA and TVF; names not present in the loaded data
            // are skipped, so the list may hold zero, one or two visits.
            for (int i = 0; i < HIGH_PRIORITY_TRAIN_VISITS.length; i++) {

                TrainVisitDetails tvd = data.getTrainVisits().get(HIGH_PRIORITY_TRAIN_VISITS[i]);
                if (tvd != null) {
                    tvdList.add(tvd);
                }
            }

            // Called once, before the first solver run, and never again in the test.
            setHighPriorityForTrainVisits(tvdList);

            // Reused across all four phases; each run overwrites them.
            ISolveStatusEvent solveStatusEvent;
            RgcSchedulerSolveCompletionEvent completionEvent;
            IRgcModel resultsModel;

            LOGGER.info("Running solver for first phase...");
            startHibernateAtYard1111();
            // Runs the solver for the track plan loaded above, inside its own session.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            // The completion event is cast to RgcSchedulerSolveCompletionEvent; any other event
            // type would throw ClassCastException here.
            completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();

            endHibernate();

            LOGGER.info("Completed solver for first phase...");

            // Matches workers by name key; each variable's index is one lower than the number in
            // the name, so rgcWorker0 holds RGC1.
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


            // Buckets moves by identity (==) against the worker objects from this same model;
            // moves of any other worker are not collected.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // Sorted with RgcMoveEmtComparator so the fixed indexes below follow that comparator's
            // order rather than the model's iteration order.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // First phase: each crane gets 15 moves, 45 in total.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);


            // RGC1's first three moves are the priority units TEST010101, TEST010201 and
            // TEST010301, and none is locked in this phase.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertFalse(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertFalse(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertFalse(listRgc0Moves.get(2).isLocked());

            // Indexes 3 to 14 must all be non-priority, so RGC1 has exactly three priority moves,
            // all at the head.
            for (int i = 3; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // RGC2 gets the next three priority units, TEST010401 to TEST010601, at the head of
            // its list.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());

            for (int i = 3; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 gets TEST010701 to TEST010901, so the nine priority units split three per crane
            // in unit-id order.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertFalse(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertFalse(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertFalse(listRgc2Moves.get(2).isLocked());

            for (int i = 3; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            // Buckets are emptied for reuse; the worker variables are not reset and get
            // overwritten by the next mapping loop.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            LOGGER.info("Running solver for 2nd phase...");
            startHibernateAtYard1111();

            // Walks the first phase's model, not a fresh one, and skips every move except twelve
            // units: the nine priority units plus TEST020303, TEST020603 and TEST020904.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if (!"TEST010101".equals(unitId) && !"TEST010201".equals(unitId)
                        && !"TEST010301".equals(unitId) && !"TEST020303".equals(unitId)
                        && !"TEST010401".equals(unitId) && !"TEST010501".equals(unitId)
                        && !"TEST010601".equals(unitId) && !"TEST020603".equals(unitId)
                        && !"TEST010701".equals(unitId) && !"TEST010801".equals(unitId)
                        && !"TEST010901".equals(unitId) && !"TEST020904".equals(unitId) ) {
                    continue;
                }
                Long wiGkey = move.getWiGkey();
                // Sets WI_ASSIGNED_CHASS_ID to the literal GENERIC_CHESSIS on each chosen work
                // instruction; the second phase's assertions expect every one of these twelve
                // units to come back locked.
                WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");

            }
            // Closes the session in which the chassis ids were set, before the second run opens
            // its own.
            endHibernate();


            startHibernateAtYard1111();
            // Second run with the same track plan and configuration; the only change the test
            // makes before it is the chassis assignment.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();

            endHibernate();

            LOGGER.info("Completed solver for 2nd phase...");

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

            // Sizes shift to 13, 15 and 17; the total stays 45, with RGC1 holding two fewer moves
            // and RGC3 two more than in the first phase.
            assertTrue(listRgc0Moves.size() == 13);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 17);


            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            // TEST020302 received no chassis id yet must be locked and non-priority, right after
            // RGC1's three locked priority moves.
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020302"));
            assertFalse(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020303"));
            assertFalse(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());

            // Indexes 5 to 12 must be neither locked nor priority, so RGC1's locked moves form a
            // prefix of five.
            for (int i = 5; i < 13; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());

            // RGC2 likewise has TEST020602 locked although only TEST020603 received a chassis id.
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020602"));
            assertFalse(listRgc1Moves.get(3).isPriority());
            assertTrue(listRgc1Moves.get(3).isLocked());

            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020603"));
            assertFalse(listRgc1Moves.get(4).isPriority());
            assertTrue(listRgc1Moves.get(4).isLocked());

            // Indexes 5 to 14 of RGC2 must be neither locked nor priority.
            for (int i = 5; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            // RGC3 ends with six locked moves: three priority ones plus TEST020902, TEST020903 and
            // TEST020904.
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020902"));
            assertFalse(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020903"));
            assertFalse(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020904"));
            assertFalse(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());

            // Indexes 6 to 16 of RGC3 must be neither locked nor priority.
            for (int i = 6; i < 17; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            LOGGER.info("Running solver for 3rd phase...");
            startHibernateAtYard1111();

            // Changes before the third run come from the second phase's model: TEST020304 gets the
            // chassis id, and each crane's first priority unit has its to-position recorded and is
            // completed.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST020304".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");

                }
                // The to-position is read from the work instruction before the completion further
                // down in the same iteration.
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

                // Completes TEST010101, TEST010401 and TEST010701, the head of each crane's list
                // in the second phase.
                if ("TEST010101".equals(unitId) || "TEST010401".equals(unitId) || "TEST010701".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }

            }


            // Moves each CHE to the to-position of the unit it just finished and stamps the
            // current time; if that unit was not found, the position passed is null.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();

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

            // DQ2 is reloaded by the gkey saved at the start and made active again in this same
            // session, so the third run is the first to see it active.
            wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(true);
            endHibernate();

            startHibernateAtYard1111();
            // Third run: it sees three completed work instructions, new CHE positions and an
            // active DQ2.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();

            endHibernate();
            // Called with the third run's included moves after its session closes; no other phase
            // calls it.
            setWiUpdateTimes(resultsModel.getIncludedRgcMoves());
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

            // Sizes 15, 19 and 17 total 51, six more than the 45 of the second phase even though
            // three work instructions were completed.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 19);
            assertTrue(listRgc2Moves.size() == 17);


            // TEST010101 is gone from RGC1's list; TEST010201 and TEST010301 now lead, both
            // locked.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020302"));
            assertFalse(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020303"));
            assertFalse(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            // Units ending in 06 appear as priority but unlocked after RGC1's four locked moves,
            // in the order TEST020306, TEST020206, TEST020106.
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020306"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertFalse(listRgc0Moves.get(4).isLocked());

            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020206"));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertFalse(listRgc0Moves.get(5).isLocked());

            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020106"));
            assertTrue(listRgc0Moves.get(6).isPriority());
            assertFalse(listRgc0Moves.get(6).isLocked());

            // Indexes 7 to 14 of RGC1 must be neither locked nor priority.
            for (int i = 7; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // RGC2 keeps TEST010501 locked at the head and then has eight locked non-priority
            // moves in the order 020505, 020502 to 020504, 020405, 020402 to 020404.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020505"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020502"));
            assertFalse(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());

            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503"));
            assertFalse(listRgc1Moves.get(3).isPriority());
            assertTrue(listRgc1Moves.get(3).isLocked());

            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020504"));
            assertFalse(listRgc1Moves.get(4).isPriority());
            assertTrue(listRgc1Moves.get(4).isLocked());

            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020405"));
            assertFalse(listRgc1Moves.get(5).isPriority());
            assertTrue(listRgc1Moves.get(5).isLocked());

            assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020402"));
            assertFalse(listRgc1Moves.get(6).isPriority());
            assertTrue(listRgc1Moves.get(6).isLocked());

            assertTrue(listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST020403"));
            assertFalse(listRgc1Moves.get(7).isPriority());
            assertTrue(listRgc1Moves.get(7).isLocked());

            assertTrue(listRgc1Moves.get(8).getUnit().getUnitId().equals("TEST020404"));
            assertFalse(listRgc1Moves.get(8).isPriority());
            assertTrue(listRgc1Moves.get(8).isLocked());

            // Two unlocked priority moves, TEST020406 then TEST020506, follow RGC2's locked block.
            assertTrue(listRgc1Moves.get(9).getUnit().getUnitId().equals("TEST020406"));
            assertTrue(listRgc1Moves.get(9).isPriority());
            assertFalse(listRgc1Moves.get(9).isLocked());

            assertTrue(listRgc1Moves.get(10).getUnit().getUnitId().equals("TEST020506"));
            assertTrue(listRgc1Moves.get(10).isPriority());
            assertFalse(listRgc1Moves.get(10).isLocked());


            // Indexes 11 to 18 of RGC2 must be neither locked nor priority.
            for (int i = 11; i < 19; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 keeps TEST010801 and TEST010901 locked, followed by its three locked
            // non-priority moves from the second phase.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020902"));
            assertFalse(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020903"));
            assertFalse(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020904"));
            assertFalse(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            // Three unlocked priority 06 units follow on RGC3, in the order TEST020906,
            // TEST020806, TEST020706.
            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020906"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertFalse(listRgc2Moves.get(5).isLocked());

            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020806"));
            assertTrue(listRgc2Moves.get(6).isPriority());
            assertFalse(listRgc2Moves.get(6).isLocked());

            assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020706"));
            assertTrue(listRgc2Moves.get(7).isPriority());
            assertFalse(listRgc2Moves.get(7).isLocked());

            // TEST010601, locked under RGC2 in the second phase, is now under RGC3 and unlocked,
            // together with TEST020602 and TEST020603.
            assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(8).isPriority());
            assertFalse(listRgc2Moves.get(8).isLocked());

            assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020602"));
            assertFalse(listRgc2Moves.get(9).isPriority());
            assertFalse(listRgc2Moves.get(9).isLocked());

            assertTrue(listRgc2Moves.get(10).getUnit().getUnitId().equals("TEST020603"));
            assertFalse(listRgc2Moves.get(10).isPriority());
            assertFalse(listRgc2Moves.get(10).isLocked());

            // TEST020606 closes RGC3's run of listed moves as an unlocked priority move.
            assertTrue(listRgc2Moves.get(11).getUnit().getUnitId().equals("TEST020606"));
            assertTrue(listRgc2Moves.get(11).isPriority());
            assertFalse(listRgc2Moves.get(11).isLocked());

            // Indexes 12 to 16 of RGC3 must be neither locked nor priority.
            for (int i = 12; i < 17; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }


            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            LOGGER.info("Running solver for 4th phase...");
            startHibernateAtYard1111();

            // Changes before the fourth run again come from the previous phase's model: five
            // priority units are completed and each CHE gets a new position.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();

                // RGC1's position comes from TEST010301, the later of its two locked priority
                // units in the third phase's sorted order.
                if ("TEST010301".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 =  lastWiForRGC0.getWiToPosition();
                }

                // RGC2's position comes from TEST010501, its only locked priority unit in the
                // third phase.
                if ("TEST010501".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 =  lastWiForRGC1.getWiToPosition();
                }

                // RGC3's position comes from TEST010901, which followed TEST010801 in the third
                // phase's list.
                if ("TEST010901".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 =  lastWiForRGC1.getWiToPosition();
                }

                // Completes TEST010201, TEST010301, TEST010501, TEST010801 and TEST010901, every
                // priority move asserted as locked in the third phase.
                if ("TEST010201".equals(unitId) || "TEST010301".equals(unitId) || "TEST010501".equals(unitId) || "TEST010801".equals(unitId)
                        || "TEST010901".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }

            }


            // Same CHE update as before the third run; DQ2 stays active and no chassis id is set
            // in this phase.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();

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
            // Fourth run: it sees five more completed work instructions and the updated CHE
            // positions.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();

            endHibernate();

            LOGGER.info("Completed solver for 4th phase...");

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

            // Sizes 13, 12 and 21 total 46, five fewer than the 51 of the third phase, the same as
            // the number of completions just made.
            assertTrue(listRgc0Moves.size() == 13);
            assertTrue(listRgc1Moves.size() == 12);
            assertTrue(listRgc2Moves.size() == 21);

            // RGC1 now starts with its two locked non-priority moves, then the three unlocked
            // priority 06 units.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020302"));
            assertFalse(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020303"));
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020306"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertFalse(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020206"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertFalse(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020106"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertFalse(listRgc0Moves.get(4).isLocked());

            for (int i = 5; i < 13; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }


            // RGC2 has no locked move in the asserted positions: TEST020402 and TEST020403, locked
            // in the third phase, are now unlocked, and the priority units lead in the order
            // TEST020506, TEST020406.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020506"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020406"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020402"));
            assertFalse(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());

            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020403"));
            assertFalse(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());

            // Indexes 4 to 11 of RGC2 must be neither locked nor priority.
            for (int i = 4; i < 12; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // On RGC3 the three non-priority moves locked since the second phase stay locked at
            // the head.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020902"));
            assertFalse(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020903"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020904"));
            assertFalse(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            // TEST020906, TEST020806, TEST020706 and TEST010601, unlocked in the third phase, are
            // now locked, as are TEST020602 and TEST020603, while TEST020606 stays unlocked.
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020906"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020806"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020706"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());

            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(6).isPriority());
            assertTrue(listRgc2Moves.get(6).isLocked());

            assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020602"));
            assertFalse(listRgc2Moves.get(7).isPriority());
            assertTrue(listRgc2Moves.get(7).isLocked());

            assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST020603"));
            assertFalse(listRgc2Moves.get(8).isPriority());
            assertTrue(listRgc2Moves.get(8).isLocked());

            assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020606"));
            assertTrue(listRgc2Moves.get(9).isPriority());
            assertFalse(listRgc2Moves.get(9).isLocked());

            // Checks indexes 10 to 19 of RGC3 as neither locked nor priority.
            for (int i = 10; i < 20; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            // Buckets are emptied once more after the last check.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

        } finally {
            // Runs endHibernate whether the phases pass or fail.
            endHibernate();
        }
    }

    /**
     * Train visit names looked up in the loaded data and passed to setHighPriorityForTrainVisits;
     * names not found are skipped.
     */
    private static final String[] HIGH_PRIORITY_TRAIN_VISITS = {"TVA", "TVF"};
    /**
     * Passed to the RgcSchedulerTestData constructor as the layout document.
     */
    private static final String LAYOUT_DATA = "testdata/rgcdata/LockedRgcNewTrainArrivalLayoutData.xml";
    /**
     * Given to setMoveDataDocument after the layout is loaded.
     */
    private static final String MOVES_DATA = "testdata/rgcdata/LockedMultipleLoadsAndDischargesNewTrainArrival.xml";
    /**
     * Used only by setUp to purge that track plan.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";

    /**
     * Logs the start and end of each solver phase.
     */
    private static final Logger LOGGER = Logger.getLogger(RgcHighPriorityByTrainVisitsNewTrainArrivalSaTestSuite.class);

}
