/*
 * A CARMG variant of the ASC id ongoing-move suite: it reruns the inherited tests against CARMG
 * spreadsheets, and its overrides send every runAscidScheduler call to the CARMG scheduler with
 * the CARMG configuration provider. It adds two reposition tests. Each writes a spreadsheet model
 * to the database, schedules it, runs the CHE dispatcher and then schedules again. One checks that
 * a dispatched reposition turns the first unit's move into an ongoing first move whose end time
 * comes from its job step projections. The other rejects the reposition and checks that the move
 * is not treated as ongoing.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidOngoingMoveSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CarmgOngoingMoveSaTestSuite extends AscidOngoingMoveSaTestSuite {
	public CarmgOngoingMoveSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Because of the overrides below, each runAscidScheduler call here runs the CARMG scheduler,
	 * not the id scheduler.
	 */
	public void testRepositionWithUtrMoves() throws Exception {
		String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testRepositionWithUtrMoves.xlsx";
		String cheName = "01XYHW";

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		// The returned block gkey ties every later scheduler run and database count to the block
		// built from this spreadsheet.
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		// The first run must create exactly two transfer-out moves, one per unit, 01XY000001 and
		// 01XY000002.
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		Long ascMoveGkey1 = results.getResultsModel().findFirstMoveForUnit("01XY000001").getMoveGkey();
		Long ascMoveGkey2 = results.getResultsModel().findFirstMoveForUnit("01XY000002").getMoveGkey();

		assertWaStatusForAscMove(ascMoveGkey1, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.PENDING_DISPATCH);

		// Dispatching covers only the reposition for the first unit's work instruction, whose gkey
		// is read from the spreadsheet model's optional property rather than from the results
		// model.
		runCheDispatcher();
		Long wiGkey = (Long) excelModel.findFirstMoveForUnit("01XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertRepositionDispatchedForWi("01XYHW", wiGkey);

		// Dispatching the reposition must leave both ASC moves in PENDING_DISPATCH.
		assertWaStatusForAscMove(ascMoveGkey1, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.PENDING_DISPATCH);

		// A session with the ASC user is needed to hydrate the move and look up projections; the
		// finally block ends it even when the assertion inside fails.
		startHibernateWithAscUser();
		Date jspEndTime;
		try {
			AscMove ascMove = AscMove.hydrate(ascMoveGkey1);
			ascMove.getAscmoveWorkAssignment();
			List<JobStepProjection> projections = JobStepProjection.findAllProjections(ascMove.getAscmoveWorkAssignmentGkey());
			// A null or empty list fails here, before get(size - 1) could throw on an empty list.
			assertFalse("invalid JSPs for " + ascMove, projections == null || projections.isEmpty());
			JobStepProjection lastStep = projections.get(projections.size() - 1);
			// The last projection's end time is the value the ongoing move's end time is
			// compared against.
			jspEndTime = lastStep.getEndTime();
		} finally {
			endHibernate();
		}

		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
		// This second run passes the CARMG configuration provider explicitly, unlike the first
		// run.
		results = runAscidScheduler(blockGkey, configProvider);
		results.assertSuccess();
		assertTrue("scheduler should run", results.isSchedulingRequired());
		IAscModel resultsModel = results.getResultsModel();
		assertEquals("unexpected number of moves", 2, resultsModel.getMoves().size());

		// Counting across all purposes must still give 2, so rescheduling the repositioned move
		// adds no new ASC move.
		assertAscMoveCountInDatabase(2, blockGkey);

		// The move is read from the second run's original model, where the reposition makes it
		// sequence 1 and in progress.
		IAscMove move1 = results.getOriginalModel().findFirstMoveForUnit("01XY000001");
		assertEquals("move should be first in sequence", 1, move1.getAssignedSequence());
		assertTrue("move should be ongoing", move1.isMoveInProgress());

		// The values must be equal, so the scheduler takes the ongoing move's end time directly
		// from the last projection.
		assertEquals("end time must match JSP", jspEndTime, move1.getEndTime());
	}

	/**
	 * Same data and first steps as the test above, but the reposition is rejected before the
	 * second scheduler run.
	 */
	public void testRepositionCancelledWithUtrMoves() throws Exception {
		String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testRepositionWithUtrMoves.xlsx";
		String cheName = "01XYHW";

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		Long ascMoveGkey1 = results.getResultsModel().findFirstMoveForUnit("01XY000001").getMoveGkey();
		Long ascMoveGkey2 = results.getResultsModel().findFirstMoveForUnit("01XY000002").getMoveGkey();

		assertWaStatusForAscMove(ascMoveGkey1, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.PENDING_DISPATCH);

		runCheDispatcher();
		Long wiGkey = (Long) excelModel.findFirstMoveForUnit("01XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertRepositionDispatchedForWi(cheName, wiGkey);

		assertWaStatusForAscMove(ascMoveGkey1, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.PENDING_DISPATCH);

		// After the rejection no reposition may remain, and a further dispatcher run must not
		// issue a new one.
		rejectRepositionWa(cheName);
		assertNoRepositionDispatchedForWi(cheName);

		runCheDispatcher();
		assertNoRepositionDispatchedForWi(cheName);
		assertWaStatusForAscMove(ascMoveGkey1, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.PENDING_DISPATCH);

		results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		assertTrue("scheduling should be required", results.isSchedulingRequired());
		assertEquals("unexpected number of moves", 2, results.getResultsModel().getMoves().size());

		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		IAscMove move1 = results.getOriginalModel().findFirstMoveForUnit("01XY000001");
		// With the reposition rejected, the first unit's move is planned again as a normal move,
		// not as an ongoing one.
		assertFalse("move should not be ongoing", move1.isMoveInProgress());
	}

	@Override
	protected void createDataPathMap() {
		// Maps inherited test names to their spreadsheet paths; a new map replaces whatever the
		// base class set up.
		_dataPathMap = new HashMap<String, String>();
		_dataPathMap.put("testOngoingMoveEstimateTooFarInFuture",
				"testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testOngoingMoveEstimateTooFarInFuture.xlsx");
		_dataPathMap.put("testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesOneCrane",
				"testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testOngoingMoveEstimateTooFarInFutureFollowOnMovesOneCrane.xlsx");
		_dataPathMap.put("testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesTwoCranes",
				"testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testOngoingMoveEstimateTooFarInFutureFollowOnMovesTwoCranes.xlsx");
		_dataPathMap.put("testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesOneCraneStartsImmediately",
				"testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testOngoingMoveEstimateFollowOnMovesStartsImmediately.xlsx");
		_dataPathMap.put("testOngongMoveAfterManualDispatch",
				"testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testOngoingMoveAfterManualDispatch.xlsx");
		_dataPathMap.put("testOngongMoveWithMultipleWiForWa",
				"testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testOngongMoveWithMultipleWiForWa.xlsx");
		_dataPathMap.put("testOngoingMoveOutboundLadenRedirect",
				"testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testOngoingMoveOutboundLadenRedirect.xlsx");
		_dataPathMap.put("testOngoingMoveIntrastackLadenRedirect",
				"testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testOngoingMoveIntrastackLadenRedirect.xlsx");
		_dataPathMap.put("testAbortMoveAfterCtrLiftAndRunAscidSchedule",
				"testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testAbortMoveAfterCtrLiftAndRunAscidSchedule.xlsx");
		_dataPathMap.put("testCtrLiftAbortAndRunAscidSchedulerWith2Moves",
				"testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testCtrLiftAbortAndRunAscidSchedulerWith2Moves.xlsx");
		_dataPathMap.put("testRunAscidSchedulerAfterCreatingUnorderedMove",
				"testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testAbortMoveAfterCtrLiftAndRunAscidSchedule.xlsx");
		_dataPathMap.put("testOngoingMoveTransferTypeValidation",
				"testdata/ascdata/carmg/singleTestCases/CarmgOngoingMoveSaTestSuite.testOngoingMoveOutboundLadenRedirect.xlsx");
	}

	@Override
	protected AscTestConfigurationProvider getAscidConfigProvider() {
		// Makes inherited tests that ask for the id configuration receive the CARMG provider.
		return super.getCarmgConfigProvider();
	}

	@Override
	@NotNull
	public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
		// Sends both inherited and local scheduler runs to the CARMG scheduler; the overload below
		// does the same with a caller-supplied provider.
		return super.runCarmgScheduler(inBlockGkey);
	}

	@Override
	@NotNull
	public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
	}

	@SuppressWarnings({ "UNUSED_SYMBOL", "UnusedDeclaration" })
	private static final Logger LOGGER = Logger.getLogger(CarmgOngoingMoveSaTestSuite.class);
}
