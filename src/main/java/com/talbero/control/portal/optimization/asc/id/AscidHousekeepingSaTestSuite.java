package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelCompareAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Housekeeping scenarios for the ASC imminent-dispatch scheduler. Each test loads a spreadsheet
 * fixture, writes it for one block and checks housekeeping moves in both the scheduler's model and
 * the stored ascmove rows.
 */
public class AscidHousekeepingSaTestSuite extends BaseAscDataTestCase {

	public AscidHousekeepingSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		// Every test starts with PHT_SIT at 20. testHouseKeepingMoveWithPhtSit raises it later, so
		// expectations in the other tests rely on this baseline.
		super.setUp();
		sessionForYard1111().invokeRunnable(() -> {
			ControlTestUtils.setEcParamValueForPhtSit("20");
		});
	}

	@Override
	protected AscTestConfigurationProvider getAscidConfigProvider() {
		// Housekeeping is on by default here. Tests that need it off, or a different opportunistic
		// limit, change the provider they get back before passing it to the scheduler.
		AscTestConfigurationProvider config = super.getAscidConfigProvider();
		config.setUseJms(false);
		config.setHousekeepingEnabled(true);
		// testMultipleHousekeepingMoves lowers this limit to 3 for its own run.
		config.setMaximumOpportunisticMoveCount(5);
		return config;
	}

	/**
	 * A move will be needed to relocate the housekeeping unit to its future position
	 */
	public void testHousekeepingDetection() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testSingleMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();

		// Two moves: the fixture's own move plus the detected housekeeping move.
		assertEquals("unexpected number of moves", 2, resultsModel.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 1, countHousekeepingMoves(resultsModel));
	}

	/**
	 * A move will not be created when housekeeping is disabled
	 */
	public void testHousekeepingDisabled() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testSingleMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// The provider is passed explicitly through a solve context, so the disabled flag affects
		// only this run.
		AscTestConfigurationProvider testConfig = getAscidConfigProvider();
		testConfig.setHousekeepingEnabled(false);

		AscSchedulerTestResults testResults = runAscidSchedulerWithSolveContext(createSolveContext(blockGkey, testConfig));
		testResults.assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();

		// should not see the housekeeping move
		assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
		// The housekeeping check below queries the database as well as the model, because the
		// earlier run may have left a housekeeping ascmove that must be removed.
		assertEquals("unexpected number of housekeeping moves", 0, countHousekeepingMoves(resultsModel));

		// stale moves should have been deleted
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
	}

	/**
	 * Validate that when the scheduler gets run again with the same models the housekeeping moves remain.
	 */
	public void testRepeatedReads() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testSingleMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// run twice
		IAscModel model1 = runAscidScheduler(blockGkey).getResultsModel();
		// The second run reads the state written by the first one, so a repeated detection must
		// reuse the stored move instead of adding a new one.
		IAscModel model2 = runAscidScheduler(blockGkey).getResultsModel();

		assertEquals("unexpected number of moves", 2, model1.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 1, countHousekeepingMoves(model1));

		assertEquals("unexpected number of moves", 2, model2.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 1, countHousekeepingMoves(model2));

		// make sure that only one ascmove was created for housekeeping
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);

		IAscMove move1 = model1.findFirstMoveForUnit("07HK000001");
		IAscMove move2 = model2.findFirstMoveForUnit("07HK000001");

		// Equal gkeys show that the second run picked up the stored ascmove instead of creating a
		// new one.
		assertEquals("gkeys should be the same, housekeeping moves are supposed to be persisted", move1.getMoveGkey(), move2.getMoveGkey());
	}


	public void testHousekeepingWithContainerAbove() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testContainerAbove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// Only the original model, as read before solving, is checked here, so this tests
		// detection and not the solver.
		IAscModel dbModel = runAscidScheduler(blockGkey).getOriginalModel();

		assertHousekeepingCount(0, dbModel, blockGkey);
	}

	public void testHousekeepingWithMoveAbove() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testMoveAbove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();

		// Only the fixture's own move remains. The unit is not offered for housekeeping while
		// another move sits above it.
		assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());

		assertHousekeepingCount(0, dbModel, blockGkey);
	}

	public void testHousekeepingWithStaleCurrentPosition() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testCurrentPosition.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// The original model is checked, as in testHousekeepingWithContainerAbove.
		IAscModel dbModel = runAscidScheduler(blockGkey).getOriginalModel();

		assertHousekeepingCount(0, dbModel, blockGkey);
	}

	/**
	 * In this case, the container cannot be moved to its future position due to a failure in YardStowValidationPolicy
	 */
	public void testHousekeepingDestinationFailsYardStowValidation() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testHousekeepingDestinationFailsYardStowValidation.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// The original model is checked, so the stow validation failure stops the move at
		// detection time.
		IAscModel dbModel = runAscidScheduler(blockGkey).getOriginalModel();

		assertHousekeepingCount(0, dbModel, blockGkey);
	}

	/**
	 * We have saved a housekeeping move for this unit. We read the model containing the move and run the scheduler.
	 * The move should be in progress and its gkey should be that of the matching ascmove
	 */
	public void testOngoingHousekeepingMove() throws Exception {
		//This unit has an ascmove. We will read this unit and run the scheduler
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testOngoingHousekeepingMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// So read out the housekeeping ascmove associated with the unit
		Serializable ongoingMoveGkey = null;
		// The fixture already holds exactly one housekeeping ascmove. Its gkey is captured in a
		// separate session so the scheduler run below reads committed data. The finally block ends
		// the session even if the assertion fails.
		startHibernateWithAscUser();
		try {
			List<AscMove> ascMoves = findAscMovesInDatabase(blockGkey, WaMovePurposeEnum.HOUSEKEEPING);
			assertEquals("unexpected number of housekeeping moves found in ascmove table", 1, ascMoves.size() );
			ongoingMoveGkey = ascMoves.get(0).getAscmoveGkey(); //save so we can check at the end
		} finally {
			endHibernate();
		}

		//run the scheduler
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
		testResults.assertSuccess();
		IAscModel resultsModel = testResults.getResultsModel();

		//check model
		assertEquals("unexpected number of housekeeping moves", 1, countHousekeepingMoves(resultsModel));
		assertEquals("unexpected number of moves", 2, resultsModel.getMoves().size());

		IAscMove move = resultsModel.findFirstMoveForUnit("07HK000001");
		// A stored housekeeping move is read back as in progress and keeps its gkey. It is not
		// replaced by a newly planned move.
		assertTrue(move.isMoveInProgress());
		assertEquals("unexpected move gkey", ongoingMoveGkey, move.getMoveGkey());

		//Check the database to see that the asc move gkey is the same
		startHibernateWithAscUser();
		try {
			// The stored row is checked again, so neither a deletion with re-insertion nor a
			// second row passes.
			List<AscMove> ascMoves = findAscMovesInDatabase(blockGkey, WaMovePurposeEnum.HOUSEKEEPING);
			assertEquals("unexpected number of housekeeping moves found in ascmove table", 1, ascMoves.size() );
			assertEquals("asc move gkey has changed", ongoingMoveGkey, ascMoves.get(0).getAscmoveGkey());
		} finally {
			endHibernate();
		}
	}

	/**
	 * This test runs the scheduler without the housekeeping move unit and verifies that the stale ascmove is deleted.
	 */
	public void testDeleteStaleHousekeepingMove() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testSingleMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//let's check the db that there's an entry for the ascmove
		runAscidScheduler(blockGkey).getResultsModel();
		// This first run only seeds the database with one housekeeping ascmove, so the purge below
		// leaves a stale row behind.
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);

		//Purge out the housekeeping unit
		startHibernateWithAscUser();
		try {
			// The purge runs in its own session, so the next scheduler run no longer finds the
			// unit.
			AscTestUtils.purgeUnitsWithNameLike("07HK000001");
		} finally {
			endHibernate();
		}

		//run this in another txn
		IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();

		//OK now when we re-run this, the stale ascmove should be deleted
		assertHousekeepingCount(0, dbModel, blockGkey);
	}

	public void testOldTimestamp() throws Exception {
		//The housekeeping criteria won't apply if the audit was generated a day ago
		Date oneDayAgo = new Date(System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testSingleMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath, oneDayAgo, true);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//read back from the database
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		assertHousekeepingCount(0, dbModel, blockGkey);
	}

	/**
	 * For this test, the future position of the unit is its current position. The score will not improve so
	 * no housekeeping move will be created.
	 */
	public void testNonImprovingScore() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testNonImprovingScore.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// The model is only read back, with no scheduler run.
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		assertHousekeepingCount(0, dbModel, blockGkey);
	}

	/**
	 * The value of PHT_SIT determines whether a HK move should be done:
	 * if it's low enough we want to HK,
	 * if it's too high we don't want to HK
	 */
	public void testHouseKeepingMoveWithPhtSit() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testHouseKeepingScoreWithPHTSIT.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// throwIfError makes the assertions inside the lambda fail the test instead of being lost
		// in the session runner.
		sessionForYard1111().invokeRunnable(() -> {
			// The UFV is looked up through the gkey stored on the spreadsheet model's unit,
			// because the unit read from the file has no database identity of its own.
			IAscUnit modelUnit = excelModel.getUnits().findByNameKey("07HK000001");
			Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
			UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
			assertNotNull("Ufv does not exist", ufv);
			// The fixture's scores differ by 500 (800 - 300). The test expects a move with PHT_SIT
			// at 100 and none at 1000, so these values must stay on either side of that
			// difference.
			assertEquals("Current position HouseKeeping score for UFV should be 800", Long.valueOf(800L), ufv.getUfvHousekeepingCurrentScore());
			assertEquals("Future position HouseKeeping score for UFV should be 300", Long.valueOf(300L), ufv.getUfvHousekeepingFutureScore());
			//Move PHT_SIT to 100
			ControlTestUtils.setEcParamValueForPhtSit("100");
		}).throwIfError();

		//run the scheduler and read back the ASC model
		IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();
		//HK move to improve housekeeping score should be generated with PHT_SIT 100
		assertHousekeepingCount(1, dbModel, blockGkey);

		// Raising PHT_SIT in a separate session lets the next run see the new value. The move kept
		// from the previous run must then be removed from the database as well.
		sessionForYard1111().invokeRunnable(() -> {
			//Move PHT_SIT to 1000
			ControlTestUtils.setEcParamValueForPhtSit("1000");
		}).throwIfError();
		//run the scheduler and read back the ASC model
		IAscModel dbModel2 = runAscidScheduler(blockGkey).getResultsModel();
		//HK move to improve housekeeping score should NOT be generated with PHT_SIT 1000
		assertHousekeepingCount(0, dbModel2, blockGkey);
	}

	/**
	 * No housekeeping move should be created while productive moves are available.
	 */
	public void testDoNotCreateHkWhenProductiveMovesAvailable() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testDoNotCreateHkWhenProductiveMovesAvailable.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//run the scheduler and read back the ASC model
		IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();
		assertEquals("unexpected number of housekeeping moves", 0, countHousekeepingMoves(dbModel));
		// Two productive moves are available, so the opportunistic housekeeping move is not added.
		assertEquals("unexpected number of moves in model", 2, dbModel.getMoves().size());
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
	}

	/**
	 * Changing the yard stacks of a saved housekeeping ascmove should not change the scheduled moves.
	 */
	public void testUpdateAscMoveEntity() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testSingleMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//run the scheduler and read back the ASC model
		IAscModel firstModel = runAscidScheduler(blockGkey).getResultsModel();

		//let's write the original and destination yard stacks for the housekeeping moves, then rerun.
		//It should not update the ascmove entity
		startHibernateWithAscUser();
		try {
			for (IAscMove m : firstModel.getMoves()) {
				if (WaMovePurposeEnum.HOUSEKEEPING.equals(m.getMovePurpose())) {
					AscMove ascMove = AscMove.hydrate(m.getMoveGkey());
					YardStack originYardStack = AscTestUtils.incrementYardStackByOneCell(m.getStartWaypoint());
					ascMove.setAscmoveOriginYardStackGkey(originYardStack.getAbnGkey());
					YardStack destYardStack = AscTestUtils.incrementYardStackByOneCell(m.getEndWaypoint());
					ascMove.setAscmoveDestYardStackGkey(destYardStack.getAbnGkey());
				}
			}
		} finally {
			endHibernate();
		}

		// This rerun must produce the same moves as the first run, despite the altered stacks.
		IAscModel secondModel = runAscidScheduler(blockGkey).getResultsModel();

		//Confirm the ascmove hasn't changed
		AscModelCompareAssertions modelAssertions = new AscModelCompareAssertions(firstModel, secondModel);
		modelAssertions.doAssert();

		//Also check the ascmoves and confirm the origin/dest yard stacks in the ascmoves match the model
		startHibernateWithAscUser();
		try {
			for (IAscMove move : firstModel.getMoves()) {
				if (WaMovePurposeEnum.HOUSEKEEPING.equals(move.getMovePurpose())) {
					AscMove ascMove = AscMove.hydrate(move.getMoveGkey());
					// After the rerun the stored stacks must match the model's waypoints again, so
					// the one-cell shift must not survive.
					assertEquals("start bin must match", move.getStartWaypoint().getBinGkey(), ascMove.getAscmoveOriginYardStackGkey());
					assertEquals("end bin must match", move.getEndWaypoint().getBinGkey(), ascMove.getAscmoveDestYardStackGkey());
				}
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Rehandle moves should be preferred over housekeeping moves
	 */
	public void testRehandlesPreferredToHousekeeping() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testRehandlesPreferredToHousekeeping.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//run the scheduler and read back the ASC model
		IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();

		assertEquals("expected two moves", 2, dbModel.getMoves().size());
		assertEquals("should not find housekeeping moves", 0, countHousekeepingMoves( dbModel ));
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);

		// One rehandle and no housekeeping: the block still has room for a second move, but the
		// rehandle takes it.
		assertEquals("expected one rehandle", 1, countMoves( dbModel, WaMovePurposeEnum.REHANDLE ) );
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
	}

	/**
	 * Housekeeping moves for Stacking Assist containers should be preferred over vessel moves
	 * depending on the housekeeping laden move factor
	 */
	public void testHousekeepingPreferredToVesselMove() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testHousekeepingMovePreferredOverVessel.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider testConfig = getAscidConfigProvider();
		//Set housekeepingLadenFactor to 1.0
		DistanceBasedMoveTimeCalculator calculator = (DistanceBasedMoveTimeCalculator) testConfig.getCalculators().getByName(IMoveTimeCalculator.NAME_KEY);
		// With factor 1.0 the expected order is transfer out, housekeeping, transfer out.
		calculator.setHousekeepingLadenMoveFactor(1.0);
		LOGGER.debug("Running ASC Scheduler with Housekeeping Laden Factor = 1.0");
		IAscModel dbModel = runAscidScheduler(blockGkey, testConfig).getResultsModel();
		assertNotNull("Asc Scheduler returned null model", dbModel);
		assertEquals("expected three moves", 3, dbModel.getMoves().size());
		LOGGER.debug("ASC Scheduler scheduled 3 moves ... as expected");

		//Let's check that we have only one housekeeping move
		assertEquals("Did not find one housekeeping move", 1, countHousekeepingMoves(dbModel));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
		LOGGER.debug("ASC Scheduler solution had 1 HOUSEKEEPING move ... as expected");
		//Let's check that we have only two transfer out moves
		assertEquals("Expected two transfer out moves", 2, countMoves(dbModel, WaMovePurposeEnum.TRANSFER_OUT));
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		LOGGER.debug("ASC Scheduler solution had 2 TRANSFER_OUT moves ... as expected");

		//Let's check the order of the moves
		List<IAscMove> moves = dbModel.getWorkers().findByNameKey(ASC_NAME).getAssignedMoves();
		//The first move should be a transfer out move of LOAD_MOVE_1_UNITID
		IAscMove loadMove1 = moves.get(0);
		assertNotNull(loadMove1);
		assertEquals("Move for unit " + LOAD_MOVE_1_UNITID + " is not a TRANSFER_OUT move", WaMovePurposeEnum.TRANSFER_OUT, loadMove1.getMovePurpose());
		assertEquals("Move for unit " + LOAD_MOVE_1_UNITID + " is not scheduled first ", LOAD_MOVE_1_UNITID, loadMove1.getUnit().getNameKey());
		LOGGER.debug("TRANSFER_OUT move for unit " + LOAD_MOVE_1_UNITID + " was scheduled first ... as expected");

		//the second move should be a HK move of HOUSEKEEPING_MOVE_UNITID
		IAscMove housekeepingMove = moves.get(1);
		assertNotNull(housekeepingMove);
		assertTrue("Move for unit " + HOUSEKEEPING_MOVE_UNITID + " is not a HOUSEKEEPING move", WaMovePurposeEnum.HOUSEKEEPING.equals(housekeepingMove.getMovePurpose()));
		assertEquals("Move for unit " + HOUSEKEEPING_MOVE_UNITID + " is not scheduled second ", HOUSEKEEPING_MOVE_UNITID, housekeepingMove.getUnit().getNameKey());
		LOGGER.debug("HOUSEKEEPING move for unit " + HOUSEKEEPING_MOVE_UNITID + " was scheduled second ... as expected");

		//the third move should be a transfer out move of LOAD_MOVE_2_UNITID
		IAscMove loadMove2 = moves.get(2);
		assertNotNull(loadMove2);
		assertTrue("Move for unit " + LOAD_MOVE_2_UNITID + " is not a TRANSFER_OUT move", WaMovePurposeEnum.TRANSFER_OUT.equals(loadMove2.getMovePurpose()));
		assertEquals("Move for unit " + LOAD_MOVE_2_UNITID + " is not scheduled third ", LOAD_MOVE_2_UNITID, loadMove2.getUnit().getNameKey());
		LOGGER.debug("TRANSFER_OUT move for unit " + LOAD_MOVE_2_UNITID + " was scheduled third ... as expected");

		// A second provider is set up for the same block. The database already holds the moves of
		// the first run, so the equal counts below also show that nothing was duplicated.
		testConfig = getAscidConfigProvider();
		//Set housekeepingLadenFactor to 4.0
		calculator = (DistanceBasedMoveTimeCalculator) testConfig.getCalculators().getByName(IMoveTimeCalculator.NAME_KEY);
		// With factor 4.0 the housekeeping move is expected to drop behind both transfer outs.
		calculator.setHousekeepingLadenMoveFactor(4.0);
		LOGGER.debug("Running ASC Scheduler with Housekeeping Laden Factor = 4.0");
		AscSchedulerTestResults results = runAscidScheduler(blockGkey, testConfig);
		results.assertSuccess();
		dbModel = results.getResultsModel();
		assertNotNull("Asc Scheduler returned null model", dbModel);
		assertEquals("expected three moves", 3, dbModel.getMoves().size());
		LOGGER.debug("ASC Scheduler scheduled 3 moves ... as expected");

		//Let's check that we have only one housekeeping move
		assertEquals("Did not find one housekeeping move", 1, countHousekeepingMoves(dbModel));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
		LOGGER.debug("ASC Scheduler solution had 1 HOUSEKEEPING move ... as expected");
		//Let's check that we have only two transfer out moves
		assertEquals("Expected two transfer out moves", 2, countMoves(dbModel, WaMovePurposeEnum.TRANSFER_OUT));
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		LOGGER.debug("ASC Scheduler solution had 2 TRANSFER_OUT moves ... as expected");

		//Let's check the order of the moves
		moves = dbModel.getWorkers().findByNameKey(ASC_NAME).getAssignedMoves();
		//The first move should be a transfer out move of LOAD_MOVE_1_UNITID
		loadMove1 = moves.get(0);
		assertNotNull(loadMove1);
		assertTrue("Move for unit " + LOAD_MOVE_1_UNITID + " is not a TRANSFER_OUT move", WaMovePurposeEnum.TRANSFER_OUT.equals(loadMove1.getMovePurpose()));
		assertEquals("Move for unit " + LOAD_MOVE_1_UNITID + " is not scheduled first ", LOAD_MOVE_1_UNITID, loadMove1.getUnit().getNameKey());
		LOGGER.debug("TRANSFER_OUT move for unit " + LOAD_MOVE_1_UNITID + " was scheduled first ... as expected");

		//the second move should be a transfer out move of LOAD_MOVE_2_UNITID
		loadMove2 = moves.get(1);
		assertNotNull(loadMove2);
		assertTrue("Move for unit " + LOAD_MOVE_2_UNITID + " is not a TRANSFER_OUT move", WaMovePurposeEnum.TRANSFER_OUT.equals(loadMove2.getMovePurpose()));
		assertEquals("Move for unit " + LOAD_MOVE_2_UNITID + " is not scheduled second ", LOAD_MOVE_2_UNITID, loadMove2.getUnit().getNameKey());
		LOGGER.debug("TRANSFER_OUT move for unit " + LOAD_MOVE_2_UNITID + " was scheduled second ... as expected");

		//the third move should be a HK move of HOUSEKEEPING_MOVE_UNITID
		housekeepingMove = moves.get(2);
		assertNotNull(housekeepingMove);
		assertTrue("Move for unit " + HOUSEKEEPING_MOVE_UNITID + " is not a HOUSEKEEPING move", WaMovePurposeEnum.HOUSEKEEPING.equals(housekeepingMove.getMovePurpose()));
		assertEquals("Move for unit " + HOUSEKEEPING_MOVE_UNITID + " is not scheduled third ", HOUSEKEEPING_MOVE_UNITID, housekeepingMove.getUnit().getNameKey());
		LOGGER.debug("HOUSEKEEPING move for unit " + HOUSEKEEPING_MOVE_UNITID + " was scheduled third ... as expected");
	}

	public void testInvalidFutureSlot() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testSingleMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//run the scheduler and read back the ASC model
		IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();

		// The future slot is replaced with a value that is not a valid slot. The next run must
		// then drop the existing housekeeping move from both the model and the database.
		startHibernateWithAscUser();
		try {
			IAscUnit myUnit = dbModel.getUnits().findByNameKey("07HK000001");
			Serializable ufvGkey = myUnit.getUfvGkey();
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
			FieldChanges fieldChanges = new FieldChanges();
			fieldChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_FUTURE_SLOT, "BARF");
			ufv.applyFieldChanges(fieldChanges);
		} finally {
			endHibernate();
		}

		//read back again
		dbModel = runAscidScheduler(blockGkey).getResultsModel();

		assertHousekeepingCount(0, dbModel, blockGkey);
	}

	/**
	 * No housekeeping move should be created when the split is not allowed
	 */
	public void testHousekeepingSplitNotAllowed() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testHousekeepingSplitNotAllowed.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//run the scheduler and read back the ASC model
		IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();

		// With the split disallowed, no housekeeping move may appear in either the model or the
		// database.
		assertHousekeepingCount(0, dbModel, blockGkey);
	}

	public void testMultipleHousekeepingMoves() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testMultipleMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider testConfig = getAscidConfigProvider();
		// The limit is 3, but only two housekeeping moves are expected.
		testConfig.setMaximumOpportunisticMoveCount(3);
		IAscModel dbModel = runAscidScheduler(blockGkey, testConfig).getResultsModel();

		assertEquals("unexpected number of housekeeping moves", 2, countHousekeepingMoves(dbModel));
		// The loop stops at the first housekeeping move in the model's move order. It relies on
		// that order to put the best-scoring unit first.
		for (IAscMove move : dbModel.getMoves()) {
			if (WaMovePurposeEnum.HOUSEKEEPING.equals(move.getMovePurpose())) {
				assertEquals("expected first housekeeping move to be the one with the best score", "07HK000010", move.getUnit().getUnitId());
				break;
			}
		}
	}

	/**
	 * No housekeeping will be generated for reefers in reefer slots.
	 */
	public void testReeferInReeferSlotHousekeeping() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testReeferInReeferSlotHousekeeping.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		//read back from the database the ASC model
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		assertHousekeepingCount(0, dbModel, blockGkey);
	}

	/**
	 * A plugged in reefer won't be moved
	 */
	public void testPluggedInReeferHousekeeping() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testPluggedInReeferHousekeeping.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// The reefer is powered on in its own session before the model is read, so detection sees
		// it as plugged in.
		startHibernateWithAscUser();
		try {
			IAscUnit modelUnit = excelModel.getUnits().findByNameKey("07HK000001");
			Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
			UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
			assertNotNull("Ufv does not exist", ufv);
			ControlTestUtils.powerOnReefer(ufv);
		} finally {
			endHibernate();
		}

		//read back from the database the ASC model
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

		assertHousekeepingCount(0, dbModel, blockGkey);
	}

	public void testCreateTransferOutNotHouseKeepingMove() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testCreateTransferOutNotHouseKeepingMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider testConfig = getAscidConfigProvider();
		// Housekeeping stays enabled, yet only the transfer out is expected for this unit.
		testConfig.setHousekeepingEnabled(true);

		AscSchedulerTestResults testResults = runAscidSchedulerWithSolveContext(createSolveContext(blockGkey, testConfig));
		testResults.assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();

		assertNotNull("There is no moves -", resultsModel);
		// should not see the housekeeping move
		assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 0, countHousekeepingMoves( resultsModel ));

		// no housekeeping move in the database, only the transfer out
		assertAscMoveCountInDatabase(0, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
	}

	//Testing that a HK move is created when the move is ahead of the vessel and is not touched by the CHE dispatcher.
	//Then we schedule AGAIN and the HK move should remain as an ongoing move
	public void testPlanHousekeepingMoveToVessel() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscHousekeepingSaTestSuite.testPlanHousekeepingMoveToVessel.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider testConfig = getAscidConfigProvider();
		testConfig.setHousekeepingEnabled(true);

		//run the scheduler and read back the ASC model
		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, testConfig);
		testResults.assertSuccess();
		// The run must actually schedule, otherwise the counts below would only reflect state left
		// over from the fixture.
		assertTrue("scheduler should have run", testResults.isSchedulingRequired());

		IAscModel resultsModel = testResults.getResultsModel();
		assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
		assertEquals("unexpected number of housekeeping moves", 1, countHousekeepingMoves(resultsModel));
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);

		// Obtain the Housekeeping move that was created
		Serializable hkAscMoveGkey = resultsModel.findFirstMoveForUnit("07KI000001").getMoveGkey();

		// Run the CHE Dispatcher
		runCheDispatcher();

		// The HouseKeeping ASCMove WAStatus should not be impacted by the Dispatcher
		assertWaStatusUnknown(hkAscMoveGkey);

		//Let's set the estimatedMoveTime to be in 1 minute
		startHibernateWithAscUser();
		// The estimated move time is set one minute ahead, which brings the work instruction close
		// enough for the next run to plan its transfer out.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, 1);

		IAscMove wiMove = excelModel.findFirstMoveForUnit("07KI000001");
		Serializable wiGkey = (Serializable) wiMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		// The work instruction gkey comes from the spreadsheet model's move, as with the UFV gkeys
		// elsewhere in this class.
		WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);
		assertNotNull("cannot locate work instruction with gkey: " + wiGkey, wi);
		wi.setEstimatedMoveTime(calendar.getTime());
		endHibernate();

		//This is run in another Txn
		AscSchedulerTestResults testResults1 = runAscidScheduler(blockGkey);
		testResults1.assertSuccess();
		IAscModel resultsModel1 = testResults1.getResultsModel();

		//we do not create another housekeeping move
		assertNotNull("There is no moves -", resultsModel1);
		// This will be the TRANSFER_OUT and an ONGOING HOUSEKEEPING asc move
		assertEquals("unexpected number of moves", 2, resultsModel1.getMoves().size());
		// same number hk moves, one is ongoing
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
		//still only one regular transfer out
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		//The first move of the unit should be the ongoing move
		List<IAscMove> list = resultsModel1.getUnits().findByNameKey("07KI000001").getMoves();
		// The unit's first move must be the housekeeping move kept as ongoing, and it comes before
		// its transfer out.
		IAscMove ongoingMove = list.get(0);
		assertTrue("expected this move to be ongoing: " + ongoingMove, ongoingMove.isMoveInProgress());
	}

	/**
	 * Counts housekeeping moves in the model only. assertHousekeepingCount also checks the stored
	 * ascmove rows.
	 */
	private static int countHousekeepingMoves(IAscModel inModel) {
		return countMoves(inModel, WaMovePurposeEnum.HOUSEKEEPING);
	}

	/**
	 * Checks the model and the database together, so a move missing from the schedule but left in
	 * the table still fails.
	 */
	private void assertHousekeepingCount(int inExpected, IAscModel inModel, Serializable inBlockGkey) {
		assertEquals("unexpected number of prepositions", inExpected, countHousekeepingMoves(inModel));
		assertAscMoveCountInDatabase(inExpected, WaMovePurposeEnum.HOUSEKEEPING, inBlockGkey);
	}

	private final static Logger LOGGER = Logger.getLogger(AscidHousekeepingSaTestSuite.class);
	/**
	 * Unit ids and the ASC worker name used by testHousekeepingPreferredToVesselMove. They must
	 * match the units and worker in its fixture.
	 */
	private static String LOAD_MOVE_1_UNITID = "07KI000001";
	private static String LOAD_MOVE_2_UNITID = "07KI000003";
	private static String HOUSEKEEPING_MOVE_UNITID = "07KI000002";
	private static String ASC_NAME = "C07XYE";

}
