/*
 * Integration tests for the RGC scheduler that build a layout and a set of moves from XML, then
 * solve the same track plan four times while switching the LQ2 work queue off and on, executing
 * some moves and moving a crane's last known position. Each phase wraps its database work and each
 * solve in its own startHibernateAtYard1111/endHibernate bracket, takes the results model from the
 * solve's completion event and checks, per crane, how many moves it holds, which work queue they
 * come from and how many are locked. Each phase reads the database state left by the phases before
 * it, so the steps inside a test must keep their order. Two helpers sit alongside: a per-queue
 * move counter and a comparator on estimated move time.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcLockedMovesActivateWqSaTestSuite extends BaseRgcSchedulerTestCase {

    private static final Logger LOGGER = Logger.getLogger(RgcLockedMovesActivateWqSaTestSuite.class);

    // RgcSchedulerTestData
    private static final String TRACK_PLAN_NAME 		= "TRPL1"; 		// arbitrary name for the track plan
    /**
     * Layout XML that both tests pass to the RgcSchedulerTestData constructor; it must be loaded
     * before the move XML below.
     */
    private static final String  WQ_LAYOUT_DATA		= "testdata/rgcdata/LockedRgcWqDeactivatedLayoutData.xml";
    /**
     * Move XML with the LQ and LQ2 work queues, set on the test data only after the layout has
     * been created.
     */
    private static final String  WQ_MOVES_DATA	        = "testdata/rgcdata/LockedMultipleLoadsWqDeactivated.xml";

    public RgcLockedMovesActivateWqSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Purges track plan TRPL1 in its own bracket before each test, so each test method starts from
     * the data it creates itself rather than from what an earlier test left behind.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        startHibernateAtYard1111();
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }


    /**
     * Single-crane case: the RGC2 zone is deleted before the first solve, so RGC1 alone receives
     * every move and the counts trace as 24, then 20 with LQ2 off, then 18 after two moves are
     * executed, then 22 with LQ2 back on.
     */
    public void testWqDeactivationAndReactivationOneRgc() throws Exception {

        RgcSchedulerTestData data = new RgcSchedulerTestData( WQ_LAYOUT_DATA, null);

        //    Create layout data
        startHibernateAtYard1111();
        // Layout is created and its bracket closed before the move data is loaded in a second
        // bracket.
        data.initLayoutData();
        endHibernate();

        // Create move data
        data.setMoveDataDocument(WQ_MOVES_DATA );
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // Shared configuration for every solve in this test: WI sequencing and threshold
        // rebalancing off, rebalance percentage 0.0, zero existing moves to lock, and a 500 cm
        // minimum separation (the two-crane test uses 100 cm).
        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        configurationProvider.setWiSequenceEnabled(false);
        configurationProvider.setThresholdRebalancingEnabled(false);
        configurationProvider.setRebalancePercentage(0.0);
        configurationProvider.setNumberofExistingMovesToLock(0L);
        configurationProvider.setMinSeparationDistanceInCm(500.0);

        // The finally block calls endHibernate once more, so a failure thrown between a start call
        // and its end call still reaches endHibernate.
        try {
            // The test data has two WQs, LQ and LQ2; LQ2 is deactivated and later reactivated
            LocPosition locPositionForRGC1 = null;
            Map<String, WorkQueue> workQueues = data.getWorkQueues();
            // Only the gkey of LQ2 is kept; each later phase reloads the WorkQueue by this key
            // inside a new bracket instead of reusing this instance.
            WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("LQ2");
            Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();
            IRgcModel resultsModel;
            ISolveStatusEvent solveStatusEvent;
            RgcSchedulerSolveCompletionEvent completionEvent;

            // Delete the RGC2 zone.
            startHibernateAtYard1111();
            // Only the entry keyed "RGC2" is deleted; every other zone stays, and the deletion is
            // closed off before the first solve reads the layout.
            for (Map.Entry<String, CheZone> entry : data.getCheZones().entrySet()) {
               if (entry.getKey().equals("RGC2")) {
                  Roastery.getHibernateApi().delete(entry.getValue());
               }
            }
            endHibernate();

            // First scheduler run (for model)  - both WQs are active
            LOGGER.info("Running solver for first phase (Both WQs are active...");
            startHibernateAtYard1111();
            // The completion event is cast to RgcSchedulerSolveCompletionEvent, so any other event
            // type ends the test with a ClassCastException.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            assertNotNull(" RGCScheduler returned a null resultsModel", resultsModel);
            setWiUpdateTimes(resultsModel.getIncludedRgcMoves());

            LOGGER.info("Completed solver for first phase...");
            IRgcWorker rgc1Worker = resultsModel.getWorkers().findByNameKey("RGC1");
            // The positional checks later in this test, such as the first four moves being locked,
            // depend on the order this helper returns.
            List<IRgcMove> listRgc1Moves = getSortedMovesForWorker(rgc1Worker);
            // With both queues active and only one crane, all 24 moves of LQ and LQ2 land on RGC1,
            // and none are locked yet.
            assertEquals("Rgc Scheduler scheduled an unexpected number of moves: ", 24, listRgc1Moves.size());
            assertEquals(" Unexpected number of locked moves ", 0, countLockedMoves(listRgc1Moves));


            // Inactivate WQ2 to simulate offline WQ.
            LOGGER.info("Running solver for 2nd phase (LQ2 deactivated)...");
            startHibernateAtYard1111();
            // The active flag is changed on a copy loaded in this bracket; the next solve, in a
            // new bracket, is what must see LQ2 as inactive.
            WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(false);
            endHibernate();

            // Run next scheduler with WQs inactivated
            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            assertNotNull(" RGCScheduler returned a null resultsModel", resultsModel);
            setWiUpdateTimes(resultsModel.getIncludedRgcMoves());

            LOGGER.info("Completed solver for 2nd phase...");
            rgc1Worker = resultsModel.getWorkers().findByNameKey("RGC1");
            listRgc1Moves = getSortedMovesForWorker(rgc1Worker);
            // 20 = 24 minus the 4 LQ2 moves that drop out while LQ2 is inactive; the loop below
            // requires every remaining move to be from LQ.
            assertEquals("Rgc Scheduler scheduled an unexpected number of moves: ", 20, listRgc1Moves.size());


            // All moves on the RGC should be from other wq
            for (IRgcMove move : listRgc1Moves) {
                assertEquals("Scheduled Move: " + move.toString() + " was not from LQ WQ", "LQ", move.getWqName());
            }
            assertEquals(" Unexpected number of locked moves ", 0, countLockedMoves(listRgc1Moves));


            LOGGER.info("Running solver for 3rd phase...");
            // Make the RGC think it is in the middle of a rotation
            startHibernateAtYard1111();

            // Index 1 is the second move in the sorted list, which is the last of the two moves
            // executed below (subList 0 to 2); its to-position becomes RGC1's last known position,
            // stamped with the current time.
            Long wiGkey = listRgc1Moves.get(1).getWiGkey();
            WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
            // The crane's gkey comes from the phase-two worker and is used to load the matching
            // Che row.
            Serializable cheGkey = rgc1Worker.getGkey();
            Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
            che.setCheLastKnownLocPos(locPositionForRGC1);
            che.setCheLastTime(ArgoUtils.timeNow());

            endHibernate();

            // Execute the first two moves
            executeMoves(listRgc1Moves.subList(0, 2) );

            // Assign a chassis to one of the pending moves
            assignChassisToMoves(listRgc1Moves.subList(5, 6));

            // Run next scheduler
            startHibernateAtYard1111();
            // This solve sees the two executed moves, the chassis assigned to the move at index 5,
            // and RGC1 placed at the second move's destination.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            assertNotNull(" RGCScheduler returned a null resultsModel", resultsModel);
            setWiUpdateTimes(resultsModel.getIncludedRgcMoves());

            LOGGER.info("Completed solver for 3rd phase...");
            rgc1Worker = resultsModel.getWorkers().findByNameKey("RGC1");
            listRgc1Moves = getSortedMovesForWorker(rgc1Worker);
            // 18 = 20 minus the two moves executed above; LQ2 is still inactive, so all must still
            // be from LQ.
            assertEquals("Rgc Scheduler scheduled an unexpected number of moves: ", 18, listRgc1Moves.size());


            // All moves on the RGC should be from LQ
            for (IRgcMove move : listRgc1Moves) {
                assertEquals("Scheduled Move: " + move.toString() + " was not from LQ WQ", "LQ", move.getWqName());
            }

            // Four moves are locked, and the check that follows requires all four to be the first
            // four in sorted order.
            assertEquals(" Unexpected number of locked moves ", 4, countLockedMoves(listRgc1Moves));

            // All locked moves should be the first moves scheduled for the RGC.
            assertTrue(" Locked moves were not first moves scheduled ", countLockedMoves(listRgc1Moves.subList(0, 4)) == 4);

            LOGGER.info("Running solver for 4th phase...");
            // Reactivate WQ2, rerun scheduler
            startHibernateAtYard1111();
            // LQ2 is reloaded by its saved gkey and set active again in its own bracket before the
            // fourth solve.
            wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(true);
            endHibernate();


            // Run next scheduler with WQs reactivated
            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            assertNotNull(" RGCScheduler returned a null resultsModel", resultsModel);
            setWiUpdateTimes(resultsModel.getIncludedRgcMoves());

            setWiUpdateTimes(resultsModel.getIncludedRgcMoves());

            LOGGER.info("Completed solver for 4th phase...");
            rgc1Worker = resultsModel.getWorkers().findByNameKey("RGC1");
            listRgc1Moves = getSortedMovesForWorker(rgc1Worker);
            // 22 = 18 plus the 4 LQ2 moves that return once the queue is active again.
            assertEquals("Rgc Scheduler scheduled an unexpected number of moves: ", 22, listRgc1Moves.size());

            // The locked count stays at 4 after reactivation, and they must still lead the list.
            assertEquals(" Unexpected number of locked moves ", 4, countLockedMoves(listRgc1Moves));

            // All locked moves should be the first moves scheduled for the RGC.
            assertTrue(" Locked moves were not first moves scheduled ", countLockedMoves(listRgc1Moves.subList(0, 4)) == 4);

            // Locked moves are from LQ
            for (IRgcMove move : listRgc1Moves.subList(0, 4)) {
                // Only the first four positions, the locked ones, are checked for LQ; the other 18
                // moves are not checked for their queue.
                assertEquals("Locked Move: " + move.toString() + " was not from LQ WQ", "LQ", move.getWqName());
            }

        } finally {
           // Runs on every exit from the try block, including a failed assertion.
           endHibernate();
        }

    }

    /**
     * Two-crane case: RGC2's zone is kept, so the moves are split between the two cranes, traced
     * as 12+12, then 10+10 with LQ2 off, then 8+8 after RGC1 executes four moves, then 10+10 with
     * LQ2 back on.
     */
    public void testWqDeactivationAndReactivationTwoRgcs() throws Exception {
        RgcSchedulerTestData data = new RgcSchedulerTestData(WQ_LAYOUT_DATA, null);

        //    Create layout data
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        // Create move data
        data.setMoveDataDocument(WQ_MOVES_DATA );
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        configurationProvider.setWiSequenceEnabled(false);
        configurationProvider.setThresholdRebalancingEnabled(false);
        configurationProvider.setRebalancePercentage(0.0);
        configurationProvider.setNumberofExistingMovesToLock(0L);
        // Same configuration as the single-crane test except for a 100 cm minimum separation
        // instead of 500 cm.
        configurationProvider.setMinSeparationDistanceInCm(100.0);

        try {
            // The test data has two WQs, LQ and LQ2; LQ2 is deactivated and later reactivated
            LocPosition locPositionForRGC1 = null;
            Map<String, WorkQueue> workQueues = data.getWorkQueues();
            WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("LQ2");
            Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();

            // First scheduler run (for model) - both WQs are active.
            LOGGER.info("Running solver for first phase (Both WQs are active...");
            startHibernateAtYard1111();
            // In this test setWiUpdateTimes is called only after the fourth solve, not after each
            // of the first three.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            endHibernate();

            LOGGER.info("Completed solver for first phase...");
            assertNotNull(" RGCScheduler returned a null resultsModel", resultsModel);
            IRgcWorker rgc1Worker = resultsModel.getWorkers().findByNameKey("RGC1");
            IRgcWorker rgc2Worker = resultsModel.getWorkers().findByNameKey("RGC2");
            List<IRgcMove> listRgc1Moves = getSortedMovesForWorker(rgc1Worker);
            List<IRgcMove> listRgc2Moves = getSortedMovesForWorker(rgc2Worker);


            // 24 moves split evenly, 12 per crane, with none locked.
            assertEquals("RGC1 was assigned an unexpected number of moves: ", 12, listRgc1Moves.size());
            assertEquals("RGC2 was assigned an unexpected number of moves: ", 12, listRgc2Moves.size());

            assertEquals(" Unexpected number of locked moves for RGC1 ", 0, countLockedMoves(listRgc1Moves));
            assertEquals(" Unexpected number of locked moves for RGC2 ", 0, countLockedMoves(listRgc2Moves));


            // Inactivate WQ2 to simulate offline WQ.
            LOGGER.info("Running solver for 2nd phase (LQ2 deactivated)...");
            startHibernateAtYard1111();
            WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(false);
            endHibernate();

            // Run next scheduler with WQs inactivated
            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            LOGGER.info("Completed solver for 2nd phase...");
            assertNotNull(" RGCScheduler returned a null resultsModel", resultsModel);
            rgc1Worker = resultsModel.getWorkers().findByNameKey("RGC1");
            rgc2Worker = resultsModel.getWorkers().findByNameKey("RGC2");
            listRgc1Moves = getSortedMovesForWorker(rgc1Worker);
            listRgc2Moves = getSortedMovesForWorker(rgc2Worker);

            // 20 = 24 minus the 4 LQ2 moves, still split 10 and 10, with every move from LQ.
            assertEquals("RGC1 was assigned an unexpected number of moves: ", 10, listRgc1Moves.size());
            assertEquals("RGC2 was assigned an unexpected number of moves: ", 10, listRgc2Moves.size());

            assertEquals(" Unexpected number of locked moves for RGC1 ", 0, countLockedMoves(listRgc1Moves));
            assertEquals(" Unexpected number of locked moves for RGC2 ", 0, countLockedMoves(listRgc2Moves));

            // All moves on the RGCs should be from other wq
            for (IRgcMove move : listRgc1Moves) {
                assertEquals("Scheduled Move: " + move.toString() + " was not from LQ WQ", "LQ", move.getWqName());
            }

            // All moves on the RGCs should be from other wq
            for (IRgcMove move : listRgc2Moves) {
                assertEquals("Scheduled Move: " + move.toString() + " was not from LQ WQ", "LQ", move.getWqName());
            }

            LOGGER.info("Running solver for 3rd phase...");
            // Make the RGC think it is in the middle of a rotation
            startHibernateAtYard1111();

            // Index 1 is the second move in RGC1's sorted list, one of the four moves executed
            // below; its to-position becomes RGC1's last known position.
            Long wiGkey = listRgc1Moves.get(1).getWiGkey();
            WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
            // The worker is looked up again in the phase-two model to get the Che gkey.
            Serializable cheGkey = resultsModel.getWorkers().findByNameKey("RGC1").getGkey();
            Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
            che.setCheLastKnownLocPos(locPositionForRGC1);
            che.setCheLastTime(ArgoUtils.timeNow());

            endHibernate();

            // Execute the first four moves of RGC1
            executeMoves(listRgc1Moves.subList(0, 4) );

            // Assign a chassis to one of the pending moves
            assignChassisToMoves(listRgc1Moves.subList(5, 6));

            // Run next scheduler
            startHibernateAtYard1111();
            // This solve sees four executed RGC1 moves, a chassis on RGC1's move at index 5, and
            // the updated crane position.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            LOGGER.info("Completed solver for 3rd phase...");
            assertNotNull(" RGCScheduler returned a null resultsModel", resultsModel);
            rgc1Worker = resultsModel.getWorkers().findByNameKey("RGC1");
            rgc2Worker = resultsModel.getWorkers().findByNameKey("RGC2");
            listRgc1Moves = getSortedMovesForWorker(rgc1Worker);
            listRgc2Moves = getSortedMovesForWorker(rgc2Worker);

            // 16 = 20 minus the four moves RGC1 executed, and the remaining moves come back evenly
            // split, 8 each.
            assertEquals("RGC1 was assigned an unexpected number of moves: ", 8, listRgc1Moves.size());
            assertEquals("RGC2 was assigned an unexpected number of moves: ", 8, listRgc2Moves.size());

            // Two locked moves, both on RGC1, where the moves were executed and the crane position
            // was set; RGC2 has none.
            assertEquals(" Unexpected number of locked moves for RGC1 ", 2, countLockedMoves(listRgc1Moves));
            assertEquals(" Unexpected number of locked moves for RGC2 ", 0, countLockedMoves(listRgc2Moves));

            // All moves on the RGCs should be from LQ
            for (IRgcMove move : listRgc1Moves) {
                assertEquals("Scheduled Move: " + move.toString() + " was not from LQ WQ", "LQ", move.getWqName());
            }

            // All moves on the RGCs should be from LQ
            for (IRgcMove move : listRgc2Moves) {
                assertEquals("Scheduled Move: " + move.toString() + " was not from LQ WQ", "LQ", move.getWqName());
            }


            LOGGER.info("Running solver for 4th phase...");
            // Reactivate WQ2, rerun scheduler
            startHibernateAtYard1111();
            // LQ2 is reactivated by reloading it with the saved gkey, so its four moves are open
            // to scheduling again.
            wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(true);
            endHibernate();


            // Run next scheduler with WQs reactivated
            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            setWiUpdateTimes(resultsModel.getIncludedRgcMoves());

            LOGGER.info("Completed solver for 4th phase...");
            assertNotNull(" RGCScheduler returned a null resultsModel", resultsModel);
            rgc1Worker = resultsModel.getWorkers().findByNameKey("RGC1");
            rgc2Worker = resultsModel.getWorkers().findByNameKey("RGC2");
            listRgc1Moves = getSortedMovesForWorker(rgc1Worker);
            listRgc2Moves = getSortedMovesForWorker(rgc2Worker);

            // 20 = 16 plus the 4 LQ2 moves, still 10 per crane.
            assertEquals("RGC1 was assigned an unexpected number of moves: ", 10, listRgc1Moves.size());
            assertEquals("RGC2 was assigned an unexpected number of moves: ", 10, listRgc2Moves.size());

            // With all four LQ2 moves on RGC1, RGC1's other six moves are from LQ and all ten of
            // RGC2's are from LQ.
            assertTrue("All LQ2 moves should be assigned to RGC1 ", countMovesInWq(listRgc1Moves,"LQ2") == 4);
            assertTrue("No LQ2 moves should be assigned to RGC2 ", countMovesInWq(listRgc2Moves,"LQ2") == 0);

            // RGC1 keeps its two locked moves through reactivation, and the next check requires
            // them at positions 0 and 1.
            assertEquals(" Unexpected number of locked moves for RGC1 ", 2, countLockedMoves(listRgc1Moves));

            // All locked moves on RGC1 should be the first moves scheduled.
            assertTrue(" Locked moves for RGC1 were not first moves scheduled ", countLockedMoves(listRgc1Moves.subList(0, 2)) == 2);

            assertEquals(" Unexpected number of locked moves for RGC2 ", 0, countLockedMoves(listRgc2Moves));

        } finally {
            // Ends the bracket on every exit from the try block.
            endHibernate();
        }


    }

    /**
     * Every move in the list must have a non-null queue name, because equals is called on it; the
     * match is exact and case-sensitive.
     */
    protected int countMovesInWq(List<IRgcMove> inMoveList, String inWqName) {
        long count = inMoveList.stream().filter(o -> o.getWqName().equals(inWqName)).count();
        // The stream count is a long, but it can be no larger than the list size, which is an int,
        // so the narrowing cast cannot overflow.
        return (int) count;
    }


    /**
     * Orders moves by estimated move time, earliest first, with moves that have no estimate placed
     * after all that do; for example times 10, none and 5 sort to 5, 10, none.
     */
    class IRgcMoveEmtComparator implements Comparator<IRgcMove> {

        @Override
        public int compare(@NotNull  IRgcMove inRgcMove1, @NotNull  IRgcMove inRgcMove2) {
            // Two moves that both have no estimate count as equal.
            if (inRgcMove1.getEstimatedMoveTime() ==null && inRgcMove2.getEstimatedMoveTime() == null){
                return 0;
            }
            // A move with an estimate sorts before a move without one.
            if(inRgcMove1.getEstimatedMoveTime() !=null && inRgcMove2.getEstimatedMoveTime() == null){
                return -1;
            }
            // The mirror case: a move without an estimate sorts after one that has one.
            if (inRgcMove1.getEstimatedMoveTime() == null && inRgcMove2.getEstimatedMoveTime() != null){
                return 1;
            }
            // Both estimates are present here, so their own natural ordering decides.
            return inRgcMove1.getEstimatedMoveTime().compareTo(inRgcMove2.getEstimatedMoveTime());
        }
    }
}
