/*
 * Exercises EcEventFinderComponent with EasyMock. Three tests each make one shouldRun check fail
 * and verify that only the mocks read up to that check were called. A fourth runs doRun against a
 * real model with a mocked accessor and checks that the accessor's map lands on the model. Each
 * test builds its own context holding only the dependencies its path touches.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class EcEventFinderComponentMockSaTestSuite {

	@Test
	public void testScheduleToBusyDisabled() {

		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerConfigProvider config = EasyMock.createMock(IHtSchedulerConfigProvider.class);
		EasyMock.expect(config.scheduleToBusyEnabled()).andReturn(false).times(1);
		EasyMock.replay(config);
		// No model is put in the context, because the false flag should stop shouldRun before the
		// model is read. verify then confirms the flag was read exactly once.
		context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, config);

		EcEventFinderComponent component = new EcEventFinderComponent();
		component.setContext(context);

		Assert.assertFalse("component should not run if schedule to busy is not enabled", component.shouldRun());
		EasyMock.verify(config);
	}

	@Test
	public void testNoCheReadyForScheduling() {

		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerConfigProvider config = EasyMock.createMock(IHtSchedulerConfigProvider.class);
		IHtSchedulerModel model = EasyMock.createMock(IHtSchedulerModel.class);
		EasyMock.expect(config.scheduleToBusyEnabled()).andReturn(true).times(1);
		// An empty list fails the second check. getOngoingMoveWaMap has no expectation, so the
		// mock would fail the test if shouldRun went on to the third check.
		EasyMock.expect(model.getChesReadyForScheduling()).andReturn(ImmutableList.of()).times(1);
		EasyMock.replay(config, model);
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, config);

		EcEventFinderComponent component = new EcEventFinderComponent();
		component.setContext(context);

		Assert.assertFalse("component should not run if no ready che exists on model", component.shouldRun());
		EasyMock.verify(config, model);
	}

	@Test
	public void testNoActiveDeliverWa() {

		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerConfigProvider config = EasyMock.createMock(IHtSchedulerConfigProvider.class);
		IHtSchedulerModel model = EasyMock.createMock(IHtSchedulerModel.class);
		EasyMock.expect(config.scheduleToBusyEnabled()).andReturn(true).times(1);
		// One mocked CHE only makes the list non-empty; its methods are never called.
		EasyMock.expect(model.getChesReadyForScheduling()).andReturn(ImmutableList.of(EasyMock.createMock(IHtChe.class))).times(1);
		// An empty map fails the third check, after both earlier checks passed.
		EasyMock.expect(model.getOngoingMoveWaMap()).andReturn(ImmutableMap.of()).times(1);
		EasyMock.replay(config, model);
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, config);

		EcEventFinderComponent component = new EcEventFinderComponent();
		component.setContext(context);

		Assert.assertFalse("component should not run if no active deliver wa exists on model", component.shouldRun());
		EasyMock.verify(config, model);
	}

	@Test
	public void testAddWaEcEventMapToModel() {

		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		// A real model is used so the test can read back what doRun stored.
		IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		IHtSchedulerDataAccessor accessor =  EasyMock.createMock(IHtSchedulerDataAccessor.class);
		Long waGkey = 2L;
		String ecEventType = "TYDR";
		// The anyObject matchers accept any key collection and type list. The model holds no
		// ongoing moves, so the accessor receives an empty key list, yet its canned result is
		// still stored.
		EasyMock.expect(accessor.findEcEventByWa((Collection) EasyMock.anyObject(), (List) EasyMock.anyObject())).andReturn(ImmutableMap.of(waGkey, ecEventType)).times(1);
		EasyMock.replay(accessor);
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);

		EcEventFinderComponent component = new EcEventFinderComponent();
		component.setContext(context);
		// Calling doRun directly bypasses shouldRun, so no config or ready CHE is needed.
		component.doRun();

		// Expects exactly the single entry the mock returned, 2 mapped to "TYDR".
		Assert.assertEquals("One deliver WA should exist on the model", 1, model.getOngoingWaEcEventMap().size());
		Assert.assertTrue("Expected WA gkey should exist on the model", model.getOngoingWaEcEventMap().containsKey(waGkey));
		Assert.assertEquals("EC Event type should match expected type",  ecEventType, model.getOngoingWaEcEventMap().get(waGkey));
		EasyMock.verify(accessor);
	}
}
