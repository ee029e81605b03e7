/*
 * Runs the RGC scheduler four times over one loaded yard, changing stored work instructions, a
 * work queue and crane positions between solves, and checks each crane's sorted move list after
 * every solve. Layout and move data are loaded from XML in separate Hibernate sessions. Each phase
 * then edits persisted entities in one session, closes it, and solves in a fresh session with the
 * same configuration provider. That provider turns on dual cycles for high priority moves, and
 * tracks TRA and TRF are marked high priority. Work instruction gkeys edited before a phase come
 * from the previous phase's results model, so the phases must run in this order.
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
 * Session start and end at the yard, runRgcScheduler, setHighPriorityForTrack and setWiUpdateTimes
 * are inherited helpers, not defined in this class. The test method depends on the track plan
 * state that setUp leaves behind.
 */
public class RgcHighPriorityByTracksDualCycleNewTrainArrivalSaTestSuite extends BaseRgcSchedulerTestCase {
    /**
     * Passes the test name straight to the base case; this class keeps no per-instance state of
     * its own.
     */
    public RgcHighPriorityByTracksDualCycleNewTrainArrivalSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Need to purge previously generated worker sequences to start again with a clean slate.
     *
     * @throws Exception -
     */
    @Override
    protected void setUp() throws Exception {
        // Base setup runs first, so anything it prepares exists before this class opens its own
        // session at the yard.
        super.setUp();
        startHibernateAtYard1111();
        // Clears what is stored under TRPL1, the same track plan name later given high priority
        // tracks, so the first solve doesn't start from leftovers of an earlier run. The purge has
        // its own session, which is closed before the test method opens any further sessions.
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }


    /**
     * Test scheduler running with default config override such that high priority moves on TRA and TRF get treated as a
     * high priority subset, with dual cycles used for high priority moves.
     *
     * @throws Exception -
     */
    public void testHighPriorityNewTrainArrival() throws Exception {
        //Set up hooks for initial global layout.
        RgcSchedulerTestData data = new RgcSchedulerTestData(LAYOUT_DATA, null);
        // Layout and moves are loaded in two separate sessions, layout first, both on the same
        // RgcSchedulerTestData object. The move document is only set on that object between the
        // two loads.
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        //Set up hooks for layout with work instructions
        data.setMoveDataDocument(MOVES_DATA);
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // This session is opened before the try block and is ended after the queue change. The
        // finally block also calls endHibernate, so a failure in any phase still ends the session.
        startHibernateAtYard1111();
        try {

            // Drop positions of each crane's last completed move. They are filled while scanning a
            // phase's results and then written to the matching Che. They start as null, and if the
            // scanned unit is not found they keep their value from the previous phase.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;
            // One list per crane: index 0 for RGC1 up to 2 for RGC3. The lists are reused across
            // phases and cleared after each phase's checks, so counts never carry over from one
            // solve to the next.
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
            // Worker objects resolved by name from each phase's own results model. Moves are
            // matched to them by reference, not by name.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            // Work queues from the loaded move data, keyed by name. DQ2 must exist in that data,
            // otherwise the next lines throw a NullPointerException when reading its gkey.
            Map<String, WorkQueue> workQueues = data.getWorkQueues();

            //Keep the second discharge queue of the new train inactive until the 3rd phase
            WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("DQ2");
            // The gkey is kept so that the same queue can be reloaded and reactivated in the third
            // phase, in a different session.
            Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();

            // The queue is reloaded through HibernateApi in the open session, so the inactive flag
            // is set on an instance loaded in that session rather than on the map entry.
            WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(false);

            // Ends the session holding the queue change before the configuration is built and the
            // first solve runs.
            endHibernate();

            // One provider serves all four solves, so the dual-cycle setting and the high priority
            // tracks apply in every phase.
            RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
            configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.TRUE);
            // Marks TRA and TRF on TRPL1 as high priority. The isPriority expectations in each
            // phase are checked against this setting.
            setHighPriorityForTrack(TRACK_PLAN_NAME,HIGH_PRIORITY_TRACKS);


            LOGGER.info("Running solver for first phase...");
            startHibernateAtYard1111();
            // The completion event is cast to RgcSchedulerSolveCompletionEvent, so any other kind
            // of completion event fails with a ClassCastException. The results model read from it
            // drives both the checks and the next phase's edits.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for first phase...");

            // Name keys map to variables shifted by one: RGC1 to rgcWorker0, RGC2 to rgcWorker1
            // and RGC3 to rgcWorker2. The move lists use the same numbering.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)){
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)){
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }

            }

            // Moves are bucketed by comparing identity with the workers just resolved. A move
            // whose worker matches none of the three goes into no list, so the size checks don't
            // count it.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if(move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // RgcMoveEmtComparator fixes the order of each list. Every assertion below reads moves
            // by index in that order, so a change to the comparator shifts every expected index.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            //Check assignments for all RTGs
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            // The first five moves of each crane alternate priority, non-priority, priority,
            // non-priority, priority, and all five must be unlocked. For RGC1 these are
            // TEST010101, TEST020102, TEST010201, TEST020202 and TEST010301.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101")); assertTrue(listRgc0Moves.get(0).isPriority()); assertFalse(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102")); assertFalse(listRgc0Moves.get(1).isPriority()); assertFalse(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201")); assertTrue(listRgc0Moves.get(2).isPriority()); assertFalse(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020202")); assertFalse(listRgc0Moves.get(3).isPriority()); assertFalse(listRgc0Moves.get(3).isLocked());
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301")); assertTrue(listRgc0Moves.get(4).isPriority()); assertFalse(listRgc0Moves.get(4).isLocked());
            // Indices 5 to 14 are the rest of the 15 moves. In this phase only their priority flag
            // is checked, not their lock flag.
            for (int i = 5; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
            }


            // RGC2 follows the same alternating pattern on its own units, with five unlocked
            // leading moves.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401")); assertTrue(listRgc1Moves.get(0).isPriority()); assertFalse(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402")); assertFalse(listRgc1Moves.get(1).isPriority()); assertFalse(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501")); assertTrue(listRgc1Moves.get(2).isPriority()); assertFalse(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020502")); assertFalse(listRgc1Moves.get(3).isPriority()); assertFalse(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601")); assertTrue(listRgc1Moves.get(4).isPriority()); assertFalse(listRgc1Moves.get(4).isLocked());
            for (int i = 5; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 is checked the same way. Its leading pair TEST010701 and TEST020702 is among
            // the six instructions edited before phase two.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701")); assertTrue(listRgc2Moves.get(0).isPriority()); assertFalse(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702")); assertFalse(listRgc2Moves.get(1).isPriority()); assertFalse(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801")); assertTrue(listRgc2Moves.get(2).isPriority()); assertFalse(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802")); assertFalse(listRgc2Moves.get(3).isPriority()); assertFalse(listRgc2Moves.get(3).isLocked());
            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901")); assertTrue(listRgc2Moves.get(4).isPriority()); assertFalse(listRgc2Moves.get(4).isLocked());
            for (int i = 5; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
            }


            // Emptied so the next phase fills the lists only from its own results model.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            LOGGER.info("Running solver for 2nd phase...");

            /**
             No moves were completed by any workers, so TEST010101, TEST020102, TEST010401, TEST020402, TEST010701 and
             TEST020702 are still pending. Assign a truck under the WI of each of them.
             */

            startHibernateAtYard1111();
            // Uses phase one's results to find the work instruction gkey of each listed unit;
            // these six units are the first two moves of each crane. Setting WI_ASSIGNED_CHASS_ID
            // on each reloaded instruction is the only data change before the second solve.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(unitId) || "TEST020102".equals(unitId) ||
                        "TEST010401".equals(unitId) || "TEST020402".equals(unitId) ||
                        "TEST010701".equals(unitId) || "TEST020702".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID , "GENERIC_CHESSIS");
                }

            }
            // Closes the session holding the six instruction edits before the second solve opens
            // its own session.
            endHibernate();

            startHibernateAtYard1111();
            // Same track plan and provider as in phase one, so the only input that differs is the
            // six edited instructions.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for 2nd phase...");

            // Workers are resolved again from the new model, because bucketing compares by
            // reference against objects of the model being checked.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)){
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)){
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }

            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if(move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());


            //Check assignments for all RTGs
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);


            // Exactly the first two moves of each crane, the ones whose instructions received a
            // chassis id, must now be locked. Their priority flags stay as they were in phase one.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101")); assertTrue(listRgc0Moves.get(0).isPriority()); assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102")); assertFalse(listRgc0Moves.get(1).isPriority()); assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201")); assertTrue(listRgc0Moves.get(2).isPriority()); assertFalse(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020202")); assertFalse(listRgc0Moves.get(3).isPriority()); assertFalse(listRgc0Moves.get(3).isLocked());
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301")); assertTrue(listRgc0Moves.get(4).isPriority()); assertFalse(listRgc0Moves.get(4).isLocked());
            // Unlike phase one, the remaining ten moves are also checked for being unlocked, so a
            // lock beyond the edited pair fails the test.
            for (int i = 5; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }


            // RGC2's edited pair, TEST010401 and TEST020402, must be locked; its next three moves
            // must not be.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401")); assertTrue(listRgc1Moves.get(0).isPriority()); assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402")); assertFalse(listRgc1Moves.get(1).isPriority()); assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501")); assertTrue(listRgc1Moves.get(2).isPriority()); assertFalse(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020502")); assertFalse(listRgc1Moves.get(3).isPriority()); assertFalse(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601")); assertTrue(listRgc1Moves.get(4).isPriority()); assertFalse(listRgc1Moves.get(4).isLocked());
            for (int i = 5; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3's edited pair, TEST010701 and TEST020702, must be locked in the same way.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701")); assertTrue(listRgc2Moves.get(0).isPriority()); assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702")); assertFalse(listRgc2Moves.get(1).isPriority()); assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801")); assertTrue(listRgc2Moves.get(2).isPriority()); assertFalse(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802")); assertFalse(listRgc2Moves.get(3).isPriority()); assertFalse(listRgc2Moves.get(3).isLocked());
            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901")); assertTrue(listRgc2Moves.get(4).isPriority()); assertFalse(listRgc2Moves.get(4).isLocked());
            for (int i = 5; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }


            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            LOGGER.info("Running solver for 3rd phase...");


            // Phase three edits, made in one session using the phase two results: a chassis for
            // TEST020103, completion of each crane's first move, repositioning of the cranes, and
            // reactivation of DQ2.
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // Only this instruction receives a chassis in this phase. The phase three checks
                // then expect TEST020103 inside RGC1's locked block.
                if ("TEST020103".equals(unitId)) {
                  //truck is available onsite for TEST020103
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID , "GENERIC_CHESSIS");
                }
                // Each crane's first phase two move provides that crane's drop position. It is
                // read with getWiToPosition in the same pass that later completes the instruction.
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

                // completeForMockTestUnit completes these three instructions. In phase three each
                // crane's list is then expected to start with its former second move.
                if ("TEST010101".equals(unitId) || "TEST010401".equals(unitId) || "TEST010701".equals(unitId)) {
                    //Assume workers have dropped off loads and are empty.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            //Place each worker at the drop position of its last completed move
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                // Workers come from the phase two model, but each Che is reloaded by the worker's
                // gkey, so position and time are set on a record loaded in this session.
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    // Places RGC1 where its completed move dropped and stamps the current time. If
                    // TEST010101 was not found in the scan above, the position is still null.
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }

                if ("RGC2".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    // RGC2 gets TEST010401's drop position, with the same time stamp.
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }

                if ("RGC3".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    // RGC3 gets TEST010701's drop position, with the same time stamp.
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
            }

            // DQ2, deactivated before phase one, is reloaded by its saved gkey and set active in
            // the same session as the other phase three edits.
            wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(true);

            // Closes the session holding all phase three edits before the third solve opens its
            // own.
            endHibernate();

            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // setWiUpdateTimes receives the third phase's included moves after that solve's
            // session has ended. This call is made only in this phase.
            setWiUpdateTimes(resultsModel.getIncludedRgcMoves());
            LOGGER.info("Completed solver for 3rd phase...");

            // Workers are resolved from the third model before bucketing, for the same reference
            // comparison.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)){
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)){
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }

            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if(move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());


            //Check assignments for all RTGs
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc1Moves.size() == 14);
            assertTrue(listRgc2Moves.size() == 17);


            // Moves still existing
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102")); assertFalse(listRgc0Moves.get(0).isPriority()); assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201")); assertTrue(listRgc0Moves.get(1).isPriority()); assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020202")); assertFalse(listRgc0Moves.get(2).isPriority()); assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST010301")); assertTrue(listRgc0Moves.get(3).isPriority()); assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020302")); assertFalse(listRgc0Moves.get(4).isPriority()); assertTrue(listRgc0Moves.get(4).isLocked());
            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303")); assertFalse(listRgc0Moves.get(5).isPriority()); assertTrue(listRgc0Moves.get(5).isLocked());
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020304")); assertFalse(listRgc0Moves.get(6).isPriority()); assertTrue(listRgc0Moves.get(6).isLocked());
            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020305")); assertFalse(listRgc0Moves.get(7).isPriority()); assertTrue(listRgc0Moves.get(7).isLocked());
            assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST020205")); assertFalse(listRgc0Moves.get(8).isPriority()); assertTrue(listRgc0Moves.get(8).isLocked());
            assertTrue(listRgc0Moves.get(9).getUnit().getUnitId().equals("TEST020203")); assertFalse(listRgc0Moves.get(9).isPriority()); assertTrue(listRgc0Moves.get(9).isLocked());
            assertTrue(listRgc0Moves.get(10).getUnit().getUnitId().equals("TEST020204")); assertFalse(listRgc0Moves.get(10).isPriority()); assertTrue(listRgc0Moves.get(10).isLocked());
            assertTrue(listRgc0Moves.get(11).getUnit().getUnitId().equals("TEST020105")); assertFalse(listRgc0Moves.get(11).isPriority()); assertTrue(listRgc0Moves.get(11).isLocked());
            assertTrue(listRgc0Moves.get(12).getUnit().getUnitId().equals("TEST020103")); assertFalse(listRgc0Moves.get(12).isPriority()); assertTrue(listRgc0Moves.get(12).isLocked());
            // After the locked block come three priority moves that are not locked: TEST020106,
            // TEST020206 and TEST020306.
            assertTrue(listRgc0Moves.get(13).getUnit().getUnitId().equals("TEST020106")); assertTrue(listRgc0Moves.get(13).isPriority()); assertFalse(listRgc0Moves.get(13).isLocked());
            assertTrue(listRgc0Moves.get(14).getUnit().getUnitId().equals("TEST020206")); assertTrue(listRgc0Moves.get(14).isPriority()); assertFalse(listRgc0Moves.get(14).isLocked());
            assertTrue(listRgc0Moves.get(15).getUnit().getUnitId().equals("TEST020306")); assertTrue(listRgc0Moves.get(15).isPriority()); assertFalse(listRgc0Moves.get(15).isLocked());

            // Indices 16 to 19 complete RGC1's 20 moves and must be neither locked nor priority.
            // The loop bound has to match the size check above.
            for (int i = 16; i < 20; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // RGC2 keeps only TEST020402 locked at its head. In the seven unlocked moves after it,
            // each of TEST020502 and TEST020602 is followed by a priority move.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020402")); assertFalse(listRgc1Moves.get(0).isPriority()); assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020406")); assertTrue(listRgc1Moves.get(1).isPriority()); assertFalse(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501")); assertTrue(listRgc1Moves.get(2).isPriority()); assertFalse(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020502")); assertFalse(listRgc1Moves.get(3).isPriority()); assertFalse(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020506")); assertTrue(listRgc1Moves.get(4).isPriority()); assertFalse(listRgc1Moves.get(4).isLocked());
            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST010601")); assertTrue(listRgc1Moves.get(5).isPriority()); assertFalse(listRgc1Moves.get(5).isLocked());
            assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020602")); assertFalse(listRgc1Moves.get(6).isPriority()); assertFalse(listRgc1Moves.get(6).isLocked());
            assertTrue(listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST020606")); assertTrue(listRgc1Moves.get(7).isPriority()); assertFalse(listRgc1Moves.get(7).isLocked());

            // Indices 8 to 13 complete RGC2's 14 moves and must be plain.
            for (int i = 8; i < 14; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 mirrors RGC2: TEST020702 is the only locked move, followed by seven unlocked
            // moves in the same pattern.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020702")); assertFalse(listRgc2Moves.get(0).isPriority()); assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020706")); assertTrue(listRgc2Moves.get(1).isPriority()); assertFalse(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801")); assertTrue(listRgc2Moves.get(2).isPriority()); assertFalse(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802")); assertFalse(listRgc2Moves.get(3).isPriority()); assertFalse(listRgc2Moves.get(3).isLocked());
            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020806")); assertTrue(listRgc2Moves.get(4).isPriority()); assertFalse(listRgc2Moves.get(4).isLocked());
            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST010901")); assertTrue(listRgc2Moves.get(5).isPriority()); assertFalse(listRgc2Moves.get(5).isLocked());
            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020902")); assertFalse(listRgc2Moves.get(6).isPriority());assertFalse(listRgc2Moves.get(6).isLocked());
            assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020906")); assertTrue(listRgc2Moves.get(7).isPriority()); assertFalse(listRgc2Moves.get(7).isLocked());

            // Indices 8 to 16 complete RGC3's 17 moves and must be plain.
            for (int i = 8; i < 17; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            LOGGER.info("Running solver for 4th phase...");


            /**
             Complete TEST020102, TEST010201, TEST020402, TEST020702 and TEST020706 and place the workers at the drop
             positions of TEST010201, TEST020402 and TEST020706.
             */
            startHibernateAtYard1111();
            // Phase four edits, using the phase three results: five completions and new crane
            // positions, with no chassis or queue change.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // RGC1 is placed where TEST010201 dropped, RGC2 where TEST020402 dropped and RGC3
                // where TEST020706 dropped. Each of these was first or second in its crane's phase
                // three list.
                if ("TEST010201".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST020402".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }

                // TEST020706 supplies RGC3's position. Its move was at index 1 of RGC3's phase
                // three list.
                if("TEST020706".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC1.getWiToPosition();
                }

                // The five completions are TEST020102 and TEST010201 from RGC1, TEST020402 from
                // RGC2, and TEST020702 and TEST020706 from RGC3.
                if ("TEST020102".equals(unitId) || "TEST010201".equals(unitId) || "TEST020402".equals(unitId) ||
                        "TEST020702".equals(unitId) || "TEST020706".equals(unitId)) {
                    //Assume workers have dropped off loads and are empty.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            // Same repositioning as in phase three, using the positions just read. Any position
            // not refreshed above keeps its phase three value.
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


            // Closes the session holding the completions and positions before the fourth solve.
            endHibernate();

            startHibernateAtYard1111();
            // The fourth solve keeps the same track plan and provider; DQ2 is still active from
            // phase three.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for 4th phase...");

            // Workers are resolved from the fourth model before bucketing.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)){
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)){
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }

            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if(move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());


            //Check assignments for all RTGs
            assertTrue(listRgc0Moves.size() == 18);
            assertTrue(listRgc1Moves.size() == 13);
            assertTrue(listRgc2Moves.size() == 15);


            // Moves still existing for RGC1
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020202")); assertFalse(listRgc0Moves.get(0).isPriority()); assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010301")); assertTrue(listRgc0Moves.get(1).isPriority()); assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020302")); assertFalse(listRgc0Moves.get(2).isPriority()); assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020303")); assertFalse(listRgc0Moves.get(3).isPriority()); assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020304")); assertFalse(listRgc0Moves.get(4).isPriority()); assertTrue(listRgc0Moves.get(4).isLocked());
            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020305")); assertFalse(listRgc0Moves.get(5).isPriority()); assertTrue(listRgc0Moves.get(5).isLocked());
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020205")); assertFalse(listRgc0Moves.get(6).isPriority()); assertTrue(listRgc0Moves.get(6).isLocked());
            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020203")); assertFalse(listRgc0Moves.get(7).isPriority()); assertTrue(listRgc0Moves.get(7).isLocked());
            assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST020204")); assertFalse(listRgc0Moves.get(8).isPriority()); assertTrue(listRgc0Moves.get(8).isLocked());
            assertTrue(listRgc0Moves.get(9).getUnit().getUnitId().equals("TEST020105")); assertFalse(listRgc0Moves.get(9).isPriority()); assertTrue(listRgc0Moves.get(9).isLocked());
            assertTrue(listRgc0Moves.get(10).getUnit().getUnitId().equals("TEST020103")); assertFalse(listRgc0Moves.get(10).isPriority()); assertTrue(listRgc0Moves.get(10).isLocked());
            // The same three priority moves follow unlocked, now at indices 11 to 13.
            assertTrue(listRgc0Moves.get(11).getUnit().getUnitId().equals("TEST020106")); assertTrue(listRgc0Moves.get(11).isPriority()); assertFalse(listRgc0Moves.get(11).isLocked());
            assertTrue(listRgc0Moves.get(12).getUnit().getUnitId().equals("TEST020206")); assertTrue(listRgc0Moves.get(12).isPriority()); assertFalse(listRgc0Moves.get(12).isLocked());
            assertTrue(listRgc0Moves.get(13).getUnit().getUnitId().equals("TEST020306")); assertTrue(listRgc0Moves.get(13).isPriority()); assertFalse(listRgc0Moves.get(13).isLocked());

            // Indices 14 to 17 complete RGC1's 18 moves.
            for (int i = 14; i < 18; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // Moves still existing for RGC2
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020406")); assertTrue(listRgc1Moves.get(0).isPriority()); assertFalse(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501")); assertTrue(listRgc1Moves.get(1).isPriority()); assertFalse(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020502")); assertFalse(listRgc1Moves.get(2).isPriority()); assertFalse(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020506")); assertTrue(listRgc1Moves.get(3).isPriority()); assertFalse(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601")); assertTrue(listRgc1Moves.get(4).isPriority());assertFalse(listRgc1Moves.get(4).isLocked());
            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020602")); assertFalse(listRgc1Moves.get(5).isPriority()); assertFalse(listRgc1Moves.get(5).isLocked());
            assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020606")); assertTrue(listRgc1Moves.get(6).isPriority()); assertFalse(listRgc1Moves.get(6).isLocked());

            // Indices 7 to 12 complete RGC2's 13 moves.
            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // Moves still existing for RGC3
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010801")); assertTrue(listRgc2Moves.get(0).isPriority()); assertFalse(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020802")); assertFalse(listRgc2Moves.get(1).isPriority());assertFalse(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020806")); assertTrue(listRgc2Moves.get(2).isPriority());  assertFalse(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST010901")); assertTrue(listRgc2Moves.get(3).isPriority()); assertFalse(listRgc2Moves.get(3).isLocked());
            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020902")); assertFalse(listRgc2Moves.get(4).isPriority()); assertFalse(listRgc2Moves.get(4).isLocked());
            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020906")); assertTrue(listRgc2Moves.get(5).isPriority());assertFalse(listRgc2Moves.get(5).isLocked());

            // Indices 6 to 14 complete RGC3's 15 moves.
            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }


            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            // Runs whether the phases pass or fail, so a session opened in a phase is ended even
            // when an assertion throws in the middle of that phase.
            endHibernate();
        }
    }



    /**
     * Track names passed together with TRPL1 to setHighPriorityForTrack before the first solve.
     */
    private static final String[] HIGH_PRIORITY_TRACKS = {"TRA", "TRF"};
    /**
     * Layout XML path given to RgcSchedulerTestData's constructor and loaded by initLayoutData.
     */
    private static final String LAYOUT_DATA = "testdata/rgcdata/LockedRgcNewTrainArrivalLayoutData.xml";
    /**
     * Move XML set on the test data after the layout loads. It must define work queue DQ2 and
     * every TEST unit the assertions name.
     */
    private static final String MOVES_DATA = "testdata/rgcdata/LockedMultipleLoadsAndDischargesNewTrainArrival.xml";
    /**
     * Shared by setUp's purge and by the high priority track setting, so both act on the same
     * plan.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";
    /**
     * Logs the start and end of each solver phase.
     */
    private static final Logger LOGGER = Logger.getLogger(RgcHighPriorityByTracksDualCycleNewTrainArrivalSaTestSuite.class);



}
