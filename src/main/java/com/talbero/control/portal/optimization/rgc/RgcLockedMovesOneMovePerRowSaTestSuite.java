/*
 * Integration test that runs the RGC scheduler through repeated solve rounds on one yard. Each
 * round locks moves by giving their work instructions a chassis id, completes some locked moves
 * out of their scheduled order, and parks each RGC at the to-position of a move it just completed.
 * Changes are made in one Hibernate session, which is ended; the solve runs in a fresh session and
 * its results model is read afterwards. After every solve, the included moves are split by
 * assigned worker, sorted with IRgcMoveEmtComparator, and checked for count, unit order and locked
 * flags, so a change to any round shifts every later expectation.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Class for testing Rgc scheduler with locked moves, one move per row.
 */
public class RgcLockedMovesOneMovePerRowSaTestSuite extends BaseRgcSchedulerTestCase {

    /**
     * Used only by setUp, which purges the track plan with this name. The solves reach their plan
     * through data.getTrackPlanGkey() rather than through this constant.
     */
    private static final String TRACK_PLAN_NAME                          = "TRPL1";
    /**
     * Layout document passed to RgcSchedulerTestData at construction and loaded by initLayoutData.
     * The test loads it before the move document is set or loaded.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML      = "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";
    /**
     * Move document holding the units whose ids the test names in every lock, completion, position
     * and assertion block. The expected counts (15 per RGC at the start, 45 included moves in all)
     * come from this data together with the layout.
     */
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";

    /**
     * JUnit 3 style constructor: the test name is passed to the base class, which selects the test
     * method to run.
     */
    public RgcLockedMovesOneMovePerRowSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        // The base class is set up first, so the fixture behind startHibernateAtYard1111 exists
        // before the purge session below is opened.
        super.setUp();
        //Ensure that the track plan is purged before each run
        startHibernateAtYard1111();
        // The purge runs in its own session bracket, ended before any test method opens its own,
        // so each run starts without the plan's earlier state.
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }

    /**
     * Repeatedly locks moves (by assigning a chassis), completes previously locked moves, moves each RGC to the
     * position of its last completed move and re-solves, checking the locked sequence of each RGC after every solve.
     *
     * @throws Exception
     */
    public void testOutOfSequenceLockingAndExecuting() throws Exception {
        // The move document is left null here and set later, so that layout and moves can be
        // initialised in separate session brackets, in that order.
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
        startHibernateAtYard1111();
        // Layout data is created inside an open session and the session is ended straight away,
        // before the move data is touched.
        data.initLayoutData();
        endHibernate();

        //And data
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
        startHibernateAtYard1111();
        // Moves are initialised only after setMoveDataDocument, in a second session bracket.
        // initMoveData relies on the document set just above.
        data.initMoveData();
        endHibernate();

        startHibernateAtYard1111();
        // The finally block ends the session if the body leaves early, for example when
        // runRgcScheduler or a cast throws while a session opened here is still active.
        try {
            // First, baseline solve, made before anything is locked. Its results model is used
            // only to find the work instructions to lock, through each move's wiGkey.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            // The cast assumes the scheduler reports a RgcSchedulerSolveCompletionEvent. Any other
            // completion type fails the test here with a ClassCastException.
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            // The session is ended as soon as the model has been read. The model's moves and
            // workers are still read after this point, outside any session.
            endHibernate();

            //Position of the last completed move per RGC
            LocPosition locPositionForRGC0 = null;
            // All three positions start as null. In each round a position is replaced only when
            // its named unit is among the included moves, so otherwise the value from the previous
            // round is carried into the CHE update.
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;

            // These lists are reused in every round. They are filled from the current model,
            // sorted, asserted on, and then cleared so that the next round's counts are not
            // inflated by moves kept from an earlier model.
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
            IRgcWorker rgcWorker0 = null;
            // Worker references are set again after each solve from that solve's model, because
            // moves are matched to workers by object identity further down.
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            //Assigning a chassis to a move's work instruction makes it locked
            startHibernateAtYard1111();
            // First locking pass: three units per RGC, nine in all, take a chassis id. Each work
            // instruction is loaded by gkey in the current session, and only its assigned chassis
            // field is changed.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String moveUnitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(moveUnitId) || "TEST020102".equals(moveUnitId) || "TEST020103".equals(moveUnitId)
                        || "TEST010401".equals(moveUnitId) || "TEST020402".equals(moveUnitId) || "TEST020403".equals(moveUnitId)
                        || "TEST010701".equals(moveUnitId) || "TEST020702".equals(moveUnitId) || "TEST020703".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    // get loads the persistent WorkInstruction for the move's wiGkey. The cast
                    // expects that class back, so a gkey pointing elsewhere fails here.
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            // Ending the session before the solve keeps the chassis updates apart from the
            // scheduler run, which opens its own session bracket.
            endHibernate();
            startHibernateAtYard1111();
            // Second solve. This is the first one whose results should show the nine
            // chassis-assigned moves as locked.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // Name keys map one-off to variables: RGC1 to rgcWorker0, RGC2 to rgcWorker1, RGC3 to
            // rgcWorker2. Workers with any other name are ignored.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(workerName)) rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(workerName)) rgcWorker2 = rgcWorker;
            }
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Moves are bucketed by reference equality with worker objects taken from the same
                // model. A move with no assigned worker, or with a worker outside the three names,
                // lands in no list and is not counted.
                if (move.getAssignedWorker() == rgcWorker0) listRgc0Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker1) listRgc1Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker2) listRgc2Moves.add(move);
            }

            // Lists are ordered by estimated move time, with untimed moves last. Collections.sort
            // is stable, so moves with equal times keep the order in which getIncludedRgcMoves
            // returned them.
            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

            // 15 moves per RGC, 45 in total, are included before any completion. Each later round
            // completes two moves per RGC, so the expected size drops by two: 15, 13, 11, 9, 7, 5,
            // 3, 1.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);
            // The three moves just given a chassis must head RGC1's schedule in this exact order.
            // Every later move in the sorted list must be unlocked.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            // Positions 3 to 14 must all be unlocked. Only the chassis-assigned moves may carry
            // the locked flag after this solve.
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());
            assertFalse(listRgc0Moves.get(7).isLocked());
            assertFalse(listRgc0Moves.get(8).isLocked());
            assertFalse(listRgc0Moves.get(9).isLocked());
            assertFalse(listRgc0Moves.get(10).isLocked());
            assertFalse(listRgc0Moves.get(11).isLocked());
            assertFalse(listRgc0Moves.get(12).isLocked());
            assertFalse(listRgc0Moves.get(13).isLocked());
            assertFalse(listRgc0Moves.get(14).isLocked());

            // RGC2 mirrors RGC1: its three chassis-assigned units lead in order and the remaining
            // twelve are unlocked.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertFalse(listRgc1Moves.get(3).isLocked());
            assertFalse(listRgc1Moves.get(4).isLocked());
            assertFalse(listRgc1Moves.get(5).isLocked());
            assertFalse(listRgc1Moves.get(6).isLocked());
            assertFalse(listRgc1Moves.get(7).isLocked());
            assertFalse(listRgc1Moves.get(8).isLocked());
            assertFalse(listRgc1Moves.get(9).isLocked());
            assertFalse(listRgc1Moves.get(10).isLocked());
            assertFalse(listRgc1Moves.get(11).isLocked());
            assertFalse(listRgc1Moves.get(12).isLocked());
            assertFalse(listRgc1Moves.get(13).isLocked());
            assertFalse(listRgc1Moves.get(14).isLocked());

            // RGC3 follows the same pattern with its own three units at the head of the sorted
            // list.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());
            assertFalse(listRgc2Moves.get(13).isLocked());
            assertFalse(listRgc2Moves.get(14).isLocked());

            // Cleared before the next round refills the lists from a new results model.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // A new session opens for one pass over the previous solve's moves. In that pass each
            // move can be locked, have its to-position recorded, and be completed, in that order.
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String moveUnitId = move.getUnit().getUnitId();
                //Lock the next moves
                if ("TEST020104".equals(moveUnitId) || "TEST020105".equals(moveUnitId) || "TEST020404".equals(moveUnitId)
                        || "TEST020405".equals(moveUnitId) || "TEST020704".equals(moveUnitId) || "TEST020705".equals(moveUnitId)) {
                    // Round two gives a chassis to two further units per RGC. They join
                    // TEST020102, TEST020403 and TEST010701, which stay locked because they are
                    // not completed in this pass.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }

                //Remember the last position of each RGC
                if ("TEST020103".equals(moveUnitId)) {
                    // RGC1's new position is read from TEST020103's work instruction. That move is
                    // completed later in this same iteration, so the position is read before
                    // completeForMockTestUnit is called on it.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST020402".equals(moveUnitId)) {
                    // RGC2 is placed at TEST020402's to-position even though TEST020403, which
                    // follows it in the sorted list, stays uncompleted. This mimics execution out
                    // of the scheduled order.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST020703".equals(moveUnitId)) {
                    // RGC3's position comes from TEST020703. TEST020702 is also completed this
                    // round, while TEST010701 at the head of its list stays open.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                //Complete the executed moves
                if ("TEST010101".equals(moveUnitId) || "TEST020103".equals(moveUnitId) || "TEST010401".equals(moveUnitId)
                        || "TEST020402".equals(moveUnitId) || "TEST020702".equals(moveUnitId) || "TEST020703".equals(moveUnitId)) {
                    // Two moves per RGC are completed, and they are not the first two in each
                    // sorted list. For RGC1, TEST010101 and TEST020103 are completed while
                    // TEST020102, sorted between them, stays locked and heads the next list.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            //Move each RGC to its last position
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                // CHE rows are found through each worker's gkey from the results model, and each
                // gets the position recorded above. A position whose unit was not found in this
                // pass stays at its earlier value, which is null in the first round.
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    // get loads the Che entity by the worker's gkey. The cast assumes the RGC
                    // workers are backed by Che records.
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                } else if ("RGC2".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                } else if ("RGC3".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            // The completions and CHE positions set in this session are kept apart from the solve
            // that follows, which opens its own session.
            endHibernate();
            startHibernateAtYard1111();
            // Third solve. It must keep the remaining locked moves at the head of each schedule,
            // starting from the new CHE positions.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                // Workers are looked up again from the new model. The references from the previous
                // model would not be identical to this model's assigned workers.
                if ("RGC1".equals(workerName)) rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(workerName)) rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(workerName)) rgcWorker2 = rgcWorker;
            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) listRgc0Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker1) listRgc1Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker2) listRgc2Moves.add(move);
            }

            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

            // 13 per RGC: 15 minus the two moves completed per RGC in the previous pass.
            assertTrue(listRgc0Moves.size() == 13);
            assertTrue(listRgc1Moves.size() == 13);
            assertTrue(listRgc2Moves.size() == 13);
            // TEST020102 stays first for RGC1 although it was locked before TEST020104 and
            // TEST020105 and the moves on either side of it were completed.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020104"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020105"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertFalse(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());
            assertFalse(listRgc0Moves.get(7).isLocked());
            assertFalse(listRgc0Moves.get(8).isLocked());
            assertFalse(listRgc0Moves.get(9).isLocked());
            assertFalse(listRgc0Moves.get(10).isLocked());
            assertFalse(listRgc0Moves.get(11).isLocked());
            assertFalse(listRgc0Moves.get(12).isLocked());

            // RGC2 keeps TEST020403, its one locked move not yet completed, ahead of the two moves
            // locked this round.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020404"));
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020405"));
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertFalse(listRgc1Moves.get(3).isLocked());
            assertFalse(listRgc1Moves.get(4).isLocked());
            assertFalse(listRgc1Moves.get(5).isLocked());
            assertFalse(listRgc1Moves.get(6).isLocked());
            assertFalse(listRgc1Moves.get(7).isLocked());
            assertFalse(listRgc1Moves.get(8).isLocked());
            assertFalse(listRgc1Moves.get(9).isLocked());
            assertFalse(listRgc1Moves.get(10).isLocked());
            assertFalse(listRgc1Moves.get(11).isLocked());
            assertFalse(listRgc1Moves.get(12).isLocked());

            // RGC3's TEST010701, which was not completed, still leads its list, followed by the
            // two units locked in the latest pass.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020704"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020705"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());
            assertFalse(listRgc2Moves.get(11).isLocked());
            assertFalse(listRgc2Moves.get(12).isLocked());

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Round three locks TEST020202/203 for RGC1, TEST020504/505 for RGC2, and TEST010801
            // with TEST020802 for RGC3. It completes the two moves per RGC locked or left over
            // from the previous round.
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String moveUnitId = move.getUnit().getUnitId();
                //Lock the next moves
                if ("TEST020202".equals(moveUnitId) || "TEST020203".equals(moveUnitId) || "TEST020504".equals(moveUnitId)
                        || "TEST020505".equals(moveUnitId) || "TEST010801".equals(moveUnitId) || "TEST020802".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }

                //Remember the last position of each RGC
                if ("TEST020105".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    // RGC1 is placed at TEST020105, the second of its two moves completed in this
                    // pass.
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST020405".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST020704".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    // For RGC3 the position comes from TEST020704 rather than from TEST010701, the
                    // other move completed in this pass.
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                //Complete the executed moves
                if ("TEST020104".equals(moveUnitId) || "TEST020105".equals(moveUnitId) || "TEST020404".equals(moveUnitId)
                        || "TEST020405".equals(moveUnitId) || "TEST010701".equals(moveUnitId) || "TEST020704".equals(moveUnitId)) {
                    // Completing TEST010701 here removes the move that headed RGC3's list for two
                    // solves. TEST020705, locked last round, then moves to the front.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            //Move each RGC to its last position
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                } else if ("RGC2".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                } else if ("RGC3".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            endHibernate();
            startHibernateAtYard1111();
            // Fourth solve. Its expected locked prefixes now include units that no chassis pass in
            // this method has touched yet.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(workerName)) rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(workerName)) rgcWorker2 = rgcWorker;
            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) listRgc0Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker1) listRgc1Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker2) listRgc2Moves.add(move);
            }

            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

            // 11 per RGC. RGC1 now has four locked moves: TEST010201 is asserted locked here,
            // between TEST020102 and TEST020202, although none of the chassis passes so far has
            // named it.
            assertTrue(listRgc0Moves.size() == 11);
            assertTrue(listRgc1Moves.size() == 11);
            assertTrue(listRgc2Moves.size() == 11);
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020202"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());
            assertFalse(listRgc0Moves.get(7).isLocked());
            assertFalse(listRgc0Moves.get(8).isLocked());
            assertFalse(listRgc0Moves.get(9).isLocked());
            assertFalse(listRgc0Moves.get(10).isLocked());

            // RGC2 must show six locked moves. TEST010501, TEST020502 and TEST020503 are asserted
            // locked although this method has not yet given them a chassis; only TEST020504 and
            // TEST020505 got one in the last pass.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020502"));
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020504"));
            assertTrue(listRgc1Moves.get(4).isLocked());
            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020505"));
            assertTrue(listRgc1Moves.get(5).isLocked());
            assertFalse(listRgc1Moves.get(6).isLocked());
            assertFalse(listRgc1Moves.get(7).isLocked());
            assertFalse(listRgc1Moves.get(8).isLocked());
            assertFalse(listRgc1Moves.get(9).isLocked());
            assertFalse(listRgc1Moves.get(10).isLocked());

            // RGC3's head is TEST020705, locked two rounds earlier and never completed since,
            // ahead of the two units locked in the last pass.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020705"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020802"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());
            assertFalse(listRgc2Moves.get(9).isLocked());
            assertFalse(listRgc2Moves.get(10).isLocked());

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Round four locks TEST020204/205, TEST010601/020602 and TEST020803/804, then
            // completes TEST020202/203, TEST020504/505 and TEST020705 with TEST010801.
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String moveUnitId = move.getUnit().getUnitId();
                //Lock the next moves
                if ("TEST020204".equals(moveUnitId) || "TEST020205".equals(moveUnitId) || "TEST010601".equals(moveUnitId)
                        || "TEST020602".equals(moveUnitId) || "TEST020803".equals(moveUnitId) || "TEST020804".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }

                //Remember the last position of each RGC
                if ("TEST020203".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // RGC1's position comes from TEST020203, which is also completed in this pass.
                    // The recorded to-position is read before completion, as in every earlier
                    // round.
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST020505".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST010801".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // TEST010801 supplies RGC3's position and is itself completed below.
                    // TEST020802, locked with it, stays open.
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                //Complete the executed moves
                if ("TEST020202".equals(moveUnitId) || "TEST020203".equals(moveUnitId) || "TEST020504".equals(moveUnitId)
                        || "TEST020505".equals(moveUnitId) || "TEST020705".equals(moveUnitId) || "TEST010801".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            //Move each RGC to its last position
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                } else if ("RGC2".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                } else if ("RGC3".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            endHibernate();
            startHibernateAtYard1111();
            // Fifth solve. RGC2's locked prefix should grow to six entries again, with TEST010601
            // and TEST020602 added after the four older locks.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(workerName)) rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(workerName)) rgcWorker2 = rgcWorker;
            }
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) listRgc0Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker1) listRgc1Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker2) listRgc2Moves.add(move);
            }

            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

            // 9 per RGC. RGC1 still starts with TEST020102 and TEST010201, followed by the two
            // units locked in the last pass.
            assertTrue(listRgc0Moves.size() == 9);
            assertTrue(listRgc1Moves.size() == 9);
            assertTrue(listRgc2Moves.size() == 9);
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020204"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020205"));
            assertTrue(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());
            assertFalse(listRgc0Moves.get(7).isLocked());
            assertFalse(listRgc0Moves.get(8).isLocked());

            // RGC2's six locked moves keep the same first four units as in the previous check.
            // Only the last two differ: TEST010601 and TEST020602 replace the completed TEST020504
            // and TEST020505.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020502"));
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(4).isLocked());
            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020602"));
            assertTrue(listRgc1Moves.get(5).isLocked());
            assertFalse(listRgc1Moves.get(6).isLocked());
            assertFalse(listRgc1Moves.get(7).isLocked());
            assertFalse(listRgc1Moves.get(8).isLocked());

            // RGC3 has three locked moves, all given a chassis by this method: TEST020802 from
            // round three, and TEST020803/804 from the latest pass.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020802"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020803"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020804"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());
            assertFalse(listRgc2Moves.get(7).isLocked());
            assertFalse(listRgc2Moves.get(8).isLocked());

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Round five completes TEST020102, which headed RGC1's list since the second solve.
            // TEST010201 then leads RGC1 in the next check.
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String moveUnitId = move.getUnit().getUnitId();
                //Lock the next moves
                if ("TEST010301".equals(moveUnitId) || "TEST020302".equals(moveUnitId) || "TEST020603".equals(moveUnitId)
                        || "TEST020604".equals(moveUnitId) || "TEST020805".equals(moveUnitId) || "TEST010901".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }

                //Remember the last position of each RGC
                if ("TEST020204".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // RGC1 is moved to TEST020204's to-position. TEST020205, locked with it, is
                    // not completed until the following round.
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST020602".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST020803".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // RGC3's position comes from TEST020803. TEST020804, locked in the same pass,
                    // is left for a later completion.
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                //Complete the executed moves
                if ("TEST020102".equals(moveUnitId) || "TEST020204".equals(moveUnitId) || "TEST010601".equals(moveUnitId)
                        || "TEST020602".equals(moveUnitId) || "TEST020802".equals(moveUnitId) || "TEST020803".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            //Move each RGC to its last position
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                } else if ("RGC2".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                } else if ("RGC3".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            endHibernate();
            startHibernateAtYard1111();
            // Sixth solve. Expected locked prefixes are four moves for RGC1, six for RGC2 and
            // three for RGC3.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(workerName)) rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(workerName)) rgcWorker2 = rgcWorker;
            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) listRgc0Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker1) listRgc1Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker2) listRgc2Moves.add(move);
            }

            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

            // 7 per RGC. RGC1's four locked moves run TEST010201, TEST020205, then the two units
            // locked in the last pass.
            assertTrue(listRgc0Moves.size() == 7);
            assertTrue(listRgc1Moves.size() == 7);
            assertTrue(listRgc2Moves.size() == 7);
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020205"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020302"));
            assertTrue(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());
            assertFalse(listRgc0Moves.get(5).isLocked());
            assertFalse(listRgc0Moves.get(6).isLocked());

            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020502"));
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(3).isLocked());
            // TEST020603 got its chassis above and is completed in the next round.
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020603"));
            assertTrue(listRgc1Moves.get(4).isLocked());
            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020604"));
            assertTrue(listRgc1Moves.get(5).isLocked());
            // Only position 6 is left unlocked for RGC2, so six of its seven moves are expected to
            // be locked.
            assertFalse(listRgc1Moves.get(6).isLocked());

            // RGC3 keeps TEST020804 from the previous pass ahead of the two units newly given a
            // chassis.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020804"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020805"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());
            assertFalse(listRgc2Moves.get(5).isLocked());
            assertFalse(listRgc2Moves.get(6).isLocked());

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Round six also assigns a chassis to TEST010501, which the earlier solves already
            // reported as locked, before it is completed in the next round.
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String moveUnitId = move.getUnit().getUnitId();
                //Lock the next moves
                if ("TEST020303".equals(moveUnitId) || "TEST020304".equals(moveUnitId) || "TEST020605".equals(moveUnitId)
                        || "TEST010501".equals(moveUnitId) || "TEST020902".equals(moveUnitId) || "TEST020903".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }

                //Remember the last position of each RGC
                if ("TEST010301".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // RGC1's position is read from TEST010301, completed in this pass together
                    // with TEST020205.
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST020604".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST020805".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                //Complete the executed moves
                if ("TEST020205".equals(moveUnitId) || "TEST010301".equals(moveUnitId) || "TEST020603".equals(moveUnitId)
                        || "TEST020604".equals(moveUnitId) || "TEST020804".equals(moveUnitId) || "TEST020805".equals(moveUnitId)) {
                    // After these completions RGC2 still holds TEST020403, locked since the second
                    // solve. It is still uncompleted at the end.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            //Move each RGC to its last position
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                } else if ("RGC2".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                } else if ("RGC3".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            endHibernate();
            startHibernateAtYard1111();
            // Seventh solve. All five of RGC2's moves are expected to be locked, while RGC1 and
            // RGC3 keep an unlocked tail.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(workerName)) rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(workerName)) rgcWorker2 = rgcWorker;
            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) listRgc0Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker1) listRgc1Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker2) listRgc2Moves.add(move);
            }

            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

            // 5 per RGC. RGC1 has four locked moves and one unlocked tail move at index 4.
            assertTrue(listRgc0Moves.size() == 5);
            assertTrue(listRgc1Moves.size() == 5);
            assertTrue(listRgc2Moves.size() == 5);
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020302"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(2).isLocked());
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020304"));
            assertTrue(listRgc0Moves.get(3).isLocked());
            assertFalse(listRgc0Moves.get(4).isLocked());

            // Every one of RGC2's five remaining moves must be locked, so its list has no unlocked
            // tail.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020502"));
            assertTrue(listRgc1Moves.get(2).isLocked());
            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(3).isLocked());
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020605"));
            assertTrue(listRgc1Moves.get(4).isLocked());

            // RGC3 has three locked moves and two unlocked ones at indices 3 and 4.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020902"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertFalse(listRgc2Moves.get(3).isLocked());
            assertFalse(listRgc2Moves.get(4).isLocked());

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Round seven locks every move still unlocked in the last check, including TEST010201
            // and TEST020502/503. After the next solve, all remaining moves are expected to be
            // locked.
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String moveUnitId = move.getUnit().getUnitId();
                //Lock the next moves
                if ("TEST020305".equals(moveUnitId) || "TEST010201".equals(moveUnitId) || "TEST020502".equals(moveUnitId)
                        || "TEST020503".equals(moveUnitId) || "TEST020904".equals(moveUnitId) || "TEST020905".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }

                //Remember the last position of each RGC
                if ("TEST020303".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // RGC1 is placed at TEST020303, which is completed below alongside TEST020302.
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST020605".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST020902".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                //Complete the executed moves
                if ("TEST020302".equals(moveUnitId) || "TEST020303".equals(moveUnitId) || "TEST020605".equals(moveUnitId)
                        || "TEST010501".equals(moveUnitId) || "TEST010901".equals(moveUnitId) || "TEST020902".equals(moveUnitId)) {
                    // RGC2 completes TEST020605 and TEST010501. TEST020403 stays at the head and
                    // TEST020502/503 follow it.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            //Move each RGC to its last position
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                } else if ("RGC2".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                } else if ("RGC3".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            endHibernate();
            startHibernateAtYard1111();
            // Eighth solve. Three moves per RGC remain, and all of them are expected to be locked.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(workerName)) rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(workerName)) rgcWorker2 = rgcWorker;
            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) listRgc0Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker1) listRgc1Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker2) listRgc2Moves.add(move);
            }

            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

            // 3 per RGC, each one asserted locked. Since no unlocked moves remain, the isLocked
            // checks cover every entry.
            assertTrue(listRgc0Moves.size() == 3);
            assertTrue(listRgc1Moves.size() == 3);
            assertTrue(listRgc2Moves.size() == 3);
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020304"));
            assertTrue(listRgc0Moves.get(1).isLocked());
            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020305"));
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020502"));
            assertTrue(listRgc1Moves.get(1).isLocked());
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(2).isLocked());

            // RGC3's list is made of the three units that received a chassis in the last two
            // passes: TEST020903, TEST020904 and TEST020905.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020904"));
            assertTrue(listRgc2Moves.get(1).isLocked());
            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020905"));
            assertTrue(listRgc2Moves.get(2).isLocked());

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Final pass with no new locks, because every remaining move is already locked. It
            // records positions and completes the second and third moves of each RGC.
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String moveUnitId = move.getUnit().getUnitId();

                //Remember the last position of each RGC
                if ("TEST020305".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // RGC1's last position comes from TEST020305, the later of the two moves it
                    // completes here.
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST020503".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
                }
                if ("TEST020904".equals(moveUnitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // RGC3 moves to TEST020904's to-position. TEST020905 is left open and becomes
                    // its only remaining move.
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                //Complete the executed moves
                if ("TEST020304".equals(moveUnitId) || "TEST020305".equals(moveUnitId) || "TEST020502".equals(moveUnitId)
                        || "TEST020503".equals(moveUnitId) || "TEST020903".equals(moveUnitId) || "TEST020904".equals(moveUnitId)) {
                    // Six completions leave exactly one move per RGC: 45 included moves at the
                    // start, minus 7 rounds of 6 completions, leaves 3.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            //Move each RGC to its last position
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                } else if ("RGC2".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                } else if ("RGC3".equals(workerName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }
            endHibernate();
            startHibernateAtYard1111();
            // Last solve. Each RGC should keep only its single remaining locked move.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String workerName = rgcWorker.getNameKey();
                if ("RGC1".equals(workerName)) rgcWorker0 = rgcWorker;
                else if ("RGC2".equals(workerName)) rgcWorker1 = rgcWorker;
                else if ("RGC3".equals(workerName)) rgcWorker2 = rgcWorker;
            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) listRgc0Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker1) listRgc1Moves.add(move);
                else if (move.getAssignedWorker() == rgcWorker2) listRgc2Moves.add(move);
            }

            Collections.sort(listRgc0Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new IRgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new IRgcMoveEmtComparator());

            // One move per RGC remains: TEST010201 for RGC1, TEST020403 for RGC2 and TEST020905
            // for RGC3, each still locked.
            assertTrue(listRgc0Moves.size() == 1);
            assertTrue(listRgc1Moves.size() == 1);
            assertTrue(listRgc2Moves.size() == 1);
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(0).isLocked());
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(0).isLocked());
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020905"));
            assertTrue(listRgc2Moves.get(0).isLocked());

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            // Runs after a normal finish as well as after an exception, so it also follows the
            // endHibernate that closed the last solve's session.
            endHibernate();
        }

    }

    /**
     * Orders moves by estimated move time; moves without one go last.
     */
    class IRgcMoveEmtComparator implements Comparator<IRgcMove> {
        /**
         * Orders moves by their estimated move time, from earliest to latest, and puts untimed
         * moves last. For times 10, null and 5 the result is 5, 10, null. Two untimed moves
         * compare equal, so Collections.sort leaves them in their incoming order.
         */
        @Override
        public int compare(@NotNull final IRgcMove inRgcMove1, @NotNull final IRgcMove inRgcMove2) {
            // Both times missing counts as a tie. This avoids calling compareTo on null in the
            // final return.
            if (inRgcMove1.getEstimatedMoveTime() == null && inRgcMove2.getEstimatedMoveTime() == null) {
                return 0;
            } else if (inRgcMove1.getEstimatedMoveTime() != null && inRgcMove2.getEstimatedMoveTime() == null) {
                // A timed move sorts before an untimed one. So a move with estimated time 5 comes
                // before a move whose time is null.
                return -1;
            } else if (inRgcMove1.getEstimatedMoveTime() == null && inRgcMove2.getEstimatedMoveTime() != null) {
                return 1;
            }
            // Reached only when both times are non-null. Ordering then follows the natural
            // compareTo of the estimated-time type, ascending.
            return inRgcMove1.getEstimatedMoveTime().compareTo(inRgcMove2.getEstimatedMoveTime());
        }
    }

}
