/*
 * Static factory methods that assemble ready-made QuayCraneInventoryModelBuilder fixtures. Each
 * base method takes a yard layout from YardModelFactory, wraps it in a new CheModel, builds a
 * QuayCraneInventoryModelBuilder on that model, adds one crane with a single or dual trolley, and
 * gives the crane the block ranges it covers. Scenario methods start from a base method, read the
 * same yard back through getYardModel, add load, discharge or inter-stack moves at coordinates of
 * that yard, and often pair two moves with twinWith. Every call makes its own CheModel and builder
 * and returns the builder so callers can keep adding to it.
 */
package com.talbero.control.business.craneinventory.builder;

import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheModel;

import org.jetbrains.annotations.NotNull;

public class QuayCraneInventoryModelBuilderFactory {

	private QuayCraneInventoryModelBuilderFactory() {
		// utility class
	}

	/**
	 * Base fixture with a single-trolley crane on the smallAscBlockWithQcTz layout. The crane
	 * covers one range that is built from literal values on block "QCBR" rather than looked up
	 * from the yard model.
	 */
	public static QuayCraneInventoryModelBuilder craneInvBuilderWithSingleTrolley() {
		YardModel yardModel = YardModelFactory.smallAscBlockWithQcTz();
		CheModel cheModel = new CheModel(yardModel);

		QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);

		CheBuilder craneBuilder = builder.createQcWithSingleTrolley();
		craneBuilder.coveringRange(new BasicBlockRange("QCBR", 1, 1, 1, 3, 1, 2, null));

		return builder;
	}

	/**
	 * Base fixture with a dual-trolley crane on the smallAscBlockWithQcTzAndPlatform layout. The
	 * crane gets two covering ranges: a literal range on "QCTZ" and the whole "QCPF" block taken
	 * from the yard model.
	 */
	public static QuayCraneInventoryModelBuilder craneInvBuilderWithDualTrolley() {
		YardModel yardModel = YardModelFactory.smallAscBlockWithQcTzAndPlatform();

		CheModel cheModel = new CheModel(yardModel);

		QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);

		CheBuilder craneBuilder = builder.createQcWithDualTrolley();
		craneBuilder.coveringRange(new BasicBlockRange("QCTZ", 1, 1, 1, 3, 1, 1, null));
		// Looks the block up by name, so this only works while the chosen layout contains a block
		// called "QCPF".
		craneBuilder.coveringRange(yardModel.block("QCPF"));

		return builder;
	}

	/**
	 * Same crane and covering ranges as craneInvBuilderWithDualTrolley; only the layout differs
	 * (twoAscBlocksWithQcTzAndPlatform).
	 */
	public static QuayCraneInventoryModelBuilder withDualTrolleyAndMultipleAscBlocks() {
		YardModel yardModel = YardModelFactory.twoAscBlocksWithQcTzAndPlatform();

		CheModel cheModel = new CheModel(yardModel);

		QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);

		CheBuilder craneBuilder = builder.createQcWithDualTrolley();
		craneBuilder.coveringRange(new BasicBlockRange("QCTZ", 1, 1, 1, 3, 1, 1, null));
		craneBuilder.coveringRange(yardModel.block("QCPF"));

		return builder;
	}

	/**
	 * Same crane and covering ranges as craneInvBuilderWithDualTrolley, built on the
	 * doubleEndedAscBlockWithQcTzAndPlatform layout.
	 */
	public static QuayCraneInventoryModelBuilder twoEndedAscBlockWithDualTrolley() {
		YardModel yardModel = YardModelFactory.doubleEndedAscBlockWithQcTzAndPlatform();

		CheModel cheModel = new CheModel(yardModel);

		QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);

		CheBuilder craneBuilder = builder.createQcWithDualTrolley();
		craneBuilder.coveringRange(new BasicBlockRange("QCTZ", 1, 1, 1, 3, 1, 1, null));
		craneBuilder.coveringRange(yardModel.block("QCPF"));

		return builder;
	}

	/**
	 * Adds one load move to the dual-trolley fixture. Its current position comes from the
	 * fixture's own yard model, so the coordinate belongs to the same layout the crane was built
	 * on.
	 */
	public static QuayCraneInventoryModelBuilder setupOneLoadMove() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
		YardModel yardModel = modelBuilder.getYardModel();

		modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
		return modelBuilder;
	}

	/**
	 * Adds one discharge move with no destination yard position, to the dual-trolley fixture.
	 */
	public static QuayCraneInventoryModelBuilder setupOneDischargeMove() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
		modelBuilder.createDischargeMove();
		return modelBuilder;
	}

	/**
	 * Two load moves whose current coordinates in "A" differ only in the third argument (1 and 2).
	 * twinWith is called once, on the first move, with the second as its argument.
	 */
	public static QuayCraneInventoryModelBuilder setupOneTwinLoadMove() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
		YardModel yardModel = modelBuilder.getYardModel();

		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1));
		// Pairing happens only after both moves exist, because twinWith needs the second builder
		// as its argument.
		move1.twinWith(move2);
		return modelBuilder;
	}

	public static QuayCraneInventoryModelBuilder setupOneTwinDischargeMove() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.createDischargeMove();
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.createDischargeMove();
		move1.twinWith(move2);
		return modelBuilder;
	}

	/**
	 * Single-trolley fixture on the twoTranstainerBlocks layout. The layout is adjusted before the
	 * crane is added, and the crane covers a literal range on "QCTZ".
	 */
	public static QuayCraneInventoryModelBuilder withSingleTrolleyAndTwoRtgBlocks() {
		YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
		// The results of useUniqueBinCodeForThisTest and withBlock40sExtendAscending are assigned
		// back to yardModel, so later steps use whatever model these calls return.
		yardModel = yardModel.useUniqueBinCodeForThisTest();
		yardModel = yardModel.withBlock40sExtendAscending(true);
		// setupQcTz returns nothing that is kept and acts on the current yardModel. It must run
		// after both reassignments so that it changes the model later passed to CheModel.
		YardModelFactory.setupQcTz(yardModel);

		CheModel cheModel = new CheModel(yardModel);

		QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);

		CheBuilder craneBuilder = builder.createQcWithSingleTrolley();
		craneBuilder.coveringRange(new BasicBlockRange("QCTZ", 1, 1, 1, 3, 1, 1, null));

		return builder;
	}

	/**
	 * Same setup steps as withSingleTrolleyAndTwoRtgBlocks, on the threeTranstainerBlocks layout.
	 */
	public static QuayCraneInventoryModelBuilder withSingleTrolleyAndThreeRtgBlocks() {
		YardModel yardModel = YardModelFactory.threeTranstainerBlocks();
		yardModel = yardModel.useUniqueBinCodeForThisTest();
		yardModel = yardModel.withBlock40sExtendAscending(true);
		YardModelFactory.setupQcTz(yardModel);

		CheModel cheModel = new CheModel(yardModel);

		QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);

		CheBuilder craneBuilder = builder.createQcWithSingleTrolley();
		craneBuilder.coveringRange(new BasicBlockRange("QCTZ", 1, 1, 1, 3, 1, 1, null));

		return builder;
	}

	/**
	 * Same setup steps as withSingleTrolleyAndTwoRtgBlocks, on the smallTranstainerBlock layout,
	 * which the single-block twin scenarios below build on.
	 */
	public static QuayCraneInventoryModelBuilder withSingleTrolleyAndSingleRtgBlock() {
		YardModel yardModel = YardModelFactory.smallTranstainerBlock();
		yardModel = yardModel.useUniqueBinCodeForThisTest();
		yardModel = yardModel.withBlock40sExtendAscending(true);
		YardModelFactory.setupQcTz(yardModel);

		CheModel cheModel = new CheModel(yardModel);

		QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);

		CheBuilder craneBuilder = builder.createQcWithSingleTrolley();
		craneBuilder.coveringRange(new BasicBlockRange("QCTZ", 1, 1, 1, 3, 1, 1, null));

		return builder;
	}

	/**
	 * Two length-20 load moves in block "A", at coordinates that differ in the third argument (1
	 * and 2). Each move is given its own vessel slot string before the two are twinned.
	 */
	public static QuayCraneInventoryModelBuilder setupTwinLoadPlannedFromSameRtgRow() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
		YardModel yardModel = modelBuilder.getYardModel();

		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1)).withSlotOnVessel("010201");
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1)).withSlotOnVessel("030201");

		move1.twinWith(move2);

		return modelBuilder;
	}

	/**
	 * Twin inter-stack moves from "A1" to "A2" on the two-block fixture. The four ints are passed
	 * unchecked as the second coordinate argument; the first move uses third argument 1 and the
	 * second uses 2. For example (1, 2, 3, 4) gives A1(1,1,1) to A2(3,1,1) and A1(2,2,1) to
	 * A2(4,2,1).
	 */
	@NotNull
	public static QuayCraneInventoryModelBuilder setupTwinInterBlockMove(int inFromRow1, int inFromRow2, int inToRow1, int inToRow2) {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndTwoRtgBlocks();
		YardModel yardModel = modelBuilder.getYardModel();

		QuayCraneInventoryModelBuilder.QcMoveBuilder yardMove1 = modelBuilder.createInterStackMoveLength20()
				.withCurrentYardPosition(yardModel.coordinate("A1", inFromRow1, 1, 1))
				.withDestinationYardPosition(yardModel.coordinate("A2", inToRow1, 1, 1));

		QuayCraneInventoryModelBuilder.QcMoveBuilder yardMove2 = modelBuilder.createInterStackMoveLength20()
				.withCurrentYardPosition(yardModel.coordinate("A1", inFromRow2, 2, 1))
				.withDestinationYardPosition(yardModel.coordinate("A2", inToRow2, 2, 1));

		yardMove1.twinWith(yardMove2);
		return modelBuilder;
	}

	/**
	 * Uses the three-block fixture so that the two inter-stack moves can start in different blocks
	 * ("A1" and "A2") and both end in "A3". The destinations differ only in the third argument.
	 */
	public static QuayCraneInventoryModelBuilder setupInterBlockYardTwinPlannedFromDiffRtgBlocks() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndThreeRtgBlocks();
		YardModel yardModel = modelBuilder.getYardModel();

		QuayCraneInventoryModelBuilder.QcMoveBuilder yardMove1 = modelBuilder.createInterStackMoveLength20()
				.withCurrentYardPosition(yardModel.coordinate("A1", 1, 1, 1))
				.withDestinationYardPosition(yardModel.coordinate("A3", 1, 1, 1));

		QuayCraneInventoryModelBuilder.QcMoveBuilder yardMove2 = modelBuilder.createInterStackMoveLength20()
				.withCurrentYardPosition(yardModel.coordinate("A2", 1, 1, 1))
				.withDestinationYardPosition(yardModel.coordinate("A3", 1, 2, 1));
		yardMove1.twinWith(yardMove2);
		return modelBuilder;
	}

	/**
	 * Two length-20 discharge moves with destinations in block "A", at coordinates that differ
	 * only in the third argument (1 and 2), then twinned.
	 */
	public static QuayCraneInventoryModelBuilder setupTwinDischPlannedToSameRtgRow() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
		YardModel yardModel = modelBuilder.getYardModel();

		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", 1, 2, 1));

		move1.twinWith(move2);

		return modelBuilder;
	}

	/**
	 * Like setupTwinLoadPlannedFromSameRtgRow, but the caller picks the second coordinate argument
	 * of each move and the third stays 1. No vessel slots are set. For example (1, 3) gives
	 * current positions A(1,1,1) and A(3,1,1).
	 */
	public static QuayCraneInventoryModelBuilder setupTwinLoadPlannedFromRtgRows(int inRow1, int inRow2) {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
		YardModel yardModel = modelBuilder.getYardModel();

		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", inRow1, 1, 1));
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", inRow2, 1, 1));

		move1.twinWith(move2);

		return modelBuilder;
	}

	/**
	 * Discharge counterpart of setupTwinLoadPlannedFromRtgRows. The caller's ints become the
	 * second argument of each destination coordinate in "A", and the third argument stays 1.
	 */
	public static QuayCraneInventoryModelBuilder setupTwinDischPlannedToRtgRows(int inRow1, int inRow2) {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndSingleRtgBlock();
		YardModel yardModel = modelBuilder.getYardModel();

		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", inRow1, 1, 1));
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A", inRow2, 1, 1));

		move1.twinWith(move2);

		return modelBuilder;
	}

	/**
	 * Twin length-20 load moves whose current positions are the same coordinate (1,1,1) in two
	 * blocks, "A1" and "A2".
	 */
	public static QuayCraneInventoryModelBuilder setupTwinLoadPlannedFromDiffRtgBlocks() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndTwoRtgBlocks();
		YardModel yardModel = modelBuilder.getYardModel();

		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A1", 1, 1, 1));
		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A2", 1, 1, 1));

		loadMove1.twinWith(loadMove2);

		return modelBuilder;
	}

	/**
	 * Despite the variable names, these are discharge moves. Their destinations are coordinate
	 * (1,1,1) in "A1" and in "A2", and the two moves are twinned.
	 */
	public static QuayCraneInventoryModelBuilder setupTwinDischPlannedToDiffRtgBlocks() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.withSingleTrolleyAndTwoRtgBlocks();
		YardModel yardModel = modelBuilder.getYardModel();

		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A1", 1, 1, 1));
		QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.createDischargeMoveLength20().withDestinationYardPosition(yardModel.coordinate("A2", 1, 1, 1));

		loadMove1.twinWith(loadMove2);

		return modelBuilder;
	}

	/**
	 * Single-trolley fixture on the smallAscBlockWithStraddleTzAndQcTz layout, with the same
	 * literal "QCBR" covering range as craneInvBuilderWithSingleTrolley.
	 */
	public static QuayCraneInventoryModelBuilder craneInvBuilderWithSingleTrolleyForStraddles() {
		YardModel yardModel = YardModelFactory.smallAscBlockWithStraddleTzAndQcTz();
		CheModel cheModel = new CheModel(yardModel);

		QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);

		CheBuilder craneBuilder = builder.createQcWithSingleTrolley();
		craneBuilder.coveringRange(new BasicBlockRange("QCBR", 1, 1, 1, 3, 1, 2, null));

		return builder;
	}

	/**
	 * Same crane and range as craneInvBuilderWithSingleTrolleyForStraddles, on the
	 * twoAscBlockWithStraddleTzAndQcTz layout.
	 */
	public static QuayCraneInventoryModelBuilder craneInvBuilderWithSingleTrolleyForStraddlesAndTwoAscs() {
		YardModel yardModel = YardModelFactory.twoAscBlockWithStraddleTzAndQcTz();
		CheModel cheModel = new CheModel(yardModel);

		QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);

		CheBuilder craneBuilder = builder.createQcWithSingleTrolley();
		craneBuilder.coveringRange(new BasicBlockRange("QCBR", 1, 1, 1, 3, 1, 2, null));

		return builder;
	}

	/**
	 * One load move from A(1,1,1) on the straddle fixture.
	 */
	public static QuayCraneInventoryModelBuilder setupOneLoadMoveForStraddles() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
		YardModel yardModel = modelBuilder.getYardModel();

		modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
		return modelBuilder;
	}

	/**
	 * One discharge move with no destination position, on the straddle fixture.
	 */
	public static QuayCraneInventoryModelBuilder setupOneDischargeMoveForStraddles() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
		modelBuilder.createDischargeMove();
		return modelBuilder;
	}

	/**
	 * Builds its own model from twoAscBlocksWithStraddleTz instead of reusing a base method.
	 */
	@NotNull
	public static QuayCraneInventoryModelBuilder setupInterBlockMoveForStraddles() {
		YardModel yardModel = YardModelFactory.twoAscBlocksWithStraddleTz();
		CheModel cheModel = new CheModel(yardModel);
		QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);
		// The CheBuilder returned here is not kept, so this crane gets no coveringRange call.
		builder.createQcWithSingleTrolley();

		// A single length-20 inter-stack move from "T1" (1,1,1) to "A2" (1,1,1).
		builder.createInterStackMoveLength20().withCurrentYardPosition(yardModel.coordinate("T1", 1, 1, 1))
				.withDestinationYardPosition(yardModel.coordinate("A2", 1, 1, 1));
		return builder;
	}

	/**
	 * Twin length-20 inter-stack moves on the straddle fixture. Both start in "T" at coordinates
	 * that differ only in the third argument (1 and 2), and neither move is given a destination
	 * position.
	 */
	@NotNull
	public static QuayCraneInventoryModelBuilder setupTwinInterBlockMoveForStraddles() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
		YardModel yardModel = modelBuilder.getYardModel();

		QuayCraneInventoryModelBuilder.QcMoveBuilder yardMove1 = modelBuilder.createInterStackMoveLength20()
				.withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1));

		QuayCraneInventoryModelBuilder.QcMoveBuilder yardMove2 = modelBuilder.createInterStackMoveLength20()
				.withCurrentYardPosition(yardModel.coordinate("T", 1, 2, 1));

		yardMove1.twinWith(yardMove2);
		return modelBuilder;
	}
}
