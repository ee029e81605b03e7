/*
 * Checks that, once an AGV has received a load move's container and been dispatched laden, running
 * the component for the point of work marks that AGV busy. The same delivery work assignment must
 * also appear among the model's ongoing-move entries. The Parameterized runner builds the suite
 * once per row of parameters(), and the @Before hook applies the cache flag before each test
 * writes its models. The test then runs in order: build and write the models, complete the
 * receive, dispatch, run the component, and assert.
 */
package com.talbero.control.business.agv.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.business.htscheduler.reader.ActiveItvDeliverWaFinderComponent;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.testharness.WorkInstructionFixture;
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

@RunWith(Parameterized.class)
public class ActiveItvDeliverWaFinderComponentSaTestSuite extends BaseN4Test
		implements LiveDataCacheMixin,
		HtSchedulerMixin,
		HtWorkflowMixin {

	/**
	 * The runner fills this from each parameter row, so every test runs once with the live data
	 * cache on and once with it off.
	 */
	@Parameterized.Parameter(0)
	public Boolean _useLiveDataCache;

	@Override
	protected Collection<TestFixture> getFixtures() {
		// These fixtures supply the CHE, crane inventory and work instruction data that the model
		// builders and harness calls need.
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

	/**
	 * This runs before each test body, so the cache mode is set before any model is written or
	 * read.
	 */
	@Before
	public void configureLiveDataCache() {
		setLiveDataCacheEnabled(_useLiveDataCache);
	}

	@SuppressWarnings("SameParameterValue")
	@Test
	public void findOneItvDeliverWa() {
		// Create one laden move
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();

		// Create an ITV
		CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");

		// Write N4 models
		harness().writeModels(modelBuilder);

		// Complete the ITV receive for the move
		completeItvReceiveForMove(modelBuilder.lastMove().getWiGkey(), agv.getCheGkey());

		// The returned key identifies the work assignment that the dispatch created; the last
		// assertion looks for this exact key among the map's values.
		Long itvDeliverWaGKey = dispatchLadenItv(agv.getCheGkey());

		// Run the data provider component for the POW
		IHtSchedulerModel model = executeDataProviderComponentForPow(modelBuilder.getPowGkey(), ActiveItvDeliverWaFinderComponent.class);

		// Check that the ITV is busy with the deliver work assignment
		Assert.assertNotNull(model);
		Assert.assertTrue(model.isBusy(agv.getCheGkey()));
		// The check is on values, not keys, so it passes whatever key the model files the
		// assignment under.
		Assert.assertTrue(model.getOngoingMoveWaMap().containsValue(itvDeliverWaGKey));
	}
}
