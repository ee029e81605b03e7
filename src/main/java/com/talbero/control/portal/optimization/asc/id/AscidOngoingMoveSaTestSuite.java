package com.talbero.control.portal.optimization.asc.id;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Runs the ASCID pipeline for specified exel files containing test data where at least one move
 * is on-going.
 *
 */

public class AscidOngoingMoveSaTestSuite extends BaseAscDataTestCase {

	public AscidOngoingMoveSaTestSuite(String inS) {
		super(inS);
		LOGGER.setLevel(Level.DEBUG);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		LOGGER.setLevel(Level.DEBUG);
		// The map is rebuilt before every test, and getDataPathForTest depends on it being filled
		// here.
		createDataPathMap(); // build the map of test data file paths
	}

	/**
	 * Only an on-going move is present; the scheduler should not run and the on-going move's
	 * estimated completion time is capped relative to the snapshot time.
	 */

	public void testOngoingMoveEstimateTooFarInFuture() throws Exception {
		// The path comes from the map built in setUp, so every test name used here needs an entry
		// in createDataPathMap.
		final String filePath = getDataPathForTest("testOngoingMoveEstimateTooFarInFuture");
		// run ASCID, get results artifacts
		final AscSchedulerTestResults testResults = runModelAndSaveResults(filePath);
		
		// The scheduler reports that no scheduling is required when the only move is an ongoing
		// one.
		assertFalse("only ongoing moves were detected, scheduler should not run", testResults.isSchedulingRequired());
		
		IAscModel model = testResults.getOriginalModel();
		IAscMove move01 = model.findFirstMoveForUnit("04XY000001");
		// assert the estimated completion time of the on-going move
		Date ongoingMoveEndTime = move01.getEndTime();
		// The expected end time is derived from the snapshot time, not from the wall clock, so it
		// stays stable across runs.
		final Date expectedEndTime = AscSchedulerUtils.getAbsoluteTime(120, model.getSnapshotTime());
		assertEquals("The completion time for the on-going move should be only 10 minutes in the future", expectedEndTime, ongoingMoveEndTime);
	}

	/**
	 * On-going move with follow-on moves for one crane.
	 */
	public void testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesOneCrane() throws Exception {
		final String filePath = getDataPathForTest("testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesOneCrane");
		// run ASCID, get results artifacts
		final AscSchedulerTestResults testResults = runModelAndSaveResults(filePath);
		// The results model is expected to hold two moves in the IMMINENT horizon.
		assertAscMoveCountInModel(testResults.getResultsModel(), ControlAscTimeHorizonEnum.IMMINENT, 2);

		IAscModel model = testResults.getOriginalModel();
		IAscMove move01 = model.findFirstMoveForUnit("04XY000001");
		// assert the estimated completion time of the on-going move
		Date ongoingMoveEndTime = move01.getEndTime();
		final Date expectedEndTime = AscSchedulerUtils.getAbsoluteTime(120, model.getSnapshotTime());
		assertEquals("The completion time for the on-going move should be only 10 minutes in the future", expectedEndTime, ongoingMoveEndTime);
	}

	/**
	 * On-going move with follow-on moves for two cranes.
	 */
	public void testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesTwoCranes() throws Exception {
		final String filePath = getDataPathForTest("testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesTwoCranes");
		// run ASCID, get results artifacts
		final AscSchedulerTestResults testResults = runModelAndSaveResults(filePath);
		assertAscMoveCountInModel(testResults.getResultsModel(), ControlAscTimeHorizonEnum.IMMINENT, 2);

		IAscModel model = testResults.getOriginalModel();
		IAscMove move01 = model.findFirstMoveForUnit("04XY000001");
		// assert the estimated completion time of the on-going move
		Date ongoingMoveEndTime = move01.getEndTime();
		final Date expectedEndTime = AscSchedulerUtils.getAbsoluteTime(120, model.getSnapshotTime());
		assertEquals("The completion time for the on-going move should be only 10 minutes in the future", expectedEndTime, ongoingMoveEndTime);
	}

	/**
	 * On-going move with follow-on moves for one crane, scheduled with a reduced search time limit.
	 */
	public void testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesOneCraneStartsImmediately() throws Exception {
		final String filePath = getDataPathForTest("testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesOneCraneStartsImmediately");
		// run ASCID, get results artifacts

		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);

		Serializable blockGkey = writeModelToDatabase(model);
		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		// This limits the search engine to 60 seconds for this run only, through the provider
		// passed to the scheduler.
		configProvider.setSearchEngineTimeLimit(60);// limit search time to 60s
		final AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
		results.assertSuccess();
		// Even with the shorter search limit, all ten moves are expected in the IMMINENT horizon.
		assertAscMoveCountInModel(results.getResultsModel(), ControlAscTimeHorizonEnum.IMMINENT, 10);
	}

	/**
	 * Manually dispatches the move of unit 04XY000001 and verifies that the scheduler sees it as on-going.
	 */
	public void testOngongMoveAfterManualDispatch() throws Exception {
		final String filePath = getDataPathForTest("testOngongMoveAfterManualDispatch");
		// run ASCID, get results artifacts

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		IAscMove move01 = excelModel.findFirstMoveForUnit("04XY000001");
		// The key is read from the model after writeModelToDatabase, so the lookup below can only
		// work once the model has been written.
		Serializable moveGkey = (Serializable) move01.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		startHibernateWithAscUser();
		try {
			// manually dispatch unit 01
			AscMove moveEntity = AscMove.get(moveGkey);
			assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
			// Moving the work assignment from UNKNOWN to SENDING is what makes the scheduler treat
			// the move as in progress in the checks below.
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}

		final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		assertFalse("only ongoing moves were detected, scheduler should not run", results.isSchedulingRequired());

		IAscModel model = results.getOriginalModel();
		IAscMove move = model.findFirstMoveForUnit("04XY000001");
		// The worker at the base index is only logged, not asserted.
		IAscWorker asc = model.getWorkers().getByIndex(model.getWorkers().getBaseIndex());
		LOGGER.debug("Checking move " + move.getNameKey() + " to verify that it is ongoing ("
			+ move.isMoveInProgress() + ")");
		assertTrue("move should be ongoing", move.isMoveInProgress());
		LOGGER.debug("Checking asc " + asc.getNameKey() + " assigned moves size = " + asc.getAssignedMoves().size());
		startHibernateWithAscUser();
		try {
			// move unit 01 from TZ to CONT_IN_HAND
			AscMove moveEntity = AscMove.get(moveGkey);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			// The work assignment is advanced with the current time after the scheduler checks,
			// and nothing is asserted afterwards.
			_ascTasks.processAscMovingToLiftContainer(wa, new Date());
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Scenario:
	 * Get a generated test model
	 * write it to database
	 * Plan a second work instruction for the unit of an ongoing move
	 * Dispatch the move, complete its work instruction and attach the second work instruction to the same WA
	 * Run the scheduler against the current model
	 */
	public void testOngongMoveWithMultipleWiForWa() throws Exception {
		final String filePath = getDataPathForTest("testOngongMoveWithMultipleWiForWa");

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		String unitID = "04XY000001";
		IAscMove move01 = excelModel.findFirstMoveForUnit(unitID);
		Serializable moveGkey = (Serializable) move01.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		IAscUnit unit = excelModel.getUnits().findByNameKey(unitID);
		
		// add 2nd wi to same carry move of targeted unit
		Serializable wiGkey = planUnitTo(unit,"M40041.1",null);
				
		// manually dispatch unit 01
		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.get(moveGkey);
			assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
				// Completing the first work instruction and then attaching the second one to the
				// same work assignment leaves that assignment with one complete and one open
				// instruction.
				WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
			wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			// This updates the unit in the in-memory model to the move's end waypoint.
			unit.getMutator().setLastKnownWaypoint(move01.getEndWaypoint());
			// The second instruction is loaded by the gkey returned from planUnitTo, which runs
			// before this session is opened.
			WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class,wiGkey);
			wi2.updateWiCheWorkAssignment(wa);

		} finally {
			endHibernate();
		}

		final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

	}
	
	
	/**
	 * On-going outbound move whose work assignment purpose is set to LADEN_REDIRECT;
	 * the scheduled move is expected to be TRANSFER_OUT.
	 */
	public void testOngoingMoveOutboundLadenRedirect() throws Exception {
		final String unitid="04XY000001";
		final String filePath = getDataPathForTest("testOngoingMoveOutboundLadenRedirect");
		// run ASCID, get results artifacts
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		startHibernateWithAscUser();
		try {
			IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
			Serializable ascMoveGkey = (Serializable) move.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
			AscMove ascMove = AscMove.get(ascMoveGkey);
			WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
			// The change is made inside the session so it is stored before the scheduler reads the
			// block.
			wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.LADEN_REDIRECT);
		} finally {
			endHibernate();
		}
		
		final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		assertTrue("scheduler should have run", results.isSchedulingRequired());
		IAscModel resultsModel = results.getResultsModel();
		IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
		assertTrue("move should be ongoing", move.isMoveInProgress());
		assertEquals("unexpected move purpose", WaMovePurposeEnum.TRANSFER_OUT, move.getMovePurpose());
	}	

	/**
	 * On-going move with an invalid transfer type and component id; the scheduled move is expected
	 * to be TRANSFER_OUT.
	 */
	public void testOngoingMoveTransferTypeValidation() throws Exception {
		
		// This reads the map directly, so a missing key gives a null path instead of going through
		// getDataPathForTest.
		String filePath = _dataPathMap.get("testOngoingMoveTransferTypeValidation");
		// run ASCID, get results artifacts
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		startHibernateWithAscUser();
		try {
			IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
			Serializable ascMoveGkey = (Serializable) move.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
			AscMove ascMove = AscMove.get(ascMoveGkey);
			// Despite these values, the test below still expects the move to be ongoing with
			// purpose TRANSFER_OUT.
			ascMove.setAscmoveTransferType(ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT); // set invalid value
			ascMove.setAscmoveComponentId("TZ_MOVE_COMPONENT"); // set invalid value
		} finally {
			endHibernate();
		}
		
		final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		assertTrue("scheduler should have run", results.isSchedulingRequired());
		IAscModel resultsModel = results.getResultsModel();
		IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
		assertTrue("move should be ongoing", move.isMoveInProgress());
		assertEquals("unexpected move purpose", WaMovePurposeEnum.TRANSFER_OUT, move.getMovePurpose());
	}	
	
	/**
	 * On-going intrastack move whose work assignment purpose is set to LADEN_REDIRECT;
	 * the scheduled move is expected to be INTRASTACK.
	 */
	public void testOngoingMoveIntrastackLadenRedirect() throws Exception {
		
		final String filePath = getDataPathForTest("testOngoingMoveIntrastackLadenRedirect");
		// run ASCID, get results artifacts
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		startHibernateWithAscUser();
		try {
			IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
			Serializable ascMoveGkey = (Serializable) move.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
			AscMove ascMove = AscMove.get(ascMoveGkey);
			WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
			wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.LADEN_REDIRECT);
		} finally {
			endHibernate();
		}
		
		final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();
		IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
		assertTrue("move should be ongoing", move.isMoveInProgress());
		// Although the work assignment was set to LADEN_REDIRECT, the scheduled move is expected
		// to report INTRASTACK.
		assertEquals("unexpected move purpose", WaMovePurposeEnum.INTRASTACK, move.getMovePurpose());
		assertTrue("scheduler should have run", results.isSchedulingRequired());
	}
	
	
	
	/**
	 * Setup: Run A/S scheduler and dispatch the order to the ASC.
	 * Execute: process the work assignment up to the container lift, put the ASC out of service and abort the order.
	 * Verify: restore the ASC to working, run A/S scheduler, it should produce no moves.
	 * @throws Exception
	 */
	public void testAbortMoveAfterCtrLiftAndRunAscidSchedule() throws Exception {

		final String filePath = getDataPathForTest("testAbortMoveAfterCtrLiftAndRunAscidSchedule");

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		String ctrId="01XY000001";
		// run the scheduler to create the ASC moves
		final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel ascModel = results.getResultsModel();

		//Find the asc move of the container
		@SuppressWarnings("unchecked")
		List<IAscMove> list = ascModel.getUnits().findByNameKey(ctrId).getMoves();
		// Only the first move of the container is followed, so the rest of the test relies on its
		// order in the list.
		Serializable ascMoveGkey = list.get(0).getMoveGkey();
		
		//send the orders created in the previous step
		runCheDispatcher();

		// Right after dispatch the work assignment status is expected to still be UNKNOWN.
		assertWaStatusUnknown(ascMoveGkey);

		//process the wa right upto the ctr lift
		startHibernateWithAscUser();
		AscMove moveEntity = AscMove.get(ascMoveGkey);
		assertNotNull(moveEntity);
		WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
		assertNotNull(wa);
		// Only the gkey is kept once the session ends, and the helpers below each open their own
		// session with it.
		Long gkey = wa.getWorkassignmentGkey();
		endHibernate();
		// move unit 01 from TZ to CONT_IN_HAND
		processAscAtTzUnladen(gkey);
		processAscContainerLifted(gkey);

		//place ASC out of service
		setAscStatus(gkey, CheStatusEnum.OUTOFSERVICE);
		//abort the order
		abortTheOrder(gkey);
		// Verify the abort status
		assertWaStatusForAscMove(moveEntity.getPrimaryKey(), WaStatusEnum.ABORTED);
		//restore ASC to working
		setAscStatus(gkey, CheStatusEnum.WORKING);

		final AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
		results2.assertSuccess();
		final IAscModel model = results2.getOriginalModel();
		// After the abort, the original model of the second run is expected to hold no moves.
		assertEquals("unexpected number of moves", 0, model.getMoves().size());
	}


	/**
	 * Setup: Run A/S scheduler and dispatch the order to the ASC.
	 * Execute: process the work assignment up to the container lift, put the ASC out of service and abort the order.
	 * Verify: restore the ASC to working, run A/S scheduler, it should produce one move.
	 * @throws Exception
	 */
	public void testCtrLiftAbortAndRunAscidSchedulerWith2Moves() throws Exception {

		final String filePath = getDataPathForTest("testCtrLiftAbortAndRunAscidSchedulerWith2Moves");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);


		Serializable blockGkey = writeModelToDatabase(excelModel);
		String ctrId="01XY000001";
		// run the scheduler to create the ASC moves
		final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel ascModel = results.getResultsModel();

		//Find the asc move of the container
		@SuppressWarnings("unchecked")
		List<IAscMove> list = ascModel.getUnits().findByNameKey(ctrId).getMoves();
		Serializable ascMoveGkey = list.get(0).getMoveGkey();

		//send the orders created in the previous step
		runCheDispatcher();
		assertWaStatusUnknown(ascMoveGkey);

		//process the wa right upto the ctr lift
		startHibernateWithAscUser();
		AscMove moveEntity = AscMove.get(ascMoveGkey);
		assertNotNull(moveEntity);
		WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
		assertNotNull(wa);
		Long gkey = wa.getWorkassignmentGkey();
		endHibernate();
		// move unit 01 from TZ to CONT_IN_HAND
		processAscAtTzUnladen(gkey);
		processAscContainerLifted(gkey);

		//place ASC out of service
		setAscStatus(gkey, CheStatusEnum.OUTOFSERVICE);
		//abort the order
		abortTheOrder(gkey);

		assertWaStatusForAscMove(moveEntity.getPrimaryKey(), WaStatusEnum.ABORTED);
		//restore ASC to working
		setAscStatus(gkey, CheStatusEnum.WORKING);

		final AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
		results2.assertSuccess();
		final IAscModel model = results2.getOriginalModel();
		// With two moves in the data, one move is expected to remain in the original model after
		// the abort.
		assertEquals("unexpected number of moves", 1, model.getMoves().size());
	}
	
	
	/**
	 * Dispatches a move, marks it and its work assignment as ASC_UNORDERED and runs the scheduler again.
	 * @throws Exception
	 */
	public void testRunAscidSchedulerAfterCreatingUnorderedMove() throws Exception {
		final String filePath = getDataPathForTest("testRunAscidSchedulerAfterCreatingUnorderedMove");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
	
	
		Serializable blockGkey = writeModelToDatabase(excelModel);
		String ctrId="01XY000001";
		// run the scheduler to create the ASC moves
		final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
	
		IAscModel ascModel = results.getResultsModel();
	
		//Find the asc move of the container
		@SuppressWarnings("unchecked")
		List<IAscMove> list = ascModel.getUnits().findByNameKey(ctrId).getMoves();
		Serializable ascMoveGkey = list.get(0).getMoveGkey();
	
		//send the orders created in the previous step
		runCheDispatcher();
		assertWaStatusUnknown(ascMoveGkey);
	
		//process the wa up to the ASC at the TZ
		startHibernateWithAscUser();
		AscMove moveEntity = AscMove.get(ascMoveGkey);
		assertNotNull(moveEntity);
		WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
		assertNotNull(wa);
		Long gkey = wa.getWorkassignmentGkey();
		endHibernate();
		// The work assignment is only taken as far as the ASC arriving unladen at the transfer
		// zone; no container is lifted here.
		processAscAtTzUnladen(gkey);

		startHibernateWithAscUser();
		AscMove moveEntity1 = AscMove.get(ascMoveGkey);
		assertNotNull("cannot locate AscMove gkey=" + ascMoveGkey, moveEntity1);
		// The move and its work assignment are both set to ASC_UNORDERED in the same session
		// before the scheduler runs again.
		moveEntity1.setAscmovePurpose(WaMovePurposeEnum.ASC_UNORDERED);
	
		WorkAssignment wa1 = moveEntity1.getAscmoveWorkAssignment();
		assertNotNull(wa1);
		wa1.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ASC_UNORDERED);
	
		endHibernate();
		// Run ASCID PipeLine
		final AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
		// This run only has to succeed; no move count or purpose is checked.
		results2.assertSuccess();
	
		}


	/**
	 * Verifies that the ongoing AscMove is kept, and reported again by the scheduler, while its work assignment advances.
	 */
	public void testOngoingMoveIsNotDeleted() throws Exception{
		// This reuses the data path of testRunAscidSchedulerAfterCreatingUnorderedMove, which
		// itself maps to the testAbortMoveAfterCtrLiftAndRunAscidSchedule workbook, so editing
		// that workbook changes three tests.
		final String filePath = getDataPathForTest("testRunAscidSchedulerAfterCreatingUnorderedMove");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);


		Serializable blockGkey = writeModelToDatabase(excelModel);


		//take results from ASC scheduler and obtain the AscMove gkey and its work assignment gkey
		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
		// getOnlyElement throws unless the first scheduler run yields exactly one move, so the
		// shared data file must keep producing a single move for this test to reach the workflow
		// steps.
		Long ascMoveGkey = ((IAscMove) Iterables.getOnlyElement(results.getResultsModel().getMoves())).getMoveGkey();
		// The work assignment gkey is read inside its own session callable; throwIfError turns a
		// failed lookup into an exception instead of a null result.
		Long waGkey = (Long) sessionForYard1111().throwIfError()
				.invokeCallable(() -> {
					AscMove moveEntity = (AscMove) HibernateApi.getInstance().get(AscMove.class, ascMoveGkey);
					return moveEntity.getAscmoveWorkAssignmentGkey();
				})
				.getResult();

		runCheDispatcher();

		//asc scheduler is run after each advance and must still report the same single move
		WorkflowExecution execution = WorkflowExecution.create(getUserContext(), waGkey);
		// The scheduler is run before and after each workflow step, and every run must report the
		// same AscMove gkey; a new gkey would mean the ongoing move was dropped and recreated.
		runSchedulerAndAssertSingleMove(blockGkey, ascMoveGkey);

		execution.advancePast(HandleAscOrderSent.class);
		runSchedulerAndAssertSingleMove(blockGkey, ascMoveGkey);

		execution.advancePast(HandleAscOrderAccepted.class);
		runSchedulerAndAssertSingleMove(blockGkey, ascMoveGkey);

	}


	/**
	 * Checks the original (input) model, not the results model, and getOnlyElement fails on zero
	 * moves as well as on several.
	 */
	void runSchedulerAndAssertSingleMove(Serializable inBlockGkey, Long inAscMoveGkey) throws Exception{
		AscSchedulerTestResults results = runAscidScheduler(inBlockGkey);
		IAscMove move = (IAscMove) Iterables.getOnlyElement(results.getOriginalModel().getMoves());
		assertEquals("unexpected gkey for AscMove", inAscMoveGkey, move.getMoveGkey());
	}



	/**
	 * Build a map of key values of data locations with values which are the files in the testdata folder.
	 * Each value is formed from the test case name and a prefix which identifies this test source.
	 */
	protected void createDataPathMap() {
		_dataPathMap = new HashMap<String, String>();
		_dataPathMap.put("testOngoingMoveEstimateTooFarInFuture", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testOngoingMoveEstimateTooFarInFuture.xlsx");
		_dataPathMap.put("testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesOneCrane", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testOngoingMoveEstimateTooFarInFutureFollowOnMovesOneCrane.xlsx");
		_dataPathMap.put("testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesTwoCranes", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testOngoingMoveEstimateTooFarInFutureFollowOnMovesTwoCranes.xlsx");
		_dataPathMap.put("testOngoingMoveEstimateTooFarInFutureWithFollowOnMovesOneCraneStartsImmediately", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testOngoingMoveEstimateFollowOnMovesStartsImmediately.xlsx");
		_dataPathMap.put("testOngongMoveAfterManualDispatch", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testOngoingMoveAfterManualDispatch.xlsx");
		_dataPathMap.put("testOngongMoveWithMultipleWiForWa", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testOngongMoveWithMultipleWiForWa.xlsx");
		_dataPathMap.put("testOngoingMoveOutboundLadenRedirect", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testOngoingMoveOutboundLadenRedirect.xlsx");
		_dataPathMap.put("testOngoingMoveIntrastackLadenRedirect", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testOngoingMoveIntrastackLadenRedirect.xlsx");
		_dataPathMap.put("testAbortMoveAfterCtrLiftAndRunAscidSchedule", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testAbortMoveAfterCtrLiftAndRunAscidSchedule.xlsx");
		_dataPathMap.put("testCtrLiftAbortAndRunAscidSchedulerWith2Moves", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testCtrLiftAbortAndRunAscidSchedulerWith2Moves.xlsx");
		// This test shares its workbook with testAbortMoveAfterCtrLiftAndRunAscidSchedule.
		_dataPathMap.put("testRunAscidSchedulerAfterCreatingUnorderedMove", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testAbortMoveAfterCtrLiftAndRunAscidSchedule.xlsx");
		// This test shares its workbook with testOngoingMoveOutboundLadenRedirect and only differs
		// in the entity values it overwrites before the run.
		_dataPathMap.put("testOngoingMoveTransferTypeValidation", "testdata/ascdata/id/singleTestCases/AscOngoingMoveSaTestSuite.testOngoingMoveOutboundLadenRedirect.xlsx");
	}

	/**
	 * The status is set on the CHE linked to the given work assignment, so the gkey passed in is
	 * that of a work assignment, not of the ASC.
	 */
	private void setAscStatus(Serializable inWaGkey, CheStatusEnum inCheStatusEnum) throws Exception {
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			wa.getWorkassignmentChe().setCheStatusEnum(inCheStatusEnum);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Aborts the order of a Work Assignment.
	 *
	 * @param inWaGkey
	 */
	private void abortTheOrder(Serializable inWaGkey) {
		// The abort is sent through the handler input map for the work assignment, stamped with
		// the current time.
		Map<String, Object> map = handlerInputMap(getParam(inWaGkey, new Date(), null));
		orderAborted(map);
	}

	private static final Logger LOGGER = Logger.getLogger(AscidOngoingMoveSaTestSuite.class);

}
