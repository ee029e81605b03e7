package com.talbero.control.portal.optimization.asc.st;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;

/**
 * Runs housekeeping scenarios against the Ascst scheduler, with Ascgm runs first where a test
 * needs moves it has already scheduled. Both config overrides switch housekeeping on, so every
 * scheduler run in this suite sees it.
 */
public class AscstHousekeepingSaTestSuite extends BaseAscDataTestCase {

	public AscstHousekeepingSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected AscTestConfigurationProvider getAscgmConfigProvider() {
		// The same change is made to the Ascgm provider, so tests that run Ascgm before Ascst keep
		// housekeeping on in both runs.
		AscTestConfigurationProvider configProvider = super.getAscgmConfigProvider();
		configProvider.setHousekeepingEnabled(true);

		return configProvider;
	}

	@Override
	protected AscTestConfigurationProvider getAscstConfigProvider() {
		AscTestConfigurationProvider configProvider = super.getAscstConfigProvider();
		configProvider.setHousekeepingEnabled(true);

		return configProvider;
	}

	public void testImminentHousekeepingMove() throws Exception {
		String filePath = "testdata/ascdata/shortterm/AscstHousekeepingSaTestSuite.testImminentHousekeepingMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		// Every later scheduler run and database count is scoped to this block key.
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// Promote the housekeeping move and put it on the candidate time horizon
		startHibernateWithAscUser();
		// The session is ended in finally so that a failed lookup does not leave it open for the
		// scheduler run that follows.
		try {
			AscMove move = findMoveForContainer("07HK000001", blockGkey);
			// With the move promoted and on the CANDIDATE horizon, the Ascst run below is expected
			// to keep exactly this one move.
			move.setAscmovePromoted(Boolean.TRUE);
			move.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.CANDIDATE);
		} finally {
			endHibernate();
		}

		AscSchedulerTestResults results = runAscstScheduler(blockGkey);
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();
		assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 1, countMoves(resultsModel, IAscMove.HOUSEKEEPING_PREDICATE));

		// re-run ST, the move count must stay the same.
		AscSchedulerTestResults results1 = runAscstScheduler(blockGkey);
		results1.assertSuccess();
		IAscModel resultsModel1 = results1.getResultsModel();
		assertEquals("unexpected number of moves", 1, resultsModel1.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 1, countMoves(resultsModel1, IAscMove.HOUSEKEEPING_PREDICATE));
	}

	public void testDetectSinglePromotedHousekeepingMove() throws Exception {
		// ASC should detect promoted housekeeping moves.
		String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testSingleMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// This Ascgm run is the only difference from testDoNotDetectUnscheduledHousekeepingMove,
		// which reads the same spreadsheet and expects the Ascst scheduler not to run at all.
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();
		assertTrue("scheduler should have run", results.isSchedulingRequired());
		IAscModel resultsModel = results.getResultsModel();
		assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 1, countMoves(resultsModel, IAscMove.HOUSEKEEPING_PREDICATE));
		
		AscSchedulerTestResults results1 = runAscstScheduler(blockGkey);
		results1.assertSuccess();
		assertTrue("scheduler should have run", results1.isSchedulingRequired());
		IAscModel resultsModel1 = results1.getResultsModel();
		assertEquals("unexpected number of moves", 1, resultsModel1.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 1, countMoves(resultsModel1, IAscMove.HOUSEKEEPING_PREDICATE));
		// One row after both runs means the Ascst run kept the existing move and did not add a
		// second one.
		assertAscMoveCountInDatabase(1, blockGkey);
	}

	/**
	 * ST should pay no mind to ASC candidate housekeeping moves.
	 *
	 * @throws Exception
	 */
	public void testDoNotDetectUnscheduledHousekeepingMove() throws Exception {
		// ASC should ignore non-promoted housekeeping moves.
		String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testSingleMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// No Ascgm run comes first here, so the Ascst scheduler must find nothing to do and write
		// no moves.
		AscSchedulerTestResults results = runAscstScheduler(blockGkey);
		results.assertSuccess();
		assertFalse("scheduler should not run", results.isSchedulingRequired());

		assertAscMoveCountInDatabase(0, blockGkey);
	}

	/**
	 * The housekeeping moves are scheduled by GM and ST, then the CHE dispatcher runs.
	 * ST should then pick up one of them as an ongoing move.
	 *
	 * @throws Exception
	 */
	public void testOngoingHousekeepingMove() throws Exception {
		// ASC should treat ongoing housekeeping moves as ongoing moves.
		String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testTwoHousekeepingMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// run the GM and validate that there are two housekeeping moves.
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);

		// verify that ST identifies the housekeeping moves
		AscSchedulerTestResults results1 = runAscstScheduler(blockGkey);
		results1.assertSuccess();
		IAscModel model = results1.getResultsModel();
		assertEquals("unexpected number of hk moves", 2, countMoves(model, WaMovePurposeEnum.HOUSEKEEPING));

		// take the first move assigned to the first worker, then let the CHE Dispatcher run:
		IAscWorker worker = Iterables.get(model.getWorkers(), 0);
		IAscMove firstMove = Iterables.getFirst(worker.getAssignedMoves(), null);
		assertNotNull(worker + " should have at least one move assigned", firstMove);

		// The key is taken before the dispatcher runs, so that move's work assignment can still be
		// checked afterwards.
		Serializable ascMoveGkey = firstMove.getMoveGkey();
		runCheDispatcher();

		assertWaStatusUnknown(ascMoveGkey);

		// verify the ONGOING move is detected by ST.
		AscSchedulerTestResults results2 = runAscstScheduler(blockGkey);
		results2.assertSuccess();
		assertTrue("scheduler should run", results2.isSchedulingRequired());
		IAscModel model1 = results2.getResultsModel();
		// The dispatched move must come back as the single ongoing move, and the total must stay
		// at 2, not grow to 3.
		assertEquals("expected an ongoing move", 1, countMoves(model1, IAscMove.ONGOING_PREDICATE));
		assertEquals("unexpected number of moves", 2, model1.getMoves().size());
	}
}
