/*
 * Tests the workload figures that the CARMG scheduler leaves on CHEs. Each test loads an
 * imminent-dispatch model from a spreadsheet, writes it to the database for one block, runs the
 * scheduler and checks the summed CHE workload. Most tests then take one dispatched move's work
 * assignment through successive statuses. Each status change happens in its own Hibernate session,
 * and the scheduler is rerun after every step with the new total asserted. The assignment is
 * carried between sessions by its key, and workload checks run inside a yard session so CHE
 * lookups can read the thread yard.
 */
package com.talbero.control.business.workload;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class CarmgWorkloadCalculatorSaTestSuite extends BaseAscDataTestCase {

  private static final Logger LOGGER = Logger.getLogger(CarmgWorkloadCalculatorSaTestSuite.class);

  public CarmgWorkloadCalculatorSaTestSuite(String inS) {
    super(inS);
  }

  @Override
  public void setUp() throws Exception {
    // The base setup runs first; the log levels are then raised to TRACE for this package and
    // DEBUG for the extension workload package.
    super.setUp();
    LogUtils.setLogLevel("com.talbero.control.business.workload", Level.TRACE);
    LogUtils.setLogLevel("com.talbero.extension.control.workload", Level.DEBUG);
  }

  /**
   * A single transfer-out move for unit 06XY000006 must be created, assigned to C06XYW, and
   * counted once across the combined workload of C06XYE and C06XYW.
   */
  @Test
  public void testVesselLoadOne() throws Exception{
    String pathName = "testdata/ascdata/workload/CarmgWorkloadEstimatorSaTestSuite.vesselLoadOne.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(pathName);
    Serializable blockGkey = writeModelToDatabase(model);
    assertWorkInstructionWrittenForEachMove(model);
    // Run instruction
    AscSchedulerTestResults results = runCarmgScheduler(blockGkey);
    // The scheduler must report success before its results model is read.
    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertNotNull(resultsModel);
    // Finds the move by unit ID in the results model; the null check below fails if no move was
    // made for that unit.
    IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000006");
    // assert one and only move created
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    // assert  move assignned to worker
    assertNotNull(move1);
    assertNotNull(move1.getAssignedWorker());
    assertEquals("C06XYW", move1.getAssignedWorker().getNameKey());
    // The total is C06XYE plus C06XYW, so 1 means the single accepted move adds one unit of
    // workload across both CHEs.
    assertTotalWorkLoad("Move is accepted and workload to be 1", 1);
  }

  /**
   * Workload should be incremented when AscMoves are Offered.
   *
   * @throws Exception
   */
  @Test
  public void testVesselLoad() throws Exception {
    String pathName = "testdata/ascdata/workload/CarmgWorkloadEstimatorSaTestSuite.vesselLoad.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(pathName);
    Serializable blockGkey = writeModelToDatabase(model);
    // Run instruction
    AscSchedulerTestResults results = runCarmgScheduler(blockGkey);
    // This data yields 8 candidate moves, while the workload asserted next is 5, so the two
    // numbers are checked separately.
    assertEquals("unexpected number of candidate moves", 8, results.getCandidateMoves().size());

    assertTotalWorkLoad("All candidate moves count towards workload: 5", 5);

    // single out one move for the scheduler to dispatch for our crane
    IAscMove move = results.getResultsModel().findFirstMoveForUnit("06XY000003");
    assertNotNull("cannot find move for 06XY000003", move);
    // let's particularly dispatch our candidate move
    Serializable waGkey;
    // The finally block ends the Hibernate session even when an assertion inside it fails.
    startHibernateWithAscUser();
    try {
      //get Ascmove from Hibernate
      AscMove moveEntity = AscMove.get(move.getMoveGkey());
      assertNotNull("cannot find asc move: " + move.getMoveGkey(), moveEntity);
      // Dispatches the chosen move directly, after which the move entity must carry a work
      // assignment.
      AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, true);
      // get work assignment
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
      // Only the key leaves this session; the later blocks reload the work assignment with
      // WorkAssignment.hydrate inside their own sessions.
      waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
      // UNKNOWN to SENDING is the first status step in each trace of this suite.
      getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    // Dispatching and moving to SENDING leave the total unchanged at 5.
    assertTotalWorkLoad("After dispatching 1 move total workload should be 5", 5);

    startHibernateWithAscUser();
    try {
      // get work assignment
      WorkAssignment wa = WorkAssignment.hydrate(waGkey);
      assertNotNull(wa);
      // SENDING to SENT is set first, then the moving-to-lift event is processed with the current
      // time.
      getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
      // Set status to ASC_CARRYREADY
      _ascTasks.processAscMovingToLiftContainer(wa, new Date());
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    // The carry ready move still counts, so the total stays at 5.
    assertTotalWorkLoad("# of carry ready moves should be 5", 5);

    startHibernateWithAscUser();
    try {
      // get work assignment
      WorkAssignment wa = WorkAssignment.hydrate(waGkey);
      assertNotNull(wa);
      // Set status to ASC_CARRYUNDERWAY
      Date liftTime = Calendar.getInstance().getTime();
      // Every lift call in this suite passes null for the two middle arguments and supplies only
      // the lift time.
      _ascTasks.processAscContainerLifted(wa, null, null, liftTime);

    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    // Carry underway is the first step that lowers the vessel-load total, from 5 to 4.
    assertTotalWorkLoad("After move 1 becomes carry underway workload should be 4", 4);
  }

  @Test
  public void testVesselDischarge() throws Exception {
    String pathName = "testdata/ascdata/workload/CarmgWorkloadEstimatorSaTestSuite.vesselDischarge.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(pathName);
    Serializable blockGkey = writeModelToDatabase(model);
    // Run instruction
    AscSchedulerTestResults results = runCarmgScheduler(blockGkey);
    // Five candidate moves and a workload of 5 here, unlike the 8 candidates against 5 in the
    // vessel load test.
    assertEquals("unexpected number of candidate moves", 5, results.getCandidateMoves().size());
    assertTotalWorkLoad("Moves are accepted, Workload should be 5", 5);
    // single out one move for the scheduler to dispatch for our crane
    IAscMove move = results.getResultsModel().findFirstMoveForUnit("06XY000007");
    assertNotNull("cannot find move for 06XY000007", move);
    // let's particularly dispatch our candidate move
    Serializable waGkey;
    startHibernateWithAscUser();
    try {
      //get Ascmove from Hibernate
      AscMove moveEntity = AscMove.get(move.getMoveGkey());
      assertNotNull("cannot find asc move: " + move.getMoveGkey(), moveEntity);
      AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, true);
      // get work assignment
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
      waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
      getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    assertTotalWorkLoad("Move is dispatched, Workload should be 5", 5);

    // Reaching the lifted state goes through an inherited helper here instead of the explicit SENT
    // and moving-to-lift steps used by the other tests.
    advanceWorkAssignmentToLifted(waGkey);

    results = runCarmgScheduler(blockGkey).assertSuccess();
    // For discharge the total stays at 5 while the move is carry underway, whereas vessel load and
    // gate delivery drop to 4 at that step.
    assertTotalWorkLoad("Move is carry underway, Workload should be 5", 5);

    // Completing the in-progress move is the step that brings the discharge total down from 5 to
    // 4.
    completeInProgressAscMove(waGkey);

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    assertTotalWorkLoad("Move is completed, Workload should be 4", 4);
  }

  @Test
  public void testGateDelivery() throws Exception {
    String pathName = "testdata/ascdata/workload/CarmgWorkloadEstimatorSaTestSuite.gateDelivery.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(pathName);
    Serializable blockGkey = writeModelToDatabase(model);
    // Run instruction
    AscSchedulerTestResults results = runCarmgScheduler(blockGkey);
    // Five candidate moves, and all five are counted in the total.
    assertEquals("unexpected number of candidate moves", 5, results.getCandidateMoves().size());
    assertTotalWorkLoad("# of accepted moves should be 5", 5);
    // single out one move for the scheduler to dispatch for our crane
    IAscMove move = results.getResultsModel().findFirstMoveForUnit("06XY000005");
    assertNotNull("cannot find move for 06XY000005", move);
    // let's particularly dispatch our candidate move
    Serializable waGkey;
    startHibernateWithAscUser();
    try {
      //get Ascmove from Hibernate
      AscMove moveEntity = AscMove.get(move.getMoveGkey());
      assertNotNull("cannot find asc move: " + move.getMoveGkey(), moveEntity);
      AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, true);
      // get work assignment
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
      waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
      getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    // Dispatch and SENDING keep the gate delivery total at 5.
    assertTotalWorkLoad("Move 1 dispatched, workload should be be 5", 5);

    startHibernateWithAscUser();
    try {
      // get work assignment
      WorkAssignment wa = WorkAssignment.hydrate(waGkey);
      assertNotNull(wa);
      getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
      // Set status to ASC_CARRYREADY
      _ascTasks.processAscMovingToLiftContainer(wa, new Date());
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    // Carry ready still keeps the total at 5.
    assertTotalWorkLoad("Move 1 carry ready, workload should be 5", 5);

    startHibernateWithAscUser();
    try {
      // get work assignment
      WorkAssignment wa = WorkAssignment.hydrate(waGkey);
      assertNotNull(wa);
      // Set status to ASC_CARRYUNDERWAY
      Date liftTime = Calendar.getInstance().getTime();
      _ascTasks.processAscContainerLifted(wa, null, null, liftTime);
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    // Gate delivery drops from 5 to 4 at carry underway, the same step as vessel load.
    assertTotalWorkLoad("Move 1 is carry underway, workload should be 4", 4);
  }

  @Test
  public void testGateReceival() throws Exception {
    String pathName = "testdata/ascdata/workload/CarmgWorkloadEstimatorSaTestSuite.gateReceival.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(pathName);
    Serializable blockGkey = writeModelToDatabase(model);
    // Run instruction
    AscSchedulerTestResults results = runCarmgScheduler(blockGkey);
    // Four candidate moves give a total workload of 4.
    assertEquals("unexpected number of candidate moves", 4, results.getCandidateMoves().size());
    assertTotalWorkLoad("4 moves accepted, workload should be 4", 4);
    // single out one move for the scheduler to dispatch for our crane
    IAscMove move = results.getResultsModel().findFirstMoveForUnit("06XY000003");
    assertNotNull("cannot find move for 06XY000003", move);
    // let's particularly dispatch our candidate move
    Serializable waGkey;
    startHibernateWithAscUser();
    try {
      //get Ascmove from Hibernate
      AscMove moveEntity = AscMove.get(move.getMoveGkey());
      assertNotNull("cannot find asc move: " + move.getMoveGkey(), moveEntity);
      AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, true);
      // get work assignment
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
      waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
      getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    assertTotalWorkLoad("Move 1 dispatched, workload should be 4", 4);

    startHibernateWithAscUser();
    try {
      // get work assignment
      WorkAssignment wa = WorkAssignment.hydrate(waGkey);
      assertNotNull(wa);
      getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
      // Set status to ASC_CARRYREADY
      _ascTasks.processAscMovingToLiftContainer(wa, new Date());
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    // The receival total is unchanged by carry ready.
    assertTotalWorkLoad("Move 1 carry ready, workload should be 4", 4);

    startHibernateWithAscUser();
    try {
      // get work assignment
      WorkAssignment wa = WorkAssignment.hydrate(waGkey);
      assertNotNull(wa);
      // Set status to ASC_CARRYUNDERWAY
      Date liftTime = Calendar.getInstance().getTime();
      _ascTasks.processAscContainerLifted(wa, null, null, liftTime);
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    // Receival keeps all 4 through carry underway; no step in this test lowers the total.
    assertTotalWorkLoad("Move 1 carry underway workload should be 4", 4);
  }

  /**
   * ScheduledWi of move purpose = REHANDLE  are  considered in the calculation
   *
   * @throws Exception
   */
  @Test
  public void testIntraBlockRehandle() throws Exception {
    String pathName = "testdata/ascdata/workload/CarmgWorkloadEstimatorSaTestSuite.intrablockRehandle.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(pathName);
    Serializable blockGkey = writeModelToDatabase(model);
    // Run instruction
    AscSchedulerTestResults results = runCarmgScheduler(blockGkey).assertSuccess();
    // Three candidate moves give a total of 3 before any dispatch.
    assertEquals("unexpected number of candidate moves", 3, results.getCandidateMoves().size());
    assertTotalWorkLoad("3 moves accepted, workload should be 3", 3);
    // single out one move for the scheduler to dispatch for our crane
    IAscMove move = results.getResultsModel().findFirstMoveForUnit("06XY000003");
    assertNotNull("cannot find move for 06XY000003", move);
    // let the che dispatcher dispatch the moves
    runCheDispatcher();
    Serializable waGkey;
    startHibernateWithAscUser();
    try {
      //get Ascmove from Hibernate
      AscMove moveEntity = AscMove.get(move.getMoveGkey());
      assertNotNull("cannot find asc move", moveEntity);
      // get work assignment
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
      // The tracked move must be a rehandle, so the totals below test rehandle counting.
      assertEquals("Expected a rehandle move ", WaMovePurposeEnum.REHANDLE, wa.getWorkassignmentMovePurposeEnum());
      waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
      getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    // Dispatching the rehandle move keeps the total at 3.
    assertTotalWorkLoad("Workload should be 3 ", 3);

    startHibernateWithAscUser();
    try {
      // get work assignment
      WorkAssignment wa = WorkAssignment.hydrate(waGkey);
      assertNotNull(wa);
      getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
      // Set status to ASC_CARRYREADY
      _ascTasks.processAscMovingToLiftContainer(wa, new Date());
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    assertTotalWorkLoad("Workload should be 3 after Crane moves to block", 3);

    startHibernateWithAscUser();
    try {
      // get work assignment
      WorkAssignment wa = WorkAssignment.hydrate(waGkey);
      assertNotNull(wa);
      // Set status to ASC_CARRYUNDERWAY
      Date liftTime = Calendar.getInstance().getTime();
      _ascTasks.processAscContainerLifted(wa, null, null, liftTime);
    } finally {
      endHibernate();
    }

    // Rerun scheduler
    results = runCarmgScheduler(blockGkey).assertSuccess();
    // All three rehandle moves still count after the lift, unlike the vessel load and gate
    // delivery cases.
    assertTotalWorkLoad("Workload should be 3 after Crane lifts", 3);
  }

  @Test
  public void testDeferredMoveCountedOnce() throws Exception {
    String pathName = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.testDeferredMoveCountedOnceCarmg.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(pathName);
    Serializable blockGkey = writeModelToDatabase(model);
    AscSchedulerTestResults results = runCarmgScheduler(blockGkey);
    results.assertSuccess();
    // The original model must hold 3 deferred moves, and the combined workload of C04XYE and
    // C04XYW must also be 3, so each deferred move adds exactly 1.
    assertDeferredMoveCount(3, results.getOriginalModel());
    // Runs inside the yard session because findCheAndGetWorkload reads the thread yard.
    sessionForYard1111().throwIfError().invokeRunnable(() -> {
      int workLoad = findCheAndGetWorkload("C04XYE") + findCheAndGetWorkload("C04XYW");
      assertEquals(3, workLoad);
    });
  }

  @Test
  public void testEstimatedMoveTimeSkip() throws Exception{
    String pathName = "testdata/ascdata/workload/CarmgWorkloadEstimatorSaTestSuite.estimatedMoveTimeSkip.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(pathName);
    Serializable blockGkey = writeModelToDatabase(model);
    assertWorkInstructionWrittenForEachMove(model);
    // Run instruction
    AscSchedulerTestResults results = runCarmgScheduler(blockGkey);
    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertNotNull(resultsModel);
    IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000006");
    // assert one and only move created
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    // assert  move assignned to worker
    assertNotNull(move1);
    assertNotNull(move1.getAssignedWorker());
    assertEquals("C06XYW", move1.getAssignedWorker().getNameKey());
    // Same setup and assignment to C06XYW as testVesselLoadOne, yet this data must give a total of
    // 0.
    assertTotalWorkLoad("Move should be skipped due to EMT and workload should be 0", 0);
  }

  @Test
  public void testEstimatedMoveTimeDontSkip() throws Exception{
    String pathName = "testdata/ascdata/workload/CarmgWorkloadEstimatorSaTestSuite.estimatedMoveTimeDontSkip.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(pathName);
    Serializable blockGkey = writeModelToDatabase(model);
    assertWorkInstructionWrittenForEachMove(model);
    // Run instruction
    AscSchedulerTestResults results = runCarmgScheduler(blockGkey);
    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertNotNull(resultsModel);
    IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000006");
    // assert one and only move created
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    // assert  move assignned to worker
    assertNotNull(move1);
    assertNotNull(move1.getAssignedWorker());
    assertEquals("C06XYW", move1.getAssignedWorker().getNameKey());
    // Same checks as the skip test, but this data must give a total of 1.
    assertTotalWorkLoad("Move should NOT be skipped due to EMT and workload should be 1", 1);
  }

  /**
   * Reads the thread yard, so it is called only from inside a yard session; the workload is
   * narrowed to int for summing.
   */
  private static int findCheAndGetWorkload(String inCheID) {
    Yard yard = ContextHelper.getThreadYard();
    assertNotNull(yard);
    Che che = Che.findCheByShortName(inCheID, yard);
    assertNotNull(che);
    return che.getCheWorkLoad().intValue();
  }

  /**
   * Sums the workload of the fixed pair C06XYE and C06XYW, so every test using it must keep its
   * moves on these two CHEs. The lookups run inside the yard session because they read the thread
   * yard.
   */
  private void assertTotalWorkLoad(String inMessage, long inTotalWorkLoad) {
    sessionForYard1111().throwIfError().invokeRunnable(() -> {
      Che che1 = Che.findCheByShortName("C06XYE", ContextHelper.getThreadYard());
      Che che2 = Che.findCheByShortName("C06XYW", ContextHelper.getThreadYard());
      assertEquals(inMessage, inTotalWorkLoad, che1.getCheWorkLoad() + che2.getCheWorkLoad());
    });
  }
}
