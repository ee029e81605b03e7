/*
 * Checks whether a CHE that is busy with a laden delivery is kept in or dropped from the model's
 * CHEs ready for scheduling. The outcome depends on the scheduler config. With the default
 * provider the busy AGV stays in the list; with setScheduleToBusy(false) it is left out. Both busy
 * tests set up the same state in the same order: write the models, complete the ITV receive, then
 * dispatch laden. They differ only in the config passed to the component. A further test runs the
 * component for a point of work with no work instructions. Every test runs twice, with the live
 * data cache on and off.
 */
package com.talbero.control.business.agv.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.TestHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.business.htscheduler.reader.FilterBusyItvComponent;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.yard.testharness.LiveDataCacheMixin;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class FilterBusyItvComponentSaTestSuite extends BaseN4Test
		implements LiveDataCacheMixin,
				HtSchedulerMixin,
				HtWorkflowMixin {

	/**
	 * The runner fills this from each parameter row, so each test runs once with the live data
	 * cache on and once with it off.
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
		// An AGV is created even though there are no moves, so the component has a CHE to process
		// while the work instruction set is empty.
		modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");

		harness().writeModels(modelBuilder);

		IHtSchedulerModel model = executeDataProviderComponentForPow(modelBuilder.getPowGkey(), FilterBusyItvComponent.class);

		// Only a non-null model is required; the case shows the component completes for a point of
		// work without moves rather than what it filters.
		Assert.assertNotNull(model);
	}

	@Test
	public void shouldConsiderBusyAgv() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
		harness().writeModels(modelBuilder);
		completeItvReceiveForMove(modelBuilder.lastMove().getWiGkey(), agv.getCheGkey());
		dispatchLadenItv(agv.getCheGkey());

		// This overload takes no config provider, so the component's default config applies; with
		// it the busy AGV is expected to remain ready for scheduling.
		IHtSchedulerModel model = executeDataProviderComponentForPow(modelBuilder.getPowGkey(), FilterBusyItvComponent.class);
		assertCheInModel(model, agv.getCheGkey(), true);
	}

	@Test
	public void shouldFilterBusyAgv() {
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
		CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
		harness().writeModels(modelBuilder);
		completeItvReceiveForMove(modelBuilder.lastMove().getWiGkey(), agv.getCheGkey());
		dispatchLadenItv(agv.getCheGkey());

		// This differs from shouldConsiderBusyAgv only in this provider with
		// setScheduleToBusy(false), so the same busy AGV must now be missing from the list.
		IHtSchedulerModel model = executeDataProviderComponentForPow(
				modelBuilder.getPowGkey(),
				new TestHtSchedulerConfigProvider().setScheduleToBusy(false),
				FilterBusyItvComponent.class);

		assertCheInModel(model, agv.getCheGkey(), false);
	}

	/**
	 * Gives true when any CHE in the ready list has the given key and false for an empty list,
	 * then compares that with the expected flag so one helper can assert both presence and
	 * absence.
	 */
	private static void assertCheInModel(@NotNull IHtSchedulerModel inModel, @NotNull Long inItvGkey, boolean inMustBeInModel) {
		boolean cheFoundInModel = false;
		for (IHtChe htChe : inModel.getChesReadyForScheduling()) {
			// The Long keys are compared with equals, by value; == on boxed Longs compares object
			// identity and can fail for equal keys.
			if (htChe.getCheGkey().equals(inItvGkey)) {
				cheFoundInModel = true;
			}
		}

		Assert.assertEquals(inMustBeInModel, cheFoundInModel);
	}
}
