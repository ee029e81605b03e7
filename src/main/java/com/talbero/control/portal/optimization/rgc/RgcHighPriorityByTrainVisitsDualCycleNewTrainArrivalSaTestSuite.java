/*
 * Drives the RGC scheduler through four solver runs on one loaded data set, and after each run
 * checks which units each of three cranes gets, in what order, and whether each move is priority
 * or locked. The test data is loaded in two sessions. After that, each step opens a session,
 * changes work instructions, the DQ2 work queue or crane positions, then closes it and runs the
 * solver in a fresh session. Each run's results model feeds the next step: its moves supply the
 * work instruction keys to change, and its workers supply the crane keys. The steps must stay in
 * this order, because each run's assertions depend on every change made before it.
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
 * Test Scenario: Priorities are set for the train visits TVA and TVF, and dual cycles are used
 * for high priority moves. The discharge work queue DQ2 of the new train is inactive at first
 * and is activated before the third solver run.
 *
 * Jobs initially assigned to cranes are then assigned a GENERIC_CHESSIS,
 * so that the solver in the next run sets their locks to true.
 *
 * Between the later runs some jobs are completed and the crane positions are moved
 * to the positions of the completed work instructions.
 */
public class RgcHighPriorityByTrainVisitsDualCycleNewTrainArrivalSaTestSuite extends BaseRgcSchedulerTestCase {

    /**
     * Only setUp uses this name, to purge a track plan. The solver runs themselves use the track
     * plan key held by the test data, not this name.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";

    /**
     * Instantiates a new instance of RgcHighPriorityByTrainVisitsDualCycleNewTrainArrivalSaTestSuite
     *
     * @param inTestName The name of the test case
     */
    public RgcHighPriorityByTrainVisitsDualCycleNewTrainArrivalSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Runs after the base setup, in its own short session, so the test starts with no track
        // plan of this name. Any data it removes is gone before the test data is created.
        startHibernateAtYard1111();
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }


    /**
     * Test moves of high priority train visits over several solver runs, with locked moves,
     * completed moves and the arrival of a new train's discharge work queue.
     */
    public void testHighPriorityNewTrainArrival() throws Exception {
        // The layout document is given at construction. Layout and moves are then initialized in
        // separate sessions, so the layout entities already exist in a closed session when the
        // moves document is loaded against them.
        RgcSchedulerTestData data = new RgcSchedulerTestData(LAYOUT_DATA, null);
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();
        data.setMoveDataDocument(MOVES_DATA); // set it after data initialization is done.
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();
        // This session is opened before the try block, so the endHibernate in the finally block
        // also runs if deactivating DQ2 fails.
        startHibernateAtYard1111();
        try {
            // Crane positions written back before the third and fourth runs. Each stays null until
            // the matching unit is found among the previous run's moves, and it keeps its
            // third-run value if not reassigned.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;
            // Per-crane move lists. They are refilled after every run and cleared before the next
            // one, so each phase's assertions see only the moves of the run just finished.
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

            // Workers of the current results model. They are reassigned after every run, because
            // each run returns a new model and moves are matched to these workers by identity, not
            // by name.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            Map<String, WorkQueue> workQueues = data.getWorkQueues();
            // DQ2 is taken from the data's map, and its key is kept. The queue is then reloaded by
            // that key through HibernateApi, so the deactivation is made on an instance in the
            // open session rather than on the one loaded during data initialization.
            WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("DQ2");
            Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();
            WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            // The first two runs see DQ2 inactive. The same key is used to reactivate it only
            // before the third run, and the fourth run sees it still active.
            wq.setActive(false);
            endHibernate();

            // The same provider object, with dual cycles turned on for high-priority moves, is
            // passed to all four solver runs. The setting therefore holds for every phase without
            // being set again.
            RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
            configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.TRUE);

            List<TrainVisitDetails> tvdList = new ArrayList<TrainVisitDetails>();

            // Looks up each named train visit in the test data. A name that is not found is
            // skipped without error, so a misspelled name would only show up later as failing
            // priority asserts.
            for (int i = 0; i < HIGH_PRIORITY_TRAIN_VISITS.length; i++) {
                TrainVisitDetails tvd = data.getTrainVisits().get(HIGH_PRIORITY_TRAIN_VISITS[i]);
                if (tvd != null) {
                    tvdList.add(tvd);
                }
            }
            // Called once, before any solver run, so the first run's assertions already expect
            // priority moves.
            setHighPriorityForTrainVisits(tvdList);

            LOGGER.info("Running solver for first phase...");
            //run rgc scheduler
            startHibernateAtYard1111();
            // Each run follows the same pattern: open a session, run the solver on the test data's
            // track plan, read the results model from the completion event, close the session.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            // The cast fails with a ClassCastException if the completion event is of another type.
            // That failure would end the test here, before any assertion.
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            // The model is kept after its session closes. The next phase reads its moves, unit ids
            // and keys inside a new session before it is replaced.
            IRgcModel resultsModel = completionEvent.getResultsModel();
            endHibernate();

            LOGGER.info("Completed solver for first phase...");

            // Maps worker names to variables with an offset: RGC1 to rgcWorker0, RGC2 to
            // rgcWorker1 and RGC3 to rgcWorker2. A worker with any other name is ignored.
            for(IRgcWorker rgcWorker:resultsModel.getWorkers()){
                String cheName = rgcWorker.getNameKey();
                if("RGC1".equals(cheName)){
                    rgcWorker0 = rgcWorker;
                }else if("RGC2".equals(cheName)){
                    rgcWorker1 = rgcWorker;
                }else if("RGC3".equals(cheName)){
                    rgcWorker2 = rgcWorker;
                }
            }

            // Moves are bucketed by reference equality on the assigned worker. A move with no
            // worker, or with a worker other than the three found above, falls through every
            // branch and is dropped; the size asserts below then fail.
            for(IRgcMove move:resultsModel.getIncludedRgcMoves()){
                if(move.getAssignedWorker() == rgcWorker0){
                    listRgc0Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker1){
                    listRgc1Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker2){
                    listRgc2Moves.add(move);
                }
            }

            // Every index asserted below is a position after this sort. Any change to
            // RgcMoveEmtComparator therefore changes which unit each index must hold.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // There are 45 moves in all, 15 per crane. The loop bounds below rely on these sizes,
            // since get(i) past the end throws instead of failing an assertion.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue( listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            // For each crane, the first five moves alternate: a priority TEST01 unit, then a
            // non-priority TEST02 unit, starting and ending with priority. No move is locked after
            // this first run.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertFalse(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertFalse(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertFalse(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020202"));
            assertFalse(listRgc0Moves.get(3).isPriority());
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertFalse(listRgc0Moves.get(4).isLocked());
            // Indices 5 to 14 only need to be non-priority. Their units and lock states are left
            // unchecked in this phase.
            for(int i = 5; i < 15; i++){
                assertFalse(listRgc0Moves.get(i).isPriority());
            }
            // RGC2 follows the same alternating pattern as RGC1, using the 04, 05 and 06 units.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertFalse(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020502"));
            assertFalse(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(4).isPriority());
            assertFalse(listRgc1Moves.get(4).isLocked());
            for(int i = 5; i < 15; i++){
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 repeats the pattern with the 07, 08 and 09 units, again five checked moves and
            // ten non-priority ones.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertFalse(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertFalse(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertFalse(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802"));
            assertFalse(listRgc2Moves.get(3).isPriority());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertFalse(listRgc2Moves.get(4).isLocked());
            for(int i = 5; i < 15; i++){
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            // Cleared so the next phase's buckets start empty. Without this, the second run's
            // moves would be appended after the first run's, and every size and index check would
            // shift.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // This log line comes before the setup changes. The solver itself runs only after the
            // next session is closed and a new one opened.
            LOGGER.info("Running solver for 2nd phase...");
            //run rgc scheduler
            startHibernateAtYard1111();


            // Iterates over the first run's results model, not a fresh query. The six units listed
            // are the first two moves of each crane. Their work instructions are loaded by key in
            // this session and given the GENERIC_CHESSIS value.
            for(IRgcMove move:resultsModel.getIncludedRgcMoves()){
                String unitId = move.getUnit().getUnitId();
                if("TEST010101".equals(unitId) || "TEST020102".equals(unitId)
                        || "TEST010401".equals(unitId) || "TEST020402".equals(unitId)
                        || "TEST010701".equals(unitId) || "TEST020702".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,wiGkey);
                    // No explicit save follows. The change is expected to reach the second run
                    // through the session closed below, since the asserts then require exactly
                    // these six moves to be locked.
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            endHibernate();

            startHibernateAtYard1111();
            // This run uses the same track plan and the same provider as the first. Only the six
            // chassis changes made above differ.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            LOGGER.info("Completed solver for 2nd phase...");

            // Workers must be looked up again from the new model. Otherwise the identity
            // comparison below would match the first run's worker objects, and every move would be
            // dropped.
            for(IRgcWorker rgcWorker:resultsModel.getWorkers()){
                String cheName = rgcWorker.getNameKey();
                if("RGC1".equals(cheName)){
                    rgcWorker0 = rgcWorker;
                }else if("RGC2".equals(cheName)){
                    rgcWorker1 = rgcWorker;
                }else if("RGC3".equals(cheName)){
                    rgcWorker2 = rgcWorker;
                }
            }

            for(IRgcMove move:resultsModel.getIncludedRgcMoves()){
                if(move.getAssignedWorker() == rgcWorker0){
                    listRgc0Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker1){
                    listRgc1Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker2){
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // The sizes and order are the same as after the first run. Only the lock state of the
            // first two moves of each crane changes.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue( listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            // Indices 0 and 1 of each crane are the six units changed before this run and must now
            // be locked. Indices 2 to 4 keep their priority values and stay unlocked.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertFalse(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020202"));
            assertFalse(listRgc0Moves.get(3).isPriority());
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertFalse(listRgc0Moves.get(4).isLocked());
            // From this phase on, the tail loops also require every remaining move to be unlocked,
            // not only non-priority.
            for(int i = 5; i < 15; i++){
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020502"));
            assertFalse(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(4).isPriority());
            assertFalse(listRgc1Moves.get(4).isLocked());
            for(int i = 5; i < 15; i++){
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 matches the other two cranes: TEST010701 and TEST020702 are locked, and
            // TEST010801 onward are not.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertFalse(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802"));
            assertFalse(listRgc2Moves.get(3).isPriority());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertFalse(listRgc2Moves.get(4).isLocked());
            for(int i = 5; i < 15; i++){
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            LOGGER.info("Running solver for 3rd phase...");
            //run rgc scheduler
            startHibernateAtYard1111();

            // Works from the second run's model, in one session. TEST020103 gets the chassis
            // value, the first move of each crane is completed, and the To position of each
            // completed instruction is saved for that crane.
            for(IRgcMove move:resultsModel.getIncludedRgcMoves()){
                String unitId = move.getUnit().getUnitId();
                if("TEST020103".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
                // In each pass the position checks come before the completion block. Each To
                // position is therefore read before completeForMockTestUnit is called on the same
                // instruction.
                if("TEST010101".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if("TEST010401".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if("TEST010701".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }
                // Completes exactly the three units whose positions were captured above, one per
                // crane.
                if("TEST010101".equals(unitId) || "TEST010401".equals(unitId) || "TEST010701".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            // Each crane entity is loaded by its worker's key and given the captured position plus
            // the current time. RGC1 gets locPositionForRGC0, RGC2 gets locPositionForRGC1, and
            // RGC3 gets locPositionForRGC2.
            for(IRgcWorker rgcWorker:resultsModel.getWorkers()){
                String cheName = rgcWorker.getNameKey();
                if("RGC1".equals(cheName)){
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
                if("RGC2".equals(cheName)){
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
                if("RGC3".equals(cheName)){
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
            }

            // DQ2 is reloaded by the kept key, because the instance deactivated earlier belonged
            // to a session that is now closed. It is set active in the same session as the
            // completions and crane moves, so the third run sees all of these changes together.
            wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(true);
            endHibernate();

            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // Called only after the third run, with that run's included moves. The other runs do
            // not call it.
            setWiUpdateTimes(resultsModel.getIncludedRgcMoves());

            LOGGER.info("Completed solver for 3rd phase...");

            // These are the same name-to-variable lookup and identity bucketing as before, now
            // against the third run's model.
            for(IRgcWorker rgcWorker:resultsModel.getWorkers()){
                String cheName = rgcWorker.getNameKey();
                if("RGC1".equals(cheName)){
                    rgcWorker0 = rgcWorker;
                }else if("RGC2".equals(cheName)){
                    rgcWorker1 = rgcWorker;
                }else if("RGC3".equals(cheName)){
                    rgcWorker2 = rgcWorker;
                }
            }

            for(IRgcMove move:resultsModel.getIncludedRgcMoves()){
                if(move.getAssignedWorker() == rgcWorker0){
                    listRgc0Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker1){
                    listRgc1Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker2){
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // The total rises from 45 to 51 (20, 14 and 17), and the per-crane counts are no
            // longer equal.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc1Moves.size() == 14);
            assertTrue(listRgc2Moves.size() == 17);

            // RGC1's list now starts at TEST020102. Its first thirteen moves are all locked,
            // mixing priority and non-priority units, with TEST020103 at index 12 after its
            // chassis change. The next three are unlocked priority units whose ids end in 06.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
            assertFalse(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020202"));
            assertFalse(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020302"));
            assertFalse(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());
            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
            assertFalse(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020304"));
            assertFalse(listRgc0Moves.get(6).isPriority());
            assertTrue(listRgc0Moves.get(6).isLocked());
            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020305"));
            assertFalse(listRgc0Moves.get(7).isPriority());
            assertTrue(listRgc0Moves.get(7).isLocked());
            assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST020205"));
            assertFalse(listRgc0Moves.get(8).isPriority());
            assertTrue(listRgc0Moves.get(8).isLocked());
            assertTrue(listRgc0Moves.get(9).getUnit().getUnitId().equals("TEST020203"));
            assertFalse(listRgc0Moves.get(9).isPriority());
            assertTrue(listRgc0Moves.get(9).isLocked());
            assertTrue(listRgc0Moves.get(10).getUnit().getUnitId().equals("TEST020204"));
            assertFalse(listRgc0Moves.get(10).isPriority());
            assertTrue(listRgc0Moves.get(10).isLocked());
            assertTrue(listRgc0Moves.get(11).getUnit().getUnitId().equals("TEST020105"));
            assertFalse(listRgc0Moves.get(11).isPriority());
            assertTrue(listRgc0Moves.get(11).isLocked());
            assertTrue(listRgc0Moves.get(12).getUnit().getUnitId().equals("TEST020103"));
            assertFalse(listRgc0Moves.get(12).isPriority());
            assertTrue(listRgc0Moves.get(12).isLocked());
            assertTrue(listRgc0Moves.get(13).getUnit().getUnitId().equals("TEST020106"));
            assertTrue(listRgc0Moves.get(13).isPriority());
            assertFalse(listRgc0Moves.get(13).isLocked());
            assertTrue(listRgc0Moves.get(14).getUnit().getUnitId().equals("TEST020206"));
            assertTrue(listRgc0Moves.get(14).isPriority());
            assertFalse(listRgc0Moves.get(14).isLocked());
            assertTrue(listRgc0Moves.get(15).getUnit().getUnitId().equals("TEST020306"));
            assertTrue(listRgc0Moves.get(15).isPriority());
            assertFalse(listRgc0Moves.get(15).isLocked());

            // Indices 16 to 19 of RGC1's 20 moves must be neither locked nor priority.
            for(int i = 16; i < 20; i++){
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // For RGC2, only TEST020402 stays locked. After it, priority units ending in 06
            // appear, each placed after the pair it follows: 0406, then 0501 and 0502, then 0506,
            // then 0601, 0602 and 0606.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020402"));
            assertFalse(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020406"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020502"));
            assertFalse(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020506"));
            assertTrue(listRgc1Moves.get(4).isPriority());
            assertFalse(listRgc1Moves.get(4).isLocked());
            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(5).isPriority());
            assertFalse(listRgc1Moves.get(5).isLocked());
            assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020602"));
            assertFalse(listRgc1Moves.get(6).isPriority());
            assertFalse(listRgc1Moves.get(6).isLocked());
            assertTrue(listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST020606"));
            assertTrue(listRgc1Moves.get(7).isPriority());
            assertFalse(listRgc1Moves.get(7).isLocked());

            // Eight indices are checked by unit above. This loop covers indices 8 to 13 of RGC2's
            // 14 moves.
            for(int i = 8; i < 14; i++){
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 mirrors RGC2. TEST020702 is its only locked move, followed by the 07, 08 and 09
            // units with their 06 priority moves placed between them.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020702"));
            assertFalse(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020706"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertFalse(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertFalse(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802"));
            assertFalse(listRgc2Moves.get(3).isPriority());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020806"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020902"));
            assertFalse(listRgc2Moves.get(6).isPriority());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020906"));
            assertTrue(listRgc2Moves.get(7).isPriority());
            assertFalse(listRgc2Moves.get(7).isLocked());
            // Indices 8 to 16 cover the rest of RGC3's 17 moves.
            for(int i = 8; i < 17; i++){
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            LOGGER.info("Running solver for 4th phase...");
            //run rgc scheduler
            startHibernateAtYard1111();

            // Works from the third run's model. Five moves are completed, and three of them supply
            // crane positions. RGC3's position comes from TEST020706, a priority unit, not from
            // its locked TEST020702.
            for(IRgcMove move:resultsModel.getIncludedRgcMoves()){
                String unitId = move.getUnit().getUnitId();
                if("TEST010201".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if("TEST020402".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if("TEST020706".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,wiGkey);
                    locPositionForRGC2 = lastWiForRGC1.getWiToPosition();
                }
                // TEST020102 and TEST020702 are completed without supplying a position. As a
                // result, RGC1 is placed at TEST010201's target and RGC3 at TEST020706's.
                if("TEST020102".equals(unitId) || "TEST010201".equals(unitId) || "TEST020402".equals(unitId) || "TEST020702".equals(unitId) || "TEST020706".equals(unitId)){
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            // DQ2 is already active from the previous step and is not touched here. Only
            // completions and crane positions change before the fourth run.
            for(IRgcWorker rgcWorker:resultsModel.getWorkers()){
                String cheName = rgcWorker.getNameKey();
                if("RGC1".equals(cheName)){
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
                if("RGC2".equals(cheName)){
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
                if("RGC3".equals(cheName)){
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
            }

            endHibernate();

            startHibernateAtYard1111();
            // This is the last solver run. Its model is only read for assertions, and no further
            // changes are written.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            LOGGER.info("Completed solver for 4th phase...");

            for(IRgcWorker rgcWorker:resultsModel.getWorkers()){
                String cheName = rgcWorker.getNameKey();
                if("RGC1".equals(cheName)){
                    rgcWorker0 = rgcWorker;
                }else if("RGC2".equals(cheName)){
                    rgcWorker1 = rgcWorker;
                }else if("RGC3".equals(cheName)){
                    rgcWorker2 = rgcWorker;
                }
            }

            for(IRgcMove move:resultsModel.getIncludedRgcMoves()){
                if(move.getAssignedWorker() == rgcWorker0){
                    listRgc0Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker1){
                    listRgc1Moves.add(move);
                }else if(move.getAssignedWorker() == rgcWorker2){
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // The counts 18, 13 and 15 make 46. That is five fewer than the third run's 51,
            // matching the five moves completed just before this run.
            assertTrue( listRgc0Moves.size() == 18);
            assertTrue(listRgc1Moves.size() == 13);
            assertTrue(listRgc2Moves.size() == 15);

            // RGC1's indices 0 to 10 repeat its third-run locked sequence from index 2 onward
            // (TEST020202 through TEST020103). Indices 11 to 13 are the same three unlocked
            // priority 06 units.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020202"));
            assertFalse(listRgc0Moves.get(0).isPriority());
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
            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020304"));
            assertFalse(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());
            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020305"));
            assertFalse(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020205"));
            assertFalse(listRgc0Moves.get(6).isPriority());
            assertTrue(listRgc0Moves.get(6).isLocked());
            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020203"));
            assertFalse(listRgc0Moves.get(7).isPriority());
            assertTrue(listRgc0Moves.get(7).isLocked());
            assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST020204"));
            assertFalse(listRgc0Moves.get(8).isPriority());
            assertTrue(listRgc0Moves.get(8).isLocked());
            assertTrue(listRgc0Moves.get(9).getUnit().getUnitId().equals("TEST020105"));
            assertFalse(listRgc0Moves.get(9).isPriority());
            assertTrue(listRgc0Moves.get(9).isLocked());
            assertTrue(listRgc0Moves.get(10).getUnit().getUnitId().equals("TEST020103"));
            assertFalse(listRgc0Moves.get(10).isPriority());
            assertTrue(listRgc0Moves.get(10).isLocked());
            assertTrue(listRgc0Moves.get(11).getUnit().getUnitId().equals("TEST020106"));
            assertTrue(listRgc0Moves.get(11).isPriority());
            assertFalse(listRgc0Moves.get(11).isLocked());
            assertTrue(listRgc0Moves.get(12).getUnit().getUnitId().equals("TEST020206"));
            assertTrue(listRgc0Moves.get(12).isPriority());
            assertFalse(listRgc0Moves.get(12).isLocked());
            assertTrue(listRgc0Moves.get(13).getUnit().getUnitId().equals("TEST020306"));
            assertTrue(listRgc0Moves.get(13).isPriority());
            assertFalse(listRgc0Moves.get(13).isLocked());

            // Indices 14 to 17 of RGC1's 18 moves must be neither locked nor priority.
            for(int i = 14; i < 18; i++){
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // RGC2 has no locked move left. Its list starts with the priority TEST020406 and keeps
            // the third run's order from index 1 onward.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020406"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertFalse(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020502"));
            assertFalse(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020506"));
            assertTrue(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(4).isPriority());
            assertFalse(listRgc1Moves.get(4).isLocked());
            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020602"));
            assertFalse(listRgc1Moves.get(5).isPriority());
            assertFalse(listRgc1Moves.get(5).isLocked());
            assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020606"));
            assertTrue(listRgc1Moves.get(6).isPriority());
            assertFalse(listRgc1Moves.get(6).isLocked());

            // Indices 7 to 12 cover the rest of RGC2's 13 moves.
            for(int i = 7; i < 13; i++){
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 now starts at TEST010801, since both TEST020702 and TEST020706 were completed.
            // The rest of the third run's order is unchanged, and none of these moves is locked.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertFalse(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020802"));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertFalse(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020806"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertFalse(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020902"));
            assertFalse(listRgc2Moves.get(4).isPriority());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020906"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertFalse(listRgc2Moves.get(5).isLocked());
            // Indices 6 to 14 cover the rest of RGC3's 15 moves.
            for(int i = 6; i < 15; i++){
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            // Cleared even though no phase follows.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

        } finally {
            // Closes the session if an assertion or exception escapes while one is open. On the
            // normal path endHibernate has already run after the fourth solve, so it is called
            // once more here.
            endHibernate();
        }
    }


    /**
     * Names looked up in the test data's train visits. The visits found are set to high priority
     * once, before the first run.
     */
    private static final String[] HIGH_PRIORITY_TRAIN_VISITS = new String[]{"TVA", "TVF"};

    /**
     * The layout document is given to RgcSchedulerTestData at construction. The moves document is
     * set on it only after the layout has been initialized.
     */
    private static final String LAYOUT_DATA = "testdata/rgcdata/LockedRgcNewTrainArrivalLayoutData.xml";
    private static final String MOVES_DATA = "testdata/rgcdata/LockedMultipleLoadsAndDischargesNewTrainArrival.xml";
    /**
     * Logs the start and end of each of the four solver phases.
     */
    private static final Logger LOGGER = Logger.getLogger(RgcHighPriorityByTrainVisitsDualCycleNewTrainArrivalSaTestSuite.class);

}
