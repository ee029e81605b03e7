/*
 * Tests CheProviderComponent against a model held in a real context, without touching the data
 * accessor. The fetch tests build a partial mock that stubs findItvs and logChes, so fetchItvs
 * runs its real code over a canned list. The auto truck tests use a real component over CHEs added
 * straight to the model. A last test checks that supported CHE kinds come from the config provider
 * unchanged.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import java.util.Date;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;

public class CheProviderComponentMockSaTestSuite  {

	@Test
	public void testFetchNoItvs() {
		final IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
		expect(configProvider.getSupportedCheKinds()).andReturn(ImmutableList.of(CheKindEnum.AGV));
		// Only findItvs and logChes are mocked; fetchItvs itself and the model updates run for
		// real.
		final CheProviderComponent component = createMockBuilder(CheProviderComponent.class)
				.addMockedMethod("findItvs")
				.addMockedMethod("logChes").createMock();

		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);
		component.setContext(context);

		// anyObject accepts whatever pool gkey the model supplies, and the empty list drives the
		// no-ITV path.
		EasyMock.expect(component.findItvs(anyObject())).andReturn(ImmutableList.of());
		// Calling the void method while recording registers it as expected; expectLastCall makes
		// that explicit, with the default of exactly once.
		component.logChes(anyObject(), anyString());
		expectLastCall();
		EasyMock.replay(component);

		component.fetchItvs();

		// The empty query result still reaches addChes, so the model's CHE list must stay empty.
		Assert.assertTrue("Expecting no Ches in the Che list", model.getCheList().isEmpty());
		EasyMock.verify(component);
	}

	@Test
	public void testFetchItvs() {
		final IHtChe htChe = EasyMock.createMock(IHtChe.class);
		final IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
		expect(configProvider.getSupportedCheKinds()).andReturn(ImmutableList.of(CheKindEnum.AGV));
		final CheProviderComponent component = createMockBuilder(CheProviderComponent.class)
				.addMockedMethod("findItvs")
				.addMockedMethod("logChes").createMock();

		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);
		component.setContext(context);

		EasyMock.expect(component.findItvs(anyObject())).andReturn(ImmutableList.of(htChe));
		// Exactly one getCheGkey call on the CHE is expected during the fetch; a second call fails
		// at once and a missing one fails at verify.
		EasyMock.expect(htChe.getCheGkey()).andReturn(1L).once();
		component.logChes(anyObject(), anyString());
		expectLastCall();
		EasyMock.replay(component, htChe);

		component.fetchItvs();

		// A size of 1 and identity with the mocked CHE show that the element returned by findItvs
		// was added to the model as is.
		org.junit.Assert.assertEquals("Expecting one Che in the model Che list", 1L, model.getCheList().size());
		org.junit.Assert.assertEquals("Expected Che should exist in the model Che list", htChe, model.getCheList().get(0));
		EasyMock.verify(component, htChe);
	}

	@Test
	public void testAgvIsNotAutoTruckPool() {
		final IHtChe htChe = EasyMock.createMock(IHtChe.class);
		// The expectations are recorded and replayed before the model is filled, because
		// setChePoolCheKind asks each CHE only isAutoTruck, so the getCheGkey call has to come
		// from the model.
		expect(htChe.getCheGkey()).andReturn(1L);
		expect(htChe.isAutoTruck()).andReturn(false);
		EasyMock.replay(htChe);

		final IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		// A plain component is enough here: setChePoolCheKind reads only the model, so no config
		// provider is put in the context.
		final CheProviderComponent component = new CheProviderComponent();

		model.addChes(ImmutableList.of(htChe));

		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		component.setContext(context);

		component.setChePoolCheKind();

		Assert.assertFalse(model.isAutoTruckPool());
		EasyMock.verify(htChe);
	}

	@Test
	public void testIsAutoTruckPool() {
		final IHtChe htChe1 = EasyMock.createMock(IHtChe.class);
		final IHtChe htChe2 = EasyMock.createMock(IHtChe.class);

		final IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		final CheProviderComponent component = new CheProviderComponent();

		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		component.setContext(context);

		// A mixed pool of one non-auto CHE and one auto truck, so anyMatch yields true and the
		// model is flagged as an auto truck pool.
		expect(htChe1.isAutoTruck()).andReturn(false);
		expect(htChe2.isAutoTruck()).andReturn(true);
		expect(htChe1.getCheGkey()).andReturn(1L);
		expect(htChe2.getCheGkey()).andReturn(2L);
		EasyMock.replay(htChe1, htChe2);

		model.addChes(ImmutableList.of(htChe1, htChe2));

		component.setChePoolCheKind();

		Assert.assertTrue(model.isAutoTruckPool());
		EasyMock.verify(htChe1, htChe2);
	}

	@Test
	public void testSupportedCheKinds(){
		IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

		IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
		// The config mock returns SC, and it must appear in the component's list because
		// getSupportedCheKinds only delegates to the provider.
		EasyMock.expect(configProvider.getSupportedCheKinds()).andReturn(ImmutableList.of(CheKindEnum.SC));
		EasyMock.replay(configProvider);

		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);

		CheProviderComponent component = new CheProviderComponent();
		component.setContext(context);

		Assert.assertTrue(component.getSupportedCheKinds().contains(CheKindEnum.SC));
	}
}
