/*
 * Runs the ASCID scheduler on a single block with one or two cranes. Some tests start from the
 * default imminent-dispatch model, reshape it with AscSnapshotTestUtils (removing a worker,
 * marking one out of service, or deleting all but one assigned move), write it to the database,
 * run the scheduler on the returned block gkey and check the results or input model. Other tests
 * look up a spreadsheet path by test name in _dataPathMap and pass it to runModelAndSaveResults.
 * setUp fills that map, so it must run before any lookup.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * @noinspection OverlyCoupledClass
 * Test cases where only one crane is used.
 */
public class AscidSingleCraneSaTestSuite extends BaseAscDataTestCase {

  public AscidSingleCraneSaTestSuite(String inS) {
    super(inS);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The log level is set on this class's logger each time setUp runs.
    LOGGER.setLevel(Level.INFO);
    createDataPathMap();
  }

  protected void createDataPathMap() {
    // A new map is built in every setUp, so each test starts with the same four entries; the keys
    // match the names of the test methods that look them up.
    _dataPathMap = new HashMap<String, String>();
    _dataPathMap.put("testNoJobs1", "testdata/ascdata/id/singleTestCases/AscSingleCraneSaTestSuite.testNoJobs1.xlsx");
    _dataPathMap.put("test1", "testdata/ascdata/id/singleTestCases/AscSingleCraneSaTestSuite.test1.xlsx");
    _dataPathMap.put("test2a", "testdata/ascdata/id/singleTestCases/AscSingleCraneSaTestSuite.test2a.xlsx");
    _dataPathMap.put("test2b", "testdata/ascdata/id/singleTestCases/AscSingleCraneSaTestSuite.test2b.xlsx");
  }

  // -------------------------------------------------------------------------
  // Unit Tests
  // -------------------------------------------------------------------------

  /**
   * Single crane, one IMG_DISPATCH block and a single worker.
   */
  public void testSingleCrane() throws Exception {
      final IAscModel model = createSingleCraneModel();
      final Serializable blockGkey = writeModelToDatabase(model);
      AscSchedulerTestResults results = runAscidScheduler(blockGkey);
      results.assertSuccess();

      final IAscModel resultsModel = results.getResultsModel();
      // The default model has two workers, and createSingleCraneModel removes one, so a single
      // worker is expected in the results.
      assertEquals("expected only one worker", 1, resultsModel.getWorkers().size());
  }

    /**
   * Test a single worker with a bad status (out of service).
   */
  public void testSingleCraneBadStatus() throws Exception {
      final IAscModel model = createSingleCraneBadStatusModel();
      final Serializable blockGkey = writeModelToDatabase(model);
      AscSchedulerTestResults results = runAscidScheduler(blockGkey);
      results.assertSuccess();

      final IAscModel resultsModel = results.getResultsModel();
      // Only the first of the default model's workers is marked out of service, so the model still
      // holds both when it is written; the test then expects the results model to contain just one
      // worker.
      assertEquals("expected only one worker in AscModel", 1, resultsModel.getWorkers().size());
  }

  /**
   * TWO CRANES are operational and one IMG_DISPATCH block. One crane has an on-going job and the
   * other is idle.
   */
  public void testTwoCranesWithOneOngoingJob() throws Exception {
      final IAscModel model = createModelWithOneOngoingMove();
      final Serializable blockGkey = writeModelToDatabase(model);
      AscSchedulerTestResults results = runAscidScheduler(blockGkey);
      results.assertSuccess();

      // Scheduling required should be false, still processed good
      assertFalse("no moves should be scheduled", results.isSchedulingRequired());
      // Ongoing moves are counted in the original model, the snapshot the scheduler received,
      // because no moves were scheduled from it.
      final IAscModel inputModel = results.getOriginalModel();
      assertEquals("expected exactly one ongoing move", 1,
            Iterables.size(Iterables.filter(inputModel.getMoves(), IAscMove.ONGOING_PREDICATE)));
  }

    /**
     * TWO CRANES are operational and one IMG_DISPATCH block. The only job has its snapshot workers
     * unassigned.
     */
      public void testTwoCranesWithOneUnassignedJob() throws Exception {
          final IAscModel model = createModelWithOneOngoingMove();

          // The remaining ongoing move keeps its snapshot workers until this call removes them, so
          // the scheduler sees the same single move with no worker assigned.
          AscSnapshotTestUtils.unassignSnapshotWorkers(model);
          final Serializable blockGkey = writeModelToDatabase(model);
          AscSchedulerTestResults results = runAscidScheduler(blockGkey);
          results.assertSuccess();

          final IAscModel resultsModel = results.getResultsModel();
          // Exactly one move is expected in the results model: the one move left by
          // createModelWithOneOngoingMove.
          assertEquals("expecting only one move", 1, resultsModel.getMoves().size());
      }

  /**
   * One out-of-service crane and no moves.
   */
  public void testOneCraneWithNoJobs() throws Exception {
      final IAscModel model = createSingleCraneBadStatusModel();
      // Deleting every move after marking the first worker out of service leaves a block with
      // neither a usable crane nor any work; the test asserts only that the run succeeds.
      AscSnapshotTestUtils.deleteAllMoves(model);
      final Serializable blockGkey = writeModelToDatabase(model);
      AscSchedulerTestResults results = runAscidScheduler(blockGkey);
      results.assertSuccess();
  }

      /**
       * No available jobs - only idle workers.
       */
    public void testNoJobs1() throws Exception {
        final String filepath = getDataPathForTest("testNoJobs1");
        runModelAndSaveResults(filepath);
    }

      /** Several jobs and one single worker.
       */
    public void test1() throws Exception {
        final String filepath = getDataPathForTest("test1");
        runModelAndSaveResults(filepath);
    }

    public void test2a() throws Exception {
        final String filepath = getDataPathForTest("test2a");
        runModelAndSaveResults(filepath);
    }

      public void test2b() throws Exception {
        final String filepath = getDataPathForTest("test2b");
        runModelAndSaveResults(filepath);
    }

    // -------------------------------------------------------------------------
    // Test Data Creation Methods
    // -------------------------------------------------------------------------

    private IAscModel createSingleCraneBadStatusModel() {
      final IAscModel model = readDefaultImminentDispatchModel();
      // Taking the first element from the iterator throws if the model has no workers.
      final IAscWorker firstWorker = model.getWorkers().iterator().next();
      firstWorker.setOptionalProperty("CHE_STATUS_PROPERTY_KEY", CheStatusEnum.OUTOFSERVICE);
      return model;
    }

    private IAscModel createSingleCraneModel() throws Exception {
      final IAscModel model = readDefaultImminentDispatchModel();
      // This assertion guards the two next() calls below: with fewer than two workers it fails
      // with a clear message instead of an iterator exception.
      assertEquals(2, model.getWorkers().size());
      final Iterator<IAscWorker> it = model.getWorkers().iterator();
      final IAscWorker workerOne = it.next();
      final IAscWorker workerTwo = it.next();
      AscSnapshotTestUtils.removeWorker(workerOne, model);
      // The CHE range of the remaining worker is extended against the ASC layout after the other
      // worker has been removed.
      AscSnapshotTestUtils.extendCheRange(workerTwo, model.getASCLayout());
      // validate the model before writing to database
      new AscModelAssertions(model).doAssert();
      return model;
    }

    private IAscModel createModelWithOneOngoingMove() {
      final IAscModel model = readDefaultImminentDispatchModel();
      final Date snapshotTime = model.getSnapshotTime();
      final Iterator<IAscWorker> it = model.getWorkers().iterator();
      final IAscWorker worker1 = it.next();
      final IAscWorker worker2 = it.next();
      // First every move except the current ones is unassigned, and then worker1's snapshot
      // assignment at the snapshot time is removed, so only one assigned move should remain.
      AscSnapshotTestUtils.unassignAllButCurrentMove(model);
      AscSnapshotTestUtils.unassignSnapshotWorker(worker1, snapshotTime);
      // The loop iterates over a copy so that deleteMove can change the model's move collection
      // without disturbing the iteration.
      for (final IAscMove m : new ArrayList<IAscMove>(model.getMoves().getCollection())) {
        if (!m.isAssigned()) {
          AscSnapshotTestUtils.deleteMove(m, model);
        }
      }
      // One remaining move confirms that the default data gave exactly one worker a current move
      // that outlives the unassigning.
      assertTrue("only one move should remain", model.getMoves().size() == 1);
      return model;
    }

    /**
     * This method is protected so that a subclass can supply a different base model to every
     * builder above.
     */
    protected IAscModel readDefaultImminentDispatchModel() {
        return AscTestUtils.readDefaultImminentDispatchModel();
    }

    private static final Logger LOGGER = Logger.getLogger(AscidSingleCraneSaTestSuite.class);
}
