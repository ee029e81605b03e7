package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * Integration test cases for the filtering of work instructions read into the ASC-ID model.
 *
 */
public class AscidWorkInstructionQuerySaTestSuite extends BaseAscDataTestCase {

	public AscidWorkInstructionQuerySaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		createDataPathMap();
	}

	/**
	 * Maps each test method name to its spreadsheet. The three filtering tests share one base data
	 * file, so a change to that file affects all three.
	 */
	protected void createDataPathMap() {
		_dataPathMap = new HashMap<String, String>();

		_dataPathMap.put("testWiPlannedIntoCurrentUfvLocation",
				"testdata/ascdata/id/singleTestCases/DataProviderWiFilteringSaTestSuite.stowageYardStackSame.xlsx");
		_dataPathMap.put("testWiWithinInactiveWQ",
				"testdata/ascdata/id/singleTestCases/DataProviderWiFilteringSaTestSuite.basedata.xlsx");
		_dataPathMap.put("testFilteringSuspendedWi",
				"testdata/ascdata/id/singleTestCases/DataProviderWiFilteringSaTestSuite.basedata.xlsx");
		_dataPathMap.put("testFilteringBypassedWi",
				"testdata/ascdata/id/singleTestCases/DataProviderWiFilteringSaTestSuite.basedata.xlsx");
	}


	/**
	 *  Checks that work instructions whose origin and destination are in the same stack
	 *  are filtered out of the model read from the database.
	 */
	public void testWiPlannedIntoCurrentUfvLocation() throws Exception {
		String filePath = getDataPathForTest("testWiPlannedIntoCurrentUfvLocation");

		// This test alone uses the overloads of readImminentDispatchModel and writeModelToDatabase
		// that take extra arguments. The other tests use the shorter forms.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath, new Date(), false);

		Serializable blockGkey = writeModelToDatabase(excelModel, false);

		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		assertNotNull(
				"01XY000002 should appear in the solution",
				dbModel.findFirstMoveForUnit("01XY000002"));
		// Both of these units are expected to be dropped on the read back from the database,
		// although the spreadsheet model still holds them.
		assertNull(
				"01XY122987 should be filtered out because origin and dest are in the same stack",
				dbModel.findFirstMoveForUnit("01XY122987"));
		assertNull(
				"01XY678810 should be filtered out because origin and dest are in the same stack",
				dbModel.findFirstMoveForUnit("01XY678810"));
	}

	/**
	 * Tests that inactive WQs are taken into account in the filtering logic.
	 * WIs assigned to inactive WQs should not make it to the ASC-ID model.
	 */
	public void testWiWithinInactiveWQ() throws Exception {
		String filepath = getDataPathForTest("testWiWithinInactiveWQ");

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

		Serializable blockGkey = writeModelToDatabase(excelModel);

		String ascWorkQueueName = "XYASC";

		// make sure the WQ is inactive
		startHibernateWithAscUser();
		try {
			// If the queue is missing it is created, so the not-null check always passes. The
			// inactive check below depends on the spreadsheet data leaving XYASC inactive.
			WorkQueue workQueue = InventoryTestUtils.findOrCreateWorkQueue("XYASC", WqTypeEnum.YARD, false);
			assertNotNull("The Work Queue entity was not found [wq name=" + ascWorkQueueName + "]", workQueue);
			// A null active flag counts as inactive here, not only an explicit false.
			boolean isActive = Boolean.TRUE.equals(workQueue.getActive());
			assertFalse("The Work Queue should not be active [wq name=" + ascWorkQueueName + "]", isActive);
		} finally {
			endHibernate();
		}

		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		assertCorrectMovesInModel(dbModel);
	}

	/**
	 * Tests that suspended WIs are filtered out of the ASC model read from the database.
	 * @throws Exception
	 */
	public void testFilteringSuspendedWi() throws Exception {
		String filepath = getDataPathForTest("testFilteringSuspendedWi");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// The suspend state is changed after the write and before the read. Swapping these steps
		// would test the spreadsheet state, not the filtering.
		updateWiSuspendState(excelModel, WiSuspendStateEnum.SUSPEND);
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		assertCorrectMovesInModel(dbModel);
	}

	/**
	 * Tests that bypassed WIs are filtered out of the ASC model read from the database.
	 * @throws Exception
	 */
	public void testFilteringBypassedWi() throws Exception {
		String filepath = getDataPathForTest("testFilteringBypassedWi");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		updateWiSuspendState(excelModel, WiSuspendStateEnum.BYPASS);
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		assertCorrectMovesInModel(dbModel);
	}


	public void testAscSchedulerWhenAgvAtTp() throws BizViolation {

		// Turns up log detail only; it does not change the assertions.
		AscTestUtils.setLogsMoreVerbose();

		// Set up vessel discharge job onto an AGV
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();

		// Reset the test data and find the destination ASC block
		startHibernateAtYard1111();
		testData.reset();

		// Only the block's primary key is kept after this session ends. It is passed to the
		// scheduler run below.
		StackBlock ascBlock = StackBlock.findStackBlock(testData.getDestinationAscBlockName());
		assertNotNull(ascBlock);

		endHibernate();

		// Bring the carry CHE (AGV) to the QC and load the container onto it
		startHibernateAtYard1111();
		// dispatch carry job
		testData.dispatchCarryWi();

		// Arrive carry AGV at QC landside.
		testData.processAgvTravelToQcToLoad();

		// Load CTR on landside of QC
		WorkAssignment fetchWa = testData.initiateQcMove();
		testData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
		testData.completeAgvLoadedAtQc();

		endHibernate();

		// Unload from AGV at ASC
		startHibernateAtYard1111();
		// The dispatcher must yield a laden work assignment for the carry CHE, or the unload step
		// cannot run.
		WorkAssignment ladenWa = getControlDispatcher().attemptLadenItvDispatch(testData.getCarryChe());
		assertNotNull(ladenWa);
		testData.arriveAgvAtAscToUnload(ladenWa);

		WorkInstruction ascWi = testData.getUfv().getLastWorkInstruction();
		assertNotNull("Expecting a work instruction", ascWi);
		assertTrue("From position should be the transfer zone ", ascWi.getWiFromPosition().isTransferZone());
		assertTrue("To position should be the ASC block ", ascWi.getWiPosition().isProtectedYardPosition());
		// Confirms the instruction lies within one ASC block and its transfer zones. That block is
		// the one the scheduler is run for below.
		assertTrue(ControlUtils.doPositionsBelongToSameBlockOrItsTransferZones(ascWi.getWiFromPosition(), ascWi.getWiToPosition()));

		// Set up the work queue assignment so this instruction is eligible for the ASC scheduler
		WorkQueue wq = ascWi.getWiWorkQueue();
		PointOfWork pow = ControlTestUtils.findOrCreatePow("TEST_POW", null);
		pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		// 3600000 ms is a one-hour shift starting now.
		WorkShift workShift = InventoryTestUtils.findOrCreateWorkShift("TEST", pow, new Date(), 3600000L);
		// Links the instruction's work queue to a shift on a point of work with the dispatch mode
		// set above.
		wq.updateWqFirstRelatedShift(workShift);

		endHibernate();

		// Run the ASC scheduler for this block.
		ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), ascBlock.getPrimaryKey());

		// The asc move should now have been created.
		startHibernateAtYard1111();
		// Reloads the instruction in the new session, because the earlier instance belongs to a
		// session that has ended.
		ascWi = WorkInstruction.hydrate(ascWi.getWiGkey());

		// We expect to find an ASC move
		AscMove move = AscTestUtils.getAscMoveManager().findMoveByWorkInstruction(ascWi.getWiGkey());
		assertNotNull("Expected to find the ASC move for " + testData.getUfv(), move);

		assertTrue("The move should be an inbound move", move.isInbound());

		endHibernate();
	}

	/**
	 * Shared by the suspend, bypass and inactive queue tests. The suspend and bypass tests set the
	 * state on every move's instruction, yet 01XY850333 and 01XY227900 must still appear. So
	 * ongoing moves are expected to survive even when suspended or bypassed.
	 */
	private void assertCorrectMovesInModel(IAscModel inModel) {
		// 01XY850333 and 01XY227900 are the moves which should be included
		assertNotNull("ongoing move should not be filtered out", inModel.findFirstMoveForUnit("01XY850333"));
		assertNotNull("ongoing move should not be filtered out", inModel.findFirstMoveForUnit("01XY227900"));
		// 01XY122987 and 01XY678810 should have been filtered out
		assertNull("move should have been filtered out", inModel.findFirstMoveForUnit("01XY122987"));
		assertNull("move should have been filtered out", inModel.findFirstMoveForUnit("01XY678810"));
	}

	private void updateWiSuspendState(IAscModel inModel, WiSuspendStateEnum inSuspendStateEnum) {
		// One session covers every update. The finally block ends it even when an assertion fails
		// partway through the loop.
		startHibernateWithAscUser();
		try {
			for (IAscMove m : inModel.getMoves()) {
				// writeModelToDatabase is expected to record the new instruction key on each move.
				// A missing key fails the test instead of skipping the move.
				Serializable wiGkey = (Serializable) m.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

				assertNotNull("a work instruction must be created for every move in this test", wiGkey);
				WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);
				assertNotNull("cannot locate work instruction with gkey: " + wiGkey, wi);
				AscTestUtils.setWorkInstructionSuspendState(wi, inSuspendStateEnum);
			}
		} finally {
			endHibernate();
		}
	}
}
