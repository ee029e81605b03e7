/*
 * Scenario tests for the CARMG scheduler with ongoing dual-cycle road moves. Each test loads a
 * spreadsheet model and writes it to the database. It then checks that every move has a work
 * instruction and runs the CARMG scheduler once. Next it checks the transfer-in and transfer-out
 * move counts and where a crane's assigned list places the outbound road move. The one-crane test
 * first stamps the truck's AYCO event with the current time, inside a session that must be open
 * before the scheduler runs.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;
import java.util.Date;

public class CarmgOngoingMoveScenarioSaTestSuite extends BaseAscDataTestCase {

	public CarmgOngoingMoveScenarioSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testOneCraneWithOngoingDualCycleRoadMove() throws Exception {
		String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveScenarioSaTestSuite.testOneCraneWithOngoingDualCycleRoadMove.xlsx";

		// Load data and write model to database
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// A work instruction must exist for every spreadsheet move before scheduling, so later
		// failures are not caused by missing instructions.
		assertWorkInstructionWrittenForEachMove(excelModel);

		// Stamp the truck's AYCO event with the current time
		startHibernateWithAscUser();
		// findEcEvent and the timestamp change run inside the ASC-user session; the finally block
		// ends the session even if the event lookup fails.
		try {
			Date timeNow = ArgoUtils.timeNow();
			EcEvent loadArrivalEcEvent = findEcEvent("UTR1", "AYCO");
			loadArrivalEcEvent.setEceventTimestamp(timeNow);
		} finally {
			endHibernate();
		}

		// Run scheduler
		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
		testResults.assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();
		assertNotNull(resultsModel);

		int expectedMoves = 1;
		// One crane block: the run must yield 1 transfer-in move and 6 transfer-out moves.
		assertAscMoveCountInDatabase(expectedMoves, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

		expectedMoves = 6;
		assertAscMoveCountInDatabase(expectedMoves, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		IAscWorker carmg = resultsModel.getWorkers().findByNameKey("C06XYE");
		assertNotNull("Couldn't find worker C06XYE", carmg);

		IAscMove obRoad = resultsModel.findFirstMoveForUnit("06XY000012");
		assertNotNull("Couldn't find move for 06XY000012", obRoad);

		// The check requires index 1 of the crane's assigned list, the second entry.
		assertTrue("Outbound road move should be the first planned move", carmg.getAssignedMoves().indexOf(obRoad) == 1);
	}

	public void testTwoCranesWithOngoingDualCycleRoadMoves() throws Exception {
		String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveScenarioSaTestSuite.testTwoCranesWithOngoingMoves.xlsx";

		// Load data and write model to database
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		assertWorkInstructionWrittenForEachMove(excelModel);

		// Run scheduler
		AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
		testResults.assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();
		assertNotNull(resultsModel);

		int expectedMoves = 2;
		// Two crane block: the run must yield 2 transfer-in moves and 7 transfer-out moves.
		assertAscMoveCountInDatabase(expectedMoves, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

		expectedMoves = 7;
		assertAscMoveCountInDatabase(expectedMoves, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		IAscWorker c06XYE = resultsModel.getWorkers().findByNameKey("C06XYE");
		assertNotNull("Couldn't find worker C06XYE", c06XYE);

		IAscMove obRoad = resultsModel.findFirstMoveForUnit("06XY000012");
		IAscMove obRoad2 = resultsModel.findFirstMoveForUnit("06XY000014");
		assertNotNull("Couldn't find move for 06XY000012", obRoad);
		assertNotNull("Couldn't find move for 06XY000014", obRoad2);

		// The second outbound road move goes either second to C06XYE or first to C06XYW
		assertTrue("Outbound road move should be the first planned for C06XYE", c06XYE.getAssignedMoves().indexOf(obRoad) == 1);
		// The second truck's move is accepted in either of two places: index 2 on C06XYE, or index
		// 1 on C06XYW when C06XYE does not hold it.
		if (c06XYE.getAssignedMoves().contains(obRoad2)) {
			assertTrue(
					"Outbound road move for other truck should be the second planned for C06XYE",
					c06XYE.getAssignedMoves().indexOf(obRoad2) == 2);
		} else {
			IAscWorker c06XYW = resultsModel.getWorkers().findByNameKey("C06XYW");
			assertNotNull("Couldn't find worker C06XYW", c06XYW);
			assertTrue("Outbound road move should be the first planned for C06XYW", c06XYW.getAssignedMoves().indexOf(obRoad2) == 1);
		}
	}
}
