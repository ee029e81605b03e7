/*
 * Drives the RGC scheduler four times over one loaded layout and move data set and checks, per
 * crane, which moves come out marked priority and locked. Layout and moves are loaded from XML
 * fixtures, and the track plan named by TRACK_PLAN_NAME gets its high-priority tracks set before
 * any run. Between runs the test edits work instructions directly by assigning a chassis id or
 * completing them, and it moves each crane's last known position, so each run sees the state left
 * by the phase before it. After each checked run the included moves are split by assigned worker,
 * sorted with RgcMoveEmtComparator, and asserted by count and by position in that order.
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
 * Test for RGC scheduler handling of high priority and locked moves on each block.
 */

@SuppressWarnings({"unchecked", "JavaDoc"})
public class RgcHighPriorityAndLockedMovesSaTestSuite extends BaseRgcSchedulerTestCase {

  // Track names handed to setHighPriorityForTrack for TRACK_PLAN_NAME before the first scheduler
  // run; it holds a single name.
  private static final String[] HIGH_PRIORITY_TRACKS = {"TRA"};
  // Layout fixture read by initLayoutData. It is loaded in its own session before the move
  // fixture.
  private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcOneMovePerRowLayoutData.xml";
  // Move fixture set with setMoveDataDocument after the layout is in place. The per-crane counts
  // asserted below (15, then 13, then 11) depend on the moves it defines.
  private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesOneMovePerRow.xml";
  // Shared by setUp, which purges this track plan, and by setHighPriorityForTrack. The scheduler
  // runs themselves take data.getTrackPlanGkey() instead.
  private static final String TRACK_PLAN_NAME = "TRPL1";


  // Passes the test method name to the base test case unchanged.
  public RgcHighPriorityAndLockedMovesSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  // Runs the base setup, then calls purgeTrackPlan for TRACK_PLAN_NAME inside its own yard 1111
  // session before each test method.
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    startHibernateAtYard1111();
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
    endHibernate();
  }

  // Three phases share one data set and one configuration provider. Phase 1 assigns a chassis to
  // three moves per crane and expects them first, priority and locked. Phase 2 completes two of
  // those and locks two more. Phase 3 completes two more and expects one locked move left per
  // crane. Each phase uses the keys and state left by the one before, so the phases cannot be
  // reordered or run alone.
  public void testHighPriorityAndLockingSequenceAndExecuting() throws Exception{
    // Setup Layout data
    RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);

    startHibernateAtYard1111();
    data.initLayoutData();
    endHibernate();

    // Initialize Moves data
    data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);

    startHibernateAtYard1111();
    data.initMoveData();
    endHibernate();

    // Use default config provider (accept default values for various configuration provider settings which are specific
    // to this test case
    RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
    // Turns off dual cycles for high-priority moves. The same provider object is reused for all
    // four scheduler runs below.
    configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);

    // Set High Priority Track.
    setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);

    startHibernateAtYard1111();
    // The model from this first run is used only as a source of work instruction keys for the
    // chassis edits. Its own sequence is not asserted.
    try {
      //Be sure to set the yard context
      ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

      //grab resultsModel and assert over obtained worker sequence
      RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      IRgcModel resultsModel = completionEvent.getResultsModel();
      //TODO do some assertions
      endHibernate();

      /**************************************** PHASE 1 *******************************************
       Verify Priority and Locking of Moves
       */

      LocPosition locPositionForRGC0 = null;
      // The locPositionForRGC variables hold the to-position of a move completed for each crane in
      // phases 2 and 3, and are written into that crane's Che. They stay null until a matching
      // unit is seen.
      LocPosition locPositionForRGC1 = null;
      LocPosition locPositionForRGC2 = null;
      // One move list per crane, reused by every phase and cleared before each new collection.
      List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
      List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
      List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
      // Workers from the latest results model for the names RGC1, RGC2 and RGC3 in that order, so
      // each variable's index is one less than the digit in the name.
      IRgcWorker rgcWorker0 = null;
      IRgcWorker rgcWorker1 = null;
      IRgcWorker rgcWorker2 = null;


      // A session is needed because WorkInstruction rows are loaded and edited through
      // HibernateApi. The keys come from the first run's model, and the edits are made before the
      // session ends.
      startHibernateAtYard1111();
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()) {
        String unitId = move.getUnit().getUnitId();
        // For these nine units the work instruction gets WI_ASSIGNED_CHASS_ID set to a placeholder
        // chassis id. Phase 1 then expects exactly these nine moves to lead their crane's
        // sequence, three per crane, each both priority and locked.
        if ("TEST010101".equals(unitId) || "TEST010201".equals(unitId) || "TEST010301".equals(unitId) ||
            "TEST010401".equals(unitId) || "TEST010501".equals(unitId) || "TEST010601".equals(unitId) ||
            "TEST010701".equals(unitId) || "TEST010801".equals(unitId) || "TEST010901".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
        }
      }
      endHibernate();

      //Be sure to set the yard context
      startHibernateAtYard1111();
      // Second run, with the chassis assignments in place. This is the model that phase 1 asserts
      // on.
      solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      //grab resultsModel and assert over obtained worker sequence
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      //Collect moves for worker
      for (IRgcWorker rgcWorker : resultsModel.getWorkers()){
        // Workers are matched by name key. The == test against getAssignedWorker below needs these
        // to be the same instances that this model's moves refer to.
        String cheName = rgcWorker.getNameKey();
        if ("RGC1".equals(cheName)){
          rgcWorker0 = rgcWorker;
        }else if ("RGC2".equals(cheName)){
          rgcWorker1 = rgcWorker;
        }else if ("RGC3".equals(cheName)){
          rgcWorker2 = rgcWorker;
        }
      }
      // Moves are put into buckets by worker identity. A move assigned to any other worker lands
      // in none of the three lists.
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()) {
        if(move.getAssignedWorker() == rgcWorker0){
          listRgc0Moves.add(move);
        }else if(move.getAssignedWorker() == rgcWorker1){
          listRgc1Moves.add(move);
        }else if(move.getAssignedWorker() == rgcWorker2){
          listRgc2Moves.add(move);
        }
      }

      // Sorting with RgcMoveEmtComparator fixes the order the index-based assertions read. A
      // different order would change which unit sits at index 0.
      Collections.sort(listRgc0Moves,  new RgcMoveEmtComparator());
      Collections.sort(listRgc1Moves,  new RgcMoveEmtComparator());
      Collections.sort(listRgc2Moves,  new RgcMoveEmtComparator());

      // Each crane is expected to hold 15 included moves, 45 across the three.
      assertTrue(listRgc0Moves.size() == 15);
      assertTrue(listRgc1Moves.size() == 15);
      assertTrue(listRgc2Moves.size() == 15);

      // For RGC1, indices 0 to 2 must be its three chassis-assigned units in this order, each
      // priority and locked. Indices 3 to 14 must be neither.
      assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
      assertTrue(listRgc0Moves.get(0).isPriority());
      assertTrue(listRgc0Moves.get(0).isLocked());
      assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
      assertTrue(listRgc0Moves.get(1).isPriority());
      assertTrue(listRgc0Moves.get(1).isLocked());
      assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
      assertTrue(listRgc0Moves.get(2).isPriority());
      assertTrue(listRgc0Moves.get(2).isLocked());
      for(int i=3; i < 15; i++){
        assertFalse(listRgc0Moves.get(i).isPriority());
        assertFalse(listRgc0Moves.get(i).isLocked());
      }

      // Same pattern for RGC2, using the middle three chassis-assigned units.
      assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
      assertTrue(listRgc1Moves.get(0).isPriority());
      assertTrue(listRgc1Moves.get(0).isLocked());
      assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
      assertTrue(listRgc1Moves.get(1).isPriority());
      assertTrue(listRgc1Moves.get(1).isLocked());
      assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601"));
      assertTrue(listRgc1Moves.get(2).isPriority());
      assertTrue(listRgc1Moves.get(2).isLocked());
      for(int i=3; i < 15; i++){
        assertFalse(listRgc1Moves.get(i).isPriority());
        assertFalse(listRgc1Moves.get(i).isLocked());
      }

      // Same pattern for RGC3, using the last three chassis-assigned units.
      assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
      assertTrue(listRgc2Moves.get(0).isPriority());
      assertTrue(listRgc2Moves.get(0).isLocked());
      assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
      assertTrue(listRgc2Moves.get(1).isPriority());
      assertTrue(listRgc2Moves.get(1).isLocked());
      assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
      assertTrue(listRgc2Moves.get(2).isPriority());
      assertTrue(listRgc2Moves.get(2).isLocked());
      for(int i=3; i < 15; i++){
        assertFalse(listRgc2Moves.get(i).isPriority());
        assertFalse(listRgc2Moves.get(i).isLocked());
      }


      /**************************************** PHASE 2 *******************************************
       Verify locking of moves when one is executing in each block
       */
      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();
      // Every edit in this loop uses keys from phase 1's results model and happens in one session.
      // That session is closed only after the crane positions are updated.
      startHibernateAtYard1111();
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()) {
        String unitId = move.getUnit().getUnitId();
        // Two more moves per crane get the chassis id. Phase 2 expects them to come out locked but
        // not priority.
        if ("TEST020302".equals(unitId) || "TEST020303".equals(unitId) ||
            "TEST020602".equals(unitId) || "TEST020603".equals(unitId) ||
            "TEST020902".equals(unitId) || "TEST020903".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
        }

        // Captures the to-position of the second move completed for each crane (TEST010201,
        // TEST010501, TEST010801). The crane can then be placed where that move ended.
        if ("TEST010201".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
        }

        // RGC2's counterpart of the capture above.
        if ("TEST010501".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
        }

        // RGC3's counterpart of the capture above.
        if ("TEST010801".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
        }

        // Completes the first two phase 1 moves per crane. That takes each crane from 15 to 13
        // moves in the next run and leaves the third priority move at the head.
        if ("TEST010101".equals(unitId) || "TEST010201".equals(unitId) || "TEST010401".equals(unitId) ||
            "TEST010501".equals(unitId) || "TEST010701".equals(unitId) || "TEST010801".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.completeForMockTestUnit();
        }
      }

      //Update Worker position
      for (IRgcWorker rgcWorker : resultsModel.getWorkers()){
        String cheName = rgcWorker.getNameKey();
        if ("RGC1".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC0);
        }else if ("RGC2".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC1);
        }else if ("RGC3".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC2);
        }
      }
      endHibernate();

      // Third run, over the completed moves, the new chassis assignments and the moved cranes.
      startHibernateAtYard1111();
      // Run again
      solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      //grab resultsModel and assert over obtained worker sequence
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      //Collect moves for worker
      for (IRgcWorker rgcWorker : resultsModel.getWorkers()){
        String cheName = rgcWorker.getNameKey();
        if ("RGC1".equals(cheName)){
          rgcWorker0 = rgcWorker;
        }else if ("RGC2".equals(cheName)){
          rgcWorker1 = rgcWorker;
        }else if ("RGC3".equals(cheName)){
          rgcWorker2 = rgcWorker;
        }
      }
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()) {
        if(move.getAssignedWorker() == rgcWorker0){
          listRgc0Moves.add(move);
        }else if(move.getAssignedWorker() == rgcWorker1){
          listRgc1Moves.add(move);
        }else if(move.getAssignedWorker() == rgcWorker2){
          listRgc2Moves.add(move);
        }
      }

      Collections.sort(listRgc0Moves,  new RgcMoveEmtComparator());
      Collections.sort(listRgc1Moves,  new RgcMoveEmtComparator());
      Collections.sort(listRgc2Moves,  new RgcMoveEmtComparator());

      // Two completed moves per crane leave 13 each.
      assertTrue(listRgc0Moves.size() == 13);
      assertTrue(listRgc1Moves.size() == 13);
      assertTrue(listRgc2Moves.size() == 13);

      // Index 0 is the remaining priority move, still priority and locked. Indices 1 and 2 are the
      // moves given a chassis in phase 2, locked without being priority. The remaining ten moves
      // are neither.
      assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010301"));
      assertTrue(listRgc0Moves.get(0).isPriority());
      assertTrue(listRgc0Moves.get(0).isLocked());
      assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020302"));
      assertFalse(listRgc0Moves.get(1).isPriority());
      assertTrue(listRgc0Moves.get(1).isLocked());
      assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST020303"));
      assertFalse(listRgc0Moves.get(2).isPriority());
      assertTrue(listRgc0Moves.get(2).isLocked());
      for(int i=3; i < 13; i++){
        assertFalse(listRgc0Moves.get(i).isPriority());
        assertFalse(listRgc0Moves.get(i).isLocked());
      }

      // Same pattern for RGC2 with its phase 2 units.
      assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010601"));
      assertTrue(listRgc1Moves.get(0).isPriority());
      assertTrue(listRgc1Moves.get(0).isLocked());
      assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020602"));
      assertFalse(listRgc1Moves.get(1).isPriority());
      assertTrue(listRgc1Moves.get(1).isLocked());
      assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST020603"));
      assertFalse(listRgc1Moves.get(2).isPriority());
      assertTrue(listRgc1Moves.get(2).isLocked());
      for(int i=3; i < 13; i++){
        assertFalse(listRgc1Moves.get(i).isPriority());
        assertFalse(listRgc1Moves.get(i).isLocked());
      }

      // Same pattern for RGC3 with its phase 2 units.
      assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010901"));
      assertTrue(listRgc2Moves.get(0).isPriority());
      assertTrue(listRgc2Moves.get(0).isLocked());
      assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020902"));
      assertFalse(listRgc2Moves.get(1).isPriority());
      assertTrue(listRgc2Moves.get(1).isLocked());
      assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST020903"));
      assertFalse(listRgc2Moves.get(2).isPriority());
      assertTrue(listRgc2Moves.get(2).isLocked());
      for(int i=3; i < 13; i++){
        assertFalse(listRgc2Moves.get(i).isPriority());
        assertFalse(listRgc2Moves.get(i).isLocked());
      }

      /**************************************** PHASE 3 *******************************************
       Verify locking of moves when one is executing in each block
       */
      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();
      // One session again covers all edits below, with keys taken from the third run's model.
      startHibernateAtYard1111();
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()) {

        String unitId = move.getUnit().getUnitId();
        // Sets the chassis id again on units compared here, two of which already received it in
        // phase 2.
        if ("TEST020303".equals(unitId) || "TEST020603".equals(unitId) || "TEST02903".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
        }

        // Captures where the first phase 2 move of each crane ended, since that move is completed
        // below and the crane is placed there.
        if ("TEST020302".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
        }

        if ("TEST020602".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC1 = lastWiForRGC1.getWiToPosition();
        }

        if ("TEST020902".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
        }

        // Completes the last priority move and the first phase 2 move per crane. That takes each
        // crane from 13 to 11 moves.
        if ("TEST010301".equals(unitId) || "TEST010601".equals(unitId) || "TEST010901".equals(unitId)||
            "TEST020302".equals(unitId) || "TEST020602".equals(unitId) || "TEST020902".equals(unitId)) {
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.completeForMockTestUnit();
        }
      }

      //Update Worker position
      for (IRgcWorker rgcWorker : resultsModel.getWorkers()){
        String cheName = rgcWorker.getNameKey();
        if ("RGC1".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC0);
        }else if ("RGC2".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC1);
        }else if ("RGC3".equals(cheName)){
          Serializable cheGkey = rgcWorker.getGkey();
          Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC2);
        }
      }
      endHibernate();

      // Fourth and final run.
      startHibernateAtYard1111();
      // Run again
      solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      //grab resultsModel and assert over obtained worker sequence
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      //Collect moves for worker
      for (IRgcWorker rgcWorker : resultsModel.getWorkers()){
        String cheName = rgcWorker.getNameKey();
        if ("RGC1".equals(cheName)){
          rgcWorker0 = rgcWorker;
        }else if ("RGC2".equals(cheName)){
          rgcWorker1 = rgcWorker;
        }else if ("RGC3".equals(cheName)){
          rgcWorker2 = rgcWorker;
        }
      }
      for(IRgcMove move : resultsModel.getIncludedRgcMoves()) {
        if(move.getAssignedWorker() == rgcWorker0){
          listRgc0Moves.add(move);
        }else if(move.getAssignedWorker() == rgcWorker1){
          listRgc1Moves.add(move);
        }else if(move.getAssignedWorker() == rgcWorker2){
          listRgc2Moves.add(move);
        }
      }

      Collections.sort(listRgc0Moves,  new RgcMoveEmtComparator());
      Collections.sort(listRgc1Moves,  new RgcMoveEmtComparator());
      Collections.sort(listRgc2Moves,  new RgcMoveEmtComparator());

      // Two more completions per crane leave 11 each.
      assertTrue(listRgc0Moves.size() == 11);
      assertTrue(listRgc1Moves.size() == 11);
      assertTrue(listRgc2Moves.size() == 11);

      // Only the remaining phase 2 move stays locked at the head. No move is priority any more,
      // because all three priority moves of each crane have been completed by now.
      assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST020303"));
      assertFalse(listRgc0Moves.get(0).isPriority());
      assertTrue(listRgc0Moves.get(0).isLocked());
      for(int i=1; i < 11; i++){
        assertFalse(listRgc0Moves.get(i).isPriority());
        assertFalse(listRgc0Moves.get(i).isLocked());
      }

      // Same check for RGC2: its remaining phase 2 move is locked at the head and the other ten
      // are neither.
      assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST020603"));
      assertFalse(listRgc1Moves.get(0).isPriority());
      assertTrue(listRgc1Moves.get(0).isLocked());
      for(int i=1; i < 11; i++){
        assertFalse(listRgc1Moves.get(i).isPriority());
        assertFalse(listRgc1Moves.get(i).isLocked());
      }

      // Same check for RGC3: its remaining phase 2 move is locked at the head and the other ten
      // are neither.
      assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST020903"));
      assertFalse(listRgc2Moves.get(0).isPriority());
      assertTrue(listRgc2Moves.get(0).isLocked());
      for(int i=1; i < 11; i++){
        assertFalse(listRgc2Moves.get(i).isPriority());
        assertFalse(listRgc2Moves.get(i).isLocked());
      }

      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();
    } finally {
      // Runs whether the phases pass or an assertion fails part way, so endHibernate is called on
      // every exit. On the normal path it follows the session already ended after the last run.
      endHibernate();
    }
  }
}
