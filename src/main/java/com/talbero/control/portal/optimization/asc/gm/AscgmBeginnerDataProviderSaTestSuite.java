/*
 * Loads grand-model scenarios from spreadsheets and checks how moves sit in the scheduling
 * buckets. Each test follows the same path: readGrandModel builds a model from an .xlsx file,
 * writeModelToDatabase stores it and returns the block key, and runAscgmScheduler runs against
 * that key. After assertSuccess, the tests inspect getOriginalModel for the input as loaded and
 * getResultsModel for the scheduler's output. They count moves with the bucket predicates on
 * IAscMove and check whether scheduling was needed at all.
 */
package com.talbero.control.portal.optimization.asc.gm;

import com.google.common.collect.Iterables;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;

import java.io.Serializable;

/**
 * Each public void test method takes no arguments and runs as its own case; the String constructor
 * argument is passed straight to the base test case.
 */
public class AscgmBeginnerDataProviderSaTestSuite extends BaseAscDataTestCase {

	public AscgmBeginnerDataProviderSaTestSuite(final String inS) {
		super(inS);
	}

	public void testOneImminentMove() throws Exception {		
		final String filepath = "testdata/ascdata/grandmodel/AscgmBeginnerSaTestSuite.testOneImminentMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();

		IAscModel originalModel = results.getOriginalModel();
		// The test relies on the spreadsheet holding a move for unit 01XY000001, since the
		// returned move is used without a check.
		IAscMove move = originalModel.findFirstMoveForUnit("01XY000001");
		assertTrue("move should be imminent", move.isImminent());
		
		assertEquals("unexpected number of imminent moves", 1, countMoves(originalModel, IAscMove.IMMINENT_PREDICATE));
		assertEquals("unexpected number of moves", 1, originalModel.getMoves().size());
		// With one move that is already imminent there is nothing left to place, so the original
		// model must report that no scheduling is needed.
		assertFalse("scheduler should not run when all moves are imminent", originalModel.isSchedulingRequired());
	}
	
	public void testMultipleImminentMoves() throws Exception {
		final String filepath = "testdata/ascdata/grandmodel/AscgmBeginnerSaTestSuite.testMultipleImminentMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();

		IAscModel originalModel = results.getOriginalModel();
		assertEquals("unexpected number of imminent moves", 3, countMoves(originalModel, IAscMove.IMMINENT_PREDICATE));
		assertEquals("unexpected number of moves", 3, originalModel.getMoves().size());
		// Same rule as the single-move case, scaled up: three moves, all imminent, so no
		// scheduling run is expected.
		assertFalse("scheduler should not run when all move are imminent", originalModel.isSchedulingRequired());
	}
	
	public void testOneCandidateMoveIntrastack() throws Exception {
		final String filepath = "testdata/ascdata/grandmodel/AscgmBeginnerSaTestSuite.testOneCandidateMoveIntrastack.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();

		// Only the result's scheduling flag is checked here; the spreadsheet's single candidate
		// move stays within one stack, so the flag must be false.
		assertFalse("scheduler should not run, intrastack moves are not included in grand model", results.isSchedulingRequired());
	}
	
	public void testOneCandidateMoveTransferOut() throws Exception {
		final String filepath = "testdata/ascdata/grandmodel/AscgmBeginnerSaTestSuite.testOneCandidateMoveTransferOut.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();

		IAscModel resultsModel = results.getResultsModel();
		// The move count is asserted before getOnlyElement, so a wrong count fails with a readable
		// message instead of a Guava exception.
		assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());		
		assertEquals("unexpected number of imminent moves", 1, countMoves(resultsModel, IAscMove.IMMINENT_PREDICATE));
		IAscMove move = Iterables.getOnlyElement(resultsModel.getMoves());
		// Being imminent is not enough; the bucket assignment must show the move was promoted from
		// a candidate bucket.
		assertTrue("move should be a promotion", move.getBucketAssignment().isPromotion());
		assertTrue("previous bucket should be candidate", move.getBucketAssignment().getPreviousBucket().isCandidate());
	}
	
	public void testMultipleCandidateMoves() throws Exception {
		final String filepath = "testdata/ascdata/grandmodel/AscgmBeginnerSaTestSuite.testMultipleCandidateMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();

		// The input model is checked first so that a later imminent count of 3 proves three
		// candidate moves were promoted, not loaded as imminent.
		IAscModel inputModel = results.getOriginalModel();
		assertEquals("unexpected number of moves",  3, inputModel.getMoves().size());
		assertEquals("all moves should have started in the candidate bucket", 3, countMoves(inputModel, IAscMove.CANDIDATE_PREDICATE));
		
		IAscModel resultsModel = results.getResultsModel();
		assertEquals("unexpected number of moves",  3, resultsModel.getMoves().size());
		assertEquals("all moves should be promoted to imminent", 3, countMoves(resultsModel, IAscMove.IMMINENT_PREDICATE));
	}
	
	public void testMultipleFarAheadMoves() throws Exception {
		final String filepath = "testdata/ascdata/grandmodel/AscgmBeginnerSaTestSuite.testMultipleFarAheadMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();

		// The same before-and-after pattern as the candidate test, but the moves start in the far
		// ahead bucket.
		IAscModel inputModel = results.getOriginalModel();
		assertEquals("unexpected number of moves",  3, inputModel.getMoves().size());
		assertEquals("all moves should have started in the far ahead bucket", 3, countMoves(inputModel, IAscMove.FAR_AHEAD_PREDICATE));
		
		
		IAscModel resultsModel = results.getResultsModel();
		// Unlike the candidate test, the results move count is not re-checked; only the three
		// imminent moves are counted.
		assertEquals("all moves should be promoted to imminent", 3, countMoves(resultsModel, IAscMove.IMMINENT_PREDICATE));
	}
	
	public void testSingleWorker() throws Exception {
		final String filepath = "testdata/ascdata/grandmodel/AscgmBeginnerSaTestSuite.testMultipleCandidateMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		// Iterables.get takes the first worker in the model's iteration order and throws if the
		// model has no workers.
		final IAscWorker toRemove = Iterables.get(excelModel.getWorkers(), 0);
		// The worker is removed before the model is written, so the stored block and the scheduler
		// only ever see the remaining workers.
		AscSnapshotTestUtils.removeWorker(toRemove, excelModel);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();

		IAscModel inputModel = results.getOriginalModel();
		// With one worker removed above and one expected here, the spreadsheet must hold exactly
		// two workers.
		assertEquals("unexpected number of workers", 1, inputModel.getWorkers().size());
	}
}
