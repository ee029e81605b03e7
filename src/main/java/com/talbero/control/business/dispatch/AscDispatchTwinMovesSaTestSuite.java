/*
 * Integration tests for the block scheduler. Each test reads an imminent-dispatch model from a
 * spreadsheet, writes it to the database, runs the scheduler on the stored block, and checks the
 * result: eight moves, four with purpose TRANSFER_OUT and four with SPLIT_INTRASTACK. Several
 * tests also require units M6XY000001 and M6XY000002 to hold the first two sequence slots, and
 * workers CM6XYW and CM6XYE to carry their units in the same order. The "ongoing" tests run the
 * CHE dispatcher and mark the first-sequenced unit's move as moving to lift inside a Hibernate
 * session. They then rerun the scheduler and check that this move is reported in progress. setUp
 * and tearDown wrap every test: setUp raises log levels and turns event distribution off, and
 * tearDown restores both.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Tests for scheduling twin and split-twin moves (transfer out and intra-stack split) on an ASC block.
 */
public class AscDispatchTwinMovesSaTestSuite extends BaseAscDataTestCase {
	/**
	 * Passes the test name through to the base test case.
	 */
	public AscDispatchTwinMovesSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		// Base setup runs first so its fixtures exist before the log levels change and the cache
		// is cleared.
		super.setUp();
		setLogLevel(Level.DEBUG);
		// Code-extension logging is made more verbose here and set back to less verbose in
		// tearDown, so the two calls must stay paired.
		ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
		// Event distribution stays off for the whole test. tearDown switches it back on, so later
		// suites are not left with it disabled.
		EventBusTestUtils.setEventDistribution(false);
		// Runs the cache clear inside a session for yard 1111 and reads the yard key from the
		// thread context. The cast requires that key to be a Long. throwIfError rethrows any
		// failure from the runnable, so setup fails loudly instead of leaving stale positions
		// cached.
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();
	}

	@Override
	protected void tearDown() throws Exception {
		// Undoes setUp in reverse order and calls the base tearDown last, so base cleanup runs
		// with event distribution already restored.
		EventBusTestUtils.setEventDistribution(true);
		setLogLevel(Level.WARN);
		ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
		super.tearDown();
	}

	/**
	 * Applies one level to the extension callback, dispatcher and manager loggers and to this
	 * suite's logger. setUp passes DEBUG and tearDown passes WARN.
	 */
	private static void setLogLevel(Level inLevel) {
		Logger.getLogger(AbstractExtensionCallback.class).setLevel(inLevel);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(inLevel);
		Logger.getLogger(ControlManagerPea.class).setLevel(inLevel);
		// LOGGER is a static field, so it is initialized before any instance method can reach this
		// line, even though it is declared at the bottom.
		LOGGER.setLevel(inLevel);
	}

	public void testSchedulingOfTwoTwinSplitMoves() throws Exception {
		String filePath01 = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testSchedulingOfTwoTwinSplitMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath01);

		// The returned key identifies the stored block. Every later scheduler run and every move
		// count is scoped to it.
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// Checks that a work instruction exists for every move in the spreadsheet model before
		// scheduling starts.
		assertWorkInstructionWrittenForEachMove(excelModel);

		AscTestConfigurationProvider configProvider= getAscidConfigProvider();
		// Fetches the precedence calculator held by this provider instance and enables time-based
		// constraints on it. The same instance is then handed to runAscidScheduler, so that run
		// sees the setting.
		AscMovePrecedenceTree sequenceCalculator = (AscMovePrecedenceTree) configProvider.findCalculator(AscMovePrecedenceTree.class);
		sequenceCalculator.setTimeBasedConstraintsEnabled(true);
		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
		results.assertSuccess();

		//Now the special validations for this test
		//8 moves in total
		assertAscMoveCountInDatabase(8, blockGkey);
		//Verifies that the move purposes are as expected.
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		// Four plus four accounts for all eight moves counted above, so no move may carry any
		// other purpose.
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		IAscModel resultsModel = results.getResultsModel();
		IAscMove move1 = resultsModel.findFirstMoveForUnit("M6XY000001");
		IAscMove move2 = resultsModel.findFirstMoveForUnit("M6XY000002");
		// Sequence numbers start at 1 (the ongoing tests test for == 1), so "< 3" accepts only
		// slots 1 and 2. For example, sequence 2 passes and sequence 3 fails.
		assertTrue("M6XY000001 should be one of the first two sequenced moves", move1.getAssignedSequence() < 3);
		assertTrue("M6XY000002 should be one of the first two sequenced moves", move2.getAssignedSequence() < 3);
		// Workers are looked up by name key in the scheduler's result model, not in the
		// spreadsheet model.
		IAscWorker outCrane = resultsModel.getWorkers().findByNameKey("CM6XYW");
		assertNotNull("Couldn't find worker CM6XYW", outCrane);
		IAscWorker splitCrane = resultsModel.getWorkers().findByNameKey("CM6XYE");
		assertNotNull("Couldn't find worker CM6XYE", splitCrane);

		// Compares the two workers' assigned moves position by position, by unit name.
		assertSplitsMovedInSameOrder(outCrane, splitCrane);
	}

	public void testSchedulingOfTwoTwinsSplitMovesOngoing() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testSchedulingOfTwoTwinSplitMovesOngoing.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

		// Unlike the other tests, this one does not check work instructions after the write.
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscTestConfigurationProvider configProvider= getAscidConfigProvider();
		AscMovePrecedenceTree sequenceCalculator = (AscMovePrecedenceTree) configProvider.findCalculator(AscMovePrecedenceTree.class);
		sequenceCalculator.setTimeBasedConstraintsEnabled(true);
		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
		results.assertSuccess();
		IAscModel resultsModel = results.getResultsModel();

		//8 moves in total
		assertAscMoveCountInDatabase(8, blockGkey);
		//Verifies that the move purposes are as expected.
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		IAscMove move1 = resultsModel.findFirstMoveForUnit("M6XY000001");
		IAscMove move2 = resultsModel.findFirstMoveForUnit("M6XY000002");
		assertTrue("M6XY000001 should be one of the first two sequenced moves", move1.getAssignedSequence() < 3);
		assertTrue("M6XY000002 should be one of the first two sequenced moves", move2.getAssignedSequence() < 3);
		// Chooses the unit in slot 1. If move1 has sequence 1, ctrId is M6XY000001. Otherwise it
		// is M6XY000002. Example: move1 at 2 and move2 at 1 gives M6XY000002.
		String ctrId;
		if (move1.getAssignedSequence() == 1) {
			ctrId = move1.getUnit().getNameKey();
		} else {
			ctrId = move2.getUnit().getNameKey();
		}
		// Looks the move up again by the chosen unit to get its database key, which is used to
		// load the persisted entity below.
		IAscMove move = resultsModel.findFirstMoveForUnit(ctrId);
		Serializable moveGkey = move.getMoveGkey();

		// Start CHE
		runCheDispatcher();

		// Entity access needs an open session. The finally block closes it even when an assertion
		// inside fails.
		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.get(moveGkey);
			assertNotNull("cannot find asc move: " + moveGkey, moveEntity);

			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
			// Marks the move's work assignment as moving to lift the container, timestamped now.
			// This is what the second scheduler run should see as an in-progress move.
			_ascTasks.processAscMovingToLiftContainer(wa, new Date());
		} finally {
			endHibernate();
		}

		// The second run gets no provider argument, so it does not use the calculator configured
		// above.
		AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
		results2.assertSuccess();
		IAscModel model = results2.getResultsModel();

		// Progress on one move must not add or remove moves: the totals match the first run.
		assertAscMoveCountInDatabase(8, blockGkey);//8 moves in total
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);//Verifies that the move purposes are as expected.
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		// The unit must still have exactly two moves, and the one at index 0 must be the one put
		// in progress above.
		List<IAscMove> moves = model.getUnits().findByNameKey(ctrId).getMoves();
		assertEquals("unexpected number of moves for " + ctrId, 2, moves.size());
		assertTrue("the first move should be ongoing", moves.get(0).isMoveInProgress());
		IAscWorker outCrane = model.getWorkers().findByNameKey("CM6XYW");
		assertNotNull("Couldn't find worker CM6XYW", outCrane);
		IAscWorker splitCrane = model.getWorkers().findByNameKey("CM6XYE");
		assertNotNull("Couldn't find worker CM6XYE", splitCrane);

		// Order must hold after the rerun as well, with one move already under way.
		assertSplitsMovedInSameOrder(outCrane, splitCrane);
	}

	public void testSchedulingOfTwoTwinSplitMovesSeparatedInBlock() throws Exception {
		String filePath01 = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testSchedulingOfTwoTwinSplitMovesSeparatedInBlock.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath01);

		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		// Uses the scheduler without a provider argument, so time-based constraints are not
		// switched on here. Only move totals and purposes are asserted.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		//Now the special validations for this test
		//8 moves in total
		assertAscMoveCountInDatabase(8, blockGkey);
		//Verifies that the move purposes are as expected.
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		IAscModel resultsModel = results.getResultsModel();

	}

	public void testSchedulingOfTwoTwinSplitMovesWithCloseEMTs() throws Exception {
		String filePath01 = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testSchedulingOfTwoTwinSplitMovesWithCloseEMTs.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath01);

		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		// Same flow as the separated-in-block case, with only counts and purposes checked.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		//Now the special validations for this test
		//8 moves in total
		assertAscMoveCountInDatabase(8, blockGkey);
		//Verifies that the move purposes are as expected.
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		IAscModel resultsModel = results.getResultsModel();

	}

	/**
	 * Same setup as the first test, but the ordering check covers only the first two entries per
	 * worker, with no size comparison.
	 */
	public void testSchedulingOfSplitTwinMoves() throws Exception {
		String filePath01 = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testSchedulingOfSplitTwinMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath01);

		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		AscTestConfigurationProvider configProvider= getAscidConfigProvider();
		AscMovePrecedenceTree sequenceCalculator = (AscMovePrecedenceTree) configProvider.findCalculator(AscMovePrecedenceTree.class);
		sequenceCalculator.setTimeBasedConstraintsEnabled(true);
		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
		results.assertSuccess();

		//Now the special validations for this test
		//8 moves in total
		assertAscMoveCountInDatabase(8, blockGkey);
		//Verifies that the move purposes are as expected.
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);


		IAscModel resultsModel = results.getResultsModel();
		IAscMove move1 = resultsModel.findFirstMoveForUnit("M6XY000001");
		IAscMove move2 = resultsModel.findFirstMoveForUnit("M6XY000002");
		assertTrue("M6XY000001 should be one of the first two sequenced moves", move1.getAssignedSequence() < 3);
		assertTrue("M6XY000002 should be one of the first two sequenced moves", move2.getAssignedSequence() < 3);
		IAscWorker outCrane = resultsModel.getWorkers().findByNameKey("CM6XYW");
		assertNotNull("Couldn't find worker CM6XYW", outCrane);
		IAscWorker splitCrane = resultsModel.getWorkers().findByNameKey("CM6XYE");
		assertNotNull("Couldn't find worker CM6XYE", splitCrane);

		// Both lists must have at least two entries, or get(0) and get(1) throw. Objects.equals
		// also treats two null name keys as equal.
		assertTrue(
				//assign moves are in the same order for the two units
				"First Transfer Out move is not in  same order as Intra-Stack move",
				Objects.equals(outCrane.getAssignedMoves().get(0).getUnit().getNameKey(), splitCrane.getAssignedMoves().get(0).getUnit().getNameKey())
		);

		assertTrue(
				//assign moves are in the same order for the two units
				"Second Transfer Out move is not in  same order as Intra-Stack move",
				Objects.equals(outCrane.getAssignedMoves().get(1).getUnit().getNameKey(), splitCrane.getAssignedMoves().get(1).getUnit().getNameKey())
		);

	}

	 public void testSchedulingOfSplitTwinsMovesOngoing() throws Exception {
	 	String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testSchedulingOfSplitTwinMovesOngoing.xlsx";
	 	IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

		Serializable blockGkey = writeModelToDatabase(excelModel);

			// Visible because setUp sets this suite's logger to DEBUG.
			LOGGER.debug(" Running with new asc scheduler configuration");
			AscTestConfigurationProvider configProvider= getAscidConfigProvider();
			AscMovePrecedenceTree sequenceCalculator = (AscMovePrecedenceTree) configProvider.findCalculator(AscMovePrecedenceTree.class);
			sequenceCalculator.setTimeBasedConstraintsEnabled(true);
			// Time-based constraints apply to this first run only. The rerun below passes no
			// provider.
			AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
			results.assertSuccess();
			IAscModel resultsModel = results.getResultsModel();

		//8 moves in total
		assertAscMoveCountInDatabase(8, blockGkey);
		//Verifies that the move purposes are as expected.
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);


		IAscMove move1 = resultsModel.findFirstMoveForUnit("M6XY000001");
		IAscMove move2 = resultsModel.findFirstMoveForUnit("M6XY000002");
		assertTrue("M6XY000001 should be one of the first two sequenced moves", move1.getAssignedSequence() < 3);
		assertTrue("M6XY000002 should be one of the first two sequenced moves", move2.getAssignedSequence() < 3);
		String ctrId;
		if (move1.getAssignedSequence() == 1) {
			ctrId = move1.getUnit().getNameKey();
		} else {
			ctrId = move2.getUnit().getNameKey();
		}
		IAscMove move = resultsModel.findFirstMoveForUnit(ctrId);
		// The key survives outside the result model and is used to load the stored move in the
		// session below.
		Serializable moveGkey = move.getMoveGkey();

		// Start CHE
		runCheDispatcher();

		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.get(moveGkey);
			assertNotNull("cannot find asc move: " + moveGkey, moveEntity);

			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
			// After this call the first-sequenced unit's move counts as ongoing for the next
			// scheduler run.
			_ascTasks.processAscMovingToLiftContainer(wa, new Date());
		} finally {
			endHibernate();
		}

		// Rerun on the same block after the CHE dispatcher and the lift event.
		AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
		results2.assertSuccess();
		IAscModel model = results2.getResultsModel();

		assertAscMoveCountInDatabase(8, blockGkey);//8 moves in total
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);//Verifies that the move purposes are as expected.
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		List<IAscMove> moves = model.getUnits().findByNameKey(ctrId).getMoves();
		// Expects two moves for the chosen unit, the first in progress.
		assertEquals("unexpected number of moves for " + ctrId, 2, moves.size());
		assertTrue("the first move should be ongoing", moves.get(0).isMoveInProgress());
		IAscWorker outCrane = model.getWorkers().findByNameKey("CM6XYW");
		assertNotNull("Couldn't find worker CM6XYW", outCrane);
		IAscWorker splitCrane = model.getWorkers().findByNameKey("CM6XYE");
		assertNotNull("Couldn't find worker CM6XYE", splitCrane);

		// Checks only positions 0 and 1. Any further assigned moves are not compared.
		assertTrue(
				//assign moves are in the same order for the two units
				"First Transfer Out move is not in  same order as Intra-Stack move",
				Objects.equals(outCrane.getAssignedMoves().get(0).getUnit().getNameKey(), splitCrane.getAssignedMoves().get(0).getUnit().getNameKey())
		);

		assertTrue(
				//assign moves are in the same order for the two units
				"Second Transfer Out move is not in  same order as Intra-Stack move",
				Objects.equals(outCrane.getAssignedMoves().get(1).getUnit().getNameKey(), splitCrane.getAssignedMoves().get(1).getUnit().getNameKey())
		);

    }

	public void testSchedulingOfSplitTwinMovesSeparatedInBlock() throws Exception {
		String filePath01 = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testSchedulingOfSplitTwinMovesSeparatedInBlock.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath01);

		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		// Default configuration run, followed by count and purpose checks only.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		//Now the special validations for this test
		//8 moves in total
		assertAscMoveCountInDatabase(8, blockGkey);
		//Verifies that the move purposes are as expected.
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		IAscModel resultsModel = results.getResultsModel();

	}

	public void testSchedulingOfSplitTwinMovesWithCloseEMTs() throws Exception {
		String filePath01 = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testSchedulingOfSplitTwinMovesWithCloseEMTs.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath01);

		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		// Same checks as the other default-configuration cases.
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		//Now the special validations for this test
		//8 moves in total
		assertAscMoveCountInDatabase(8, blockGkey);
		//Verifies that the move purposes are as expected.
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		assertAscMoveCountInDatabase(4, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		IAscModel resultsModel = results.getResultsModel();

	}

	/**
	 * The size check comes first, so get(i) on the second list cannot go out of range in the loop.
	 * Example: [M6XY000001, M6XY000002] against [M6XY000002, M6XY000001] fails at index 0.
	 */
	private static void assertSplitsMovedInSameOrder(IAscWorker inOutCrane, IAscWorker inSplitCrane) {
		assertTrue("Cranes do not have same number of moves", inOutCrane.getAssignedMoves().size() == inSplitCrane.getAssignedMoves().size());

		for (int i = 0; i < inOutCrane.getAssignedMoves().size(); i++) {
			assertTrue(
					//assign moves are in the same order for the two units
					"Transfer Out move " + Integer.toString(i) + " is not in  same order as Intra-Stack move",
					Objects.equals(inOutCrane.getAssignedMoves().get(i).getUnit().getNameKey(), inSplitCrane.getAssignedMoves().get(i).getUnit().getNameKey()));
		}
	}

	/**
	 * Its level is raised to DEBUG by setUp and lowered to WARN by tearDown, along with the other
	 * three loggers.
	 */
	private static final Logger LOGGER = Logger.getLogger(AscDispatchSaTestSuite.class);

}
