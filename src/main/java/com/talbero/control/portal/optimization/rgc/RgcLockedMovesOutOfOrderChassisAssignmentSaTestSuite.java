/*
 * Runs the RGC scheduler eight times against one track plan built from two XML data sets, and
 * changes the stored work between runs. Before each rerun it sets a chassis id on some work
 * instructions, completes others, and moves each RGC's Che to the to-position of one completed
 * instruction. After each run it splits the included moves of the new results model by assigned
 * worker, sorts each list with RgcMoveEmtComparator, and asserts list sizes, unit order and locked
 * flags. Each block edits the work instructions reached through the previous block's results
 * model, so the blocks must run in their written order.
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
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Checks the locking of RGC moves when chassis are assigned to moves out of order over successive scheduler runs.
 */
public class RgcLockedMovesOutOfOrderChassisAssignmentSaTestSuite extends BaseRgcSchedulerTestCase {

  /**
   * Only setUp uses this name, to purge a track plan before the test; every scheduler run is
   * pointed at the plan through data.getTrackPlanGkey() instead.
   */
  private static final String TRACK_PLAN_NAME = "TRPL1";
  /**
   * Yard layout document read by initLayoutData; it is loaded before the move document because the
   * moves are created against this layout.
   */
  private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcBaseLayoutData.xml";
  /**
   * Move document set on the test data after the layout has been built; every unit id asserted
   * below, such as TEST010101, has to be a unit in this data, or the lookups by unit id find no
   * move.
   */
  private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesBase.xml";

  /**
   * Passes the test name straight to the base test case, which uses it to pick the test method to
   * run.
   */
  public RgcLockedMovesOutOfOrderChassisAssignmentSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    // Base setup runs first, so the purge below runs with whatever environment the base class
    // prepares.
    super.setUp();
    // The purge gets its own session, ended at once, so the test method starts with no track plan
    // of that name left over and opens its own sessions from a clean state.
    startHibernateAtYard1111();
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
    endHibernate();
  }

  /**
   * Loads the locked layout and move data and runs the RGC scheduler.
   * Each following run assigns chassis to some moves of each worker, completes earlier moves,
   * places each RGC at the position of its last completed move and reruns the scheduler,
   * then checks the order and locking of the moves of every worker.
   * @throws Exception
   */
  public void testOutOfSequenceLockingAndExecuting() throws Exception {


    // The second argument is null here; the move document is supplied later through
    // setMoveDataDocument, after the layout exists.
    RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
    // The layout is created and its session ended before any move data is loaded, so the moves are
    // built against a finished layout.
    startHibernateAtYard1111();
    data.initLayoutData();//create the yard layout data
    endHibernate();


    data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
    // Move data is loaded in a second, separate session, after setMoveDataDocument has named the
    // document it reads.
    startHibernateAtYard1111();
    data.initMoveData();
    endHibernate();

    // This session stays open for the first scheduler run only; if anything throws before it is
    // ended, the finally block at the end of the method ends it.
    startHibernateAtYard1111();
    try {
      // First run on the untouched data; its results model is used by the RUN 1 block only to find
      // the work instructions of the named units, and nothing about it is asserted.
      ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());

      // The cast expects the scheduler's own completion event type; any other completion event
      // stops the test with a ClassCastException.
      RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      // The model holds the included moves and the workers; each block below reads it to find work
      // instructions and then replaces it with the model of its own run.
      IRgcModel resultsModel = completionEvent.getResultsModel();
      endHibernate();//end the hibernate before running assertions

      // These positions carry over from block to block. A block overwrites one only when the named
      // unit is among the previous model's included moves; otherwise the earlier value stays, and
      // before RUN 2 that value is null.
      LocPosition locPositionForRGC0 = null;
      LocPosition locPositionForRGC1 = null;
      LocPosition locPositionForRGC2 = null;

      // One list per worker, reused by every block and cleared at the end of each block so the
      // next run's moves are not mixed with older ones.
      List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
      List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
      List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

      // Rebound after every scheduler run, because each run returns a new model and the moves of
      // that model are matched to its worker objects by reference.
      IRgcWorker rgcWorker0 = null;
      IRgcWorker rgcWorker1 = null;
      IRgcWorker rgcWorker2 = null;

      {//RUN 1 - assign chassis to the first three moves of each worker
        // Chassis ids are set in their own session, which is ended before the scheduler runs
        // again, so the rerun starts after the edits are done.
        startHibernateAtYard1111();
        // The previous model maps each unit id to the gkey of its work instruction; only moves it
        // reports as included can be edited here.
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          String unitId = move.getUnit().getUnitId();
          // Three units per worker get a chassis; after the rerun the assertions expect exactly
          // these nine moves at the front of their worker lists and locked.
          if ("TEST010101".equals(unitId) || "TEST020102".equals(unitId) || "TEST020103".equals(unitId)//for worker 0
                  || "TEST010401".equals(unitId) || "TEST020402".equals(unitId) || "TEST020403".equals(unitId)//for worker 1
                  || "TEST010701".equals(unitId) || "TEST020702".equals(unitId) || "TEST020703".equals(unitId)//for worker 2
                  ) {
            Long wiGkey = move.getWiGkey();
            // The work instruction is loaded by gkey inside the open session, and the chassis id
            // is set on that loaded entity.
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
          }
        }
        endHibernate();

        startHibernateAtYard1111();
        // Second run on the same track plan, now with nine chassis ids set; these results are the
        // first ones the test asserts on.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();//end the hibernate before running assertions


        // Workers are found by name key: RGC1 goes to rgcWorker0, RGC2 to rgcWorker1 and RGC3 to
        // rgcWorker2. A name missing from the model leaves the variable as it was, null in this
        // first block.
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

        // Assigned workers are compared with ==, so each move goes to a list only if it points at
        // the same worker object taken from this model. While a worker variable is still null, a
        // move with no assigned worker would match it.
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          if (move.getAssignedWorker() == rgcWorker0) {
            listRgc0Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker1) {
            listRgc1Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker2) {
            listRgc2Moves.add(move);
          }
        }

        // Sorting fixes the index of each move, so every expected unit id at get(0), get(1) and so
        // on holds only for the order RgcMoveEmtComparator gives.
        Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());


        // Fifteen moves per worker, forty-five in all. Each later block completes two moves per
        // worker, so the expected size falls by two per run: 13, 11, 9, 7, 5, 3 and then 1.
        assertTrue(listRgc0Moves.size() == 15);
        assertTrue(listRgc1Moves.size() == 15);
        assertTrue(listRgc2Moves.size() == 15);

        // The three moves of RGC1 given a chassis above are expected first in sorted order, in the
        // order TEST010101, TEST020102, TEST020103, and each is expected locked.
        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
        assertTrue(listRgc0Moves.get(1).isLocked());

        assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020103"));
        assertTrue(listRgc0Moves.get(2).isLocked());

        // The twelve moves of RGC1 without a chassis, indexes 3 to 14, are each expected unlocked.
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

        // RGC2 follows the same pattern: its three chassis moves first and locked, then twelve
        // unlocked moves.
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


        // RGC3 likewise: TEST010701, TEST020702 and TEST020703 at indexes 0 to 2 and locked, the
        // other twelve unlocked.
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

        // Clearing here lets the next block fill the lists from its own run without the moves kept
        // from this one.
        listRgc0Moves.clear();
        listRgc1Moves.clear();
        listRgc2Moves.clear();
      }



      {//RUN 2 - complete two moves per worker, place each worker at its last completed move and assign chassis to the next two moves
        // One pass over the previous model does three independent things for each move: sets a
        // chassis id, records a position, and completes the work instruction. A single move can
        // match more than one of these checks.
        startHibernateAtYard1111();
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          String unitId = move.getUnit().getUnitId();
          // Two moves per worker that had no chassis get one now; after the rerun they are
          // expected just behind the one locked move each worker still keeps from RUN 1.
          if ("TEST020104".equals(unitId) || "TEST020105".equals(unitId)//rgc0
                  || "TEST020404".equals(unitId) || "TEST020405".equals(unitId)//rgc1
                  || "TEST020704".equals(unitId) || "TEST020705".equals(unitId)//rgc2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
          }

          // Each worker's position comes from the to-position of one move that is completed later
          // in this same iteration. The position is read before the completion call below, so it
          // is taken from the instruction as it was before completion.
          if ("TEST020103".equals(unitId)) {//rgc0
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
          } else if ("TEST020402".equals(unitId)) {//rgc1
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
          } else if ("TEST020703".equals(unitId)) {//rgc2
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
          }
          // Completion skips one move per worker on purpose, out of order. RGC1 completes
          // TEST010101 and TEST020103 but keeps TEST020102, RGC2 keeps TEST020403, and RGC3
          // completes TEST020702 and TEST020703 but keeps TEST010701, its first move.
          if ("TEST010101".equals(unitId)//rgc0
                  || "TEST020103".equals(unitId)
                  || "TEST010401".equals(unitId)//rgc1
                  || "TEST020402".equals(unitId)
                  || "TEST020702".equals(unitId)//rgc2
                  || "TEST020703".equals(unitId)) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            // Completing the instruction takes the move out of the work the next run schedules;
            // that is what reduces each list from 15 to 13.
            wi.completeForMockTestUnit();
          }


        }
        // The three checks are separate ifs, but the names differ, so each worker gets at most one
        // position. If a position variable is still null because its unit was not found, null is
        // what gets written to the Che.
        for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
          String cheName = rgcWorker.getNameKey();
          if ("RGC1".equals(cheName)) {
            Serializable cheGkey = rgcWorker.getGkey();
            // The Che entity is loaded by the worker's gkey, so this worker object has to come
            // from the same model the loop iterates.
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
        // Ending the session here, before the scheduler run, finishes this block's edits first, so
        // the run starts from the changed chassis ids, completions and Che positions.
        endHibernate();

        startHibernateAtYard1111();
        // Rerun after two completions per worker; the model returned here replaces the one the
        // edits above were based on.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();//end the hibernate before running assertions

        // The old worker objects belong to the previous model and would match none of the new
        // moves under ==, so they are looked up again by name.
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
        // The lists are empty here because the previous block cleared them, so they hold only this
        // run's moves.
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


        // 15 moves minus the 2 completed per worker leaves 13 in each list.
        assertTrue(listRgc0Moves.size() == 13);
        assertTrue(listRgc1Moves.size() == 13);
        assertTrue(listRgc2Moves.size() == 13);

        // RGC1 keeps TEST020102 from RUN 1 at the front and locked even though its neighbours were
        // completed around it, and then the two moves that got a chassis in this block.
        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020104"));
        assertTrue(listRgc0Moves.get(1).isLocked());

        assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020105"));
        assertTrue(listRgc0Moves.get(2).isLocked());

        // Indexes 3 to 12, ten moves per worker, are expected unlocked; none of them has had a
        // chassis set by this test so far.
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



        // For RGC2 the leftover locked move is TEST020403, the third of its RUN 1 chassis moves,
        // followed by TEST020404 and TEST020405.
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


        // For RGC3 the leftover is TEST010701, its first RUN 1 move, because this block completed
        // the second and third of them instead.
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
        // Cleared for RUN 3, which again reads its moves from the model just returned.
        listRgc0Moves.clear();
        listRgc1Moves.clear();
        listRgc2Moves.clear();
      }


      {//RUN 3 - complete two moves per worker, place each worker at its last completed move and assign chassis to the next two moves

        // From this block on the same pattern repeats: each block chassis-assigns the next two
        // moves, completes the two that got a chassis in the previous block, and moves each Che to
        // one of those just completed.
        startHibernateAtYard1111();
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          String unitId = move.getUnit().getUnitId();
          // TEST010801 and TEST020802 get a chassis for RGC3; both are expected locked after the
          // rerun, behind TEST020705.
          if ("TEST020202".equals(unitId) || "TEST020203".equals(unitId)//rgc 0
                  || "TEST020504".equals(unitId) || "TEST020505".equals(unitId)//rgc 1
                  || "TEST010801".equals(unitId) || "TEST020802".equals(unitId)//rgc 2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
          }
          // Positions this time come from TEST020105, TEST020405 and TEST020704, each of them
          // completed in this same pass.
          if ("TEST020105".equals(unitId)) {//rgc0
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
          } else if ("TEST020405".equals(unitId)) {//rgc1
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
          } else if ("TEST020704".equals(unitId)) {//rgc2
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
          }

          // These are exactly the six moves that got a chassis in RUN 2. RGC3 completes TEST010701
          // and TEST020704 and leaves TEST020705 behind.
          if ("TEST020104".equals(unitId) || "TEST020105".equals(unitId)//rgc0
                  || "TEST020404".equals(unitId) || "TEST020405".equals(unitId)//rgc1
                  || "TEST010701".equals(unitId) || "TEST020704".equals(unitId)//rgc2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.completeForMockTestUnit();
          }
        }

        // Each Che gets the position recorded in this pass; a unit missing from the model would
        // leave the value from RUN 2.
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
        // Third asserted run, after four completions per worker in all.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();//end the hibernate before running assertions

        // Worker references are refreshed from the new model before any move is matched against
        // them.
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
        // Moves go to a worker's list only by reference to that worker; a move assigned to any
        // other worker is left out of all three lists.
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


        // 13 minus 2 leaves 11 moves per worker.
        assertTrue(listRgc0Moves.size() == 11);
        assertTrue(listRgc1Moves.size() == 11);
        assertTrue(listRgc2Moves.size() == 11);

        // RGC1 now expects four locked moves. TEST010201 is expected locked here and in every
        // later run, although this test sets its chassis only in RUN 7.
        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
        assertTrue(listRgc0Moves.get(1).isLocked());

        assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020202"));
        assertTrue(listRgc0Moves.get(2).isLocked());

        assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020203"));
        assertTrue(listRgc0Moves.get(3).isLocked());

        // Indexes 4 to 10, seven moves, are expected unlocked for RGC1.
        assertFalse(listRgc0Moves.get(4).isLocked());
        assertFalse(listRgc0Moves.get(5).isLocked());
        assertFalse(listRgc0Moves.get(6).isLocked());
        assertFalse(listRgc0Moves.get(7).isLocked());
        assertFalse(listRgc0Moves.get(8).isLocked());
        assertFalse(listRgc0Moves.get(9).isLocked());
        assertFalse(listRgc0Moves.get(10).isLocked());

        // RGC2 expects six locked moves. Besides TEST020403 and the two new chassis moves,
        // TEST010501, TEST020502 and TEST020503 are expected locked, though this test sets their
        // chassis only in RUN 6 and RUN 7.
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

        // The remaining five RGC2 moves, indexes 6 to 10, are expected unlocked.
        assertFalse(listRgc1Moves.get(6).isLocked());
        assertFalse(listRgc1Moves.get(7).isLocked());
        assertFalse(listRgc1Moves.get(8).isLocked());
        assertFalse(listRgc1Moves.get(9).isLocked());
        assertFalse(listRgc1Moves.get(10).isLocked());


        // RGC3 keeps three locked moves: the leftover TEST020705 and the two moves given a chassis
        // in this block.
        assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020705"));
        assertTrue(listRgc2Moves.get(0).isLocked());

        assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
        assertTrue(listRgc2Moves.get(1).isLocked());

        assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020802"));
        assertTrue(listRgc2Moves.get(2).isLocked());

        // Indexes 3 to 10, eight moves, are expected unlocked for RGC3.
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
      }



      {//RUN 4 - complete two moves per worker, place each worker at its last completed move and assign chassis to the next two moves

        // RUN 4 edits the model from RUN 3, so every unit named here has to be among that run's
        // included moves.
        startHibernateAtYard1111();
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          String unitId = move.getUnit().getUnitId();
          // RGC2 gets chassis for TEST010601 and TEST020602, which are expected to follow its four
          // earlier locked moves.
          if ("TEST020204".equals(unitId) || "TEST020205".equals(unitId)//rgc 0
                  || "TEST010601".equals(unitId) || "TEST020602".equals(unitId)//rgc 1
                  || "TEST020803".equals(unitId) || "TEST020804".equals(unitId)//rgc 2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
          }
          // Positions come from TEST020203, TEST020505 and TEST010801, each completed below in
          // this same pass.
          if ("TEST020203".equals(unitId)) {//rgc0
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
          } else if ("TEST020505".equals(unitId)) {//rgc1
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
          } else if ("TEST010801".equals(unitId)) {//rgc2
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
          }

          // RGC3 now completes its leftover TEST020705 together with TEST010801, while RGC1 still
          // keeps TEST020102 and TEST010201.
          if ("TEST020202".equals(unitId) || "TEST020203".equals(unitId)//rgc0
                  || "TEST020504".equals(unitId) || "TEST020505".equals(unitId)//rgc1
                  || "TEST020705".equals(unitId) || "TEST010801".equals(unitId)//rgc2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.completeForMockTestUnit();
          }
        }

        // The placement loop reads the position variables set in this pass; the order matters,
        // because the variables are filled in the move loop above.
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
        // Fourth asserted run.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();//end the hibernate before running assertions

        // New model, so the worker objects are found again by name.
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
        // The same identity split as before, over the moves of this run.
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

        // 11 minus 2 leaves 9 moves per worker.
        assertTrue(listRgc0Moves.size() == 9);
        assertTrue(listRgc1Moves.size() == 9);
        assertTrue(listRgc2Moves.size() == 9);

        // RGC1 keeps TEST020102 and TEST010201 at the front and locked, then the two moves that
        // got a chassis in this block.
        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020102"));
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
        assertTrue(listRgc0Moves.get(1).isLocked());

        assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020204"));
        assertTrue(listRgc0Moves.get(2).isLocked());

        assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020205"));
        assertTrue(listRgc0Moves.get(3).isLocked());

        // Indexes 4 to 8, five moves, are expected unlocked for RGC1.
        assertFalse(listRgc0Moves.get(4).isLocked());
        assertFalse(listRgc0Moves.get(5).isLocked());
        assertFalse(listRgc0Moves.get(6).isLocked());
        assertFalse(listRgc0Moves.get(7).isLocked());
        assertFalse(listRgc0Moves.get(8).isLocked());

        // RGC2 again expects six locked moves: TEST010601 and TEST020602 take the places of the
        // completed TEST020504 and TEST020505.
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

        // The last three RGC2 moves, indexes 6 to 8, are expected unlocked.
        assertFalse(listRgc1Moves.get(6).isLocked());
        assertFalse(listRgc1Moves.get(7).isLocked());
        assertFalse(listRgc1Moves.get(8).isLocked());



        // RGC3 moves on to TEST020802, which had a chassis since RUN 3 and was not completed,
        // followed by TEST020803 and TEST020804.
        assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020802"));
        assertTrue(listRgc2Moves.get(0).isLocked());

        assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020803"));
        assertTrue(listRgc2Moves.get(1).isLocked());

        assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020804"));
        assertTrue(listRgc2Moves.get(2).isLocked());

        // Six RGC3 moves, indexes 3 to 8, are expected unlocked.
        assertFalse(listRgc2Moves.get(3).isLocked());
        assertFalse(listRgc2Moves.get(4).isLocked());
        assertFalse(listRgc2Moves.get(5).isLocked());
        assertFalse(listRgc2Moves.get(6).isLocked());
        assertFalse(listRgc2Moves.get(7).isLocked());
        assertFalse(listRgc2Moves.get(8).isLocked());
        listRgc0Moves.clear();
        listRgc1Moves.clear();
        listRgc2Moves.clear();
      }


      {//RUN 5 - complete two moves per worker, place each worker at its last completed move and assign chassis to the next two moves
        // RUN 5 edits the model from RUN 4 in one more short session.
        startHibernateAtYard1111();
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          String unitId = move.getUnit().getUnitId();
          // RGC3 gets chassis for TEST020805 and TEST010901; TEST010901 is expected last among its
          // three locked moves.
          if ("TEST010301".equals(unitId) || "TEST020302".equals(unitId)//rgc 0
                  || "TEST020603".equals(unitId) || "TEST020604".equals(unitId)//rgc 1
                  || "TEST020805".equals(unitId) || "TEST010901".equals(unitId)//rgc 2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
          }
          // Positions come from TEST020204, TEST020602 and TEST020803.
          if ("TEST020204".equals(unitId)) {//rgc0
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
          } else if ("TEST020602".equals(unitId)) {//rgc1
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
          } else if ("TEST020803".equals(unitId)) {//rgc2
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
          }

          // RGC1 finally completes TEST020102, which has been locked since RUN 1, so from this run
          // on TEST010201 is its first move.
          if ("TEST020102".equals(unitId) || "TEST020204".equals(unitId)//rgc0
                  || "TEST010601".equals(unitId) || "TEST020602".equals(unitId)//rgc1
                  || "TEST020802".equals(unitId) || "TEST020803".equals(unitId)//rgc2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.completeForMockTestUnit();
          }
        }
        // Each Che is set to the position just read, before the session ends and the scheduler
        // runs.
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
        // Fifth asserted run.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();//end the hibernate before running assertions

        // Fresh worker lookup for the new model.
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
        // Fill the empty lists from this run's included moves.
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          if (move.getAssignedWorker() == rgcWorker0) {
            listRgc0Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker1) {
            listRgc1Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker2) {
            listRgc2Moves.add(move);
          }
        }

        // Sorting again decides which unit id has to be at each index.
        Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

        // 9 minus 2 leaves 7 moves per worker.
        assertTrue(listRgc0Moves.size() == 7);
        assertTrue(listRgc1Moves.size() == 7);
        assertTrue(listRgc2Moves.size() == 7);

        // Without TEST020102, RGC1 starts with TEST010201, then the still uncompleted TEST020205,
        // then the two new chassis moves.
        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020205"));
        assertTrue(listRgc0Moves.get(1).isLocked());

        assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
        assertTrue(listRgc0Moves.get(2).isLocked());

        assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020302"));
        assertTrue(listRgc0Moves.get(3).isLocked());

        // Three RGC1 moves, indexes 4 to 6, are expected unlocked.
        assertFalse(listRgc0Moves.get(4).isLocked());
        assertFalse(listRgc0Moves.get(5).isLocked());
        assertFalse(listRgc0Moves.get(6).isLocked());

        // RGC2 keeps its first four locked moves and adds TEST020603 and TEST020604, so six of its
        // seven are locked.
        assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020403"));
        assertTrue(listRgc1Moves.get(0).isLocked());

        assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
        assertTrue(listRgc1Moves.get(1).isLocked());

        assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020502"));
        assertTrue(listRgc1Moves.get(2).isLocked());

        assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503"));
        assertTrue(listRgc1Moves.get(3).isLocked());

        assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020603"));
        assertTrue(listRgc1Moves.get(4).isLocked());

        assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020604"));
        assertTrue(listRgc1Moves.get(5).isLocked());

        // Only the last RGC2 move, at index 6, is expected unlocked.
        assertFalse(listRgc1Moves.get(6).isLocked());

        // RGC3 expects TEST020804, TEST020805 and TEST010901 locked, in that order.
        assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020804"));
        assertTrue(listRgc2Moves.get(0).isLocked());

        assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020805"));
        assertTrue(listRgc2Moves.get(1).isLocked());

        assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
        assertTrue(listRgc2Moves.get(2).isLocked());

        // The remaining four RGC3 moves are expected unlocked.
        assertFalse(listRgc2Moves.get(3).isLocked());
        assertFalse(listRgc2Moves.get(4).isLocked());
        assertFalse(listRgc2Moves.get(5).isLocked());
        assertFalse(listRgc2Moves.get(6).isLocked());
        listRgc0Moves.clear();
        listRgc1Moves.clear();
        listRgc2Moves.clear();
      }



      {//RUN 6 - complete two moves per worker, place each worker at its last completed move and assign chassis to the next two moves
        // RUN 6 edits the model from RUN 5.
        startHibernateAtYard1111();
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          String unitId = move.getUnit().getUnitId();
          // RGC2 gets a chassis for TEST010501, which the assertions have expected locked since
          // RUN 3; TEST020605 is its other chassis move.
          if ("TEST020303".equals(unitId) || "TEST020304".equals(unitId)//rgc 0
                  || "TEST020605".equals(unitId) || "TEST010501".equals(unitId)//rgc 1
                  || "TEST020902".equals(unitId) || "TEST020903".equals(unitId)//rgc 2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
          }
          // Positions come from TEST010301, TEST020604 and TEST020805.
          if ("TEST010301".equals(unitId)) {//rgc0
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
          } else if ("TEST020604".equals(unitId)) {//rgc1
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
          } else if ("TEST020805".equals(unitId)) {//rgc2
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
          }

          // RGC1 completes TEST020205 and TEST010301, RGC2 completes TEST020603 and TEST020604,
          // and RGC3 completes TEST020804 and TEST020805.
          if ("TEST020205".equals(unitId) || "TEST010301".equals(unitId)//rgc0
                  || "TEST020603".equals(unitId) || "TEST020604".equals(unitId)//rgc1
                  || "TEST020804".equals(unitId) || "TEST020805".equals(unitId)//rgc2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.completeForMockTestUnit();
          }
        }
        // Set the Che positions before the session ends.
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
        // Sixth asserted run.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();//end the hibernate before running assertions

        // Worker objects from this run's model.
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
        // The same identity split into the three lists.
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

        // 7 minus 2 leaves 5 moves per worker.
        assertTrue(listRgc0Moves.size() == 5);
        assertTrue(listRgc1Moves.size() == 5);
        assertTrue(listRgc2Moves.size() == 5);

        // RGC1 expects four locked moves and one unlocked move at index 4.
        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020302"));
        assertTrue(listRgc0Moves.get(1).isLocked());

        assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020303"));
        assertTrue(listRgc0Moves.get(2).isLocked());

        assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020304"));
        assertTrue(listRgc0Moves.get(3).isLocked());

        assertFalse(listRgc0Moves.get(4).isLocked());


        // All five RGC2 moves are expected locked, so no unlocked check follows for this worker.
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

        // RGC3 expects TEST010901, TEST020902 and TEST020903 locked, and two unlocked moves after
        // them.
        assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010901"));
        assertTrue(listRgc2Moves.get(0).isLocked());

        assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020902"));
        assertTrue(listRgc2Moves.get(1).isLocked());

        assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020903"));
        assertTrue(listRgc2Moves.get(2).isLocked());

        assertFalse(listRgc2Moves.get(3).isLocked());
        assertFalse(listRgc2Moves.get(4).isLocked());
        // Clear the lists before RUN 7.
        listRgc0Moves.clear();
        listRgc1Moves.clear();
        listRgc2Moves.clear();
      }



      {//RUN 7 - complete two moves per worker, place each worker at its last completed move and assign chassis to the next two moves
        // RUN 7 edits the model from RUN 6.
        startHibernateAtYard1111();
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          String unitId = move.getUnit().getUnitId();
          // This block sets chassis for RGC1's TEST010201 and RGC2's TEST020502 and TEST020503,
          // all three of which the assertions have expected locked since RUN 3.
          if ("TEST020305".equals(unitId) || "TEST010201".equals(unitId)//rgc 0
                  || "TEST020502".equals(unitId) || "TEST020503".equals(unitId)//rgc 1
                  || "TEST020904".equals(unitId) || "TEST020905".equals(unitId)//rgc 2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
          }
          // Positions come from TEST020303, TEST020605 and TEST020902.
          if ("TEST020303".equals(unitId)) {//rgc0
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
          } else if ("TEST020605".equals(unitId)) {//rgc1
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
          } else if ("TEST020902".equals(unitId)) {//rgc2
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
          }

          // RGC2 completes TEST020605 and TEST010501; RGC3 completes TEST010901 and TEST020902.
          if ("TEST020302".equals(unitId) || "TEST020303".equals(unitId)//rgc0
                  || "TEST020605".equals(unitId) || "TEST010501".equals(unitId)//rgc1
                  || "TEST010901".equals(unitId) || "TEST020902".equals(unitId)//rgc2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.completeForMockTestUnit();
          }
        }
        // Place the Che of each worker at its recorded position.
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
        // Seventh asserted run.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();//end the hibernate before running assertions

        // Look up the workers of this model by name.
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
        // Split this run's moves by assigned worker.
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

        // 5 minus 2 leaves 3 moves per worker.
        assertTrue(listRgc0Moves.size() == 3);
        assertTrue(listRgc1Moves.size() == 3);
        assertTrue(listRgc2Moves.size() == 3);

        // Every remaining move is expected locked, so this run has no unlocked assertions; RGC1
        // keeps TEST010201 in front of TEST020304 and TEST020305.
        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020304"));
        assertTrue(listRgc0Moves.get(1).isLocked());

        assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020305"));
        assertTrue(listRgc0Moves.get(2).isLocked());

        // RGC2 still keeps TEST020403 at the front; it has had a chassis since RUN 1 and has never
        // been completed.
        assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020403"));
        assertTrue(listRgc1Moves.get(0).isLocked());

        assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020502"));
        assertTrue(listRgc1Moves.get(1).isLocked());

        assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020503"));
        assertTrue(listRgc1Moves.get(2).isLocked());

        // RGC3 expects TEST020903, TEST020904 and TEST020905, all locked.
        assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020903"));
        assertTrue(listRgc2Moves.get(0).isLocked());

        assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020904"));
        assertTrue(listRgc2Moves.get(1).isLocked());

        assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020905"));
        assertTrue(listRgc2Moves.get(2).isLocked());

        // Clear the lists before the last run.
        listRgc0Moves.clear();
        listRgc1Moves.clear();
        listRgc2Moves.clear();
      }



      {//RUN 8 - complete two moves per worker and place each worker at its last completed move

        // RUN 8 sets no chassis; it only records positions and completes two moves per worker.
        startHibernateAtYard1111();
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          String unitId = move.getUnit().getUnitId();
          // Positions come from TEST020305, TEST020503 and TEST020904.
          if ("TEST020305".equals(unitId)) {//rgc0
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
          } else if ("TEST020503".equals(unitId)) {//rgc1
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
          } else if ("TEST020904".equals(unitId)) {//rgc2
            Long wiGkey = move.getWiGkey();
            WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
          }

          // These are the last two moves per worker apart from the single move each worker still
          // keeps afterwards.
          if ("TEST020304".equals(unitId) || "TEST020305".equals(unitId)//rgc0
                  || "TEST020502".equals(unitId) || "TEST020503".equals(unitId)//rgc1
                  || "TEST020903".equals(unitId) || "TEST020904".equals(unitId)//rgc2
                  ) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.completeForMockTestUnit();
          }
        }
        // The Che positions are the last ones written in the test.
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
        // Last scheduler run.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();//end the hibernate before running assertions

        // Worker lookup for the final model.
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
        // Split the final moves by worker.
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

        // 3 minus 2 leaves 1 move per worker.
        assertTrue(listRgc0Moves.size() == 1);
        assertTrue(listRgc1Moves.size() == 1);
        assertTrue(listRgc2Moves.size() == 1);

        // Each worker's last move is one that was never completed in any block: TEST010201,
        // TEST020403 and TEST020905, each expected still locked.
        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020403"));
        assertTrue(listRgc1Moves.get(0).isLocked());

        assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020905"));
        assertTrue(listRgc2Moves.get(0).isLocked());

        // Cleared here as in every other block, even though no run follows.
        listRgc0Moves.clear();
        listRgc1Moves.clear();
        listRgc2Moves.clear();

      }
    } finally {

      // Runs whether the method ends normally or with an exception or assertion failure, so a
      // session opened by any block is ended before the next test starts.
      endHibernate();
    }
  }
}
