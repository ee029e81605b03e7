/*
 * Static recipes that build ready-made WiModel setups for inter-block tests. Each base recipe
 * takes a yard from YardModelFactory, creates one ASC per A block that covers that A block and the
 * T block with the same number, then wraps the CHE model in a WiModel. The setup recipes add
 * either one createInterBlockMove move or a twinned pair from createInterBlockMove20 on top. The
 * twin recipes chain down to one method per yard type that takes all four row numbers.
 */
package com.talbero.control.testharness.model;

import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheModel;

public class WiModelFactory {

	/**
	 * Never instantiated; every entry point is static.
	 */
	private WiModelFactory() {
	}

	// Two ascs and two rows for sync transfer
	public static WiModel interBlockWiModelWithRacks() {
		WiModel wiModel = interBlockWiModelWithSynchronousTransferOnly();
		YardModel yardModel = wiModel.getYard();
		// Starts from the sync-transfer-only model, so the only change here is the stack status 6,
		// 'R' on T1 and T2.
		yardModel.withStackStatus(yardModel.block("T1"), 6, 'R');
		yardModel.withStackStatus(yardModel.block("T2"), 6, 'R');
		return wiModel;
	}

	// Two ascs for sync transfer
	public static WiModel interBlockWiModelWithSynchronousTransferOnly() {
		YardModel yardModel = YardModelFactory.twoAscBlocksWithQcTzAndPlatform();
		CheModel cheModel = new CheModel(yardModel);
		// Pairs A1 with T1 and A2 with T2, so each ASC covers one A block and the T block with the
		// same number.
		cheModel.createAsc().coveringRange(yardModel.block("A1")).coveringRange(yardModel.block("T1"));
		cheModel.createAsc().coveringRange(yardModel.block("A2")).coveringRange(yardModel.block("T2"));
		return new WiModel(cheModel);
	}

	// one WI
	// Two ascs and two rows for sync transfer, with one move
	public static WiModel setupOneInterBlockMove() {
		WiModel wiModel = interBlockWiModelWithRacks();
		// Moves a unit from coordinate (1, 1, 1) in A1 to the same coordinate in A2.
		wiModel.createInterBlockMove()
				.withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1))
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
		return wiModel;
	}

	// Two WIs for one twin
	public static WiModel setupOneTwinInterBlockMove() {
		return setupOneTwinInterBlockMoveFromRows(1, 1);
	}

	/**
	 * Unlike setupOneInterBlockMove this builds on the model without the rack stack status. The
	 * row arguments go in the second coordinate slot, while move1 uses 1 and move2 uses 2 in the
	 * third slot; for example (1, 1, 1, 1) gives A1 (1,1,1) and (1,2,1) to A2 (1,1,1) and (1,2,1).
	 */
	public static WiModel setupOneTwinInterBlockMoveFromOrToDiffRows(int inOrigRow1, int inOrigRow2, int inDestRow1, int inDestRow2) {
		WiModel wiModel = interBlockWiModelWithSynchronousTransferOnly();
		WiModel.WiBuilder move1 = wiModel.createInterBlockMove20()
				.withCurrentYardPosition(wiModel.getYard().coordinate("A1", inOrigRow1, 1, 1))
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", inDestRow1, 1, 1));

		WiModel.WiBuilder move2 = wiModel.createInterBlockMove20()
				.withCurrentYardPosition(wiModel.getYard().coordinate("A1", inOrigRow2, 2, 1))
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", inDestRow2, 2, 1));

		// Only move1 records the link, and move2 is created last, so lastMove returns move2.
		move1.twinWith(move2);
		return wiModel;
	}

	public static WiModel setupOneTwinInterBlockMoveFromRows(int inRow1, int inRow2) {
		// Fixes both destination rows to 1; setupOneTwinInterBlockMove in turn passes 1, 1 for the
		// origin rows.
		return setupOneTwinInterBlockMoveFromOrToDiffRows(inRow1, inRow2, 1, 1);
	}


	// Two ascs and 1 row for sync transfer and 1 row for straddle transfer
	public static WiModel interBlockWiModelForStraddles() {
		// Same ASC pairing as the sync-transfer model, on the straddle-transfer yard.
		YardModel yardModel = YardModelFactory.twoAscBlocksWithStraddleTz();
		CheModel cheModel = new CheModel(yardModel);
		cheModel.createAsc().coveringRange(yardModel.block("A1")).coveringRange(yardModel.block("T1"));
		cheModel.createAsc().coveringRange(yardModel.block("A2")).coveringRange(yardModel.block("T2"));
		return new WiModel(cheModel);
	}

	// Three ascs and 1 row for sync transfer and 1 row for straddle transfer
	public static WiModel interBlockWiModelForStraddlesWithThreeAscs() {
		YardModel yardModel = YardModelFactory.threeAscBlocksWithStraddleTz();
		CheModel cheModel = new CheModel(yardModel);
		cheModel.createAsc().coveringRange(yardModel.block("A1")).coveringRange(yardModel.block("T1"));
		cheModel.createAsc().coveringRange(yardModel.block("A2")).coveringRange(yardModel.block("T2"));
		// The third ASC follows the same pairing, covering A3 and T3.
		cheModel.createAsc().coveringRange(yardModel.block("A3")).coveringRange(yardModel.block("T3"));
		return new WiModel(cheModel);
	}

	// Two ascs and one row for straddle transfer, with one move
	public static WiModel setupOneInterBlockMoveForStraddles() {
		WiModel wiModel = interBlockWiModelForStraddles();
		wiModel.createInterBlockMove()
				.withCurrentYardPosition(wiModel.getYard().coordinate("A1", 1, 1, 1))
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", 1, 1, 1));
		return wiModel;
	}

	public static WiModel setupOneTwinInterBlockMoveFromOrToDiffRowsForStraddle(int inOrigRow1,
	                                                                          int inOrigRow2,
	                                                                          int inDestRow1,
	                                                                          int inDestRow2) {
		// Mirrors setupOneTwinInterBlockMoveFromOrToDiffRows, including the twin link from move1
		// only, but on the straddle yard.
		WiModel wiModel = interBlockWiModelForStraddles();
		WiModel.WiBuilder move1 = wiModel.createInterBlockMove20()
				.withCurrentYardPosition(wiModel.getYard().coordinate("A1", inOrigRow1, 1, 1))
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", inDestRow1, 1, 1));

		WiModel.WiBuilder move2 = wiModel.createInterBlockMove20()
				.withCurrentYardPosition(wiModel.getYard().coordinate("A1", inOrigRow2, 2, 1))
				.withDestinationYardPosition(wiModel.getYard().coordinate("A2", inDestRow2, 2, 1));

		move1.twinWith(move2);
		return wiModel;
	}

	public static WiModel setupOneTwinInterBlockMoveFromRowsForStraddle(int inRow1, int inRow2) {
		return setupOneTwinInterBlockMoveFromOrToDiffRowsForStraddle(inRow1, inRow2, 1, 1);
	}

	// Two WIs for one twin
	public static WiModel setupOneTwinInterBlockMoveForStraddle() {
		return setupOneTwinInterBlockMoveFromRowsForStraddle(1, 1);
	}

}
