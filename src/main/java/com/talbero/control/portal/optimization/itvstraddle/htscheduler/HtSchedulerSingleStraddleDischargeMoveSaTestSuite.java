package com.talbero.control.portal.optimization.itvstraddle.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.harness.StraddleCarrierSchedulerMixin;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;
import java.util.Objects;

import org.junit.Test;

/**
 * Test suite for scheduling of single discharge moves.
 *<p>This test suite contains test cases where one straddle is available for scheduling with one vessel move in the queue.
 */
public class HtSchedulerSingleStraddleDischargeMoveSaTestSuite extends BaseN4Test implements StraddleCarrierSchedulerMixin {

	/**
	 * The crane inventory fixture is needed because the discharge move is built from the quay
	 * crane inventory model.
	 */
	@Override
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE);
	}

	/**
	 * One straddle and one CARRY_READY discharge move at the backreach, with nothing else
	 * competing for the straddle.
	 */
	@Test
	public void testSingleDischargeMove() throws BizViolation {

		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
		CheBuilder strad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		modelBuilder.getYardModel();
		// Carry ready, so it is simulated as a discharge move that has already been put down at the backreach.
		QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove = modelBuilder.createDischargeMove()
				.withMoveStage(WiMoveStageEnum.CARRY_READY)
				.moveToBackreach();

		harness().writeModels(modelBuilder);
		layoutYard();
		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
		runScScheduler(poolGkey);

		assertMoveScheduled(dischargeMove.getWiGkey());
	}

	@Test
	public void testSingleDischargeMoveNotScheduledDueToWeight() throws BizViolation {

		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
		// A max weight of 30000 kg is below the 35000 kg container set below. No straddle in the
		// pool can lift it, so the move must stay unscheduled.
		CheBuilder strad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL").withCheMaxWeightCapabilityInKg(30000.0);

		modelBuilder.getYardModel();
		// Carry ready, so it is simulated as a discharge move that has already been put down at the backreach.
		QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove = modelBuilder.createDischargeMove()
				.withMoveStage(WiMoveStageEnum.CARRY_READY)
				.moveToBackreach()
				.withGrossContainerWeight(35000.0);

		harness().writeModels(modelBuilder);
		layoutYard();
		Long poolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
		runScScheduler(poolGkey);

		assertMoveNotScheduled(dischargeMove.getWiGkey());
	}

}
