/*
 * Scenario tests for how lateness drives move sequencing in the ASC scheduler. Each test reads a
 * spreadsheet model and may edit it first. The edits are move categories with per-category
 * lateness penalties, lateness penalty offsets, move-kind properties, or a precedence calculator
 * setting. The test then passes the model through shuffleMoves, runs the scheduler and checks
 * either the moves assigned to worker "C03XYW" or the assigned sequence of single units. All edits
 * happen before shuffleMoves, so edits made by index refer to the getMoves() order of the model as
 * read. Every order check uses the shared TRANSFER_TIME key.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.BaseAscSchedulerIlogTest;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.Date;
import java.util.List;

public class AscidLatenessPenaltySaTestSuite extends BaseAscSchedulerIlogTest {

	/**
	 * All 9 moves must land on worker C03XYW in non-decreasing transport interchange time.
	 */
	public void testOutboundMoveSequence() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscidLatenessPenaltySaTestSuite.testOutboundMoveSequence.xlsx";

		IAscModel excelModel = readExcelModel(filePath);

		IAscSchedulerSolution solution = runAscidScheduler(shuffleMoves(excelModel));
		// findByNameKey is generic. The explicit <IAscWorker> witness fixes its return type so
		// that getAssignedMoves() can be called on the result.
		List<IAscMove> moves = solution.getResultsModel().getWorkers().<IAscWorker>findByNameKey("C03XYW")
				.getAssignedMoves();

		assertEquals("unexpected number of moves", 9, moves.size());
		// The check compares moves by the Date from TRANSFER_TIME, and isOrdered accepts equal
		// neighbours. For example, 10:00, 10:00, 10:05 passes, while 10:05, 10:00 fails.
		assertTrue("moves should be scheduled according to transfer time", Ordering.natural()
				.onResultOf(TRANSFER_TIME).isOrdered(moves));
	}

	/**
	 * This test uses the same checks as testOutboundMoveSequence, run against the spreadsheet for
	 * a busy worker.
	 */
	public void testOutboundMoveSequenceWhenBusy() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscidLatenessPenaltySaTestSuite.testOutboundMoveSequenceWhenBusy.xlsx";

		IAscModel excelModel = readExcelModel(filePath);

		IAscSchedulerSolution solution = runAscidScheduler(shuffleMoves(excelModel));
		List<IAscMove> moves = solution.getResultsModel().getWorkers().<IAscWorker>findByNameKey("C03XYW")
				.getAssignedMoves();

		assertEquals("unexpected number of moves", 9, moves.size());
		assertTrue("moves should be scheduled according to transfer time", Ordering.natural()
				.onResultOf(TRANSFER_TIME).isOrdered(moves));
	}

	/**
	 * This test uses the same checks again, with a spreadsheet of extremely late moves.
	 */
	public void testExtremelyLateMoves() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscidLatenessPenaltySaTestSuite.testExtremelyLateMoves.xlsx";

		IAscModel excelModel = readExcelModel(filePath);

		IAscSchedulerSolution solution = runAscidScheduler(shuffleMoves(excelModel));
		List<IAscMove> moves = solution.getResultsModel().getWorkers().<IAscWorker>findByNameKey("C03XYW")
				.getAssignedMoves();

		assertEquals("unexpected number of moves", 9, moves.size());
		assertTrue("moves should be scheduled according to transfer time", Ordering.natural()
				.onResultOf(TRANSFER_TIME).isOrdered(moves));
	}

	public void testTwoLateMovesCloseTogether() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscidLatenessPenaltySaTestSuite.testTwoLateMovesCloseTogether.xlsx";

		IAscModel excelModel = readExcelModel(filePath);

		IAscSchedulerSolution solution = runAscidScheduler(shuffleMoves(excelModel));
		List<IAscMove> moves = solution.getResultsModel().getWorkers().<IAscWorker>findByNameKey("C03XYW")
				.getAssignedMoves();

		// The expected count differs per spreadsheet. If the scheduler leaves a move unassigned or
		// gives it to another worker, the count check fails before the order is checked.
		assertEquals("unexpected number of moves", 2, moves.size());
		assertTrue("moves should be scheduled according to transfer time", Ordering.natural()
				.onResultOf(TRANSFER_TIME).isOrdered(moves));
	}

	public void testMixOfLateAndFutureMoves() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscidLatenessPenaltySaTestSuite.testMixOfLateAndFutureMoves.xlsx";

		IAscModel excelModel = readExcelModel(filePath);

		IAscSchedulerSolution solution = runAscidScheduler(shuffleMoves(excelModel));
		List<IAscMove> moves = solution.getResultsModel().getWorkers().<IAscWorker>findByNameKey("C03XYW")
				.getAssignedMoves();

		assertEquals("unexpected number of moves", 6, moves.size());
		assertTrue("moves should be scheduled according to transfer time", Ordering.natural()
				.onResultOf(TRANSFER_TIME).isOrdered(moves));
	}

	/**
	 * Three outbound categories get rising SYNC_SOFT penalties and are attached to three moves.
	 * The test then checks that the assigned order follows those penalties.
	 */
	public void testMoveDelayPenalty() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscidLatenessPenaltySaTestSuite.testMoveDelayPenalty.xlsx";

		IAscModel excelModel = readExcelModel(filePath);

		IAscMoveCategory category1 = addCategory(excelModel, "category1", CheInstructionTypeEnum.ASC_OUTBOUND);
		IAscMoveCategory category2 = addCategory(excelModel, "category2", CheInstructionTypeEnum.ASC_OUTBOUND);
		IAscMoveCategory category3 = addCategory(excelModel, "category3", CheInstructionTypeEnum.ASC_OUTBOUND);

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();

		Table<String, ControlHorizTransferTypeEnum, Number> table = configProvider.getLatenessPenalties();
		// Clearing removes every existing entry, so the three SYNC_SOFT rows below are the only
		// lateness penalties in the table.
		table.clear();
		table.put(category1.getNameKey(), ControlHorizTransferTypeEnum.SYNC_SOFT, 10);
		table.put(category2.getNameKey(), ControlHorizTransferTypeEnum.SYNC_SOFT, 20);
		table.put(category3.getNameKey(), ControlHorizTransferTypeEnum.SYNC_SOFT, 30);

		// The table is set back on the provider explicitly, so the provider holds the edited
		// entries whether or not the getter returned its own instance.
		configProvider.setLatenessPenalties(table);

		// Categories go to indices 0, 1 and 2 of getMoves() before shuffling, with penalties 10,
		// 20 and 30 in that order.
		Iterables.get(excelModel.getMoves(), 0).getMutator().setMoveCategory(category1);
		Iterables.get(excelModel.getMoves(), 1).getMutator().setMoveCategory(category2);
		Iterables.get(excelModel.getMoves(), 2).getMutator().setMoveCategory(category3);

		IAscSchedulerSolution solution = runAscidScheduler(shuffleMoves(excelModel), configProvider);
		List<IAscMove> moves = solution.getResultsModel().getWorkers().<IAscWorker>findByNameKey("C03XYW")
				.getAssignedMoves();

		// The expected order is units 3, 2, 1. This puts the highest penalty first if indices 0, 1
		// and 2 hold units 1, 2 and 3.
		assertEquals("unexpected sequence", "03XY000003", moves.get(0).getUnit().getNameKey());
		assertEquals("unexpected sequence", "03XY000002", moves.get(1).getUnit().getNameKey());
		assertEquals("unexpected sequence", "03XY000001", moves.get(2).getUnit().getNameKey());
	}

	/**
	 * This test reuses the testMoveDelayPenalty spreadsheet without categories or penalty table
	 * changes, so only the offsets set below differ between moves.
	 */
	public void testLatenessOffsets() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscidLatenessPenaltySaTestSuite.testMoveDelayPenalty.xlsx";

		IAscModel excelModel = readExcelModel(filePath);

		// Apply additional offsets to enforce priority handling.
		Iterables.get(excelModel.getMoves(), 0).getMutator().setLatenessPenaltyOffset(0);
		Iterables.get(excelModel.getMoves(), 1).getMutator().setLatenessPenaltyOffset(30);
		Iterables.get(excelModel.getMoves(), 2).getMutator().setLatenessPenaltyOffset(-30);

		IAscSchedulerSolution solution = runAscidScheduler(shuffleMoves(excelModel));
		List<IAscMove> moves = solution.getResultsModel().getWorkers().<IAscWorker>findByNameKey("C03XYW")
				.getAssignedMoves();

		// Offsets rank index 1 (30) above index 0 (0), and index 0 above index 2 (-30). Under the
		// same index-to-unit reading as testMoveDelayPenalty, that ranking gives the expected
		// order 2, 1, 3.
		assertEquals("unexpected sequence", "03XY000002", moves.get(0).getUnit().getNameKey());
		assertEquals("unexpected sequence", "03XY000001", moves.get(1).getUnit().getNameKey());
		assertEquals("unexpected sequence", "03XY000003", moves.get(2).getUnit().getNameKey());
	}

	public void testBadSequencingArgo85168() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscidLatenessPenaltySaTestSuite.testArgo85168.xlsx";

		IAscModel excelModel = readExcelModel(filePath);

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		// Time-based constraints are switched on in the precedence tree held by this provider. The
		// setting only takes effect because this same provider is passed to the run below.
		configProvider.<AscMovePrecedenceTree> findCalculator(AscMovePrecedenceTree.class).setTimeBasedConstraintsEnabled(true);

		// Inbound moves are tagged as vessel discharge and outbound moves as vessel load. A move
		// that is neither keeps no WORK_INSTRUCTION_MOVE_KIND property.
		for (IAscMove move : excelModel.getMoves()) {
			if (move.isInboundMove()) {
				move.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslDisch);
			} else if (move.isOutboundMove()) {
				move.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslLoad);
			}
		}

		IAscSchedulerSolution solution = runAscidScheduler(shuffleMoves(excelModel), configProvider);

		IAscModel results = solution.getResultsModel();
		// All 11 moves must appear in the result, and the move for unit 03XY000008 must hold
		// sequence 1.
		assertEquals("unexpected number of moves", 11, results.getMoves().size());

		IAscMove move8 = results.findFirstMoveForUnit("03XY000008");
		assertEquals("unexpected sequence number", 1, move8.getAssignedSequence());
	}

	public void testInboundDirectInterchangeServicedFirst() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscidLatenessPenaltySaTestSuite.testInboundDirectInterchangeServicedFirst.xlsx";

		IAscModel excelModel = readExcelModel(filePath);

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();

		IAscMove move1 = excelModel.findFirstMoveForUnit("03XY000001");
		// These first checks guard the spreadsheet itself: unit 1 must be a sync inbound move and
		// unit 2 an async inbound move. A changed data file therefore fails here rather than in
		// the sequence check.
		assertTrue("move should be direct interchange", move1.getTransferType().isSync());
		assertTrue("move should be inbound", move1.isInboundMove());

		IAscMove move2 = excelModel.findFirstMoveForUnit("03XY000002");
		assertTrue("move should be async", move2.getTransferType().isAsync());
		assertTrue("move should be inbound", move2.isInboundMove());

		IAscMoveCategory category = excelModel.getMoveCategories().findByNameKey("VesselDischarge");
		// Both moves get the same category, so any category penalty is equal for them. Only their
		// transfer type and the offset below tell them apart.
		move1.getMutator().setMoveCategory(category);
		move2.getMutator().setMoveCategory(category);

		// The +100 offset goes to the sync move, and its expected first place in the sequence
		// rests on this offset.
		move1.getMutator().setLatenessPenaltyOffset(100);

		IAscSchedulerSolution solution = runAscidScheduler(shuffleMoves(excelModel), configProvider);

		IAscMove move11 = solution.getResultsModel().findFirstMoveForUnit("03XY000001");
		assertEquals("incorrect sequence", 1, move11.getAssignedSequence());
	}

	/**
	 * This Guava Function maps a move to its transport interchange time. It is public and static
	 * so that every order assertion shares one key.
	 */
	public static final Function<IAscMove, Date> TRANSFER_TIME = new Function<IAscMove, Date>() {
		@Override
		public Date apply(IAscMove inMove) {
			return inMove.getTransportInterchangeTime();
		}
	};
}
