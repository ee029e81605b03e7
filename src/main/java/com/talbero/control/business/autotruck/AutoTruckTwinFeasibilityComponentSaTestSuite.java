package com.talbero.control.business.autotruck;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.business.rtg.harness.RtgFixture;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class AutoTruckTwinFeasibilityComponentSaTestSuite extends BaseN4Test implements HtSchedulerMixin, HtWorkflowMixin {

	/**
	 * Pos slots of the RTG transfer points in the test blocks and of the QC transfer zone.
	 */
	private static final String BLOCK_A_TP1_POS = "T0011.1";
	private static final String BLOCK_A_TP2_POS = "T0031.1";
	/**
	 * Used as the last known position that puts a container at the quay crane transfer zone.
	 */
	private static final String QC_TZ_POS = "QCTZ11.1";
	private static final String BLOCK_A1_TP1_POS = "T10011.1";
	private static final String BLOCK_A1_TP2_POS = "T10031.1";
	private static final String BLOCK_A2_TP1_POS = "T20011.1";
	private static final String BLOCK_A2_TP2_POS = "T20031.1";

	@Override
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(
				CheFixture.INSTANCE,
				CraneInventoryFixture.INSTANCE,
				JobStepConfigurationFixture.INSTANCE,
				WorkInstructionFixture.INSTANCE,
				RtgFixture.INSTANCE
		);
	}

	/**
	 * Vessel discharge moves planned to diff RTG rows.
	 */
	@Test
	public void testVesselDschMovesPlannedToDiffRows() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToRtgRows(1,2);
		final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove1 = modelBuilder.move(0);
		final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove2 = modelBuilder.move(1);
		harness().writeModel(modelBuilder);

		//Both moves are expected to count as twins while the containers are still on the vessel.
		assertMovesAreToOrFromSameBlockOrRow(dschMove1.getWiGkey(), dschMove2.getWiGkey());

		//Move the last known position of the containers to QC so that we can carry them
		updateUfvLastKnownPos(dschMove1.getUfv().getUfvGkey(), QC_TZ_POS);
		updateUfvLastKnownPos(dschMove2.getUfv().getUfvGkey(), QC_TZ_POS);
		updateWiMoveStage(dschMove1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		updateWiMoveStage(dschMove2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// Once both containers sit in the QC transfer zone and are being carried, the planned rows
		// decide the result, so moves planned to rows 1 and 2 stop counting as same block and row,
		// although they did while on the vessel.
		assertMovesAreToOrFromDiffBlocksOrRows(dschMove1.getWiGkey(), dschMove2.getWiGkey());

		//Create a transfer order for the first move to the first position on TP1 row
		createTransferWiToPosition(dschMove1.getWiGkey(), BLOCK_A_TP1_POS, false);
		// A transfer for only the first move must not make the pair match.
		assertMovesAreToOrFromDiffBlocksOrRows(dschMove1.getWiGkey(), dschMove2.getWiGkey());

		//Kill the transfer order assuming the container gets dispatched
		updateWiMoveStage(dschMove1.getWiGkey(), WiMoveStageEnum.COMPLETE);
	}

	/**
	 * Vessel discharge moves are planned to same RTG row.
	 */
	@Test
	public void testVesselDschMovesPlannedToSameRow() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToSameRtgRow();
		final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove1 = modelBuilder.move(0);
		final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove2 = modelBuilder.move(1);
		harness().writeModel(modelBuilder);

		//Both moves are expected to count as twins while the containers are still on the vessel.
		assertMovesAreToOrFromSameBlockOrRow(dschMove1.getWiGkey(), dschMove2.getWiGkey());

		//Move the last known position of the containers to QC so that we can carry them
		updateUfvLastKnownPos(dschMove1.getUfv().getUfvGkey(), QC_TZ_POS);
		updateUfvLastKnownPos(dschMove2.getUfv().getUfvGkey(), QC_TZ_POS);
		updateWiMoveStage(dschMove1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		updateWiMoveStage(dschMove2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// With a shared planned row, moving both containers to the QC transfer zone and starting
		// the carry keeps the pair matched.
		assertMovesAreToOrFromSameBlockOrRow(dschMove1.getWiGkey(), dschMove2.getWiGkey());

		//Create transfer orders for both moves to the first position on TP1 row
		createTransferWiToPosition(dschMove1.getWiGkey(), BLOCK_A_TP1_POS, false);
		createTransferWiToPosition(dschMove2.getWiGkey(), BLOCK_A_TP1_POS, false);
		// Both transfers go to the same transfer point, so the pair must still match.
		assertMovesAreToOrFromSameBlockOrRow(dschMove1.getWiGkey(), dschMove2.getWiGkey());
	}

	/**
	 * Vessel discharge moves with different blocks as plan.
	 */
	@Test
	public void testVesselDschMovesPlannedToDiffBlocks() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToDiffRtgBlocks();
		final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove1 = modelBuilder.move(0);
		final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove2 = modelBuilder.move(1);
		harness().writeModel(modelBuilder);

		//Both moves are expected to count as twins while the containers are still on the vessel.
		assertMovesAreToOrFromSameBlockOrRow(dschMove1.getWiGkey(), dschMove2.getWiGkey());

		//Move the last known position of the containers to QC so that we can carry them
		updateUfvLastKnownPos(dschMove1.getUfv().getUfvGkey(), QC_TZ_POS);
		updateUfvLastKnownPos(dschMove2.getUfv().getUfvGkey(), QC_TZ_POS);
		updateWiMoveStage(dschMove1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		updateWiMoveStage(dschMove2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		assertMovesAreToOrFromDiffBlocksOrRows(dschMove1.getWiGkey(), dschMove2.getWiGkey());

		//Create a transfer order for the first move to the first position on TP1 row of block 1
		createTransferWiToPosition(dschMove1.getWiGkey(), BLOCK_A1_TP1_POS, false);
		// A transfer for only the first move must not make the pair match.
		assertMovesAreToOrFromDiffBlocksOrRows(dschMove1.getWiGkey(), dschMove2.getWiGkey());

		//Kill the transfer order assuming the container gets dispatched
		updateWiMoveStage(dschMove1.getWiGkey(), WiMoveStageEnum.COMPLETE);
	}

	/**
	 * Vessel load moves planned from same RTG row.
	 */
	@Test
	public void testVesselLoadMovesFromSameRow() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();
		final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.move(0);
		final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.move(1);
		harness().writeModel(modelBuilder);

		//Both moves are planned to pull from the same row.
		assertMovesAreToOrFromSameBlockOrRow(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		//Transfer the containers to the TP so that we can carry them
		createTransferWiToPosition(loadMove1.getWiGkey(), BLOCK_A_TP1_POS, true);
		createTransferWiToPosition(loadMove2.getWiGkey(), BLOCK_A_TP1_POS, true);
		updateWiMoveStage(loadMove1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		updateWiMoveStage(loadMove2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// Both loads were transferred to the same transfer point and both are being carried, so
		// the pair must stay matched.
		assertMovesAreToOrFromSameBlockOrRow(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		//Move the last known position of the containers to QC.
		updateUfvLastKnownPos(loadMove1.getUfv().getUfvGkey(), QC_TZ_POS);
		updateUfvLastKnownPos(loadMove2.getUfv().getUfvGkey(), QC_TZ_POS);
		// A later last known position at the QC must not break the match.
		assertMovesAreToOrFromSameBlockOrRow(loadMove1.getWiGkey(), loadMove2.getWiGkey());
	}

	/**
	 * Vessel load moves planned from different RTG rows.
	 */
	@Test
	public void testVesselLoadMovesFromDiffRows() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromRtgRows(1, 2);
		final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.move(0);
		final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.move(1);
		harness().writeModel(modelBuilder);

		//Both moves are planned to pull from different rows.
		assertMovesAreToOrFromDiffBlocksOrRows(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		//Simulate moving the first container to its TP
		createTransferWiToPosition(loadMove1.getWiGkey(), BLOCK_A_TP1_POS, true);
		updateWiMoveStage(loadMove1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// Only the first load has been transferred, so the pair must still differ.
		assertMovesAreToOrFromDiffBlocksOrRows(loadMove1.getWiGkey(), loadMove2.getWiGkey());


		createTransferWiToPosition(loadMove2.getWiGkey(), BLOCK_A_TP2_POS, true);
		updateWiMoveStage(loadMove2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// The test expects that once the second load has been transferred and is also being
		// carried, the component reports the pair as same block and row again, even though the two
		// transfer points differ.
		assertMovesAreToOrFromSameBlockOrRow(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		//Move the last known position of the containers to QC.
		updateUfvLastKnownPos(loadMove1.getUfv().getUfvGkey(), QC_TZ_POS);
		updateUfvLastKnownPos(loadMove2.getUfv().getUfvGkey(), QC_TZ_POS);
		assertMovesAreToOrFromSameBlockOrRow(loadMove1.getWiGkey(), loadMove2.getWiGkey());
	}

	/**
	 * Vessel load moves planned from different RTG blocks.
	 */
	@Test
	public void testVesselLoadMovesFromDiffBlocks() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();
		final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.move(0);
		final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.move(1);
		harness().writeModel(modelBuilder);

		//Both moves are planned to pull from different blocks.
		assertMovesAreToOrFromDiffBlocksOrRows(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		//Simulate moving the first container to its TP
		createTransferWiToPosition(loadMove1.getWiGkey(), BLOCK_A1_TP1_POS, true);
		updateWiMoveStage(loadMove1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// Only the first load has been transferred, so the pair must still differ.
		assertMovesAreToOrFromDiffBlocksOrRows(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		createTransferWiToPosition(loadMove2.getWiGkey(), BLOCK_A2_TP1_POS, true);
		updateWiMoveStage(loadMove2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// As with rows, once both loads have been transferred and are being carried, the pair is
		// expected to count as same block and row, although the transfer points lie in different
		// blocks.
		assertMovesAreToOrFromSameBlockOrRow(loadMove1.getWiGkey(), loadMove2.getWiGkey());

		//Move the last known position of the containers to QC.
		updateUfvLastKnownPos(loadMove1.getUfv().getUfvGkey(), QC_TZ_POS);
		updateUfvLastKnownPos(loadMove2.getUfv().getUfvGkey(), QC_TZ_POS);
		assertMovesAreToOrFromSameBlockOrRow(loadMove1.getWiGkey(), loadMove2.getWiGkey());
	}

	/**
	 * Inter-block moves with TPs in same row and block should be twins.
	 */
	@Test
	public void testInterBlockMovesFromSameRowToSameRow() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMove(1, 1, 1, 1);
		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.move(0);
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.move(1);
		harness().writeModel(modelBuilder);

		//Both moves are planned from same row and same block
		assertMovesAreToOrFromSameBlockOrRow(move1.getWiGkey(), move2.getWiGkey());

		//Transfer the containers to block 1 row 1.
		createTransferWiToPosition(move1.getWiGkey(), BLOCK_A1_TP1_POS, true);
		createTransferWiToPosition(move2.getWiGkey(), BLOCK_A1_TP1_POS, true);
		updateWiMoveStage(move1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		updateWiMoveStage(move2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		assertMovesAreToOrFromSameBlockOrRow(move1.getWiGkey(), move2.getWiGkey());

		//Transfer both containers on to block 2 row 1.
		createTransferWiToPosition(move1.getWiGkey(), BLOCK_A2_TP1_POS, false);
		createTransferWiToPosition(move2.getWiGkey(), BLOCK_A2_TP1_POS, false);
		// Both moves get second-leg transfers to the same transfer point, so the pair must still
		// count as same block and row.
		assertMovesAreToOrFromSameBlockOrRow(move1.getWiGkey(), move2.getWiGkey());
	}

	/**
	 * Inter-block moves from the same row to different rows.
	 */
	@Test
	public void testInterBlockMovesFromSameRowToDiffRows() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMove(1, 1, 1, 2);
		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.move(0);
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.move(1);
		harness().writeModel(modelBuilder);

		//Both moves are planned from same row and same block
		assertMovesAreToOrFromSameBlockOrRow(move1.getWiGkey(), move2.getWiGkey());

		//Transfer the containers to block 1 row 1.
		createTransferWiToPosition(move1.getWiGkey(), BLOCK_A1_TP1_POS, true);
		createTransferWiToPosition(move2.getWiGkey(), BLOCK_A1_TP1_POS, true);
		updateWiMoveStage(move1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		updateWiMoveStage(move2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// Both containers share one transfer point, yet the pair is expected to differ once both
		// are being carried, so here the differing destinations decide the result rather than the
		// shared source.
		assertMovesAreToOrFromDiffBlocksOrRows(move1.getWiGkey(), move2.getWiGkey());

		//Now when WI1 is killed it will move to block 2 row 1 and WI2 will remain in block 1 row 1
		createTransferWiToPosition(move1.getWiGkey(), BLOCK_A2_TP1_POS, false);
		// Only the first move is redirected to block 2 while the second stays in block 1, so the
		// pair must still differ.
		assertMovesAreToOrFromDiffBlocksOrRows(move1.getWiGkey(), move2.getWiGkey());
		// Marking the first move complete ends the test with its transfer no longer open.
		updateWiMoveStage(move1.getWiGkey(), WiMoveStageEnum.COMPLETE);
	}

	/**
	 * Inter-block moves from different rows to different rows should not be twins.
	 */
	@Test
	public void testInterBlockMovesFromDiffRowsToDiffRow() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMove(1, 2, 1, 2);
		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.move(0);
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.move(1);
		harness().writeModel(modelBuilder);

		//Both moves are planned from different rows
		assertMovesAreToOrFromDiffBlocksOrRows(move1.getWiGkey(), move2.getWiGkey());

		//Transfer the containers to block 1, row 1 and row 2 respectively.
		createTransferWiToPosition(move1.getWiGkey(), BLOCK_A1_TP1_POS, true);
		updateWiMoveStage(move1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// Only the first move is being carried, so the pair must still differ.
		assertMovesAreToOrFromDiffBlocksOrRows(move1.getWiGkey(), move2.getWiGkey());
		createTransferWiToPosition(move2.getWiGkey(), BLOCK_A1_TP2_POS, true);
		updateWiMoveStage(move2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// Both moves are being carried, but from different rows, so the pair must still differ.
		assertMovesAreToOrFromDiffBlocksOrRows(move1.getWiGkey(), move2.getWiGkey());

		//Now when WI1 is killed it will move to block 2 row 1 and WI2 will remain in block 1 row 2
		createTransferWiToPosition(move1.getWiGkey(), BLOCK_A2_TP1_POS, false);
		// Redirecting only the first move to block 2 must not make the pair match, since the
		// second stays at its row-2 transfer point.
		assertMovesAreToOrFromDiffBlocksOrRows(move1.getWiGkey(), move2.getWiGkey());
		// Marking the first move complete ends the test with its transfer no longer open.
		updateWiMoveStage(move1.getWiGkey(), WiMoveStageEnum.COMPLETE);
	}

	/**
	 * Inter-block moves from different rows to the same row.
	 */
	@Test
	public void testInterBlockMovesFromDiffRowToSameRow() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMove(1, 2, 2, 2);
		QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = modelBuilder.move(0);
		QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = modelBuilder.move(1);
		harness().writeModel(modelBuilder);

		//Both moves are planned from different rows
		assertMovesAreToOrFromDiffBlocksOrRows(move1.getWiGkey(), move2.getWiGkey());

		//Transfer the containers to block 1, row 1 and row2 respectively
		createTransferWiToPosition(move1.getWiGkey(), BLOCK_A1_TP1_POS, true);
		updateWiMoveStage(move1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// Only the first move is being carried, so the pair must still differ.
		assertMovesAreToOrFromDiffBlocksOrRows(move1.getWiGkey(), move2.getWiGkey());
		createTransferWiToPosition(move2.getWiGkey(), BLOCK_A1_TP2_POS, true);
		updateWiMoveStage(move2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		// Starting from different rows, the pair is expected to count as same block and row once
		// both are being carried, matching the same-row destination used for this setup.
		assertMovesAreToOrFromSameBlockOrRow(move1.getWiGkey(), move2.getWiGkey());

		//Now when WIs1&2  is killed it will move to block 2 row 2
		createTransferWiToPosition(move1.getWiGkey(), BLOCK_A2_TP2_POS, false);
		createTransferWiToPosition(move2.getWiGkey(), BLOCK_A2_TP2_POS, false);
		// Both moves get second-leg transfers to the same block 2 row, so the pair must still
		// count as same block and row.
		assertMovesAreToOrFromSameBlockOrRow(move1.getWiGkey(), move2.getWiGkey());
	}

	/**
	 * Assert the two moves are to or from the same block and row
	 *
	 * @param inWiGkey
	 * @param inTwinWiGkey
	 */
	private void assertMovesAreToOrFromSameBlockOrRow(@NotNull final Long inWiGkey, @NotNull final Long inTwinWiGkey) {
		// Each helper opens its own session, so this check sees whatever state the helper calls
		// before it left, and the order of steps in each test matters.
		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
			WorkInstruction twinWi = (WorkInstruction) getEntity(WorkInstruction.class, inTwinWiGkey);
			// The first move is passed first and its twin second; both assertion helpers call the
			// same predicate and differ only in the expected result.
			Assert.assertTrue(AutoTruckTwinFeasibilityComponent.areTwinsToOrFromSameBlockAndSameRow(wi, twinWi));
		});
	}

	/**
	 * Assert that the two moves are not to or from the same block and row
	 *
	 * @param inWiGkey
	 * @param inTwinGkey
	 */
	private void assertMovesAreToOrFromDiffBlocksOrRows(@NotNull final Long inWiGkey, @NotNull final Long inTwinGkey) {
		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
			WorkInstruction twinWi = (WorkInstruction) getEntity(WorkInstruction.class, inTwinGkey);
			// Uses the same predicate as the same-row check with the expectation inverted.
			Assert.assertFalse(AutoTruckTwinFeasibilityComponent.areTwinsToOrFromSameBlockAndSameRow(wi, twinWi));
		});
	}

	private Long getYardPosGkey(@NotNull final String inPosSlot) {
		// Returns the gkey of the position's bin, not of the position itself; the slot must
		// resolve to a yard bin in the thread's yard.
		return (Long) session().openAndGet(() -> createYardPosition(inPosSlot).getPosBin().getAbnGkey());
	}

	private LocPosition createYardPosition(@NotNull final String inInS) throws BizViolation {
		// All test positions are created for a 20-foot basic length, and a slot the yard cannot
		// resolve raises BizViolation.
		return LocPosition.createYardPosition(ContextHelper.getThreadYard(), inInS, null, EquipBasicLengthEnum.BASIC20, true);
	}

	/**
	 * Updated the passed in unit UFV's last known position for the passed in pos slot
	 *
	 * @param inUfvGkey
	 * @param inPosSlot
	 */
	private void updateUfvLastKnownPos(@NotNull final Long inUfvGkey, @NotNull final String inPosSlot) {
		session().openAndRun(() -> {
			LocPosition tpPos = createYardPosition(inPosSlot);
			UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, inUfvGkey);
			// The current time is recorded as the time of the last known position.
			ufv.updateLastKnownPosition(tpPos, new Date());
		});
	}

	/**
	 * Private work instruction to transfer position helper.
	 *
	 * @param inWiGkey - WI gkey to transfer this position
	 * @param inPosSlot  - position slot to send this work instruction to
	 * @return - The gkey of the transfer position used to created this WI.
	 */
	@NotNull
	private Long createTransferWiToPosition(@NotNull final Long inWiGkey,
											@NotNull final String inPosSlot,
											final boolean inInsertBeforeItvWi) {
		// The bin gkey is looked up in a session of its own before the transfer WI is created.
		final Long tpPosGkey = getYardPosGkey(inPosSlot);
		createTransferWi(tpPosGkey, inWiGkey, inInsertBeforeItvWi);
		return tpPosGkey;
	}

	/**
	 * Update the WI hydrated via gkey with the passed in move stage enum.
	 *
	 * @param inWiGKey
	 * @param inWiMoveStageEnum
	 */
	private void updateWiMoveStage(@NotNull final Long inWiGKey, @NotNull final WiMoveStageEnum inWiMoveStageEnum) {
		session().openAndRun(() -> {
			WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
			// A gkey that does not hydrate fails the test here instead of failing later with a
			// null dereference.
			Assert.assertNotNull(wi);
			wi.updateWiMoveStage(inWiMoveStageEnum);
		});
	}
}
