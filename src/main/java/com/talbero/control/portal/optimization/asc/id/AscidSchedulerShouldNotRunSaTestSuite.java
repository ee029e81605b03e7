/*
 * Loads spreadsheet models in which a block has no usable crane or no imminent move, writes each
 * model to the database and runs the ASCID scheduler on the returned block gkey. Each test then
 * asserts that the scheduler reported no scheduling was required. The protected validate helpers
 * check the original model held in the results, which is the snapshot the scheduler received, to
 * confirm the reason: no workers, no moves, or only in-progress current moves. The first test
 * spells out each step (read, write, check the write, run, assert success, count database moves),
 * while the others pass a file path to runModelAndSaveResults.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * @noinspection OverlyCoupledClass
 * Test cases to ensure that if pre-conditions are not met, the ASCID scheduler will not attempt to schedule any moves.
 */
public class AscidSchedulerShouldNotRunSaTestSuite extends BaseAscDataTestCase {

  public AscidSchedulerShouldNotRunSaTestSuite(String inS) {
    super(inS);
  }

  // -------------------------------------------------------------------------
    // Unit Tests
    // -------------------------------------------------------------------------

    /**
     * Test when no ASCs are operational.
     */
  public void testTwoChesNotOperational() throws Exception {
    final String filepath = "testdata/ascdata/id/singleTestCases/NoWorkingChe.test1.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

    // The returned block gkey identifies the written block and is the key used by both the
    // scheduler run and the database move count below.
    final Serializable blockGkey = writeModelToDatabase(excelModel);
    // Checking the written work instructions and moves before the run means a failed write is
    // reported here rather than being mistaken for a scheduler decision.
    assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

    final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    assertFalse("The scheduler should not have scheduled anything", results.isSchedulingRequired());
    // A count of zero ASC moves stored for the block shows nothing was persisted, not only that
    // the results flag is false.
    assertAscMoveCountInDatabase(0, blockGkey);

    // Also validate the snapshot that ASCid received.
    validateNoCheAvailable(results);
  }

  /**
   * Two workers, both suspended.
   */
  public void testTwoChesSuspended() throws Exception {
    final String filepath = "testdata/ascdata/id/singleTestCases/NoWorkingChe.test2.xlsx";
    AscSchedulerTestResults results = runModelAndSaveResults(filepath);

    assertFalse("The scheduler should not have scheduled anything", results.isSchedulingRequired());
    validateNoCheAvailable(results);
  }

  /**
   * No imminent moves are available for scheduling.
   */
  public void testNoImminentMoves() throws Exception {
    final String filepath = "testdata/ascdata/id/singleTestCases/NoImminentMoves.test1.xlsx";
    AscSchedulerTestResults results = runModelAndSaveResults(filepath);

    assertFalse("The scheduler should not have scheduled anything", results.isSchedulingRequired());

    // Also validate the snapshot that ASCid received.
    validateNoMovesAvailable(results);
  }

  /**
   * Every worker only has an on-going move.
   */
  public void testOnlyOnGoingMoves() throws Exception {
    final String filepath = "testdata/ascdata/id/singleTestCases/NoImminentMoves.test2.xlsx";
    final AscSchedulerTestResults results = runModelAndSaveResults(filepath);

    assertFalse("The scheduler should not have scheduled anything", results.isSchedulingRequired());
    validateOnlyImminentMovesAvailable(results);
  }

  protected void validateNoMovesAvailable(@NotNull AscSchedulerTestResults inResults) {
    final IAscModel inputModel = inResults.getOriginalModel();
    // An empty move collection in the input model shows the data held no imminent move before the
    // scheduler ran.
    assertTrue("No imminennt moves should be found in the input model.", inputModel.getMoves().isEmpty());
  }

  protected void validateOnlyImminentMovesAvailable(@NotNull AscSchedulerTestResults inResults) {
    final IAscModel inputModel = inResults.getOriginalModel();
    // The count of two is fixed by the NoImminentMoves.test2 data, and the loop below fails if any
    // worker lacks a current move or that move is not in progress; if the model had no workers the
    // loop would pass without checking anything.
    assertTrue("There should only be two moves in the input model", inputModel.getMoves().size() == 2);
    for (final IAscWorker worker : inputModel.getWorkers()) {
      final IAscMove currentMove = worker.getCurrentMove();
      // This assertion fails with the worker's gkey before the isMoveInProgress call below could
      // dereference a null move.
      assertNotNull("There should be a current move this worker [che gkey=" + worker.getGkey() + "]", currentMove);
      final boolean isCurrentMoveOnGoing = currentMove.isMoveInProgress();
      assertTrue("The current move for this worker is not on-going [che gkey=" + worker.getGkey() + "; move gkey = " +
          currentMove.getGkey() + "]", isCurrentMoveOnGoing);
    }
  }

  protected void validateNoCheAvailable(@NotNull AscSchedulerTestResults inResults) {
    final IAscModel inputModel = inResults.getOriginalModel();
    // An empty worker list shows that no CHE reached the snapshot, which covers both the
    // non-operational and the suspended data files.
    assertTrue("There should be no CHE included in the input model.", inputModel.getWorkers().isEmpty());
  }
}
