/*
 * Runs a block-level road-move scheduler against yard models loaded from spreadsheets and checks
 * what it produces. Each test reads a model file, writes it to the database to get a block key,
 * and may change stored records first (stack status, WI suspend state, truck position). It then
 * calls runAscidScheduler on that block and asserts on several outputs: the results model, the
 * optional count properties of the original model, work-instruction EC states, candidate move
 * states and the precedence tree. setUp must run before each test, because it switches the yard
 * model and rebuilds _dataPathMap, which the tests read by key. Direct database reads are wrapped
 * in startHibernate/endHibernate pairs or in sessionForYard1111().invokeRunnable.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests for Advance Snapshot for Block level group of moves - ROAD
 * 
 */
public class AscidMultipleRoadMoveSaTestSuite extends BaseAscDataTestCase {

	private static final Logger	LOGGER					= Logger.getLogger(AscidMultipleRoadMoveSaTestSuite.class);

	/**
	 * Model code passed to changeModelForYard1111 in setUp, so every test writes its spreadsheet
	 * data against this yard model.
	 */
	private static final String	YARD_MODEL_CODE      = "MULTASC";
	
	public AscidMultipleRoadMoveSaTestSuite(String inS) {
		super(inS);		
	}
	
	@Override
	protected void setUp() throws Exception {
		// Base setup runs first; the model switch and the path map are then applied again for
		// every test method.
		super.setUp();
		changeModelForYard1111(YARD_MODEL_CODE);
		createDataPathMap();
	}
	
	/**
	 * Keys are not always the test method names:
	 * testDualMoveSameBlockOneReceiveBlockedDeliveryBlocked reads the
	 * "testDualMoveFromSameBlockNoCheRange" entry, and testDualMoveFromDiffBlocks and
	 * testDualMoveFromDiffBlocksDeferred each read two entries. Tests that call _dataPathMap.get
	 * directly get null for a key that is missing here.
	 */
	protected void createDataPathMap() {
		// A new map on each setUp, so entries never carry over between test methods.
		_dataPathMap = new HashMap<String, String>();
		
		//1 TC for 2 DEVI at same block
		_dataPathMap.put("testDualMoveFromSameBlock", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMoveFromSameBlock.xlsx");
		_dataPathMap.put("testDualMovesFromSameBlock", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMovesFromSameBlock.xlsx");
		_dataPathMap.put("testDualMovesTwoDeliveriesOneReceivalFromSameBlock", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMovesTwoDeliveriesOneReceivalFromSameBlock.xlsx");
		
		//2 TC for 4 DEVI at same block (2 RE and 2 DE)
		_dataPathMap.put("testQuadMoveFromSameBlock", "testdata/ascdata/road/AscRoadMoveSaTestSuite.quadMoveFromSameBlock.xlsx");
		_dataPathMap.put("testDualAndQuadMoveFromSameBlock", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualAndQuadMoveFromSameBlock.xlsx");
		_dataPathMap.put("testDualMoveFromSameBlockScheduleLaterMoveFirst", "testdata/ascdata/road/AscRoadMoveSaTestSuite.testDualMoveFromSameBlockScheduleLaterMoveFirst.xlsx");
		
		//3 TC & 4 TC Read only blocks - in Inbound window
		_dataPathMap.put("testDualMoveFromDiffBlocksRE", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMoveFromDiffBlockRE.xlsx");
		_dataPathMap.put("testDualMoveFromDiffBlocksDI", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMoveFromDiffBlockDI.xlsx");
		_dataPathMap.put("testDualMoveFromDiffBlocksDeferredRE", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMoveFromDiffBlockDeferredRE.xlsx");
		_dataPathMap.put("testDualMoveFromDiffBlocksDeferredDI", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMoveFromDiffBlockDeferredDI.xlsx");
		
		//Tasc TC for Faild to Deck
		_dataPathMap.put("testDualMoveFromSameBlockFailedtoDeck", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMoveFromSameBlockFailedtoDeck.xlsx");
		_dataPathMap.put("testDualMovesFromSameBlockFailedtoDeck", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMovesFromSameBlockFailedtoDeck.xlsx");
		
		//None at import area and no CHERequests from yard area  (Blocked import)
		_dataPathMap.put("testDualMoveFromSameBlockNoCheRange", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMoveFromSameBlockNoCheRange.xlsx");
		
		//None at import area and no CHERequests from yard area - MultiReceive Multidelivery (Blocked import)
		_dataPathMap.put("testDualMovesTwoReceiveTwoDeliveryFromSameBlockNoCheRange", "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMovesTwoReceiveTwoDeliveryFromSameBlockNoCheRange.xlsx");
	}
	
	/**
	 * Expects worker C05XYE to receive exactly two moves, one inbound and one outbound, with each
	 * WI in IMMINENT_MOVE. The move for unit 05XY000001 must precede the move for 05XY000002, and
	 * only the second may carry a dependency.
	 */
	public void testDualMoveFromSameBlock() throws Exception {
		
		String filePath = getDataPathForTest("testDualMoveFromSameBlock");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		// The returned block key is the only input runAscidScheduler needs; the scheduler reads
		// the rest from the database.
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		// Checked before the results model is used, so a failed run stops here rather than at a
		// null dereference further down.
		results.assertSuccess();
		IAscModel model = results.getResultsModel();
		
		//TODO check if an advance scheduling task runs at this time.IF not check why not running
		//TODO Get IAscBlock from model, then getWi from ASC blocks's 'assignedMoves'
		//find any C05XYE worker assigned inbound and outbound work for the ASC block
		
		IAscWorker ascWorker = model.getWorkers().findByNameKey("C05XYE");
		List<IAscMove> moves =  ascWorker.getAssignedMoves();
		
		assertNotNull(" AscMoves are not created by ASC Scheduler",moves);
		assertEquals("There should be two AscMoves created ", 2, moves.size());
		
		// A move that is neither inbound nor outbound adds to neither counter, which would make
		// the 1-and-1 assertions below fail.
		int inboundCount = 0;
		int outboundCount = 0;
		
		for(IAscMove move : moves)
		{
			if(move.isInboundMove())
			{
				inboundCount++;
			}			
			else if(move.isOutboundMove())
			{
				outboundCount++;				
			}
			
			// Only moves that carry a WI key are checked against the database; a move with a null
			// key is counted but skipped here.
			Serializable wiGkey = move.getWiGkey();
			if(wiGkey != null)
			{
				// A session is opened and closed for each move, so every WI is read fresh after
				// the scheduler run.
				startHibernateWithUser(getUserContext());
				WorkInstruction wi = (WorkInstruction)_hibernateApi.get(WorkInstruction.class, wiGkey);
				assertEquals(wi.getWiEcStateFetch(), WiEcStateEnum.IMMINENT_MOVE);
				endHibernate();
			}			
			
			//TODO also ensure move.ecWiGKey has
			//EC_STATE = IMMINENT_MOVE
			
			//TODO change UX to show 'this' WI as FOR_ASC_MOVE -> with !null WI.assignedWorker
		}
		
		//also check correct START-postion for both
		//and END_POSITION for both inbound and outbound moves
		
		assertEquals("There should be one inbound move created ", 1, inboundCount);
		assertEquals("There should be one outbound move created ", 1, outboundCount);

		// Moves are looked up by unit id in the results model, while the precedence tree comes
		// from the original snapshot, so the test checks that the two agree.
		IAscMove moveBefore = model.findFirstMoveForUnit("05XY000001");
		IAscMove moveAfter = model.findFirstMoveForUnit("05XY000002");
		// The tree is fetched from the snapshot's calculators by IPrecedenceTree.NAME_KEY and cast
		// to the concrete type to reach hasPrecedenceRelation.
		AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
		assertTrue(pTree.hasPrecedenceRelation(moveBefore, moveAfter));
		// DEPENDS_ON_MOVE_GKEY marks the chain: the head move has none, and each later move holds
		// a value.
		assertNull("1st move should not depend on any other", moveBefore.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
		assertNotNull("2nd move should depend on 1st", moveAfter.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
	}
	
	/**
	 * Before scheduling, a stack status is created for a range of the block using the bounds 3,
	 * 20, 1 and 4. The scheduler must still report success, but its results model must be null.
	 */
	public void testDualMoveFromSameBlockFailedToDeck() throws Exception {
		
		String filePath = getDataPathForTest("testDualMoveFromSameBlockFailedtoDeck");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		// The load runs inside try/finally so that endHibernate runs even if the block cannot be
		// loaded.
		startHibernateAtYard1111();
		try {						
			StackBlock block = (StackBlock)_hibernateApi.load(StackBlock.class, blockGkey);
			YardTestUtils.findOrCreateStackStatusForRange(block, 3L, 20L, 1L, 4L, "X     ");
		} finally {
			endHibernate();
		}
		
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel model = results.getResultsModel();
		
		assertNull(" AscMoves should not be created by ASC Scheduler",model);
	}
	
	/**
	 * Uses the NoCheRange data. The scheduler must succeed, report that no scheduling is required,
	 * and record exactly 2 blocked moves on the original model.
	 */
	public void testDualMoveSameBlockOneReceiveBlockedDeliveryBlocked() throws Exception
	{
		String filePath = getDataPathForTest("testDualMoveFromSameBlockNoCheRange");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		
		IAscModel inputModel = results.getOriginalModel();
		// Read from the original (input) model rather than the results model, because the blocked
		// count is stored there.
		Object blockedMoveCount = inputModel.getOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY");

		assertNotNull(blockedMoveCount);
		assertFalse("ASC Scheduler should not schedule any move for this ASC Block", results.isSchedulingRequired());
		// The property is an Object, so it is compared with a boxed Integer; a Long or a String
		// holding 2 would not be equal.
		assertEquals("ASC Scheduler should create 2 blocked move for (DLVR and existing RECV) transaction", Integer.valueOf(2), blockedMoveCount);		
	}
	
	/**
	 * With two units of each direction in the NoCheRange data, 3 moves are expected to be blocked
	 * and exactly 1 move left in the input model, so scheduling is still required.
	 */
	public void testDualMovesSameBlockMultipleReceiveCaseOneReceiveBlockedDeliveryBlocked() throws Exception
	{
		String filePath = getDataPathForTest("testDualMovesTwoReceiveTwoDeliveryFromSameBlockNoCheRange");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel inputModel = results.getOriginalModel();
		assertNotNull(inputModel);
		Object blockedMoveCount = inputModel.getOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY");
		assertNotNull(blockedMoveCount);
		// The size of the original model's move list after blocking, expected to be 1 (the one
		// move still schedulable).
		int acceptedMoveCount = inputModel.getMoves().size();
		assertTrue("ASC Scheduler should schedule for this ASC Block", results.isSchedulingRequired());
		assertEquals("ASC Scheduler should create 3 blocked moves for (2 DLVR and existing 1 RECV transaction)", Integer.valueOf(3), blockedMoveCount);
		assertEquals("ASC Scheduler should schedule for only one RECV this ASC Block", 1, acceptedMoveCount);
	}
	
	/**
	 * Same flow as testDualMoveFromSameBlockFailedToDeck on the multi-move data, but the
	 * stack-status range starts at 4 instead of 3.
	 */
	public void testDualMovesFromSameBlockFailedToDeck() throws Exception {
		
		String filePath = getDataPathForTest("testDualMovesFromSameBlockFailedtoDeck");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		startHibernateAtYard1111();
		try {						
			StackBlock block = (StackBlock)_hibernateApi.load(StackBlock.class, blockGkey);
			YardTestUtils.findOrCreateStackStatusForRange(block, 4L, 20L, 1L, 4L, "X     ");
		} finally {
			endHibernate();
		}
		
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel model = results.getResultsModel();
		
		assertNull(" AscMoves should not be created by ASC Scheduler",model);
	}

	/**
	 * bypass the 1st WI and make sure that the remaining move is blocked.
	 *
	 * @throws Exception
	 */
	public void testDualMoveDeliveryBypassedReceivalBlocked() throws Exception {

		// Reads the map directly instead of through getDataPathForTest; a missing key would give a
		// null path.
		String filePath = _dataPathMap.get("testDualMoveFromSameBlock");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//make sure wis of all the moves are created
		assertWorkInstructionWrittenForEachMove(excelModel);

		IAscMove receivalMove = excelModel.findFirstMoveForUnit("05XY000001");
		// The WI key is taken from the spreadsheet model's optional property, not from the
		// scheduler output, because the scheduler has not run yet.
		Serializable receivalWiGkey = (Serializable) receivalMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		// The WI is changed inside a yard session. receivalWiGkey is effectively final, as the
		// lambda requires.
		sessionForYard1111().invokeRunnable(() -> {
			//Bypassing the receival WI
			WorkInstruction receivalWi1 = WorkInstruction.hydrate(receivalWiGkey);
			assertNotNull(receivalWi1);
			receivalWi1.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

		}).throwIfError();

		// assertSuccess returns the results, which allows the call to be chained.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

		IAscModel ascModel = results.getOriginalModel();
		Integer blockedMoveCount = (Integer) ascModel.getOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY");

		// One move is bypassed out of two, so exactly one blocked move is expected: the one for
		// 05XY000002.
		assertEquals(1,blockedMoveCount.intValue());

		// The WI lookup inside the helper needs a session, so the validation runs in its own
		// runnable.
		sessionForYard1111().invokeRunnable(() -> {
			validateWorkInstrcutionStatus(results,"05XY000002", CandidateMoveState.BLOCKED);

		}).throwIfError();
	}

	/**
	 * Bypasses the WIs of units 05XY000001 and 05XY000002, then expects 2 blocked moves, those of
	 * 05XY000003 and 05XY000004.
	 */
	public void testDualMovesTwoDeliveryBypassedTwoReceivalBlocked() throws Exception {

		String filePath = _dataPathMap.get("testDualMovesFromSameBlock");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//make sure wis of all the moves are created
		assertWorkInstructionWrittenForEachMove(excelModel);

		IAscMove receivalMove1 = excelModel.findFirstMoveForUnit("05XY000001");
		Serializable receivalWiGkey1 = (Serializable) receivalMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		// Asserted here, outside the lambda, so a missing key fails before any session is opened.
		assertNotNull(receivalWiGkey1);

		IAscMove receivalMove2 = excelModel.findFirstMoveForUnit("05XY000002");
		Serializable receivalWiGkey2 = (Serializable) receivalMove2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull(receivalWiGkey2);

		sessionForYard1111().invokeRunnable(() -> {
			//Bypassing the receival WIs
			WorkInstruction receivalWi1 = WorkInstruction.hydrate(receivalWiGkey1);
			receivalWi1.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

			WorkInstruction receivalWi2 = WorkInstruction.hydrate(receivalWiGkey2);
			receivalWi2.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

		}).throwIfError();

		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

		IAscModel ascModel = results.getOriginalModel();
		Integer blockedMoveCount = (Integer) ascModel.getOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY");

		assertEquals(2,blockedMoveCount.intValue());

		sessionForYard1111().invokeRunnable(() -> {
			validateWorkInstrcutionStatus(results,"05XY000003", CandidateMoveState.BLOCKED);
			validateWorkInstrcutionStatus(results,"05XY000004", CandidateMoveState.BLOCKED);

		}).throwIfError();
	}

	/**
	 * Same spreadsheet as testDualMovesFromSameBlock, but given as a literal path. Only the WI of
	 * 05XY000001 is bypassed, yet both 05XY000003 and 05XY000004 are expected to be blocked, with
	 * a count of 2.
	 */
	public void testDualMoves1DeliverySupsended2ReceivalBlocked() throws Exception {

		String filePath = "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMovesFromSameBlock.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//make sure wis of all the moves are created
		assertWorkInstructionWrittenForEachMove(excelModel);

		IAscMove receivalMove = excelModel.findFirstMoveForUnit("05XY000001");
		Serializable receivalWiGkey = (Serializable) receivalMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull(receivalWiGkey);
		sessionForYard1111().invokeRunnable(() -> {

			//Bypassing the receival WI
			WorkInstruction receivalWi = WorkInstruction.hydrate(receivalWiGkey);
			receivalWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

		}).throwIfError();

		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

		IAscModel ascModel = results.getOriginalModel();
		Integer blockedMoveCount = (Integer) ascModel.getOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY");

		assertEquals(2,blockedMoveCount.intValue());

		sessionForYard1111().invokeRunnable(() -> {
			validateWorkInstrcutionStatus(results,"05XY000003", CandidateMoveState.BLOCKED);
			validateWorkInstrcutionStatus(results,"05XY000004", CandidateMoveState.BLOCKED);

		}).throwIfError();
	}


	/**
	 * On the two-deliveries-one-receival data, bypassing the WIs of 05XY000001 and 05XY000002
	 * leaves one blocked move, the one for 05XY000003.
	 */
	public void testDualMovesTwoDeliverySupsendedOneReceivalBlocked() throws Exception {

		String filePath = _dataPathMap.get("testDualMovesTwoDeliveriesOneReceivalFromSameBlock");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//make sure wis of all the moves are created
		assertWorkInstructionWrittenForEachMove(excelModel);

		// Unlike the similar test above, these keys are not asserted non-null; a null key reaches
		// WorkInstruction.hydrate inside the runnable.
		IAscMove receivalMove1 = excelModel.findFirstMoveForUnit("05XY000001");
		Serializable receivalWiGkey1 = (Serializable) receivalMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

		IAscMove receivalMove2 = excelModel.findFirstMoveForUnit("05XY000002");
		Serializable receivalWiGkey2 = (Serializable) receivalMove2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

		sessionForYard1111().invokeRunnable(() -> {


			WorkInstruction receivalWi1 = WorkInstruction.hydrate(receivalWiGkey1);

			//Bypassing the receival WIs
			receivalWi1.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

			WorkInstruction receivalWi2 = WorkInstruction.hydrate(receivalWiGkey2);
			receivalWi2.updateWiSuspendState(WiSuspendStateEnum.BYPASS);


		}).throwIfError();


		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

		IAscModel ascModel = results.getOriginalModel();
		Integer blockedMoveCount = (Integer) ascModel.getOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY");

		// The expected blocked count is 1 here, against 2 in the two-bypass test on the other
		// file, because this data set has a single remaining unit.
		assertEquals(1,blockedMoveCount.intValue());

		sessionForYard1111().invokeRunnable(() -> {
			validateWorkInstrcutionStatus(results,"05XY000003", CandidateMoveState.BLOCKED);

		}).throwIfError();
	}

	/**
	 * Expects worker C06XYE to receive four moves, two inbound and two outbound, all with WIs in
	 * IMMINENT_MOVE. They must form one chain: 06XY000001, then 000002, then 000003, then 000004.
	 */
	public void testQuadMoveFromSameBlock() throws Exception {
		
		String filePath = getDataPathForTest("testQuadMoveFromSameBlock");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel model = results.getResultsModel();
		
		//find any C06XYE worker assigned inbound and outbound work for the ASC block
		
		IAscWorker ascWorker = model.getWorkers().findByNameKey("C06XYE");
		List<IAscMove> moves =  ascWorker.getAssignedMoves();
		
		//also check correct START-postion for both
		
		assertNotNull(" AscMoves are not created by ASC Scheduler",moves);
		// The expected size is 4, one move per unit in the quad data.
		assertEquals("There should be two AscMoves created ", 4, moves.size());
		
		int inboundCount = 0;
		int outboundCount = 0;
		
		for(IAscMove move : moves)
		{
			if(move.isInboundMove())
			{
				inboundCount++;
			}			
			else if(move.isOutboundMove())
			{
				outboundCount++;				
			}
			
			Serializable wiGkey = move.getWiGkey();
			if(wiGkey != null)
			{
				startHibernateWithUser(getUserContext());
				WorkInstruction wi = (WorkInstruction)_hibernateApi.get(WorkInstruction.class, wiGkey);
				assertEquals(wi.getWiEcStateFetch(), WiEcStateEnum.IMMINENT_MOVE);
				endHibernate();
			}
			
			//TODO also ensure move.ecWiGKey has
			//EC_STATE = IMMINENT_MOVE
			
			//TODO change UX to show 'this' WI as FOR_ASC_MOVE -> with !null WI.assignedWorker
		}
		
		//also check correct START-postion for both
		//and END_POSITION for both inbound and outbound moves
		
		
		assertEquals("There should be one inbound move created ", 2, inboundCount);
		assertEquals("There should be one outbound move created ", 2, outboundCount);
		
		IAscMove moveRE1 = model.findFirstMoveForUnit("06XY000001");
		IAscMove moveRE2 = model.findFirstMoveForUnit("06XY000002");
		IAscMove moveDI1 = model.findFirstMoveForUnit("06XY000003");
		IAscMove moveDI2 = model.findFirstMoveForUnit("06XY000004");
		
		// The checks below verify the chain link by link: 1 before 2, 2 before 3, 3 before 4.
		AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
		assertTrue(pTree.hasPrecedenceRelation(moveRE1, moveRE2));
		assertTrue(pTree.hasPrecedenceRelation(moveRE2, moveDI1));
		assertTrue(pTree.hasPrecedenceRelation(moveDI1, moveDI2));
		
		
		// The String cast selects the String overload of assertEquals; a non-null property that is
		// not a String would throw ClassCastException here rather than fail the assertion.
		assertEquals(" should equal ", null, (String) moveRE1.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
		// Each dependency value must equal the WI key of the move before it in the chain, not that
		// move's own key.
		assertEquals(" should equal ", moveRE1.getWiGkey(), moveRE2.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
		assertEquals(" should equal ", moveRE2.getWiGkey(), moveDI1.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
		assertEquals(" should equal ", moveDI1.getWiGkey(), moveDI2.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));

	}

	/**
	 * Six moves for worker C06XYE in two chains: 06XY000001, 000002, 000003, 000004 as in the quad
	 * test, plus 06XY000005 then 000006. The tree also orders 000004 before 000006.
	 */
	public void testDualAndQuadMoveFromSameBlock() throws Exception {
		
		String filePath = getDataPathForTest("testDualAndQuadMoveFromSameBlock");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		IAscModel model = results.getResultsModel();
		
		//find any C06XYE worker assigned inbound and outbound work for the ASC block
		
		IAscWorker ascWorker = model.getWorkers().findByNameKey("C06XYE");
		List<IAscMove> moves =  ascWorker.getAssignedMoves();
		
		assertNotNull(" AscMoves are not created by ASC Scheduler",moves);
		assertEquals("There should be six AscMoves created ", 6, moves.size());
		
		int inboundCount = 0;
		int outboundCount = 0;
		
		for(IAscMove move : moves)
		{
			if(move.isInboundMove())
			{
				inboundCount++;
			}			
			else if(move.isOutboundMove())
			{
				outboundCount++;				
			}
			
			Serializable wiGkey = move.getWiGkey();
			if(wiGkey != null)
			{
				startHibernateWithUser(getUserContext());
				WorkInstruction wi = (WorkInstruction)_hibernateApi.get(WorkInstruction.class, wiGkey);
				assertEquals(wi.getWiEcStateFetch(), WiEcStateEnum.IMMINENT_MOVE);
				endHibernate();
			}
			
			//TODO also ensure move.ecWiGKey has
			//EC_STATE = IMMINENT_MOVE
			
			//TODO change UX to show 'this' WI as FOR_ASC_MOVE -> with !null WI.assignedWorker
		}
		
		//also check correct START-postion for both
		//and END_POSITION for both inbound and outbound moves
		
		
		assertEquals("There should be one inbound move created ", 3, inboundCount);
		assertEquals("There should be one outbound move created ", 3, outboundCount);
		
		IAscMove moveRE1 = model.findFirstMoveForUnit("06XY000001");
		IAscMove moveRE2 = model.findFirstMoveForUnit("06XY000002");
		IAscMove moveDI1 = model.findFirstMoveForUnit("06XY000003");
		IAscMove moveDI2 = model.findFirstMoveForUnit("06XY000004");
		IAscMove moveRE3 = model.findFirstMoveForUnit("06XY000005");
		IAscMove moveDI3 = model.findFirstMoveForUnit("06XY000006");
		
		AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
		assertTrue(pTree.hasPrecedenceRelation(moveRE1, moveRE2));
		assertTrue(pTree.hasPrecedenceRelation(moveRE2, moveDI1));
		assertTrue(pTree.hasPrecedenceRelation(moveDI1, moveDI2));
		
		// The second chain is independent: 06XY000005 precedes 06XY000006 in the tree.
		assertTrue(pTree.hasPrecedenceRelation(moveRE3, moveDI3));
		
		// This link joins the two chains in the precedence tree only. It does not appear in the
		// dependency property, which for 06XY000006 points at 06XY000005 (see the last assertion).
		assertTrue(pTree.hasPrecedenceRelation(moveDI2, moveDI3));
		
		assertEquals(" should equal ", null, (String) moveRE1.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
		assertEquals(" should equal ", moveRE1.getWiGkey(), moveRE2.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
		assertEquals(" should equal ", moveRE2.getWiGkey(), moveDI1.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
		assertEquals(" should equal ", moveDI1.getWiGkey(), moveDI2.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
		
		// The head of the second chain has no dependency, even though the tree places 06XY000004
		// ahead of 06XY000006.
		assertEquals(" should equal ", null, (String) moveRE3.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
		assertEquals(" should equal ", moveRE3.getWiGkey(), moveDI3.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));		
		
	}
	
	/**
	 * Two blocks, handled one after the other. The first block yields exactly one inbound move for
	 * C08XYE, with its WI in IMMINENT_MOVE. The second block is written and scheduled afterwards
	 * and must need no scheduling, while a truck transaction and gate WI still exist for
	 * 07XY000001.
	 */
	public void testDualMoveFromDiffBlocks() throws Exception {
		//Capture resutl for TC for older category(3 and 4 )
		String filePathRE = getDataPathForTest("testDualMoveFromDiffBlocksRE");
		String filePathDI = getDataPathForTest("testDualMoveFromDiffBlocksDI");

		// testDualMoveFromDiffBlocksRE- Read only block with receive scheduled in inbound window
		IAscModel excelModelRE = AscTestUtils.readImminentDispatchModel(filePathRE);
		Serializable blockGkeyRE = writeModelToDatabase(excelModelRE);
		
		startHibernateWithUser(getUserContext());
		// Finds the latest transaction for the container among active truck visits and active
		// transaction statuses. It must exist and have at least one gate move before the scheduler
		// runs.
		TruckTransaction reTran = TruckTransaction.findLatestTruckTransactionByCtrNbr("08XY000001",
				TruckVisitDetails.ACTIVE_STATUSES,TruckTransaction.ACTIVE_STATUSES);
		assertNotNull("A receive export truck transadction should be created", reTran);
		assertFalse("There should be a workinstruction created for Receive container", 
				WorkInstruction.findGateMovesForTruckTransaction(reTran.getTranGkey()).isEmpty());
		endHibernate();

		AscSchedulerTestResults resultsRE = runAscidScheduler(blockGkeyRE);
		resultsRE.assertSuccess();
		
		IAscModel modelRE = resultsRE.getResultsModel();
		
		//find any C08XYE worker assigned inbound and outbound work for the ASC block
		
		IAscWorker ascWorkerRE = modelRE.getWorkers().findByNameKey("C08XYE");
		
		//ASC should create one move (for RE) for this ASC Block
		List<IAscMove> movesRE =  ascWorkerRE.getAssignedMoves();
		assertEquals("There should not be one AscMove created for C08XYE ", 1, movesRE.size());
		
		// Safe to index, because the size was asserted to be exactly 1 just above.
		IAscMove reMove = movesRE.get(0);
		assertTrue("AscMove for RE should be inbound ", reMove.isInboundMove());

		// As in the loop tests, the WI state is checked only when the move carries a WI key.
		Serializable wiGkey = reMove.getWiGkey();
		if(wiGkey != null)
		{
			startHibernateWithUser(getUserContext());
			WorkInstruction wi = (WorkInstruction)_hibernateApi.get(WorkInstruction.class, wiGkey);
			assertEquals(wi.getWiEcStateFetch(), WiEcStateEnum.IMMINENT_MOVE);
			endHibernate();
		}					

		// Written only after the first block has been scheduled, so the first run sees only the
		// first block's data.
		IAscModel excelModelDI = AscTestUtils.readImminentDispatchModel(filePathDI);
		Serializable blockGkeyDI = writeModelToDatabase(excelModelDI);

		AscSchedulerTestResults resultsDI = runAscidScheduler(blockGkeyDI);
		resultsDI.assertSuccess();

		// The transaction check for the second block follows the scheduler run, so it also shows
		// that the run left the transaction and its gate WI in place.
		assertFalse("ASC Scheduler should not schedule any move for this ASC Block", resultsDI.isSchedulingRequired());
				
		startHibernateWithUser(getUserContext());
		TruckTransaction diTran = TruckTransaction.findLatestTruckTransactionByCtrNbr("07XY000001",
				TruckVisitDetails.ACTIVE_STATUSES,TruckTransaction.ACTIVE_STATUSES);
		assertNotNull("A deliver import truck transadction should be created", diTran);
		assertFalse("There should be a workinstruction created for deliver container", 
				WorkInstruction.findGateMovesForTruckTransaction(diTran.getTranGkey()).isEmpty());
		endHibernate();
	}
	
	/**
	 * Both models are written before any run. The second block is scheduled first and must record
	 * 1 deferred move and need no scheduling. The first block is scheduled afterwards and must
	 * record 0 deferred moves and also need no scheduling.
	 */
	public void testDualMoveFromDiffBlocksDeferred() throws Exception {
		//Capture resutl for TC for older category(3&4)
		String filePathRE = getDataPathForTest("testDualMoveFromDiffBlocksDeferredRE");
		String filePathDI = getDataPathForTest("testDualMoveFromDiffBlocksDeferredDI");

		IAscModel excelModelRE = AscTestUtils.readImminentDispatchModel(filePathRE);
		Serializable blockGkeyRE = writeModelToDatabase(excelModelRE);
		
		startHibernateWithUser(getUserContext());
		TruckTransaction reTran = TruckTransaction.findLatestTruckTransactionByCtrNbr("08XY000002",
				TruckVisitDetails.ACTIVE_STATUSES,TruckTransaction.ACTIVE_STATUSES);
		assertNotNull("A receive export truck transadction should be created", reTran);
		assertFalse("There should be a workinstruction created for Receive container", 
				WorkInstruction.findGateMovesForTruckTransaction(reTran.getTranGkey()).isEmpty());
		endHibernate();

		IAscModel excelModelDI = AscTestUtils.readImminentDispatchModel(filePathDI);
		Serializable blockGkeyDI = writeModelToDatabase(excelModelDI);

		AscSchedulerTestResults results = runAscidScheduler(blockGkeyDI);
		results.assertSuccess();
		IAscModel inputModel = results.getOriginalModel();
		// Unboxing needs the property to be present; if it is missing, this line throws
		// NullPointerException instead of failing an assertion.
		int deferredMoveCount = (Integer) inputModel.getOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY");

		//ASC Scheduler should not schedule any move for this ASC Block
		assertFalse("ASC Scheduler should not schedule any move for this ASC Block", results.isSchedulingRequired());
		assertEquals("ASC Scheduler should have created 1 deferred move for DI transaction", 1, deferredMoveCount);

		// Checked after the run, so the deferred move must not have removed the transaction or its
		// gate WI.
		startHibernateWithUser(getUserContext());
		TruckTransaction diTran = TruckTransaction.findLatestTruckTransactionByCtrNbr("09XY000002",
				TruckVisitDetails.ACTIVE_STATUSES,TruckTransaction.ACTIVE_STATUSES);
		assertNotNull("A deliver import truck transadction should be created", diTran);
		assertFalse("There should be a workinstruction created for deliver container", 
				WorkInstruction.findGateMovesForTruckTransaction(diTran.getTranGkey()).isEmpty());
		endHibernate();

		// The block written first is scheduled last, after the other block's deferred move has
		// been recorded.
		AscSchedulerTestResults results2 = runAscidScheduler(blockGkeyRE);
		results2.assertSuccess();
		IAscModel inputModel1 = results2.getOriginalModel();
		int deferredMoveCount1 = (Integer) inputModel1.getOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY");

		//ASC Scheduler should not schedule any move for this ASC Block
		assertFalse("ASC Scheduler should not schedule any move for this ASC Block", results2.isSchedulingRequired());
		// The expected count is 0 for this block, against 1 for the other block above.
		assertEquals("ASC Scheduler should not create any deferred move for RE transaction", 0, deferredMoveCount1);
	}

	/**
	 * Clears the truck position of container 05XY000001 before scheduling, then expects that no
	 * scheduling is required.
	 */
	public void testDualMoveFromSameBlockScheduleLaterMoveFirst() throws Exception {
		
		String filePath = getDataPathForTest("testDualMoveFromSameBlockScheduleLaterMoveFirst");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		
		/*
		 * for the first container, its truck position (ie ufv.lastKnownPosition) is cleared.
		 */
		startHibernateWithAscUser();
		try {
			// The UFV key is the one the spreadsheet model recorded as NEW_UFV_GKEY_PROPERTY for
			// that unit when it was written.
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate((Serializable) excelModel.getUnits().findByNameKey("05XY000001").getOptionalProperty("NEW_UFV_GKEY_PROPERTY"));
			// The test needs a truck position to exist here; its operational position id, bin and
			// tier are then set to null.
			LocPosition truckPos = ufv.getTruckPositionIfAvailable();
			truckPos.updatePosOperationalPosId(null);			
			truckPos.setPosBin(null);
			truckPos.setPosTier(null);
			// The changed position is stored back as UFV_LAST_KNOWN_POSITION, so the scheduler
			// reads the cleared values.
			ufv.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, truckPos);
		} finally {
			endHibernate();
		}
		
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		
		//no pending move
		assertFalse("scheduler should not plan any move ", results.isSchedulingRequired());
	}

	/**
	 * Finds the planned WIs for the container, takes the first one, looks up the candidate move
	 * for that WI key in the results, and compares its state. Callers run it inside a yard session
	 * because of the WI query.
	 */
	private void validateWorkInstrcutionStatus(@NotNull AscSchedulerTestResults inResults, String inContainerId, CandidateMoveState inMoveState) {
		List<WorkInstruction> wis = AscTestUtils.findWorkInstructionForContainer(inContainerId, WiMoveStageEnum.PLANNED);
		assertNotNull(wis);

		// Only the first planned WI is used. An empty list fails here with
		// IndexOutOfBoundsException, because assertNotNull does not check for emptiness.
		ICandidateMove deliveryMove = inResults.getCandidateMoveForWi(wis.get(0).getWiGkey());
		assertEquals(inMoveState, deliveryMove.getState());

	}
}
