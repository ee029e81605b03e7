/*
 * Drives the RGC scheduler through four solves over one track plan and checks that moves for
 * high-priority train visits, and then other locked moves, come first in each crane's sequence.
 * Layout and move data are loaded from XML in separate sessions, two train visits are marked high
 * priority, and every solve uses one configuration with dual cycles for high-priority moves
 * switched off. Between solves the test edits work instructions by setting an assigned chassis id
 * or completing moves. It also moves each crane's last known position to the to-position of the
 * last move completed for it, then solves again and checks the shrinking per-crane sequences. Each
 * database step runs inside its own startHibernateAtYard1111/endHibernate pair, and setUp purges
 * the track plan first so each run starts from freshly loaded data.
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
import com.talbero.rail.business.entity.TrainVisitDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RgcHighPriorityByTrainVisitsAndLockedMovesSaTestSuite extends BaseRgcSchedulerTestCase
{

  /**
   * Name of the track plan purged in setUp before any test loads the layout XML, so a plan left by
   * an earlier run does not mix with the new data.
   */
  private static final String TRACK_PLAN_NAME = "TRPL1";
  /**
   * Keys into the loaded train visits that receive high priority; a key with no matching visit is
   * skipped, so a mismatch with the move XML shrinks the priority set instead of failing at
   * lookup.
   */
  private static final String[] HIGH_PRIORITY_TRAIN_VISITS = {"TVA", "TVD"};

  /**
   * Layout document read by initLayoutData; the assertions expect it to yield cranes named RGC1,
   * RGC2 and RGC3.
   */
  private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML =
      "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";

  /**
   * Move document loaded after the layout; the assertions expect 45 included moves, 15 per crane,
   * with units in rows 01 to 09 split three rows per crane.
   */
  private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES =
      "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";

  public RgcHighPriorityByTrainVisitsAndLockedMovesSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
   // The purge needs an open session, so it runs in its own start/end pair that finishes before
   // the test method loads any data.
   startHibernateAtYard1111();
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
    endHibernate();
  }


  /**
   * The inbound RGC will have 15 moves (5 moves per 3 stacking locations)
   * The 2 of the 3 stacking locations on each row will contain train visit with high priority.
   * There should be 6 LOCKED MOVES (discharges + load moves) based on 3 row concerns in that sequence.
   * Move sequence:
   *               RGC1,   RGC1, RGC2,  RGC2;  RGC3, RGC3
   *              -----   ----- -----  -----   ----  -----
   *               TVA     TVD   TVA    TVD     TVA   TVD
   *              stack1  stack1 stack2 stack2 stack3 stack3
   *              -----   ----- -----  -----   -----  ----
   *               LRS     LRS   LRS    LRS    LRS    LRS
   *              =======================================
   *               S1      S1     S2     S2    S3     S3
   *              -----   ----  -----  -----   -----  -----
   *
   * The concern is that the RGC workers should complete the high priority moves first before moving to next move sequence.
   * @throws Exception e
   */
  public void testHighPriorityAndLockingSequenceAndExecuting() throws Exception {

    // Layout and moves are loaded in separate sessions, layout first; the move document is set on
    // the same test-data object only after the layout session has ended.
    RgcSchedulerTestData data = new RgcSchedulerTestData(
        BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
    startHibernateAtYard1111();
    data.initLayoutData();
    endHibernate();

    data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
    startHibernateAtYard1111();
    data.initMoveData();
    endHibernate();

    // This provider is passed unchanged to all four solves below, so every solve sees the same
    // settings.
    RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
    configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
    // Each high-priority key is looked up in the loaded visits, and null results are dropped
    // before the list is handed to setHighPriorityForTrainVisits.
    List<TrainVisitDetails> tvdList = new ArrayList<TrainVisitDetails>();
    for(int i=0;i<HIGH_PRIORITY_TRAIN_VISITS.length;i++){
      TrainVisitDetails tvd = data.getTrainVisits().get(HIGH_PRIORITY_TRAIN_VISITS[i]);
      if(tvd!=null){
        tvdList.add(tvd);
      }
    }
    // Priority is set between sessions, after all data is loaded and before the first solve.
    setHighPriorityForTrainVisits(tvdList);
    startHibernateAtYard1111();
    // The finally block calls endHibernate so that a failing solve or assertion does not leave a
    // session open when the test exits.
    try{
    ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
    // The completion event is cast to the scheduler-specific type to reach the solved model; the
    // cast relies on runRgcScheduler producing that event type.
    RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
    IRgcModel resultsModel = completionEvent.getResultsModel();
    
    // The model from this first solve is only used to find the work instructions to edit next;
    // none of its assignments are asserted.
    endHibernate();

    //Expectation is high priority moves will be evenly assigned to RGC1(stack1), RGC2(stack2) and RGC3(stack3)
    //and the rest of the moves follow in EMT order
    LocPosition locPositionForRGC0 = null;
    LocPosition locPositionForRGC1 = null;
    LocPosition locPositionForRGC2 = null;

    // These lists and worker handles are reused for every checked solve; the lists are cleared
    // before each refill so the counts reflect only the latest model.
    List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
    List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
    List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
    IRgcWorker rgcWorker0 = null;
    IRgcWorker rgcWorker1 = null;
    IRgcWorker rgcWorker2 = null;
    // In a session of its own, sets an assigned chassis id on the work instructions of the 18
    // units that the later assertions expect to be priority moves, nine TEST01..01 and nine
    // TEST02..04 units; the next solve runs in a new session opened after this one ends.
    startHibernateAtYard1111();
    for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
      String unitId = move.getUnit().getUnitId();
        if ("TEST010101".equals(unitId) ||
            "TEST010201".equals(unitId) ||
            "TEST010301".equals(unitId) ||
            "TEST010401".equals(unitId) ||
            "TEST010501".equals(unitId) ||
            "TEST010601".equals(unitId) ||
            "TEST010701".equals(unitId) ||
            "TEST010801".equals(unitId) ||
            "TEST010901".equals(unitId) ||
            "TEST020104".equals(unitId) ||
            "TEST020204".equals(unitId) ||
            "TEST020304".equals(unitId) ||
            "TEST020404".equals(unitId) ||
            "TEST020504".equals(unitId) ||
            "TEST020604".equals(unitId) ||
            "TEST020704".equals(unitId) ||
            "TEST020804".equals(unitId) ||
            "TEST020904".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          // The work instruction is loaded by the move's gkey, so the field is set on the
          // persistent entity rather than on the scheduler's model object.
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID,"GENERIC_CHESSIS");
        }
      }
    endHibernate();
    startHibernateAtYard1111();
    // Second solve and the first one checked; it runs after the chassis ids above were set.
    solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
    completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
    resultsModel = completionEvent.getResultsModel();
    endHibernate();

    // Workers are matched by name key, with RGC1, RGC2 and RGC3 going to handles 0, 1 and 2, so
    // the checks depend on the layout naming its cranes exactly this way.
    for(IRgcWorker rgcWorker: resultsModel.getWorkers()){
      String cheName = rgcWorker.getNameKey();
      if("RGC1".equals(cheName)){
        rgcWorker0 = rgcWorker;
      }else if("RGC2".equals(cheName)){
        rgcWorker1 = rgcWorker;
      }else if("RGC3".equals(cheName)){
        rgcWorker2 = rgcWorker;
      }
    }

    // Moves are split by reference equality with worker objects taken from the same results model;
    // moves assigned to any other worker fall into no list.
    for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
      if (move.getAssignedWorker() == rgcWorker0) {
        listRgc0Moves.add(move);
      } else if (move.getAssignedWorker() == rgcWorker1) {
        listRgc1Moves.add(move);
      } else if (move.getAssignedWorker() == rgcWorker2) {
        listRgc2Moves.add(move);
      }
    }

    // Sorting by the EMT comparator turns each crane's share into the ordered sequence that the
    // assertions index from 0.
    Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
    Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
    Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

    // 45 moves in three equal shares of 15; the size checks are plain assertTrue on a comparison,
    // so a failure does not report the actual count.
    assertTrue(listRgc0Moves.size() == 15);
    assertTrue(listRgc1Moves.size() == 15);
    assertTrue(listRgc2Moves.size() == 15);


    // RGC 1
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

    // The remaining nine moves, indexes 6 to 14, must be neither priority nor locked.
    for (int i = 6; i < 15; i++) {
      assertFalse(listRgc0Moves.get(i).isPriority());
      assertFalse(listRgc0Moves.get(i).isLocked());
    }

    // RGC 2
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

    for (int i = 6; i < 15; i++) {
      assertFalse(listRgc1Moves.get(i).isPriority());
      assertFalse(listRgc1Moves.get(i).isLocked());
    }
    // RGC 3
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

    for (int i = 6; i < 15; i++) {
      assertFalse(listRgc2Moves.get(i).isPriority());
      assertFalse(listRgc2Moves.get(i).isLocked());
    }


    // Simulate Execution
    listRgc0Moves.clear();
    listRgc1Moves.clear();
    listRgc2Moves.clear();
    startHibernateAtYard1111();
    for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
      String unitId = move.getUnit().getUnitId();
        // Chassis ids go on the 02 and 03 units of each crane's last row (rows 03, 06 and 09); the
        // next solve expects exactly these units to show up as locked moves without priority.
        if ("TEST020302".equals(unitId)||
            "TEST020303".equals(unitId)||
          "TEST020602".equals(unitId)||
          "TEST020603".equals(unitId)||
          "TEST020902".equals(unitId)||
          "TEST020903".equals(unitId)
            ) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID,"GENERIC_CHESSIS");
        }
        
        // Keeps the to-position of each crane's second move (TEST020104, TEST020404, TEST020704),
        // the last one completed for that crane in this round; a unit absent from the model leaves
        // its position null.
        if("TEST020104".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
        }

        if("TEST020404".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
        }
        
        if("TEST020704".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
        }
        
        // only complete the move that are suppose to be completed
        if (
            "TEST010101".equals(unitId) ||
            "TEST020104".equals(unitId) ||
            "TEST010401".equals(unitId) ||
            "TEST020404".equals(unitId) ||
            "TEST010701".equals(unitId) ||
            "TEST020704".equals(unitId) 
            ) {
          // Completes the first two moves of each crane's sequence, six in all, which is why each
          // crane's count drops from 15 to 13 in the next solve.
          final Long wiGkey = move.getWiGkey();
          WorkInstruction wi =(WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.completeForMockTestUnit();
        }
      }

    // Each crane's CHE entity is loaded by the worker's gkey and given the recorded position, so
    // the next solve starts every crane where its last completed move ended.
    for(IRgcWorker rgcWorker: resultsModel.getWorkers()) {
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

    // The session holding all edits ends before the third solve, which runs in a fresh session.
    endHibernate();
    startHibernateAtYard1111();
    // Third solve, after the first round of completions and relocations.
    solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
    completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
    resultsModel = completionEvent.getResultsModel();
    endHibernate();

    //Repeat the process again till all moves are executed.
    for(IRgcWorker rgcWorker: resultsModel.getWorkers()){
      String cheName = rgcWorker.getNameKey();
      if("RGC1".equals(cheName)){
        rgcWorker0 = rgcWorker;
      }else if("RGC2".equals(cheName)){
        rgcWorker1 = rgcWorker;
      }else if("RGC3".equals(cheName)){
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

    // 13 per crane, that is 15 minus the two moves completed for it.
    assertTrue(listRgc0Moves.size() == 13);
    assertTrue(listRgc1Moves.size() == 13);
    assertTrue(listRgc2Moves.size() == 13);


    // RGC 1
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

    // locked moves without high priority
    assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020305"));
    // Indexes 4 to 6 are TEST020305, TEST020303 and TEST020302: the two units just given chassis
    // ids plus the 05 unit of the same row, all locked without priority.
    assertFalse(listRgc0Moves.get(4).isPriority());
    assertTrue(listRgc0Moves.get(4).isLocked());
    assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
    assertFalse(listRgc0Moves.get(5).isPriority());
    assertTrue(listRgc0Moves.get(5).isLocked());
      assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020302"));
      assertFalse(listRgc0Moves.get(6).isPriority());
      assertTrue(listRgc0Moves.get(6).isLocked());

    // Only indexes 7 to 12, six moves, remain unlocked and without priority.
    for (int i = 7; i < 13; i++) {
      assertFalse(listRgc0Moves.get(i).isPriority());
      assertFalse(listRgc0Moves.get(i).isLocked());
    }


    // RGC 2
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

    // locked moves without high priority
    assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020605"));
    assertFalse(listRgc1Moves.get(4).isPriority());
    assertTrue(listRgc1Moves.get(4).isLocked());
    assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020603"));
    assertFalse(listRgc1Moves.get(5).isPriority());
    assertTrue(listRgc1Moves.get(5).isLocked());
    assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020602"));
    assertFalse(listRgc1Moves.get(6).isPriority());
    assertTrue(listRgc1Moves.get(6).isLocked());

    for (int i = 7; i < 13; i++) {
      assertFalse(listRgc1Moves.get(i).isPriority());
      assertFalse(listRgc1Moves.get(i).isLocked());
    }
      // RGC 3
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

    // locked moves without high priority
    assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020905"));
    assertFalse(listRgc2Moves.get(4).isPriority());
    assertTrue(listRgc2Moves.get(4).isLocked());
    assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
    assertFalse(listRgc2Moves.get(5).isPriority());
    assertTrue(listRgc2Moves.get(5).isLocked());
    assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020902"));
    assertFalse(listRgc2Moves.get(6).isPriority());
    assertTrue(listRgc2Moves.get(6).isLocked());

    for (int i = 7; i < 13; i++) {
      assertFalse(listRgc2Moves.get(i).isPriority());
      assertFalse(listRgc2Moves.get(i).isLocked());
    }

      // Simulate Execution
      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();
      startHibernateAtYard1111();
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()){
        String unitId = move.getUnit().getUnitId();

        // The 05 unit is each crane's fifth move in the sequence just checked and the last one
        // completed in this round, so its to-position becomes that crane's new location.
        if("TEST020305".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
        }

        if("TEST020605".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
        }

        if("TEST020905".equals(unitId)){
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
        }

        // only complete the move that are suppose to be completed
        if (
            "TEST010201".equals(unitId)  ||
            "TEST020204".equals(unitId)  ||
            "TEST010301".equals(unitId)  ||
            "TEST020304".equals(unitId)  ||
            "TEST010501".equals(unitId)  ||
            "TEST020504".equals(unitId)  ||
            "TEST010601".equals(unitId)  ||
            "TEST020604".equals(unitId)  ||
            "TEST010801".equals(unitId)  ||
            "TEST020804".equals(unitId)  ||
            "TEST010901".equals(unitId)  ||
            "TEST020904".equals(unitId)  ||
             "TEST020305".equals(unitId)  ||
                "TEST020605".equals(unitId)  ||
                "TEST020905".equals(unitId)
            ) {
          // Completes fifteen moves, five per crane: the four remaining priority moves plus the 05
          // unit, leaving 13 minus 5, that is 8, for each crane.
          final Long wiGkey = move.getWiGkey();
          WorkInstruction wi =(WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.completeForMockTestUnit();
        }
      }
      // Same relocation as in the first round, now to the to-positions of the 05 units.
      for(IRgcWorker rgcWorker: resultsModel.getWorkers()) {
        String cheName =  rgcWorker.getNameKey();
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
      // Fourth and final solve, after the second round of completions.
      solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      //Repeat the process again till all moves are executed.
      for(IRgcWorker rgcWorker: resultsModel.getWorkers()){
        String cheName = rgcWorker.getNameKey();
        if("RGC1".equals(cheName)){
          rgcWorker0 = rgcWorker;
        }else if("RGC2".equals(cheName)){
          rgcWorker1 = rgcWorker;
        }else if("RGC3".equals(cheName)){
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

      // 8 per crane after the five further completions.
      assertTrue(listRgc0Moves.size() == 8);
      assertTrue(listRgc1Moves.size() == 8);
      assertTrue(listRgc2Moves.size() == 8);


      // RGC 1
      assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020303"));
      assertFalse(listRgc0Moves.get(0).isPriority());
      assertTrue(listRgc0Moves.get(0).isLocked());
      assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020302"));
      assertFalse(listRgc0Moves.get(1).isPriority());
      assertTrue(listRgc0Moves.get(1).isLocked());
      for (int i = 2; i < 8; i++) {
        assertFalse(listRgc0Moves.get(i).isPriority());
        assertFalse(listRgc0Moves.get(i).isLocked());
      }
      // RGC 2

      assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020603"));
      assertFalse(listRgc1Moves.get(0).isPriority());
      assertTrue(listRgc1Moves.get(0).isLocked());
      assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020602"));
      assertFalse(listRgc1Moves.get(1).isPriority());
      assertTrue(listRgc1Moves.get(1).isLocked());
      for (int i = 2; i < 8; i++) {
        assertFalse(listRgc1Moves.get(i).isPriority());
        assertFalse(listRgc1Moves.get(i).isLocked());
      }


      // RGC 3
      assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020903"));
      assertFalse(listRgc2Moves.get(0).isPriority());
      assertTrue(listRgc2Moves.get(0).isLocked());
      assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020902"));
      assertFalse(listRgc2Moves.get(1).isPriority());
      assertTrue(listRgc2Moves.get(1).isLocked());
      for (int i = 2; i < 8; i++) {
        assertFalse(listRgc2Moves.get(i).isPriority());
        assertFalse(listRgc2Moves.get(i).isLocked());
      }

    listRgc0Moves.clear();
    listRgc1Moves.clear();
    listRgc2Moves.clear();
    }finally {
      // Ends the session on every exit path, including when a solve or an assertion throws.
      endHibernate();
    }
  }

}
