/*
 * Drives the RGC scheduler through repeated solves on two track plans, each loaded on its own, and
 * checks how moves on high-priority tracks and locked moves are ordered for each crane as work is
 * completed. For each plan the test loads layout and move XML and marks two tracks as high
 * priority. It solves, stamps a chassis id on chosen work instructions, then solves again and
 * asserts the priority and locked flags in each crane's sorted move list. It then completes a
 * batch of moves, sets each crane's last known position to where its last completed move ended,
 * and re-solves, so each crane's list shrinks from 15 to 13 to 8 moves. Setup and teardown purge
 * both plans, so records from one run do not reach another.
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

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * Description: Tests for managing high priority RGC moves by their assigned track and locking.
 * There are 2 embedded trackplans for testing.
 */

public class Rgc2TrackplansHighPriorityByTracksAndLockedMovesSaTestSuite extends BaseRgcSchedulerTestCase {

  /**
   * The test name is passed straight to the base case, which uses it to pick the test method to
   * run.
   */
  public Rgc2TrackplansHighPriorityByTracksAndLockedMovesSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    // The base fixture is set up before any session is opened here, because the purge below runs
    // through the base class's session helpers.
    super.setUp();
    startHibernateAtYard1111();
    // Both plan names are purged so that plans left by an earlier or aborted run cannot add extra
    // moves to the counts asserted later.
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME2);
    endHibernate();
  }

  @Override
  protected void tearDown() throws Exception {
    // The purge runs in a session of its own, before the base teardown, so it still has the
    // fixture that opened the session.
    startHibernateAtYard1111();
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME2);
    endHibernate();
    // The base teardown runs last, after the plan records created by the test are gone.
    super.tearDown();
  }


  public void testHighPriorityAndLockingSequenceAndExecuting() throws Exception {
    // Logging drops to WARN for the many solves below and is set back to DEBUG at the end of the
    // method.
    setLoggingLevels(Level.WARN);
    // Create first TrackPlan with data for testing
    RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
    // Layout data is loaded and its session closed before the move document is set and loaded in a
    // second session. The move load therefore always follows the layout load, and each load is
    // bracketed by its own start and end calls.
    startHibernateAtYard1111();
    data.initLayoutData();
    endHibernate();
    // The move document is attached only after the layout load, because the data object was built
    // with a null second argument.
    data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
    startHibernateAtYard1111();
    data.initMoveData();
    endHibernate();

    // The solve settings come from this provider, which is passed to every solve of the first
    // plan. Dual cycles for high-priority moves are turned off, so the per-crane order asserted
    // below is the one produced without them.
    RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
    configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
    // Moves on tracks TRA and TRD of the first plan are flagged as high priority. These become the
    // six priority moves each crane gets first in the lists asserted below.
    setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);

    // Create second TrackPlan with data for testing
    RgcSchedulerTestData data2 = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML2, null);
    startHibernateAtYard1111();
    data2.initLayoutData();
    endHibernate();
    data2.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES2);
    startHibernateAtYard1111();
    data2.initMoveData();
    endHibernate();

    // A separate provider reference is kept for the second plan's solves. It gets the same
    // dual-cycle setting as the first.
    RgcTestConfigurationProvider configurationProvider2 = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
    configurationProvider2.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
    // Tracks TR1 and TR4 play the same role in the second plan that TRA and TRD play in the first.
    setHighPriorityForTrack(TRACK_PLAN_NAME2, HIGH_PRIORITY_TRACKS2);

    // The session opened here is ended right after the first solve. The try/finally makes sure
    // endHibernate still runs if a solve or assertion throws partway through the first plan's
    // steps.
    startHibernateAtYard1111();
    try {
      ISolveStatusEvent solveStatusEvent;
      RgcSchedulerSolveCompletionEvent completionEvent;
      IRgcModel resultsModel;
      //RUN FIRST TRACKPLAN
      solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      // The status event's completion event is cast to the RGC-specific type, because only that
      // type exposes the results model.
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      // The session is ended here, but the results model is still read afterwards. Only its move
      // and worker objects are used until the next session opens.
      endHibernate();

      // These hold, per crane, the to-position of the last move completed for it in each round.
      // They are applied to the cranes before the next solve.
      LocPosition locPositionForRGC0 = null;
      LocPosition locPositionForRGC1 = null;
      LocPosition locPositionForRGC2 = null;
      // The three per-crane lists are reused across the solves and cleared after each block of
      // assertions, so each block sees only moves from the latest model.
      List<IRgcMove> listRgc0Moves = new ArrayList<>();
      List<IRgcMove> listRgc1Moves = new ArrayList<>();
      List<IRgcMove> listRgc2Moves = new ArrayList<>();

      // These crane references are looked up by name after every solve. The partition below
      // compares by identity, so they must come from the same results model as the moves.
      IRgcWorker rgcWorker0 = null;
      IRgcWorker rgcWorker1 = null;
      IRgcWorker rgcWorker2 = null;

      startHibernateAtYard1111();
      // Eighteen work instructions get a chassis id: the nine TEST01xx01 units and the nine
      // TEST02xx04 units. That is exactly the six moves expected first on each of the three cranes
      // (3 × 6 = 18).
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
        String unitId = move.getUnit().getUnitId();
        if("TEST010101".equals(unitId) || "TEST010201".equals(unitId) || "TEST010301".equals(unitId) ||
            "TEST010401".equals(unitId) || "TEST010501".equals(unitId) || "TEST010601".equals(unitId) ||
            "TEST010701".equals(unitId) || "TEST010801".equals(unitId) || "TEST010901".equals(unitId) ||
            "TEST020104".equals(unitId) || "TEST020204".equals(unitId) || "TEST020304".equals(unitId) ||
            "TEST020404".equals(unitId) || "TEST020504".equals(unitId) || "TEST020604".equals(unitId) ||
            "TEST020704".equals(unitId) || "TEST020804".equals(unitId) || "TEST020904".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          // The move in the model carries only the work instruction's key. The entity is loaded by
          // that key so the field change is made on the persistent record that the next solve
          // reads.
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          // After this stamp, the next solve's assertions expect these eighteen moves to be both
          // priority and locked.
          wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
        }
      }
      // The stamping session is closed before the next solve opens its own.
      endHibernate();

      startHibernateAtYard1111();
      // Second solve of plan one. It reads the stamped work instructions and gives the first
      // result that is asserted.
      solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      // Maps crane names RGC1, RGC2 and RGC3 to the worker objects of this model. Any other worker
      // name is ignored and leaves the matching variable unchanged.
      for(IRgcWorker rgcWorker : resultsModel.getWorkers()){
        String cheName = rgcWorker.getNameKey();
        if("RGC1".equals(cheName)){
          rgcWorker0 = rgcWorker;
        }else if("RGC2".equals(cheName)){
          rgcWorker1 = rgcWorker;
        }else if("RGC3".equals(cheName)){
          rgcWorker2 = rgcWorker;
        }
      }

      // Moves are split by reference equality on the assigned worker. Each move goes into at most
      // one list, because the else-if chain stops at the first match, and moves on other workers
      // are skipped.
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
        if(move.getAssignedWorker() == rgcWorker0){
          listRgc0Moves.add(move);
        }else if(move.getAssignedWorker() == rgcWorker1){
          listRgc1Moves.add(move);
        }else if(move.getAssignedWorker() == rgcWorker2){
          listRgc2Moves.add(move);
        }
      }
      // Each list is sorted with the same comparator, so the index-based assertions below check
      // positions in that order, not the order the model returned.
      Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
      Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
      Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

      // Each crane holds 15 moves, so the three cranes account for 45 included moves in this
      // solve.
      assertTrue(listRgc0Moves.size() == 15);
      assertTrue(listRgc1Moves.size() == 15);
      assertTrue(listRgc2Moves.size() == 15);
      // RGC1 must start with six alternating priority, locked moves: TEST01xx01 then TEST02xx04
      // for xx = 01, 02, 03. Index 1, TEST020104, is the second of them.
      assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
      assertTrue(listRgc0Moves.get(0).isPriority());
      assertTrue(listRgc0Moves.get(0).isLocked());
      assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020104"));
      assertTrue(listRgc0Moves.get(1).isPriority());
      assertTrue(listRgc0Moves.get(1).isLocked());
      assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
      assertTrue(listRgc0Moves.get(2).isPriority());
      assertTrue(listRgc0Moves.get(2).isLocked());
      assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020204"));
      assertTrue(listRgc0Moves.get(3).isPriority());
      assertTrue(listRgc0Moves.get(3).isLocked());
      assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
      assertTrue(listRgc0Moves.get(4).isPriority());
      assertTrue(listRgc0Moves.get(4).isLocked());
      assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020304"));
      assertTrue(listRgc0Moves.get(5).isPriority());
      assertTrue(listRgc0Moves.get(5).isLocked());
      // The other nine moves, indices 6 to 14, must be neither priority nor locked.
      for(int i=6; i<15; i++){
        assertFalse(listRgc0Moves.get(i).isPriority());
        assertFalse(listRgc0Moves.get(i).isLocked());
      }
      // RGC2 follows the same alternating pattern for rows 04 to 06.
      assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
      assertTrue(listRgc1Moves.get(0).isPriority());
      assertTrue(listRgc1Moves.get(0).isLocked());
      assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020404"));
      assertTrue(listRgc1Moves.get(1).isPriority());
      assertTrue(listRgc1Moves.get(1).isLocked());
      assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
      assertTrue(listRgc1Moves.get(2).isPriority());
      assertTrue(listRgc1Moves.get(2).isLocked());
      assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020504"));
      assertTrue(listRgc1Moves.get(3).isPriority());
      assertTrue(listRgc1Moves.get(3).isLocked());
      assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
      assertTrue(listRgc1Moves.get(4).isPriority());
      assertTrue(listRgc1Moves.get(4).isLocked());
      assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020604"));
      assertTrue(listRgc1Moves.get(5).isPriority());
      assertTrue(listRgc1Moves.get(5).isLocked());
      // The remaining nine RGC2 moves are checked to be free of both flags.
      for(int i=6; i<15; i++){
        assertFalse(listRgc1Moves.get(i).isPriority());
        assertFalse(listRgc1Moves.get(i).isLocked());
      }
      // RGC3 follows the pattern for rows 07 to 09.
      assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
      assertTrue(listRgc2Moves.get(0).isPriority());
      assertTrue(listRgc2Moves.get(0).isLocked());
      assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020704"));
      assertTrue(listRgc2Moves.get(1).isPriority());
      assertTrue(listRgc2Moves.get(1).isLocked());
      assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
      assertTrue(listRgc2Moves.get(2).isPriority());
      assertTrue(listRgc2Moves.get(2).isLocked());
      assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020804"));
      assertTrue(listRgc2Moves.get(3).isPriority());
      assertTrue(listRgc2Moves.get(3).isLocked());
      assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
      assertTrue(listRgc2Moves.get(4).isPriority());
      assertTrue(listRgc2Moves.get(4).isLocked());
      assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020904"));
      assertTrue(listRgc2Moves.get(5).isPriority());
      assertTrue(listRgc2Moves.get(5).isLocked());
      // The remaining nine RGC3 moves must also be free of both flags.
      for(int i=6; i<15; i++){
        assertFalse(listRgc2Moves.get(i).isPriority());
        assertFalse(listRgc2Moves.get(i).isLocked());
      }
      // The lists are emptied so the next partition starts from zero. Otherwise the size checks
      // would count moves from this solve as well.
      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();

      // One session covers this round's edits: the chassis stamps, the position captures, the
      // completions and the crane position updates. They are all in place before the next solve
      // starts.
      startHibernateAtYard1111();
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
        // This loop does three things in one pass over the moves: it stamps more chassis ids,
        // captures end positions, and completes two moves per crane.
        String unitId = move.getUnit().getUnitId();
        //unitId 02xxxx are remaining moves that receive generic chassis
        if("TEST020302".equals(unitId) || "TEST020303".equals(unitId) || "TEST020602".equals(unitId) ||
            "TEST020603".equals(unitId) || "TEST020902".equals(unitId) || "TEST020903".equals(unitId)){
          // Six more moves get a chassis id: the 02 and 03 units of rows 03, 06 and 09, the last
          // row each crane has. The next solve expects each of them locked but not priority.
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
        }
        // TEST020104 sits at index 1 of RGC1's sorted list, so it is the later of the two RGC1
        // moves completed below. Its to-position becomes RGC1's last known location.
        if("TEST020104".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
        }
        // TEST020404 has the same role for RGC2: it is the second of RGC2's two completed moves.
        if("TEST020404".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
        }
        // TEST020704 has the same role for RGC3.
        if("TEST020704".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
        }
        //Complete the first two priority moves of each rgc.
        if("TEST010101".equals(unitId) || "TEST020104".equals(unitId) || "TEST010401".equals(unitId) ||
            "TEST020404".equals(unitId) || "TEST010701".equals(unitId) || "TEST020704".equals(unitId)){
          // Two moves per crane are completed, six in all. The next solve therefore leaves each
          // crane 15 − 2 = 13 moves.
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          // Completion uses the entity's mock-unit path, so the work instruction is marked done
          // without a real unit move.
          wi.completeForMockTestUnit();
        }

      }
      // The cranes are loaded as Che entities through each worker's key, and their last known
      // position is set to the captured to-position. This places each crane where its last
      // completed move ended before the next solve.
      for(IRgcWorker rgcWorker : resultsModel.getWorkers()){
        String cheName = rgcWorker.getNameKey();
        if("RGC1".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          // The position set here comes from the capture made in the move loop above, so that loop
          // must run first.
          che.setCheLastKnownLocPos(locPositionForRGC0);
        }
        if("RGC2".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC1);
        }
        if("RGC3".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC2);
        }
      }
      // The edit session is closed here, and the next solve runs in a fresh one.
      endHibernate();

      startHibernateAtYard1111();
      // Third solve of plan one, run after the completions and the crane moves.
      solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      // Workers are looked up again because the new results model has new worker objects, and the
      // identity test would not match the old ones.
      for(IRgcWorker rgcWorker : resultsModel.getWorkers()){
        String cheName = rgcWorker.getNameKey();
        if("RGC1".equals(cheName)){
          rgcWorker0 = rgcWorker;
        }else if("RGC2".equals(cheName)){
          rgcWorker1 = rgcWorker;
        }else if("RGC3".equals(cheName)){
          rgcWorker2 = rgcWorker;
        }
      }

      // The partition uses the same identity rule as before, now against this model's workers.
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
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

      // Each crane has 13 moves left: 15 minus the 2 completed per crane.
      assertTrue(listRgc0Moves.size() == 13);
      assertTrue(listRgc1Moves.size() == 13);
      assertTrue(listRgc2Moves.size() == 13);
      // RGC1's remaining four priority moves come first, still alternating 01 and 04 units and
      // still locked.
      assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010201"));
      assertTrue(listRgc0Moves.get(0).isPriority());
      assertTrue(listRgc0Moves.get(0).isLocked());
      assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020204"));
      assertTrue(listRgc0Moves.get(1).isPriority());
      assertTrue(listRgc0Moves.get(1).isLocked());
      assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
      assertTrue(listRgc0Moves.get(2).isPriority());
      assertTrue(listRgc0Moves.get(2).isLocked());
      assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020304"));
      assertTrue(listRgc0Moves.get(3).isPriority());
      assertTrue(listRgc0Moves.get(3).isLocked());
      // Next come three locked moves that are not priority: TEST020305, then 0303, then 0302. Unit
      // 0305 was not among the units stamped in the last pass, yet it is expected locked here.
      assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020305"));
      assertFalse(listRgc0Moves.get(4).isPriority());
      assertTrue(listRgc0Moves.get(4).isLocked());
      assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
      assertFalse(listRgc0Moves.get(5).isPriority());
      assertTrue(listRgc0Moves.get(5).isLocked());
      assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020302"));
      assertFalse(listRgc0Moves.get(6).isPriority());
      assertTrue(listRgc0Moves.get(6).isLocked());
      // The last six moves, indices 7 to 12, carry neither flag.
      for(int i=7; i<13; i++){
        assertFalse(listRgc0Moves.get(i).isPriority());
        assertFalse(listRgc0Moves.get(i).isLocked());
      }
      // RGC2 is checked the same way: four priority moves, then 0605, 0603 and 0602 locked without
      // priority.
      assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010501"));
      assertTrue(listRgc1Moves.get(0).isPriority());
      assertTrue(listRgc1Moves.get(0).isLocked());
      assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020504"));
      assertTrue(listRgc1Moves.get(1).isPriority());
      assertTrue(listRgc1Moves.get(1).isLocked());
      assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601"));
      assertTrue(listRgc1Moves.get(2).isPriority());
      assertTrue(listRgc1Moves.get(2).isLocked());
      assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020604"));
      assertTrue(listRgc1Moves.get(3).isPriority());
      assertTrue(listRgc1Moves.get(3).isLocked());
      assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020605"));
      assertFalse(listRgc1Moves.get(4).isPriority());
      assertTrue(listRgc1Moves.get(4).isLocked());
      assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020603"));
      assertFalse(listRgc1Moves.get(5).isPriority());
      assertTrue(listRgc1Moves.get(5).isLocked());
      assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020602"));
      assertFalse(listRgc1Moves.get(6).isPriority());
      assertTrue(listRgc1Moves.get(6).isLocked());
      // The last six RGC2 moves are expected free of both flags.
      for(int i=7; i<13; i++){
        assertFalse(listRgc1Moves.get(i).isPriority());
        assertFalse(listRgc1Moves.get(i).isLocked());
      }
      // RGC3 is checked the same way, with 0905, 0903 and 0902 as its locked non-priority moves.
      assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010801"));
      assertTrue(listRgc2Moves.get(0).isPriority());
      assertTrue(listRgc2Moves.get(0).isLocked());
      assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020804"));
      assertTrue(listRgc2Moves.get(1).isPriority());
      assertTrue(listRgc2Moves.get(1).isLocked());
      assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
      assertTrue(listRgc2Moves.get(2).isPriority());
      assertTrue(listRgc2Moves.get(2).isLocked());
      assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020904"));
      assertTrue(listRgc2Moves.get(3).isPriority());
      assertTrue(listRgc2Moves.get(3).isLocked());
      assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020905"));
      assertFalse(listRgc2Moves.get(4).isPriority());
      assertTrue(listRgc2Moves.get(4).isLocked());
      assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
      assertFalse(listRgc2Moves.get(5).isPriority());
      assertTrue(listRgc2Moves.get(5).isLocked());
      assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020902"));
      assertFalse(listRgc2Moves.get(6).isPriority());
      assertTrue(listRgc2Moves.get(6).isLocked());
      // The last six RGC3 moves are expected free of both flags.
      for(int i=7; i<13; i++){
        assertFalse(listRgc2Moves.get(i).isPriority());
        assertFalse(listRgc2Moves.get(i).isLocked());
      }
      // The lists are cleared so the last round counts only the fourth solve's moves.
      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();

      // This session covers the second batch of completions and the crane position updates that go
      // with it.
      startHibernateAtYard1111();
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
        String unitId = move.getUnit().getUnitId();
        // TEST020305 is index 4 in RGC1's list, the last of the five RGC1 moves completed below.
        // Its to-position becomes RGC1's location.
        if("TEST020305".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
        }
        // TEST020605 is the last of RGC2's five completed moves in sorted order.
        if("TEST020605".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
        }
        // TEST020905 is the last of RGC3's five completed moves in sorted order.
        if("TEST020905".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
        }
        //Complete the remaining priority moves and the moves ending in "05" for each rgc.
        if("TEST010201".equals(unitId) || "TEST020204".equals(unitId) || "TEST010301".equals(unitId) ||
            "TEST020304".equals(unitId) || "TEST010501".equals(unitId) || "TEST020504".equals(unitId) ||
            "TEST010601".equals(unitId) || "TEST020604".equals(unitId) || "TEST010801".equals(unitId) ||
            "TEST020804".equals(unitId) || "TEST010901".equals(unitId) || "TEST020904".equals(unitId) ||
            "TEST020305".equals(unitId) || "TEST020605".equals(unitId) || "TEST020905".equals(unitId)){
          // Fifteen moves are completed here: the twelve remaining priority moves (four per crane)
          // and the three 05 units. Each crane drops from 13 to 13 − 5 = 8 moves.
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.completeForMockTestUnit();
        }

      }
      // Each crane's last known position is moved to where its 05 move ended, using the positions
      // captured in the loop above.
      for(IRgcWorker rgcWorker : resultsModel.getWorkers()){
        String cheName = rgcWorker.getNameKey();
        if("RGC1".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC0);
        }
        if("RGC2".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC1);
        }
        if("RGC3".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC2);
        }
      }
      // The edits are closed off before the final solve of plan one.
      endHibernate();

      startHibernateAtYard1111();
      // Fourth and last solve of plan one.
      solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      // Workers are mapped from the final model for the identity partition below.
      for(IRgcWorker rgcWorker : resultsModel.getWorkers()){
        String cheName = rgcWorker.getNameKey();
        if("RGC1".equals(cheName)){
          rgcWorker0 = rgcWorker;
        }else if("RGC2".equals(cheName)){
          rgcWorker1 = rgcWorker;
        }else if("RGC3".equals(cheName)){
          rgcWorker2 = rgcWorker;
        }
      }

      // The final model's moves are partitioned into the three per-crane lists.
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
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

      // Eight moves per crane remain. No priority moves are left, since all twelve were completed.
      assertTrue(listRgc0Moves.size() == 8);
      assertTrue(listRgc1Moves.size() == 8);
      assertTrue(listRgc2Moves.size() == 8);
      // The two stamped moves of RGC1's last row must still lead its list and stay locked, in the
      // order 0303 then 0302.
      assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020303"));
      assertFalse(listRgc0Moves.get(0).isPriority());
      assertTrue(listRgc0Moves.get(0).isLocked());
      assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020302"));
      assertFalse(listRgc0Moves.get(1).isPriority());
      assertTrue(listRgc0Moves.get(1).isLocked());
      // Indices 2 to 7 are RGC1's six unlocked, non-priority moves.
      for(int i = 2; i<8; i++){
        assertFalse(listRgc0Moves.get(i).isPriority());
        assertFalse(listRgc0Moves.get(i).isLocked());
      }
      // RGC2 keeps 0603 then 0602 locked at the front of its list.
      assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020603"));
      assertFalse(listRgc1Moves.get(0).isPriority());
      assertTrue(listRgc1Moves.get(0).isLocked());
      assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020602"));
      assertFalse(listRgc1Moves.get(1).isPriority());
      assertTrue(listRgc1Moves.get(1).isLocked());
      for(int i = 2; i<8; i++){
        assertFalse(listRgc1Moves.get(i).isPriority());
        assertFalse(listRgc1Moves.get(i).isLocked());
      }
      // RGC3 keeps 0903 then 0902 locked at the front of its list.
      assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020903"));
      assertFalse(listRgc2Moves.get(0).isPriority());
      assertTrue(listRgc2Moves.get(0).isLocked());
      assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020902"));
      assertFalse(listRgc2Moves.get(1).isPriority());
      assertTrue(listRgc2Moves.get(1).isLocked());
      for(int i = 2; i<8; i++){
        assertFalse(listRgc2Moves.get(i).isPriority());
        assertFalse(listRgc2Moves.get(i).isLocked());
      }
      // The lists are emptied before the block ends.
      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();

    } finally {
      // Runs whether the first plan's steps finish or throw, so the second plan's block always
      // starts by opening its own session.
      endHibernate();
    }

    // -------------------------------------------------------------------SECOND TRACKPLAN----------------------------
    startHibernateAtYard1111();
    // The second plan repeats the same four solves and three edit rounds. It uses TEST21 and
    // TEST22 unit ids, cranes RGC4 to RGC6, and its own configuration provider.
    try {
      ISolveStatusEvent solveStatusEvent2;
      RgcSchedulerSolveCompletionEvent completionEvent2;
      IRgcModel resultsModel2;

      // First solve of plan two, used only to find the work instructions to stamp.
      solveStatusEvent2 = runRgcScheduler(data2.getTrackPlanGkey(), configurationProvider2);
      completionEvent2 = (RgcSchedulerSolveCompletionEvent) solveStatusEvent2.getCompletionEvent();
      resultsModel2 = completionEvent2.getResultsModel();
      endHibernate();

      // These locals are scoped to this try block and hold nothing from the first plan's block.
      LocPosition locPositionForRGC0 = null;
      LocPosition locPositionForRGC1 = null;
      LocPosition locPositionForRGC2 = null;
      List<IRgcMove> listRgc0Moves = new ArrayList<>();
      List<IRgcMove> listRgc1Moves = new ArrayList<>();
      List<IRgcMove> listRgc2Moves = new ArrayList<>();

      IRgcWorker rgcWorker0 = null;
      IRgcWorker rgcWorker1 = null;
      IRgcWorker rgcWorker2 = null;

      startHibernateAtYard1111();
      for(IRgcMove move : resultsModel2.getIncludedRgcMoves()){
        String unitId = move.getUnit().getUnitId();
        // Eighteen work instructions get a chassis id: the TEST21xx01 and TEST22xx04 units, six
        // per crane, which are expected first and locked after the next solve.
        if("TEST210101".equals(unitId) || "TEST210201".equals(unitId) || "TEST210301".equals(unitId) ||
            "TEST210401".equals(unitId) || "TEST210501".equals(unitId) || "TEST210601".equals(unitId) ||
            "TEST210701".equals(unitId) || "TEST210801".equals(unitId) || "TEST210901".equals(unitId) ||
            "TEST220104".equals(unitId) || "TEST220204".equals(unitId) || "TEST220304".equals(unitId) ||
            "TEST220404".equals(unitId) || "TEST220504".equals(unitId) || "TEST220604".equals(unitId) ||
            "TEST220704".equals(unitId) || "TEST220804".equals(unitId) || "TEST220904".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
        }
      }
      endHibernate();

      startHibernateAtYard1111();
      // Second solve of plan two, which gives the first asserted result for this plan.
      solveStatusEvent2 = runRgcScheduler(data2.getTrackPlanGkey(), configurationProvider2);
      completionEvent2 = (RgcSchedulerSolveCompletionEvent) solveStatusEvent2.getCompletionEvent();
      resultsModel2 = completionEvent2.getResultsModel();
      endHibernate();

      // In this plan rgcWorker0, rgcWorker1 and rgcWorker2 refer to RGC4, RGC5 and RGC6.
      for(IRgcWorker rgcWorker2Plan2 : resultsModel2.getWorkers()){
        String cheName = rgcWorker2Plan2.getNameKey();
        if("RGC4".equals(cheName)){
          rgcWorker0 = rgcWorker2Plan2;
        }else if("RGC5".equals(cheName)){
          rgcWorker1 = rgcWorker2Plan2;
        }else if("RGC6".equals(cheName)){
          rgcWorker2 = rgcWorker2Plan2;
        }
      }

      // The identity partition works as it does in plan one.
      for(IRgcMove move : resultsModel2.getIncludedRgcMoves()){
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

      // Each of the three cranes holds 15 moves: six priority and locked, then nine with neither
      // flag.
      assertTrue(listRgc0Moves.size() == 15);
      assertTrue(listRgc1Moves.size() == 15);
      assertTrue(listRgc2Moves.size() == 15);
      // RGC4's first six moves alternate TEST21xx01 and TEST22xx04 units for rows 01 to 03.
      // TEST220104 at index 1 is the move whose end position is captured next.
      assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST210101"));
      assertTrue(listRgc0Moves.get(0).isPriority());
      assertTrue(listRgc0Moves.get(0).isLocked());
      assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST220104"));
      assertTrue(listRgc0Moves.get(1).isPriority());
      assertTrue(listRgc0Moves.get(1).isLocked());
      assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST210201"));
      assertTrue(listRgc0Moves.get(2).isPriority());
      assertTrue(listRgc0Moves.get(2).isLocked());
      assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST220204"));
      assertTrue(listRgc0Moves.get(3).isPriority());
      assertTrue(listRgc0Moves.get(3).isLocked());
      assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST210301"));
      assertTrue(listRgc0Moves.get(4).isPriority());
      assertTrue(listRgc0Moves.get(4).isLocked());
      assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST220304"));
      assertTrue(listRgc0Moves.get(5).isPriority());
      assertTrue(listRgc0Moves.get(5).isLocked());
      // Indices 6 to 14 of RGC4 must be unlocked and not priority.
      for(int i=6; i<15; i++){
        assertFalse(listRgc0Moves.get(i).isPriority());
        assertFalse(listRgc0Moves.get(i).isLocked());
      }
      // RGC5's first six moves alternate units from rows 04 to 06.
      assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST210401"));
      assertTrue(listRgc1Moves.get(0).isPriority());
      assertTrue(listRgc1Moves.get(0).isLocked());
      assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST220404"));
      assertTrue(listRgc1Moves.get(1).isPriority());
      assertTrue(listRgc1Moves.get(1).isLocked());
      assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST210501"));
      assertTrue(listRgc1Moves.get(2).isPriority());
      assertTrue(listRgc1Moves.get(2).isLocked());
      assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST220504"));
      assertTrue(listRgc1Moves.get(3).isPriority());
      assertTrue(listRgc1Moves.get(3).isLocked());
      assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST210601"));
      assertTrue(listRgc1Moves.get(4).isPriority());
      assertTrue(listRgc1Moves.get(4).isLocked());
      assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST220604"));
      assertTrue(listRgc1Moves.get(5).isPriority());
      assertTrue(listRgc1Moves.get(5).isLocked());
      // The remaining nine RGC5 moves carry neither flag.
      for(int i=6; i<15; i++){
        assertFalse(listRgc1Moves.get(i).isPriority());
        assertFalse(listRgc1Moves.get(i).isLocked());
      }
      // RGC6's first six moves alternate units from rows 07 to 09.
      assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST210701"));
      assertTrue(listRgc2Moves.get(0).isPriority());
      assertTrue(listRgc2Moves.get(0).isLocked());
      assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST220704"));
      assertTrue(listRgc2Moves.get(1).isPriority());
      assertTrue(listRgc2Moves.get(1).isLocked());
      assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST210801"));
      assertTrue(listRgc2Moves.get(2).isPriority());
      assertTrue(listRgc2Moves.get(2).isLocked());
      assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST220804"));
      assertTrue(listRgc2Moves.get(3).isPriority());
      assertTrue(listRgc2Moves.get(3).isLocked());
      assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST210901"));
      assertTrue(listRgc2Moves.get(4).isPriority());
      assertTrue(listRgc2Moves.get(4).isLocked());
      assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST220904"));
      assertTrue(listRgc2Moves.get(5).isPriority());
      assertTrue(listRgc2Moves.get(5).isLocked());
      // The remaining nine RGC6 moves carry neither flag.
      for(int i=6; i<15; i++){
        assertFalse(listRgc2Moves.get(i).isPriority());
        assertFalse(listRgc2Moves.get(i).isLocked());
      }
      // The lists are cleared before the edit round.
      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();

      // One session holds the chassis stamps, captures, completions and crane updates for this
      // round.
      startHibernateAtYard1111();
      for(IRgcMove move : resultsModel2.getIncludedRgcMoves()){
        String unitId = move.getUnit().getUnitId();
        //unitId 22xxxx are remaining moves that receive generic chassis
        if("TEST220302".equals(unitId) || "TEST220303".equals(unitId) || "TEST220602".equals(unitId) ||
            "TEST220603".equals(unitId) || "TEST220902".equals(unitId) || "TEST220903".equals(unitId)){
          // The 02 and 03 units of rows 03, 06 and 09 are stamped, matching the six stamped in
          // plan one.
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
        }
        // TEST220104 is the second completed RGC4 move, so its to-position becomes RGC4's
        // location.
        if("TEST220104".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
        }
        // TEST220404 is the second completed RGC5 move.
        if("TEST220404".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
        }
        // TEST220704 is the second completed RGC6 move.
        if("TEST220704".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
        }
        //Complete the first two priority moves of each rgc.
        if("TEST210101".equals(unitId) || "TEST220104".equals(unitId) || "TEST210401".equals(unitId) ||
            "TEST220404".equals(unitId) || "TEST210701".equals(unitId) || "TEST220704".equals(unitId)){
          // Two moves per crane are completed, so each crane goes from 15 to 13 moves.
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.completeForMockTestUnit();
        }

      }
      // Cranes RGC4 to RGC6 are moved to the captured positions through their Che entities.
      for(IRgcWorker rgcWorker2Plan2 : resultsModel2.getWorkers()){
        String cheName = rgcWorker2Plan2.getNameKey();
        if("RGC4".equals(cheName)){
          Serializable cheGkey = rgcWorker2Plan2.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC0);
        }
        if("RGC5".equals(cheName)){
          Serializable cheGkey = rgcWorker2Plan2.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC1);
        }
        if("RGC6".equals(cheName)){
          Serializable cheGkey = rgcWorker2Plan2.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC2);
        }
      }
      endHibernate();

      startHibernateAtYard1111();
      // Third solve of plan two, run after the completions and position changes.
      solveStatusEvent2 = runRgcScheduler(data2.getTrackPlanGkey(), configurationProvider2);
      completionEvent2 = (RgcSchedulerSolveCompletionEvent) solveStatusEvent2.getCompletionEvent();
      resultsModel2 = completionEvent2.getResultsModel();
      endHibernate();

      // Workers are mapped again from the new model, because the identity comparison needs this
      // model's worker objects.
      for(IRgcWorker rgcWorker2Plan2 : resultsModel2.getWorkers()){
        String cheName = rgcWorker2Plan2.getNameKey();
        if("RGC4".equals(cheName)){
          rgcWorker0 = rgcWorker2Plan2;
        }else if("RGC5".equals(cheName)){
          rgcWorker1 = rgcWorker2Plan2;
        }else if("RGC6".equals(cheName)){
          rgcWorker2 = rgcWorker2Plan2;
        }
      }

      // The third solve's moves are partitioned into the per-crane lists.
      for(IRgcMove move : resultsModel2.getIncludedRgcMoves()){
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

      // Each crane keeps 13 moves: four priority and locked, three locked without priority, and
      // six with neither flag.
      assertTrue(listRgc0Moves.size() == 13);
      assertTrue(listRgc1Moves.size() == 13);
      assertTrue(listRgc2Moves.size() == 13);
      assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST210201"));
      assertTrue(listRgc0Moves.get(0).isPriority());
      assertTrue(listRgc0Moves.get(0).isLocked());
      assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST220204"));
      assertTrue(listRgc0Moves.get(1).isPriority());
      assertTrue(listRgc0Moves.get(1).isLocked());
      assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST210301"));
      assertTrue(listRgc0Moves.get(2).isPriority());
      assertTrue(listRgc0Moves.get(2).isLocked());
      assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST220304"));
      assertTrue(listRgc0Moves.get(3).isPriority());
      assertTrue(listRgc0Moves.get(3).isLocked());
      // The locked non-priority moves follow in the order 05, 03, 02, as in plan one. 0305 is
      // again expected locked without having been stamped.
      assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST220305"));
      assertFalse(listRgc0Moves.get(4).isPriority());
      assertTrue(listRgc0Moves.get(4).isLocked());
      assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST220303"));
      assertFalse(listRgc0Moves.get(5).isPriority());
      assertTrue(listRgc0Moves.get(5).isLocked());
      assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST220302"));
      assertFalse(listRgc0Moves.get(6).isPriority());
      assertTrue(listRgc0Moves.get(6).isLocked());
      for(int i=7; i<13; i++){
        assertFalse(listRgc0Moves.get(i).isPriority());
        assertFalse(listRgc0Moves.get(i).isLocked());
      }
      assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST210501"));
      assertTrue(listRgc1Moves.get(0).isPriority());
      assertTrue(listRgc1Moves.get(0).isLocked());
      assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST220504"));
      assertTrue(listRgc1Moves.get(1).isPriority());
      assertTrue(listRgc1Moves.get(1).isLocked());
      assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST210601"));
      assertTrue(listRgc1Moves.get(2).isPriority());
      assertTrue(listRgc1Moves.get(2).isLocked());
      assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST220604"));
      assertTrue(listRgc1Moves.get(3).isPriority());
      assertTrue(listRgc1Moves.get(3).isLocked());
      // RGC5's locked non-priority sequence is 0605, 0603, 0602.
      assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST220605"));
      assertFalse(listRgc1Moves.get(4).isPriority());
      assertTrue(listRgc1Moves.get(4).isLocked());
      assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST220603"));
      assertFalse(listRgc1Moves.get(5).isPriority());
      assertTrue(listRgc1Moves.get(5).isLocked());
      assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST220602"));
      assertFalse(listRgc1Moves.get(6).isPriority());
      assertTrue(listRgc1Moves.get(6).isLocked());
      for(int i=7; i<13; i++){
        assertFalse(listRgc1Moves.get(i).isPriority());
        assertFalse(listRgc1Moves.get(i).isLocked());
      }
      assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST210801"));
      assertTrue(listRgc2Moves.get(0).isPriority());
      assertTrue(listRgc2Moves.get(0).isLocked());
      assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST220804"));
      assertTrue(listRgc2Moves.get(1).isPriority());
      assertTrue(listRgc2Moves.get(1).isLocked());
      assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST210901"));
      assertTrue(listRgc2Moves.get(2).isPriority());
      assertTrue(listRgc2Moves.get(2).isLocked());
      assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST220904"));
      assertTrue(listRgc2Moves.get(3).isPriority());
      assertTrue(listRgc2Moves.get(3).isLocked());
      // RGC6's locked non-priority sequence is 0905, 0903, 0902.
      assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST220905"));
      assertFalse(listRgc2Moves.get(4).isPriority());
      assertTrue(listRgc2Moves.get(4).isLocked());
      assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST220903"));
      assertFalse(listRgc2Moves.get(5).isPriority());
      assertTrue(listRgc2Moves.get(5).isLocked());
      assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST220902"));
      assertFalse(listRgc2Moves.get(6).isPriority());
      assertTrue(listRgc2Moves.get(6).isLocked());
      for(int i=7; i<13; i++){
        assertFalse(listRgc2Moves.get(i).isPriority());
        assertFalse(listRgc2Moves.get(i).isLocked());
      }
      // The lists are cleared for the final round.
      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();

      // This session covers the second completion batch for plan two.
      startHibernateAtYard1111();
      for(IRgcMove move : resultsModel2.getIncludedRgcMoves()){
        String unitId = move.getUnit().getUnitId();
        // The 05 unit is the last of each crane's five completed moves, so its to-position becomes
        // that crane's location.
        if("TEST220305".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
        }
        if("TEST220605".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
        }
        if("TEST220905".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
        }
        //Complete the remaining priority moves and the moves ending in "05" for each rgc.
        if("TEST210201".equals(unitId) || "TEST220204".equals(unitId) || "TEST210301".equals(unitId) ||
            "TEST220304".equals(unitId) || "TEST210501".equals(unitId) || "TEST220504".equals(unitId) ||
            "TEST210601".equals(unitId) || "TEST220604".equals(unitId) || "TEST210801".equals(unitId) ||
            "TEST220804".equals(unitId) || "TEST210901".equals(unitId) || "TEST220904".equals(unitId) ||
            "TEST220305".equals(unitId) || "TEST220605".equals(unitId) || "TEST220905".equals(unitId)){
          // Fifteen completions in all, five per crane: the four remaining priority moves and the
          // 05 unit. This leaves 8 moves per crane.
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.completeForMockTestUnit();
        }

      }
      // Each crane's position is updated to the end of its 05 move before the final solve.
      for(IRgcWorker rgcWorker2Plan2 : resultsModel2.getWorkers()){
        String cheName = rgcWorker2Plan2.getNameKey();
        if("RGC4".equals(cheName)){
          Serializable cheGkey = rgcWorker2Plan2.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC0);
        }
        if("RGC5".equals(cheName)){
          Serializable cheGkey = rgcWorker2Plan2.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC1);
        }
        if("RGC6".equals(cheName)){
          Serializable cheGkey = rgcWorker2Plan2.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC2);
        }
      }
      endHibernate();

      startHibernateAtYard1111();
      // Final solve of plan two.
      solveStatusEvent2 = runRgcScheduler(data2.getTrackPlanGkey(), configurationProvider2);
      completionEvent2 = (RgcSchedulerSolveCompletionEvent) solveStatusEvent2.getCompletionEvent();
      resultsModel2 = completionEvent2.getResultsModel();
      endHibernate();

      // Workers are mapped from the final model for the last partition.
      for(IRgcWorker rgcWorker2Plan2 : resultsModel2.getWorkers()){
        String cheName = rgcWorker2Plan2.getNameKey();
        if("RGC4".equals(cheName)){
          rgcWorker0 = rgcWorker2Plan2;
        }else if("RGC5".equals(cheName)){
          rgcWorker1 = rgcWorker2Plan2;
        }else if("RGC6".equals(cheName)){
          rgcWorker2 = rgcWorker2Plan2;
        }
      }

      // The final model's moves are partitioned into the per-crane lists.
      for(IRgcMove move : resultsModel2.getIncludedRgcMoves()){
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

      // Eight moves per crane remain, with no priority moves left.
      assertTrue(listRgc0Moves.size() == 8);
      assertTrue(listRgc1Moves.size() == 8);
      assertTrue(listRgc2Moves.size() == 8);
      // The stamped 03 and 02 units lead RGC4's list and are still locked. The six after them,
      // checked in the loop below, are unlocked.
      assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST220303"));
      assertFalse(listRgc0Moves.get(0).isPriority());
      assertTrue(listRgc0Moves.get(0).isLocked());
      assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST220302"));
      assertFalse(listRgc0Moves.get(1).isPriority());
      assertTrue(listRgc0Moves.get(1).isLocked());
      for(int i = 2; i<8; i++){
        assertFalse(listRgc0Moves.get(i).isPriority());
        assertFalse(listRgc0Moves.get(i).isLocked());
      }
      // RGC5 keeps 0603 then 0602 locked at the front of its list.
      assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST220603"));
      assertFalse(listRgc1Moves.get(0).isPriority());
      assertTrue(listRgc1Moves.get(0).isLocked());
      assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST220602"));
      assertFalse(listRgc1Moves.get(1).isPriority());
      assertTrue(listRgc1Moves.get(1).isLocked());
      for(int i = 2; i<8; i++){
        assertFalse(listRgc1Moves.get(i).isPriority());
        assertFalse(listRgc1Moves.get(i).isLocked());
      }
      // RGC6 keeps 0903 then 0902 locked at the front of its list.
      assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST220903"));
      assertFalse(listRgc2Moves.get(0).isPriority());
      assertTrue(listRgc2Moves.get(0).isLocked());
      assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST220902"));
      assertFalse(listRgc2Moves.get(1).isPriority());
      assertTrue(listRgc2Moves.get(1).isLocked());
      for(int i = 2; i<8; i++){
        assertFalse(listRgc2Moves.get(i).isPriority());
        assertFalse(listRgc2Moves.get(i).isLocked());
      }
      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();
    } finally {
      // Runs whether the second plan's steps finish or throw.
      endHibernate();
    }
    // Logging goes back to DEBUG now that the solves are done.
    setLoggingLevels(Level.DEBUG);
  }

  /**
   * Plan-one name, used to purge the plan and to mark its priority tracks.
   */
  private static final String TRACK_PLAN_NAME = "TRPL1";
  /**
   * Track names of plan one whose moves are flagged high priority.
   */
  private static final String[] HIGH_PRIORITY_TRACKS = {"TRA", "TRD"};
  /**
   * Classpath-relative layout document loaded for plan one.
   */
  private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";
  /**
   * Move document for plan one. Its units are the TEST01 and TEST02 ids checked above.
   */
  private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";

  /**
   * Plan-two name, used for purging and for marking its priority tracks.
   */
  private static final String TRACK_PLAN_NAME2 = "TRPL2";
  /**
   * Track names of plan two whose moves are flagged high priority.
   */
  private static final String[] HIGH_PRIORITY_TRACKS2 = {"TR1", "TR4"};
  /**
   * Layout document loaded for plan two.
   */
  private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML2 = "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData2.xml";
  /**
   * Move document for plan two, holding the TEST21 and TEST22 units.
   */
  private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES2 = "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow2.xml";
}
