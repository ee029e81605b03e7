/*
 * Tests that the ASC grand-model scheduler plans, keeps or drops housekeeping moves as expected
 * once housekeeping is switched on. Each test reads a spreadsheet model with
 * AscTestUtils.readGrandModel and stores it with writeModelToDatabase, which returns the block
 * gkey that every later scheduler run and database count is scoped to. Some tests then edit stored
 * unit facility visits or work instructions between a startHibernateWithAscUser/endHibernate pair
 * before the scheduler runs. After the run, each test checks move counts by purpose in both the
 * results model and the ascmove table.
 */
package com.talbero.control.portal.optimization.asc.gm;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * JUnit 3 style suite: every public void test method runs on its own, and all shared setup comes
 * from BaseAscDataTestCase.
 */
public class AscgmHousekeepingSaTestSuite extends BaseAscDataTestCase {

	/**
	 * Hands the test name straight to the base test case.
	 */
	public AscgmHousekeepingSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Takes the base provider and turns housekeeping on before returning it, so callers of this
	 * method get housekeeping enabled.
	 */
	@Override
	protected AscTestConfigurationProvider getAscgmConfigProvider() {
		AscTestConfigurationProvider configProvider = super.getAscgmConfigProvider();
		configProvider.setHousekeepingEnabled(true);
		return configProvider;
	}

	/**
	 * Expects a model with one housekeeping candidate to make the scheduler run and yield exactly
	 * that one move, all of it housekeeping.
	 */
	public void testSingleHousekeepingMove() throws Exception {
		final String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testSingleMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();
		assertTrue("scheduler should have run", results.isSchedulingRequired());

		IAscModel resultsModel = results.getResultsModel();
		assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 1, countMoves(resultsModel, IAscMove.HOUSEKEEPING_PREDICATE));
	}

	/**
	 * The stored housekeeping move is imminent, so the scheduler reports no scheduling required
	 * and the database count stays at 1 before and after the run. The move is then checked in
	 * getOriginalModel because no new plan was produced.
	 */
	public void testSingleImminentHousekeepingMove() throws Exception {
		final String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testSingleImminentHousekeepingMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);

		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();
		assertFalse("scheduler should not have run", results.isSchedulingRequired());

		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
		IAscModel inputModel = results.getOriginalModel();
		assertEquals("unexpected number of housekeeping moves", 1, countMoves(inputModel, IAscMove.HOUSEKEEPING_PREDICATE));
	}

	/**
	 * Uses the same spreadsheet as testMixedImminentAndFarAheadHousekeepingMoves, but first points
	 * the future slot of 07HK000001 at another unit's slot. The imminent move must keep its
	 * original destination stack.
	 */
	public void testImminentHousekeepingMoveIsNotModified() throws Exception {
		final String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testMixedImminentAndFarAheadHousekeepingMoves.xlsx";
	    IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);


		// Read in its own session before the edit so it can be compared with the stored move after
		// the scheduler has run.
		final Serializable yardStackGkey;
		startHibernateWithAscUser();		
		try {
			yardStackGkey = findMoveForContainer("07HK000001", blockGkey).getAscmoveDestYardStackGkey();
		} finally {
			endHibernate();
		}

		// Changes the future slot of container "07HK000001" to housekeeping slot of container "07HK000003"				
		startHibernateWithAscUser();
		try {
			// The unit's stored gkey is read from the NEW_UFV_GKEY_PROPERTY optional property on
			// the spreadsheet model, not looked up by container id.
			UnitFacilityVisit ufv07HK000001 = UnitFacilityVisit.hydrate((Serializable) excelModel.getUnits().findByNameKey(
					"07HK000001").getOptionalProperty("NEW_UFV_GKEY_PROPERTY"));
			
			UnitFacilityVisit ufv07HK000003 = UnitFacilityVisit.hydrate((Serializable) excelModel.getUnits().findByNameKey(
					"07HK000003").getOptionalProperty("NEW_UFV_GKEY_PROPERTY"));
			FieldChanges myChanges = new FieldChanges();
			// Copies the future slot of 07HK000003 onto 07HK000001, giving both units the same
			// housekeeping target.
			myChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_FUTURE_SLOT, ufv07HK000003.getUfvHousekeepingFutureSlot());
			
			ufv07HK000001.applyFieldChanges(myChanges);			
		} finally {
			endHibernate();
		}
		
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();
		
		IAscModel resultsModel = results.getResultsModel();
		// These counts match the unedited mixed test (4 moves: 3 housekeeping, 1 transfer out, all
		// imminent). The slot edit must add or drop no moves.
		assertAscMoveCountInDatabase(4, blockGkey);
		assertAscMoveCountInDatabase(3, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		
		assertEquals("unexpected number of imminent moves", 4, countMoves(resultsModel, IAscMove.IMMINENT_PREDICATE));
		
		// Assert that the imminent move is not modified 
		startHibernateWithAscUser();
		try {
			AscMove m = findMoveForContainer("07HK000001", blockGkey);
			assertEquals("yard stack should not change", yardStackGkey, m.getAscmoveDestYardStackGkey());
		} finally {
			endHibernate();
		}
	}


	/**
	 * Baseline for the mixed spreadsheet: 4 stored moves for the block, 3 housekeeping and 1
	 * transfer out, and every move in the results model is imminent.
	 */
	public void testMixedImminentAndFarAheadHousekeepingMoves() throws Exception {
		final String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testMixedImminentAndFarAheadHousekeepingMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();

		IAscModel resultsModel = results.getResultsModel();
		assertAscMoveCountInDatabase(4, blockGkey);
		assertAscMoveCountInDatabase(3, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertEquals("unexpected number of imminent moves", 4, countMoves(resultsModel, IAscMove.IMMINENT_PREDICATE));
	}

	/**
	 * Clears every housekeeping field (both scores, both slots and the time stamp) on 07HK000001,
	 * so its stored imminent move no longer has housekeeping data behind it.
	 */
	public void testStaleImminentHousekeepingMoves() throws Exception {
		final String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testMixedImminentAndFarAheadHousekeepingMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		startHibernateWithAscUser();
		try {
			UnitFacilityVisit ufv07HK000001 = UnitFacilityVisit.hydrate( (Serializable) excelModel.getUnits().findByNameKey("07HK000001").getOptionalProperty("NEW_UFV_GKEY_PROPERTY"));
			FieldChanges myChanges = new FieldChanges();
			myChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_CURRENT_SCORE, null);
			myChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_CURRENT_SLOT, null);
			myChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_FUTURE_SCORE, null);
			myChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_FUTURE_SLOT, null);
			myChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_TIME_STAMP, null);
			ufv07HK000001.applyFieldChanges(myChanges);
		} finally {
			endHibernate();
		}

		// Compared with the mixed baseline of 4 moves (3 housekeeping, 1 outbound), dropping the
		// one stale move leaves 3 moves: 2 housekeeping and 1 outbound.
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();

		// the stale imminent move is expected to be dropped
		IAscModel resultsModel = results.getResultsModel();
		assertEquals("unexpected number of moves", 3, resultsModel.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 2, countMoves(resultsModel, IAscMove.HOUSEKEEPING_PREDICATE));
		assertEquals("unexpected number of outbound moves", 1, countMoves(resultsModel, IAscMove.OUTBOUND_PREDICATE));
	}

	public void testOngoingHousekeepingMove() throws Exception {
		final String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testOngoingHousekeepingMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// Stays null if no stored housekeeping move belongs to 07XY000001. The gkey checks below
		// then expect null.
		Serializable ongoingMoveGkey = null;

		startHibernateWithAscUser();
		try {
			List<AscMove> ascMoves = findAscMovesInDatabase(blockGkey, WaMovePurposeEnum.HOUSEKEEPING);
			// Two housekeeping moves must already exist in the table before scheduling, one of
			// which is the move in progress for 07XY000001.
			assertEquals("unexpected number of housekeeping moves found in ascmove table", 2, ascMoves.size());
			for (AscMove move : ascMoves) {
				if (move.getAscmoveContainerId().equals("07XY000001")) {
					ongoingMoveGkey = move.getAscmoveGkey(); 
				}
			}
			
		} finally {
			endHibernate();
		}

		// The move in progress must come through scheduling unchanged: still in progress in the
		// results model and under the same gkey there and in the ascmove table.
		AscSchedulerTestResults testResults = runAscgmScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();
		
		assertEquals("unexpected number of housekeeping moves", 2, countHousekeepingMoves(resultsModel));		
		assertEquals("unexpected number of moves", 2, resultsModel.getMoves().size());
		IAscMove move = resultsModel.findFirstMoveForUnit("07XY000001");
		assertTrue(move.isMoveInProgress());
		// A matching gkey shows the scheduler kept the existing move rather than replacing it with
		// a new one.
		assertEquals("unexpected move gkey", ongoingMoveGkey , move.getGkey());

		startHibernateWithAscUser();
		try {
			// Re-reads the table after the run. The count must still be 2 and the ongoing
			// container's row must keep its gkey.
			List<AscMove> ascMoves = findAscMovesInDatabase(blockGkey, WaMovePurposeEnum.HOUSEKEEPING);
			assertEquals("unexpected number of housekeeping moves found in ascmove table", 2, ascMoves.size());
			for (AscMove newmove : ascMoves) {
				if (newmove.getAscmoveContainerId().equals("07XY000001")) {
					assertEquals("asc move gkey has changed", ongoingMoveGkey, newmove.getAscmoveGkey());
				}
			}
			
		} finally {
			endHibernate();
		}
	}

	/**
	 * Writes the model with the two-argument writeModelToDatabase overload and expects only the
	 * transfer-out move. No housekeeping move may reach the table.
	 */
	public void testTransferOutWithHousekeepingMove() throws Exception {
		final String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testTransferOutWithHousekeepingMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel, false);

		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();

		IAscModel resultsModel = results.getResultsModel();

		// Assert number of moves
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
		assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
		assertEquals("unexpected number of outbound moves", 1, countMoves(resultsModel, IAscMove.OUTBOUND_PREDICATE));
	}
	
	/**
	 * Builds a block that holds an imminent housekeeping move whose work instruction has been
	 * removed, alongside a transfer out of the same unit. Only the outbound move may remain after
	 * scheduling.
	 */
	public void testImminentHousekeepingMoveWithTransferOut() throws Exception {
		final String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testImminentHousekeepingMoveWithTransferOut.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);

		// Fetched by position, so the spreadsheet must list the housekeeping move first and the
		// outbound move second. The two assertions below fail fast if that order changes.
		IAscMove hkMove = Iterables.get(excelModel.getMoves(), 0);
		IAscMove outboundMove = Iterables.get(excelModel.getMoves(), 1);
		IAscUnit unit = outboundMove.getUnit();

		assertTrue("expected housekeeping move", IAscMove.HOUSEKEEPING_PREDICATE.apply(hkMove));
		assertTrue("expected outbound move", outboundMove.isOutboundMove());

		// Override the start waypoint of the transfer out move
		outboundMove.getMutator().setStartWaypoint(unit.getLastKnownWaypoint());

		// Write the model to the DB
		Serializable blockGkey = writeModelToDatabase(excelModel, false);

		// Remove the work instruction of the housekeeping move
		startHibernateWithAscUser();
		try {
			// The stored move is found by the gkey that the model's NEW_ASCMOVE_GKEY_PROPERTY
			// holds after the write.
			AscMove move = AscMove.get((Serializable) hkMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY"));
			WorkInstruction wi = move.getAscmoveWorkInstruction();

			_hibernateApi.delete(wi, true);

			// Clears the move's reference as well, so the stored move no longer points at the
			// deleted work instruction.
			move.setAscmoveWorkInstructionGkey(null);

		} finally {
			endHibernate();
		}

		// Run the housekeeping optimization
		AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
		results.assertSuccess();

		IAscModel model = results.getResultsModel();

		assertEquals("unexpected number of moves", 1, model.getMoves().size());
		assertEquals("unexpected number of outbound moves", 1, countMoves(model, IAscMove.OUTBOUND_PREDICATE));
	}

	/**
	 * Runs the scheduler with an explicit solve context built from this provider. The model must
	 * give one transfer-out move and no housekeeping move, both in the results and in the table.
	 */
	public void testCreateTransferOutNotHouseKeepingMove() throws Exception {
		final String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testCreateTransferOutNotHouseKeepingMove.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		
		// getAscgmConfigProvider already enables housekeeping. The extra setter call leaves it on
		// either way.
		AscTestConfigurationProvider testConfig = getAscgmConfigProvider();		
		testConfig.setHousekeepingEnabled(true);
		
		AscSchedulerTestResults testResults = runAscgmSchedulerWithSolveContext(createSolveContext(blockGkey, testConfig));
		testResults.assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();
		assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 0, countHousekeepingMoves(resultsModel));

		//no HouseKeepingMoves
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);

		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

	}

	/**
	 * Runs the grand-model scheduler, then the ascst scheduler, then the CHE dispatcher, then the
	 * grand-model scheduler again on one block. The housekeeping move for 07KI000001 must first be
	 * planned as imminent and must last be reported in progress next to a transfer out.
	 */
	public void testPlanHousekeepingMoveToVessel() throws Exception {
		final String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testPlanHousekeepingMoveToVessel.xlsx";
		IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		Serializable move1Gkey = null;

		
		AscTestConfigurationProvider testConfig = getAscgmConfigProvider();		
		testConfig.setHousekeepingEnabled(true);
		
		AscSchedulerTestResults testResults = runAscgmSchedulerWithSolveContext(createSolveContext(blockGkey, testConfig));
		testResults.assertSuccess();
				
		IAscModel resultsModel = testResults.getResultsModel();
		assertNotNull("There is no moves -", resultsModel);
		assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 1, countHousekeepingMoves(resultsModel));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
		
		final IAscMove move = resultsModel.findFirstMoveForUnit("07KI000001");
		// Imminence is read from the new bucket that this run assigned, not from the move's prior
		// state.
		assertTrue("Move is not imminent", move.getBucketAssignment().getNewBucket().isImminent());
		
		// Second phase: the ascst scheduler, also with housekeeping on, must keep the one
		// housekeeping move and the stored count of 1.
		AscTestConfigurationProvider testConfig1 = getAscstConfigProvider();		
		testConfig1.setHousekeepingEnabled(true);
		
		AscSchedulerTestResults testResults1 = runAscstSchedulerWithSolveContext(createSolveContext(blockGkey, testConfig1));
		testResults1.assertSuccess();
				
		IAscModel resultsModel1 = testResults1.getResultsModel();
		assertNotNull("There is no moves -", resultsModel1);
		assertEquals("unexpected number of moves", 1, resultsModel1.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 1, countHousekeepingMoves(resultsModel1));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);

		final List<IAscMove> list = resultsModel1.getUnits().findByNameKey("07KI000001").getMoves();
        // The gkey of the unit's first move from the ascst results is kept for the dispatcher
        // status check below.
        move1Gkey = list.get(0).getGkey();
        
		assertNotNull("No moves found", list.get(0));
		
		// After dispatching, the work assignment status of that move is expected to be unknown.
		runCheDispatcher();
		assertWaStatusUnknown(move1Gkey);		
		
		// set estimated move time 
		startHibernateWithAscUser();
		// Sets the estimated move time to one minute from now. For example, a test started at
		// 10:00 gives 10:01.
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, 1);
		
        final IAscMove wiMove = excelModel.findFirstMoveForUnit("07KI000001");
        // The work instruction gkey is read from the original spreadsheet model's
        // NEW_WORK_INSTRUCTION_GKEY_PROPERTY, set when the model was written.
        final Serializable wiGkey = (Serializable) wiMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);
        assertNotNull("cannot locate work instruction with gkey: " + wiGkey, wi);
        wi.setEstimatedMoveTime(calendar.getTime());
        endHibernate();
        
		AscTestConfigurationProvider testConfig2 = getAscgmConfigProvider();	
		testConfig2.setHousekeepingEnabled(true);
		
		// Final grand-model run after the time change: the results must hold two moves, one
		// housekeeping and one transfer out.
		AscSchedulerTestResults testResults2 = runAscgmSchedulerWithSolveContext(createSolveContext(blockGkey, testConfig2));
		testResults2.assertSuccess();
				
		IAscModel resultsModel2 = testResults2.getResultsModel();
		assertNotNull("There is no moves -", resultsModel2);
		assertEquals("unexpected number of moves", 2, resultsModel2.getMoves().size());
		assertEquals("unexpected number of house keeping moves", 1, countHousekeepingMoves(resultsModel2));		
		assertEquals("unexpected number of house keeping moves", 1, countTransferOutMoves(resultsModel2));
				
        final List<IAscMove> list1 = resultsModel2.getUnits().findByNameKey("07KI000001").getMoves();
        // The unit's first listed move must now be in progress.
        final IAscMove ongoingMove = list1.get(0);
		assertTrue("expected this move to be ongoing: " + ongoingMove, ongoingMove.isMoveInProgress());
	}
	
	/**
	 * Counts by move purpose through the countMoves overload that takes a WaMovePurposeEnum,
	 * unlike the predicate-based calls used elsewhere in this suite.
	 */
	private static int countHousekeepingMoves(IAscModel inModel) {
		return countMoves(inModel, WaMovePurposeEnum.HOUSEKEEPING);
	}
	
	/**
	 * Same purpose-based count, for TRANSFER_OUT moves.
	 */
	private static int countTransferOutMoves(IAscModel inModel) {
		return countMoves(inModel, WaMovePurposeEnum.TRANSFER_OUT);
	}
	
	private static final Logger LOGGER = Logger.getLogger(AscgmHousekeepingSaTestSuite.class);
	
}
