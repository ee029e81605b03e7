/*
 * Checks what happens when the scheduler moves a pending ASC move to another crane while the CHE
 * dispatcher runs at the same moment. Each test loads a spreadsheet model, writes it to the
 * database and starts the scheduler on a background thread. A PausedAscModelReaderComponent holds
 * the scheduler inside model reading. While it is held, the test runs the dispatcher, then resumes
 * the scheduler and checks the crane and work-assignment state in separate Hibernate sessions. The
 * order matters: arrival at the pause, then dispatch, then resume, then wait for the future.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.google.common.collect.Iterables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.util.PausedAscModelReaderComponent;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AscidWorkAssignmentSaTestSuite extends BaseAscDataTestCase {

  public AscidWorkAssignmentSaTestSuite(final String inName) {
    super(inName);
  }

  //---------------------------------------------------------------
  // Test existing work assignment reassigned to another crane.
  //---------------------------------------------------------------
  public void testPendingWorkAssignmentSwitchesChe() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscidWorkAssignmentSaTestSuite.testPendingWaSwitchesChe.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);
    // When the model was written, the new AscMove gkey was stored as an optional property on the
    // model move; the test uses the first move only.
    Serializable ascMoveGkey = (Serializable) Iterables.get(excelModel.getMoves(), 0).getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

    // Each direct entity read runs in its own session, and endHibernate sits in finally so a
    // failed assertion still closes the session.
    startHibernateWithAscUser();
    Serializable waGkey;
    try {
      AscMove moveEntity = AscMove.hydrate(ascMoveGkey);
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot locate work assignment for " + moveEntity, wa);
      // The original work-assignment gkey is kept so it can be compared with the one held after
      // reassignment and after the final run.
      waGkey = wa.getWorkassignmentGkey();
      assertEquals("unexpected wa status", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
    } finally {
      endHibernate();
    }

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    PausedAscModelReaderComponent pauseComponent = new PausedAscModelReaderComponent();
    // Adding the pause component to the config provider makes the scheduler block during model
    // reading until resumeScheduler is called.
    configProvider.addModelReaderComponent(pauseComponent);

    // A single-thread executor runs the scheduler in the background. Calling shutdown right after
    // submit lets the thread end when the task ends, and the Future stays usable.
    ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(Executors.defaultThreadFactory(), "AscidConcurrentDispatchSaTestSuite"));
    Callable<AscSchedulerTestResults> c = new AscSchedulerCallable(getUserContext(), createSolveContext(blockGkey, configProvider),
    ControlProblemTypeEnum.ASC_IDR_SCHEDULER);
    Future<AscSchedulerTestResults> myFuture = executor.submit(c);
    executor.shutdown();

    try {
      // Waits up to 60 seconds for the scheduler to reach the pause; if it returns false, the test
      // fails before the dispatcher runs.
      assertTrue("failed to reach component before timeout", pauseComponent.awaitArrival(60, TimeUnit.SECONDS));
      // The dispatcher runs while the scheduler still holds its earlier snapshot, and the
      // work-assignment status is expected to read UNKNOWN afterwards.
      runCheDispatcher();
      assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);

      pauseComponent.resumeScheduler();
      // get blocks until the background run finishes, and any exception thrown there comes back
      // wrapped in an ExecutionException.
      AscSchedulerTestResults results = myFuture.get();
      assertTrue("scheduler should have run", results.isSchedulingRequired());
      results.assertSuccess();
      IAscModel model = results.getResultsModel();
      IAscMove move = model.findFirstMoveForUnit("02XY000001");
      assertEquals("move assigned to incorrect crane", "02XYLW", move.getAssignedWorker().getNameKey());
    } finally {
      // Resuming and waiting again in finally releases the background thread even when an
      // assertion above fails, so no scheduler run is left blocked.
      pauseComponent.resumeScheduler();
      myFuture.get();
    }

    startHibernateWithAscUser();
    Serializable waGkey2;
    try {
      AscMove moveEntity = AscMove.hydrate(ascMoveGkey);
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      waGkey2 = wa.getWorkassignmentGkey();
      // Moving the job to another crane must produce a work assignment with a different gkey.
      assertTrue("a new work assignment should have been created", !waGkey.equals(waGkey2));
    } finally {
      endHibernate();
    }

    // A second dispatcher pass must leave the new work assignment at PENDING_DISPATCH.
    runCheDispatcher();

    startHibernateWithAscUser();
    try {
      WorkAssignment wa = WorkAssignment.hydrate(waGkey2);
      assertEquals("second work assignment should not be dispatched", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // By the third run the only move is ongoing, so no scheduling is needed; the counts are taken
    // from the model as read, before any scheduling.
    assertFalse("scheduler should not run, only move should be ongoing", results.isSchedulingRequired());
    results.assertSuccess();
    IAscModel model = results.getOriginalModel();
    assertEquals("unexpected number of moves", 1, model.getMoves().size());
    assertEquals("unexpected number of ongoing moves", 1, countMoves(model, IAscMove.ONGOING_PREDICATE));

    startHibernateWithAscUser();
    try {
      AscMove move = AscMove.hydrate(ascMoveGkey);
      // At the end the AscMove must point back at the first work-assignment gkey, not the one
      // created during reassignment.
      assertEquals("incorrect work assignment", waGkey, move.getAscmoveWorkAssignmentGkey());
    } finally {
      endHibernate();
    }
  }

  //---------------------------------------------------------------
  // Test existing rehandle work assignment reassigned to another crane.
  //---------------------------------------------------------------
  public void testPendingWorkAssignmentSwitchesCheRehandle() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscidWorkAssignmentSaTestSuite.testPendingWaSwitchesCheRehandle.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    // The first scheduler run creates one REHANDLE AscMove for unit 02XY000002 on crane 02XYHW,
    // and the rest of the test reassigns that move.
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel model = results.getResultsModel();
    assertEquals("unexpected number of moves", 2, model.getMoves().size());
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
    IAscMove rehandle = model.findFirstMoveForUnit("02XY000002");
    assertEquals("rehandle assigned to an unexpected crane", "02XYHW", rehandle.getAssignedWorker().getNameKey());
    Serializable rehandleAscMoveGkey = rehandle.getMoveGkey();

    startHibernateWithAscUser();
    Serializable rehandleWaGkey;
    try {
      AscMove moveEntity = AscMove.hydrate(rehandleAscMoveGkey);
      rehandleWaGkey = moveEntity.getAscmoveWorkAssignmentGkey();
    } finally {
      endHibernate();
    }

    // Mark crane 02XYLW as working.
    startHibernateWithAscUser();
    try {
      // getThreadYard takes its yard from the current session, so this lookup needs the session
      // opened just before it.
      Che che = Che.findCheByShortName("02XYLW", ContextHelper.getThreadYard());
      che.setCheStatusEnum(CheStatusEnum.WORKING);
    } finally {
      endHibernate();
    }

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    PausedAscModelReaderComponent pauseComponent = new PausedAscModelReaderComponent();
    configProvider.addModelReaderComponent(pauseComponent);

    ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(Executors.defaultThreadFactory(), "AscidConcurrentDispatchSaTestSuite"));
    Callable<AscSchedulerTestResults> c = new AscSchedulerCallable(getUserContext(), createSolveContext(blockGkey, configProvider),
    ControlProblemTypeEnum.ASC_IDR_SCHEDULER);
    Future<AscSchedulerTestResults> myFuture = executor.submit(c);
    executor.shutdown();

    // Declared outside the try so the dispatcher check after the finally can still read the new
    // work-assignment gkey.
    Serializable waGkey2;
    try {
      assertTrue("failed to reach component before timeout", pauseComponent.awaitArrival(60, TimeUnit.SECONDS));
      runCheDispatcher();
      assertWaStatusForAscMove(rehandleAscMoveGkey, WaStatusEnum.UNKNOWN);

      pauseComponent.resumeScheduler();
      AscSchedulerTestResults results2 = myFuture.get();
      assertTrue("scheduler should have run", results2.isSchedulingRequired());
      results2.assertSuccess();
      IAscModel model1 = results2.getResultsModel();
      IAscMove move2 = model1.findFirstMoveForUnit("02XY000002");
      assertEquals("move assigned to incorrect crane", "02XYLW", move2.getAssignedWorker().getNameKey());

      // The new-gkey check runs here, while the background run is still being waited on inside the
      // outer try.
      startHibernateWithAscUser();
      try {
        AscMove moveEntity = AscMove.hydrate(rehandleAscMoveGkey);
        WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
        waGkey2 = wa.getWorkassignmentGkey();
        assertTrue("a new work assignment should have been created", !rehandleWaGkey.equals(waGkey2));
      } finally {
        endHibernate();
      }
    } finally {
      pauseComponent.resumeScheduler();
      myFuture.get();
    }

    runCheDispatcher();

    startHibernateWithAscUser();
    try {
      WorkAssignment wa = WorkAssignment.hydrate(waGkey2);
      assertEquals("second work assignment should not be dispatched", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
    // Unlike the first test, this run must still schedule: two moves with one ongoing, and two
    // AscMoves stored for the block.
    assertTrue("scheduler should run", results2.isSchedulingRequired());
    results2.assertSuccess();
    IAscModel model1 = results2.getResultsModel();
    assertEquals("unexpected number of moves", 2, model1.getMoves().size());
    assertEquals("unexpected number of ongoing moves", 1, countMoves(model1, IAscMove.ONGOING_PREDICATE));
    assertAscMoveCountInDatabase( 2, blockGkey);
  }

}
