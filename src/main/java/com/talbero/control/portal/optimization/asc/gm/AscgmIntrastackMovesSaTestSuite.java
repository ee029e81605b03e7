package com.talbero.control.portal.optimization.asc.gm;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;

/**
 * Grand model test suite for intrastack moves.
 */
public class AscgmIntrastackMovesSaTestSuite extends BaseAscDataTestCase {

	public AscgmIntrastackMovesSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * All units that create a shuffle impact must have moves.
	 */
	public void testNonImminentIntrastackMove() throws Exception {
		String filePath = "testdata/ascdata/grandmodel/AscgmIntrastackMovesSaTestSuite.testNonImminentIntrastackMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// The scheduler runs against the block written to the database just above, not against
		// excelModel in memory.
		AscSchedulerTestResults testResults = runAscgmScheduler(blockGkey);

		// This is checked first so that a failed run is reported as such, and not as a wrong move
		// count further down.
		testResults.assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();

		// The exact total of one means that no other unit in the sheet may get a move; the two
		// lookups below only pin which unit gets it.
		assertEquals("only one move should be detected", 1, resultsModel.getMoves().size());
		// no move must be created for unit 07XY000002 - it does not create a shuffle because of other available slots
		IAscMove move1 = resultsModel.findFirstMoveForUnit("07XY000002");
		// Unit 07XY000002 must get no move, because free slots elsewhere mean it causes no
		// shuffle.
		assertNull("There should not be a move for unit 07XY000002 ", move1);
		// move must be created for unit 07XY000003 - it creates impact in stow
		IAscMove move2 = resultsModel.findFirstMoveForUnit("07XY000003");
		assertNotNull("There should be a move for unit 07XY000003 ", move2);
	}

	/**
	 * There is one inbound and one outbound IMMINENT container in the same bay and same column. It creates two
	 * shuffles. Two moves must be created.
	 */
	public void testImminentIntrastackMove() throws Exception {
		String filePath = "testdata/ascdata/grandmodel/AscgmIntrastackMovesSaTestSuite.testImminentIntrastackMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults testResults = runAscgmScheduler(blockGkey);

		testResults.assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();

		// One move is expected per shuffle, so two shuffles give a total of exactly two.
		assertEquals("only one move should be detected", 2, resultsModel.getMoves().size());
		// move must be created for unit 07XY000001 - it creates impact in reserved for unit 07XY000098
		IAscMove move = resultsModel.findFirstMoveForUnit("07XY000001");
		assertNotNull("There should be a move for unit 07XY000001 ", move);
		// move must be created for unit 07XY000002 - it creates impact in stow
		IAscMove move2 = resultsModel.findFirstMoveForUnit("07XY000002");
		assertNotNull("There should be a move for unit 07XY000002 ", move2);
	}


	/**
	 * No Available slot in model and the predicted move has not been assigned to an external entity.
	 * It is an imminent dequeue unit and will not be moved to Penalty pile. One outbound move must be created.
	 */
	public void testUnassignedImminentIntrastackMove() throws Exception {
		String filePath = "testdata/ascdata/grandmodel/AscgmIntrastackMovesSaTestSuite.testUnassignedImminentIntrastackMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults testResults = runAscgmScheduler(blockGkey);

		testResults.assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();
		// The total must be one, and the count below requires that this single move is outbound.
		assertEquals("only one move should be detected", 1, resultsModel.getMoves().size());
		assertEquals("unexpected number of outbound moves", 1,
				countMoves(resultsModel, IAscMove.OUTBOUND_PREDICATE));
	}

	/**
	 * test1 -   oversize unit out Gate
	 * test2 -   oversize unit out Gate
	 * test2 -   Inbound and outbound FUTURE
	 * <p/>
	 * There will be in total 2 shuffles, first two test cases will generate a move.
	 */
	public void testCombinationIntrastackMoves() throws Exception {

		String filePath = "testdata/ascdata/grandmodel/AscgmIntrastackMovesSaTestSuite.testCombinationIntrastackMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults testResults = runAscgmScheduler(blockGkey);

		testResults.assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();
		// The third case in the sheet, FUTURE inbound and outbound, must produce no move, so the
		// total stays at two.
		assertEquals("only one move should be detected", 2, resultsModel.getMoves().size());

		// move must be created for unit 07XY000001 - it creates impact in stow
		IAscMove move = resultsModel.findFirstMoveForUnit("07XY000001");
		assertNotNull("There should be a move for unit 07XY000001 ", move);
		// move must created for unit 07XY000003 - it creates impact in stow
		IAscMove move2 = resultsModel.findFirstMoveForUnit("07XY000003");
		assertNotNull("There should be a move for unit 07XY000003 ", move2);
	}
}
