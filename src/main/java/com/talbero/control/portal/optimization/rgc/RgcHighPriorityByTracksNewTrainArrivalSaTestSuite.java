/*
 * Runs one scheduler scenario in four solver phases and checks which moves each of three
 * rubber-gantry workers gets, and in what order. The layout and move data are loaded from XML, one
 * work queue is switched off, and two tracks are marked high priority. Between phases the test
 * changes the database directly: it assigns chassis to work instructions, completes some
 * instructions, moves each machine's last known position to where its finished move ended, and
 * switches the queue back on. After each solve, the moves are grouped by worker and sorted with
 * RgcMoveEmtComparator, and the expected unit ids and their priority and locked flags are asserted
 * by position. Every database change is made inside a startHibernateAtYard1111/endHibernate pair,
 * and the solver is also run inside one.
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

public class RgcHighPriorityByTracksNewTrainArrivalSaTestSuite extends BaseRgcSchedulerTestCase {

    /**
     * Track names passed with TRACK_PLAN_NAME to setHighPriorityForTrack before the first solve;
     * the same marking stays in force for all four phases.
     */
    private static final  String[] HIGH_PRIORITY_TRACKS = new String[]{"TRA", "TRF"};

    /**
     * Classpath resource for the yard layout, handed to RgcSchedulerTestData and loaded by
     * initLayoutData before any move data.
     */
    private static final String LAYOUT_DATA = "testdata/rgcdata/LockedRgcNewTrainArrivalLayoutData.xml";
    /**
     * Classpath resource for the moves, set on the test data after the layout has been loaded; the
     * unit ids asserted below come from this document.
     */
    private static final String MOVES_DATA = "testdata/rgcdata/LockedMultipleLoadsAndDischargesNewTrainArrival.xml";

    /**
     * Name of the track plan purged in setUp and marked with high-priority tracks in the test; the
     * solver itself is run against data.getTrackPlanGkey().
     */
    private static final String TRACK_PLAN_NAME  = "TRPL1";
    private static final Logger LOGGER = Logger.getLogger(RgcHighPriorityByTracksNewTrainArrivalSaTestSuite.class);

    /**
     * Creates the test case.
     *
     * @param inTestName name of this test case
     */
    public RgcHighPriorityByTracksNewTrainArrivalSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Do setup.
     *
     * @throws Exception if there is an exception.
     */
    @Override
    protected void setUp() throws Exception {
        // The base setup runs first so the purge below works on an initialised test environment.
        super.setUp();

        // The purge runs inside its own session that is closed again before the test method opens
        // any session of its own.
        startHibernateAtYard1111();

        // Clean the RGC track plan artifacts before every test
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);

        endHibernate();
    }

    /**
     * To test the high priority behavior
     *
     * @throws Exception if there is an exception.
     */
    public void testHighPriorityNewTrainArrival() throws Exception {
        // The second constructor argument is null; the move document is supplied later through
        // setMoveDataDocument, once the layout has been written.
        RgcSchedulerTestData data = new RgcSchedulerTestData(LAYOUT_DATA, null);
        // Layout and moves are each loaded in a separate session, and each session is ended before
        // the next load starts.
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        data.setMoveDataDocument(MOVES_DATA);
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        startHibernateAtYard1111();
        // Several sessions are opened and closed inside this block; the finally clause ends the
        // last one if an assertion or exception leaves it open.
        try {

            // These hold the to-position of each worker's most recently completed move and are
            // written to its machine's last known position. They start null, so a unit that is not
            // found in phase three leaves a null position on that machine.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;

            // Per-worker move lists, filled after each solve and cleared before the next phase so
            // that they can be reused.
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

            // Index is one lower than the machine name: rgcWorker0 is RGC1, rgcWorker1 is RGC2 and
            // rgcWorker2 is RGC3.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            //Deactivate work queue DQ2
            Map<String, WorkQueue> workQueues = data.getWorkQueues();
            // A missing DQ2 entry would make the next line throw a NullPointerException before any
            // solve runs.
            WorkQueue newTrainDischargeWorkQueue2 = workQueues.get("DQ2");
            Long wqGkey = newTrainDischargeWorkQueue2.getWqGkey();
            // The queue is fetched again by gkey in the open session, and the flag is set on that
            // instance rather than on the one held by the test data map.
            WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(false);
            endHibernate();

            // The same provider is passed to all four solves, so dual cycles for high-priority
            // moves stay off throughout.
            RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
            configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);

            // This runs outside any session here: the previous one ended just above and the next
            // one starts before the first solve.
            setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);

            ISolveStatusEvent solveStatusEvent = null;
            RgcSchedulerSolveCompletionEvent completionEvent = null;
            IRgcModel resultsModel = null;

            //First phase execution
            LOGGER.info("Running solver for first phase...");
            startHibernateAtYard1111();
            // The cast requires the completion event to be an RgcSchedulerSolveCompletionEvent;
            // any other type throws a ClassCastException. The results model is read before the
            // session ends.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            LOGGER.info("Completed solver for first phase...");

            // Workers are matched by name key. A name other than the three listed is ignored, and
            // its moves fall through every branch of the grouping loop below.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName))
                    rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(cheName))
                    rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(cheName))
                    rgcWorker2 = rgcWorker;

            }

            // Grouping compares with ==, so it relies on each move's assigned worker being the
            // same object as the one the results model returns from getWorkers. A move with no
            // matching worker is left out of all three lists.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // The positional assertions depend on this order: index 0 is the first move under
            // RgcMoveEmtComparator, not the first move returned by the model.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());
            // Phase one expects 15 moves per worker, 45 in all. On each worker the first three
            // moves are priority units and none is locked yet, and every later move is
            // non-priority.
            assertTrue((listRgc0Moves.size() == 15));
            assertTrue((listRgc1Moves.size() == 15));
            assertTrue((listRgc2Moves.size() == 15));
            assertTrue((listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101")));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertFalse(listRgc0Moves.get(0).isLocked());
            assertTrue((listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201")));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertFalse(listRgc0Moves.get(1).isLocked());
            assertTrue((listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301")));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertFalse(listRgc0Moves.get(2).isLocked());
            for (int i = 3; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            assertTrue((listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401")));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertFalse(listRgc1Moves.get(0).isLocked());
            assertTrue((listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501")));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());
            assertTrue((listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601")));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());
            for (int i = 3; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            assertTrue((listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701")));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertFalse(listRgc2Moves.get(0).isLocked());
            assertTrue((listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801")));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertFalse(listRgc2Moves.get(1).isLocked());
            assertTrue((listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901")));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertFalse(listRgc2Moves.get(2).isLocked());
            for (int i = 3; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            // The lists are emptied so the next phase groups only its own results; the worker
            // references are overwritten in the same way after each solve.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            //Second phase execution
            LOGGER.info("Running solver for 2nd phase...");
            startHibernateAtYard1111();
            // This still iterates over the phase-one results, so only units that were included in
            // that solve get a chassis. The twelve ids are the three priority units of each worker
            // plus TEST020303, TEST020603 and TEST020904.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(unitId)
                        || "TEST010201".equals(unitId)
                        || "TEST010301".equals(unitId)
                        || "TEST020303".equals(unitId)
                        || "TEST010401".equals(unitId)
                        || "TEST010501".equals(unitId)
                        || "TEST010601".equals(unitId)
                        || "TEST020603".equals(unitId)
                        || "TEST010701".equals(unitId)
                        || "TEST010801".equals(unitId)
                        || "TEST010901".equals(unitId)
                        || "TEST020904".equals(unitId)) {
                    // Each work instruction is loaded by its gkey in the current session, and the
                    // chassis id is set as a field value on that instance.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // assign chassis
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            endHibernate();

            startHibernateAtYard1111();
            // Second solve, using the same track plan and configuration, after the chassis
            // assignments were written and their session ended.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for 2nd phase...");

            // A new results model comes with new worker objects, so the references are looked up
            // again here. Otherwise the identity checks in the grouping loop would compare against
            // workers from the previous model.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName))
                    rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(cheName))
                    rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(cheName))
                    rgcWorker2 = rgcWorker;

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
            // Totals are still 45, but the split moves from 15/15/15 to 13/15/17, a net two moves
            // from RGC1 to RGC3. Each worker's three priority moves are now expected to be locked.
            assertTrue((listRgc0Moves.size() == 13));
            assertTrue((listRgc1Moves.size() == 15));
            assertTrue((listRgc2Moves.size() == 17));
            assertTrue((listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101")));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue((listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201")));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue((listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301")));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            // After the three priority moves, RGC1 and RGC2 each expect two locked non-priority
            // moves, and RGC3 expects three. All moves after those are unlocked and non-priority.
            assertTrue((listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020302")));
            assertFalse(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue((listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020303")));
            assertFalse(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());
            // For RGC1, indexes 5 through 12 are the remaining 8 of its 13 moves.
            for (int i = 5; i < 13; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            assertTrue((listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401")));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue((listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501")));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue((listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601")));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());

            assertTrue((listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020602")));
            assertFalse(listRgc1Moves.get(3).isPriority());
            assertTrue(listRgc1Moves.get(3).isLocked());

            assertTrue((listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020603")));
            assertFalse(listRgc1Moves.get(4).isPriority());
            assertTrue(listRgc1Moves.get(4).isLocked());
            for (int i = 5; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }


            // RGC3's locked run is six long: three priority units and then TEST020902, TEST020903
            // and TEST020904, the last of which received a chassis before this solve.
            assertTrue((listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701")));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue((listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801")));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue((listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901")));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue((listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020902")));
            assertFalse(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());
            assertTrue((listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020903")));
            assertFalse(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());
            assertTrue((listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020904")));
            assertFalse(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());
            // For RGC3, indexes 6 through 16 cover the rest of its 17 moves.
            for (int i = 6; i < 17; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            //Third phase execution
            LOGGER.info("Running solver for 3rd phase...");
            startHibernateAtYard1111();
            // This iterates over the phase-two results. The chassis assignment, the position
            // capture and the completion are each checked on their own, so one unit can match more
            // than one of them.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST020304".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // assign chassis
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }

                // The to-position is read here, before the completion block further down in the
                // same iteration handles this unit.
                if ("TEST010101".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction completedWiForRgc0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = completedWiForRgc0.getWiToPosition();
                }

                if ("TEST010401".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction completedWiForRgc1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = completedWiForRgc1.getWiToPosition();
                }

                if ("TEST010701".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction completedWiForRgc2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = completedWiForRgc2.getWiToPosition();
                }

                // This completes the first move of each worker from phase two: TEST010101 on RGC1,
                // TEST010401 on RGC2 and TEST010701 on RGC3.
                if ("TEST010101".equals(unitId) || "TEST010401".equals(unitId) || "TEST010701".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            //To update CHE position
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    Serializable gkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, gkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
                if ("RGC2".equals(cheName)) {
                    Serializable gkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, gkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
                if ("RGC3".equals(cheName)) {
                    Serializable gkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, gkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
            }

            //Activate work queue DQ2
            wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            wq.setActive(true);
            endHibernate();

            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // This is applied to the phase-three moves after the solver session has ended and
            // before they are grouped and asserted; phase four later reads its unit ids from this
            // same model.
            setWiUpdateTimes(resultsModel.getIncludedRgcMoves());
            LOGGER.info("Completed solver for 3rd phase...");

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName))
                    rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(cheName))
                    rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(cheName))
                    rgcWorker2 = rgcWorker;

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
            // Totals rise to 51. Removing the three completed moves from 45 leaves 42, so by these
            // counts reactivating DQ2 adds nine moves.
            assertTrue((listRgc0Moves.size() == 15));
            assertTrue((listRgc1Moves.size() == 19));
            assertTrue((listRgc2Moves.size() == 17));

            // RGC1 now starts at its second priority unit, because TEST010101 was completed. Its
            // two locked non-priority moves follow, and then three new unlocked priority units,
            // TEST020306, TEST020206 and TEST020106.
            assertTrue((listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201")));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue((listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010301")));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue((listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020302")));
            assertFalse(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue((listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020303")));
            assertFalse(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue((listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020306")));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertTrue((listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020206")));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertTrue((listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020106")));
            assertTrue(listRgc0Moves.get(6).isPriority());
            assertFalse(listRgc0Moves.get(6).isLocked());
            for (int i = 7; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // RGC2 keeps only TEST010501 of its earlier priority units at the head, followed by
            // eight locked non-priority moves and then two unlocked priority units.
            assertTrue((listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010501")));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());

            assertTrue((listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020505")));
            assertFalse(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue((listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020502")));
            assertFalse(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertTrue((listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503")));
            assertFalse(listRgc1Moves.get(3).isPriority());
            assertTrue(listRgc1Moves.get(3).isLocked());
            assertTrue((listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020504")));
            assertFalse(listRgc1Moves.get(4).isPriority());
            assertTrue(listRgc1Moves.get(4).isLocked());
            assertTrue((listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020405")));
            assertFalse(listRgc1Moves.get(5).isPriority());
            assertTrue(listRgc1Moves.get(5).isLocked());
            assertTrue((listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020402")));
            assertFalse(listRgc1Moves.get(6).isPriority());
            assertTrue(listRgc1Moves.get(6).isLocked());
            assertTrue((listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST020403")));
            assertFalse(listRgc1Moves.get(7).isPriority());
            assertTrue(listRgc1Moves.get(7).isLocked());
            assertTrue((listRgc1Moves.get(8).getUnit().getUnitId().equals("TEST020404")));
            assertFalse(listRgc1Moves.get(8).isPriority());
            assertTrue(listRgc1Moves.get(8).isLocked());
            assertTrue((listRgc1Moves.get(9).getUnit().getUnitId().equals("TEST020406")));
            assertTrue(listRgc1Moves.get(9).isPriority());
            assertFalse(listRgc1Moves.get(9).isLocked());
            assertTrue((listRgc1Moves.get(10).getUnit().getUnitId().equals("TEST020506")));
            assertTrue(listRgc1Moves.get(10).isPriority());
            assertFalse(listRgc1Moves.get(10).isLocked());
            // For RGC2, indexes 11 through 18 complete its 19 moves.
            for (int i = 11; i < 19; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            assertTrue((listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010801")));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue((listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010901")));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue((listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020902")));
            assertFalse(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertTrue((listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020903")));
            assertFalse(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());
            assertTrue((listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020904")));
            assertFalse(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue((listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020906")));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertTrue((listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020806")));
            assertTrue(listRgc2Moves.get(6).isPriority());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertTrue((listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020706")));
            assertTrue(listRgc2Moves.get(7).isPriority());
            assertFalse(listRgc2Moves.get(7).isLocked());

            // TEST010601 and its two follow-on units, TEST020602 and TEST020603, were on RGC2 in
            // phase two. They are now expected on RGC3, unlocked, at indexes 8 to 10.
            assertTrue((listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST010601")));
            assertTrue(listRgc2Moves.get(8).isPriority());
            assertFalse(listRgc2Moves.get(8).isLocked());

            assertTrue((listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020602")));
            assertFalse(listRgc2Moves.get(9).isPriority());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertTrue((listRgc2Moves.get(10).getUnit().getUnitId().equals("TEST020603")));
            assertFalse(listRgc2Moves.get(10).isPriority());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertTrue((listRgc2Moves.get(11).getUnit().getUnitId().equals("TEST020606")));
            assertTrue(listRgc2Moves.get(11).isPriority());
            assertFalse(listRgc2Moves.get(11).isLocked());
            // For RGC3, indexes 12 through 16 close out its 17 moves.
            for (int i = 12; i < 17; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            //Fourth phase execution
            LOGGER.info("Running solver for 4th phase...");
            startHibernateAtYard1111();
            // This iterates over the phase-three results. The phase-two positions are only
            // replaced when the named unit is found among these moves.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();

                // For RGC1 the position comes from TEST010301 and not from TEST010201, which is
                // also completed below. TEST010301 follows it in RGC1's phase-three order, so the
                // machine ends at the later of the two moves.
                if ("TEST010301".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction completedWiForRgc0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = completedWiForRgc0.getWiToPosition();
                }

                if ("TEST010501".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction completedWiForRgc1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = completedWiForRgc1.getWiToPosition();
                }

                // For RGC3, TEST010901 follows TEST010801 in phase three, so its to-position is
                // the one recorded. The local name mentions RGC1, but the value is stored in the
                // RGC3 variable.
                if ("TEST010901".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction completedWiForRgc1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = completedWiForRgc1.getWiToPosition();
                }

                // Five instructions are completed: both remaining priority units of RGC1, the one
                // of RGC2, and both of RGC3.
                if ("TEST010201".equals(unitId)
                        || "TEST010301".equals(unitId)
                        || "TEST010501".equals(unitId)
                        || "TEST010801".equals(unitId)
                        || "TEST010901".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            //To update CHE position
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    Serializable gkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, gkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
                if ("RGC2".equals(cheName)) {
                    Serializable gkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, gkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
                if ("RGC3".equals(cheName)) {
                    Serializable gkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, gkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                    che.setCheLastTime(ArgoUtils.timeNow());
                }
            }

            // Unlike phase three, no queue is toggled here; the session holding the completions
            // and position updates ends here, before the solve.
            endHibernate();

            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            LOGGER.info("Completed solver for 4th phase...");

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName))
                    rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(cheName))
                    rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(cheName))
                    rgcWorker2 = rgcWorker;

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
            // Totals fall from 51 to 46, which is exactly the five completed moves. The split
            // becomes 13/12/21, so RGC2 loses moves and RGC3 gains them.
            assertTrue((listRgc0Moves.size() == 13));
            assertTrue((listRgc1Moves.size() == 12));
            assertTrue((listRgc2Moves.size() == 21));
            
            // RGC1 has no priority units left at the head, so its two locked non-priority moves
            // come first, followed by the three unlocked priority units seen in phase three.
            assertTrue((listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020302")));
            assertFalse(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue((listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020303")));
            assertFalse(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue((listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020306")));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertFalse(listRgc0Moves.get(2).isLocked());
            assertTrue((listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020206")));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertTrue((listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020106")));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertFalse(listRgc0Moves.get(4).isLocked());
            for (int i = 5; i < 13; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // RGC2 is expected to have no locked moves at all. Its two priority units come first,
            // followed by TEST020402 and TEST020403, which were locked in phase three.
            assertTrue((listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020506")));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertFalse(listRgc1Moves.get(0).isLocked());
            assertTrue((listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020406")));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());
            assertTrue((listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020402")));
            assertFalse(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());
            assertTrue((listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020403")));
            assertFalse(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());
            for (int i = 4; i < 12; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // RGC3 now expects ten leading moves to be locked except index 9. This includes the
            // priority units TEST020906, TEST020806, TEST020706 and TEST010601, which were
            // unlocked in phase three.
            assertTrue((listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020902")));
            assertFalse(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue((listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020903")));
            assertFalse(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue((listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020904")));
            assertFalse(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue((listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020906")));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());
            assertTrue((listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020806")));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());
            assertTrue((listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020706")));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());

            assertTrue((listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST010601")));
            assertTrue(listRgc2Moves.get(6).isPriority());
            assertTrue(listRgc2Moves.get(6).isLocked());

            assertTrue((listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020602")));
            assertFalse(listRgc2Moves.get(7).isPriority());
            assertTrue(listRgc2Moves.get(7).isLocked());
            assertTrue((listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST020603")));
            assertFalse(listRgc2Moves.get(8).isPriority());
            assertTrue(listRgc2Moves.get(8).isLocked());
            assertTrue((listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020606")));
            assertTrue(listRgc2Moves.get(9).isPriority());
            assertFalse(listRgc2Moves.get(9).isLocked());
            for (int i = 10; i < 20; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            // Nothing reads the lists after this; the finally clause below still ends whatever
            // session is open.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            endHibernate();  //Close the session in case an assertion failed while it was open.
        }
    }
}
