package com.talbero.control.business.agv.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.harness.StraddleCarrierSchedulerMixin;
import com.talbero.control.business.htscheduler.reader.WorkInstructionProviderComponent;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.LiveDataCacheMixin;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * This Suite class contains test cases related to WorkInstructionProviderComponent.
 */
@RunWith(Parameterized.class)
public class WorkInstructionProviderComponentSaTestSuite extends BaseN4Test
		implements LiveDataCacheMixin,
		StraddleCarrierSchedulerMixin {

	/**
	 * Every test in this class runs twice: once with the live data cache enabled and once with it
	 * disabled.
	 */
	@Parameterized.Parameter(0)
	public Boolean _useLiveDataCache;

	@Override
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(
				CheFixture.INSTANCE,
				CraneInventoryFixture.INSTANCE,
				WorkInstructionFixture.INSTANCE);
	}

	@Parameterized.Parameters(name = "useLiveDataCache={0}")
	public static Collection<Object[]> parameters() {
		return Arrays.asList(new Object[][]{
				{Boolean.TRUE}, {Boolean.FALSE}
		});
	}

	@Before
	public void configureLiveDataCache() {
		setLiveDataCacheEnabled(_useLiveDataCache);
	}

	@SuppressWarnings("SameParameterValue")
	@Test
	public void runForPowWithNoMoves() {
		//Create a model with no WI
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
		modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
		harness().writeModels(modelBuilder);

		IHtSchedulerModel model = executeDataProviderComponentForPow(modelBuilder.getPowGkey(), WorkInstructionProviderComponent.class);

		// With no work instruction on the POW, both the work instruction map and the UFV list must
		// come back empty rather than null.
		Assert.assertTrue(model.getWiMap().isEmpty());
		Assert.assertTrue(model.getUfvList().isEmpty());

	}

	@SuppressWarnings("SameParameterValue")
	@Test
	public void runForOneIdealLoadMove() {
		// Create one laden move
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();

		// Create an ITV
		modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");

		// Write N4 models
		harness().writeModels(modelBuilder);

		// Run the data provider component for the POW
		IHtSchedulerModel model = executeDataProviderComponentForPow(modelBuilder.getPowGkey(), WorkInstructionProviderComponent.class);

		// Check if the model has lifts/drops
		Assert.assertTrue(model.getWiMap().size() == 1);
		// One load move yields exactly one candidate move and one predicted UFV.
		Assert.assertTrue(model.getUfvList().size() == 1);

		// Check if the predicted UFVs is correct
		Assert.assertEquals(modelBuilder.lastMove().getUfv().getUfvGkey(), model.getUfvGkey(modelBuilder.lastMove().getWiGkey()));

		// Check the candidate Move
		IHtCandidateMove candidateMove = model.getWiMap().values().iterator().next();
		// The candidate move's work queue must point to the builder's quay crane, matched by both
		// gkey and name.
		Assert.assertEquals(modelBuilder.getCrane().getCheGkey(), candidateMove.getHtWorkQueue().getCraneGkey());
		Assert.assertEquals(modelBuilder.getCraneName(), candidateMove.getHtWorkQueue().getCraneName());
	}

	/**
	 * This is the same load move as runForOneIdealLoadMoveForStraddles, except the straddle
	 * already holds a work assignment for it. Under the straddle carrier config, that move must
	 * drop out.
	 */
	@Test
	public void runForOneIdealLoadMoveForStraddlesWithBusyChe() {
		// Create one laden move
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();

		// Create a straddle carrier
		CheBuilder straddle = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		// Write N4 models
		harness().writeModels(modelBuilder);

		// create work assignment for straddle carrier
		Long waGkey = session().openAndGet(() -> {
			// The straddle and the work instruction are hydrated inside the opened session. The
			// new work assignment, with purpose UNKNOWN, is then set on the work instruction,
			// which ties the move to the straddle.
			Che sc = Che.hydrate(straddle.getCheGkey());
			WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.lastMove().getWiGkey());
			WorkAssignment wa = getWorkAssignmentManager().createWorkAssignment(sc, WaMovePurposeEnum.UNKNOWN);
			assert wi != null;
			wi.updateWiCheWorkAssignment(wa);
			return wa.getWorkassignmentGkey();
		});

		// Run the data provider component for the POW with the straddle carrier configuration
		IHtSchedulerModel model = executeDataProviderComponentForPow(
				modelBuilder.getPowGkey(),
				StraddleCarrierSchedulerMixin.getStraddleCarrierConfigProvider(),
				WorkInstructionProviderComponent.class);


		// Check if the model has no lifts/drops for filtered out moves with busy SCs
		Assert.assertEquals(0, model.getWiMap().size());
		// The only move is filtered out, so no UFV is predicted and none can be found for that
		// work instruction.
		Assert.assertEquals(0, model.getUfvList().size());

		// Check if the predicted UFVs exclude the one with busy SC
		Assert.assertNotEquals(modelBuilder.lastMove().getUfv().getUfvGkey(), model.getUfvGkey(modelBuilder.lastMove().getWiGkey()));

		// Check that there is no candidate Move
		Assert.assertEquals(0, model.getWiMap().values().size());
	}

	/**
	 * With no work assignment on the straddle, the same load move stays a candidate under the
	 * straddle carrier config.
	 */
	@Test
	public void runForOneIdealLoadMoveForStraddles() {
		// Create one laden move
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();

		// Create a straddle carrier
		modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		// Write N4 models
		harness().writeModels(modelBuilder);

		// Run the data provider component for the POW with the straddle carrier configuration
		IHtSchedulerModel model = executeDataProviderComponentForPow(
				modelBuilder.getPowGkey(),
				StraddleCarrierSchedulerMixin.getStraddleCarrierConfigProvider(),
				WorkInstructionProviderComponent.class);


		// Check if the model has lifts/drops
		Assert.assertEquals(1, model.getWiMap().size());
		Assert.assertEquals(1, model.getUfvList().size());

		// Check if the predicted UFVs is correct
		Assert.assertEquals(modelBuilder.lastMove().getUfv().getUfvGkey(), model.getUfvGkey(modelBuilder.lastMove().getWiGkey()));

		// Check the candidate Move
		IHtCandidateMove candidateMove = model.getWiMap().values().iterator().next();
		Assert.assertEquals(modelBuilder.getCrane().getCheGkey(), candidateMove.getHtWorkQueue().getCraneGkey());
		Assert.assertEquals(modelBuilder.getCraneName(), candidateMove.getHtWorkQueue().getCraneName());
	}

	/**
	 * A discharge move is picked up under the straddle carrier config just like a load move. It
	 * gives one candidate move on the builder's crane.
	 */
	@Test
	public void runForOneIdealDischargeMoveForStraddles() {
		// Create one discharge move
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMove();

		// Create a straddle carrier for discharge move
		modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");

		// Write N4 models
		harness().writeModels(modelBuilder);

		// Run the data provider component for the POW with the straddle carrier configuration
		IHtSchedulerModel model = executeDataProviderComponentForPow(
				modelBuilder.getPowGkey(),
				StraddleCarrierSchedulerMixin.getStraddleCarrierConfigProvider(),
				WorkInstructionProviderComponent.class);


		// Check if the model has lifts/drops
		Assert.assertEquals(1, model.getWiMap().size());
		Assert.assertEquals(1, model.getUfvList().size());

		// Check if the predicted UFVs is correct
		Assert.assertEquals(modelBuilder.lastMove().getUfv().getUfvGkey(), model.getUfvGkey(modelBuilder.lastMove().getWiGkey()));

		// Check the candidate Move
		IHtCandidateMove candidateMove = model.getWiMap().values().iterator().next();
		Assert.assertEquals(modelBuilder.getCrane().getCheGkey(), candidateMove.getHtWorkQueue().getCraneGkey());
		Assert.assertEquals(modelBuilder.getCraneName(), candidateMove.getHtWorkQueue().getCraneName());
	}

	/**
	 * An inter-block move has no POW in this setup, so the component runs for the owning pool of
	 * the AGV instead.
	 */
	@SuppressWarnings("SameParameterValue")
	@Test
	public void runForOneIdealInterBlockMove() {
		// Create one inter-block move
		WiModel wiModel = WiModelFactory.setupOneInterBlockMove();

		// Create an ITV
		CheBuilder agv = wiModel.getCheModel().createAgv().withPool("AGV_POOL");

		// Write N4 models
		harness().writeModels(wiModel);

		// Run the data provider component for the owning pool of the ITV
		IHtSchedulerModel model = executeDataProviderComponentForOwningPool(agv.getCheGkey(), WorkInstructionProviderComponent.class);

		// Check if the model has lifts/drops
		Assert.assertTrue(model.getWiMap().size() == 1);
		// One inter-block move yields exactly one candidate move and one predicted UFV.
		Assert.assertTrue(model.getUfvList().size() == 1);

		// Check if the predicted UFVs is correct
		Assert.assertEquals(wiModel.lastMove().getUfv().getUfvGkey(), model.getUfvGkey(wiModel.lastMove().getWiGkey()));

		IHtCandidateMove candidateMove = model.getWiMap().values().iterator().next();
	}
}
